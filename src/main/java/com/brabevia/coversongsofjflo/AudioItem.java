/*
 * Holds one playlist track's four values, all final and set once by the constructor.
 */
package com.brabevia.coversongsofjflo;

/**
 * One track of a playlist. The file URL is also the track's key in the audio cache.
 */
final class AudioItem {
   /**
    * The key passed to the cache session for status, download and removal.
    */
   final String file;
   final String title;
   final String description;
   /** "file" for a track that can be downloaded, "stream" for a Shoutcast/Icecast stream. */
   final String trackType;


   AudioItem(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
   }
}
