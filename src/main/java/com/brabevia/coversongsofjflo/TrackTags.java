/*
 * Reads tags in the background and delivers them through TrackTagsListener; a file that can't be
 * read or has no tag yields null.
 */
package com.brabevia.coversongsofjflo;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * Artist, album and year from an audio file's ID3 tag (version 2, else version 1).
 */
final class TrackTags {
   final String artist;
   final String album;
   final String year;


   /**
    * Takes ID3v1 because the version-2 tag is assignable to it, so one constructor serves both;
    * fields are whatever the getters return, possibly null.
    */
   private TrackTags(ID3v1 tag) {
      this.artist = tag.getArtist();
      this.album = tag.getAlbum();
      this.year = tag.getYear();
   }

   /** Reads the file's tag off the main thread and hands it to the listener on the main thread. */
   static void read(final String path, final TrackTagsListener listener) {
      new AsyncTask<Void, Void, TrackTags>() {
         @Override
         protected TrackTags doInBackground(Void... unused) {
            try {
               Mp3File file = new Mp3File(path);
               ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
               // Only the version-2 tag is used when present, even if its fields are empty and a
               // version-1 tag would have them.
               return tag != null ? new TrackTags(tag) : null;
            } catch (IOException | UnsupportedTagException | InvalidDataException e) {
               return null;
            }
         }

         @Override
         protected void onPostExecute(TrackTags tags) {
            listener.onTrackTags(tags);
         }
      }.execute();
   }
}
