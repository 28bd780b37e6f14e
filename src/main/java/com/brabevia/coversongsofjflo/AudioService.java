/*
 * Keeps the last playlist handed over in a volatile static field, so every thread sees the latest;
 * loading and expanding both replace it.
 */
package com.brabevia.coversongsofjflo;

/**
 * The player's side of the playlist: it keeps the playlist that the playlist manager loaded or
 * expanded last.
 */
final class AudioService {

   static volatile Playlist playlist = null;


   private AudioService() {
   }

   static void onPlaylistLoaded(Playlist loaded) {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist expanded) {
      playlist = expanded;
   }
}
