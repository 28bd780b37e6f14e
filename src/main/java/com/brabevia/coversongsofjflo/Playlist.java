/*
 * Holds one playlist's fields and an unmodifiable copy of its tracks, plus two builders that fill
 * them in. PlaylistLoader reads and writes a binary file with DataInput/DataOutput streams, and
 * reads fields in exactly the order write puts them out. PlaylistExpander turns parallel string
 * arrays into tracks. Both keep a volatile state so another thread can flag a cancel, which they
 * check between tracks rather than interrupting the work.
 */
package com.brabevia.coversongsofjflo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. It is made by a PlaylistLoader from the app-private playlist file,
 * or by a PlaylistExpander from string arrays; a PlaylistLoader made from it writes that file.
 */
final class Playlist {
   final String id;
   final String title;
   final String creator;
   final String description;
   final String genre;
   final String coverArt;
   final List<AudioItem> tracks;


   Playlist(PlaylistLoader loader, Context context) {
      this(loader.id, loader.title, loader.creator, loader.description, loader.genre, loader.coverArt, loader.tracks);
   }

   private Playlist(String id, String title, String creator, String description, String genre, String coverArt, List<AudioItem> tracks) {
      this.id = id;
      this.title = title;
      this.creator = creator;
      this.description = description;
      this.genre = genre;
      this.coverArt = coverArt;
      // The copy makes the list independent of the builder's own list, so tracks added later to a
      // loader or expander never reach a built playlist.
      this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
   }

   /**
    * Reads and writes the playlist file: a magic number, the time it was written, the playlist's
    * fields, then the tracks.
    */
   static final class PlaylistLoader {
      enum State { LOADING, SAVING, DONE, FAILED, CANCELLED }

      /**
       * Checked first on load; a file starting with any other int ends FAILED without reading
       * further.
       */
      private static final int MAGIC = 0x504c5354;

      volatile State state = State.LOADING;
      long timestamp;
      private String id;
      private String title;
      private String creator;
      private String description;
      private String genre;
      private String coverArt;
      private final List<AudioItem> tracks = new ArrayList<>();


      PlaylistLoader() {
      }

      /**
       * Copies the playlist so write can save it; the tracks go into this loader's own list, and
       * timestamp stays 0 until write sets it.
       */
      PlaylistLoader(Playlist playlist) {
         this.id = playlist.id;
         this.title = playlist.title;
         this.creator = playlist.creator;
         this.description = playlist.description;
         this.genre = playlist.genre;
         this.coverArt = playlist.coverArt;
         this.tracks.addAll(playlist.tracks);
      }

      boolean isCancelled() {
         return this.state == State.CANCELLED;
      }

      /**
       * Throws FileNotFoundException when there is no such file. A file that is not a playlist
       * ends FAILED; a cancel stops the load between tracks.
       */
      void load(Context context, String filename) throws IOException {
         // The stream is closed in finally on every exit, including the early returns for a bad
         // magic number or a cancel.
         DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

         try {
            if(stream.readInt() != MAGIC) {
               this.state = State.FAILED;
               return;
            }

            this.timestamp = stream.readLong();
            this.id = stream.readUTF();
            this.title = stream.readUTF();
            this.creator = stream.readUTF();
            this.description = stream.readUTF();
            this.genre = stream.readUTF();
            this.coverArt = stream.readUTF();
            // The count comes from the file; a file cut short throws EOFException partway through
            // and ends FAILED, keeping the tracks read so far.
            int count = stream.readInt();
            for(int i = 0; i < count; ++i) {
               if(this.isCancelled()) {
                  return;
               }

               // Argument order is file, title, description, trackType, the same order write uses;
               // the four readUTF calls run left to right because Java evaluates arguments in that
               // order.
               this.tracks.add(new AudioItem(stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readUTF()));
            }

            // A cancel set after the last track is not overwritten with DONE.
            if(!this.isCancelled()) {
               this.state = State.DONE;
            }
         } catch (EOFException e) {
            this.state = State.FAILED;
         } finally {
            stream.close();
         }
      }

      void write(DataOutputStream stream) throws IOException {
         // The time is taken at write, so each save stores a new timestamp even when nothing else
         // changed.
         this.timestamp = System.currentTimeMillis();
         stream.writeInt(MAGIC);
         stream.writeLong(this.timestamp);
         writeText(stream, this.id);
         writeText(stream, this.title);
         writeText(stream, this.creator);
         writeText(stream, this.description);
         writeText(stream, this.genre);
         writeText(stream, this.coverArt);
         stream.writeInt(this.tracks.size());
         for(AudioItem track : this.tracks) {
            writeText(stream, track.file);
            writeText(stream, track.title);
            writeText(stream, track.description);
            writeText(stream, track.trackType);
         }
      }

      /** A missing value is written as an empty string. */
      private static void writeText(DataOutputStream stream, String text) throws IOException {
         // Nulls therefore come back from load as empty strings. writeUTF throws when a string's
         // encoded form exceeds 65535 bytes.
         stream.writeUTF(text != null ? text : "");
      }
   }

   /**
    * Builds a playlist with the given id and title from parallel arrays of file URLs, titles,
    * descriptions and track types.
    */
   static final class PlaylistExpander {
      enum State { PENDING, RUNNING, DONE, CANCELLED }

      volatile State state = State.PENDING;
      String creator;
      String description;
      String genre;
      String coverArt;
      private final String id;
      private final String title;
      private final List<AudioItem> tracks = new ArrayList<>();


      PlaylistExpander(String id, String title) {
         this.id = id;
         this.title = title;
      }

      void cancel() {
         this.state = State.CANCELLED;
      }

      boolean isCancelled() {
         return this.state == State.CANCELLED;
      }

      /** Stops adding at a cancel. */
      PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         // Only the first call moves PENDING to RUNNING; a cancelled or built expander keeps its
         // state.
         if(this.state == State.PENDING) {
            this.state = State.RUNNING;
         }

         // The other three arrays must be at least as long as files, or this throws
         // ArrayIndexOutOfBoundsException; the cancel check runs before each track.
         for(int i = 0; i < files.length && !this.isCancelled(); ++i) {
            this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
         }

         return this;
      }

      /** A cancelled expander still builds; its caller checks isCancelled and drops the result. */
      Playlist build() {
         if(!this.isCancelled()) {
            this.state = State.DONE;
         }

         return new Playlist(this.id, this.title, this.creator, this.description, this.genre, this.coverArt, this.tracks);
      }
   }
}
