/*
 * Keeps one cache file's entries in a concurrent map keyed by track URL, and reads and writes them
 * in one binary format: a format tag, a count, then key, path, cached flag, status name and
 * progress for each entry. The setters create an entry when the key is new, and only setStatus
 * notifies the status listener. save writes a snapshot to a temporary file and renames it over the
 * real one. merge folds another map's entries into this one and may delete a duplicate file.
 */
package com.brabevia.coversongsofjflo;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: an entry per track URL, saved to and loaded from an
 * app-private file. Service, loader, saver and updater share maps across threads.
 */
final class AudioCacheMap {
   interface DeleteListener {
      void onDeleted(String entryKey, String filePath, boolean successful);
   }

   /** Shared and never filled; a service replaces it before it sets listeners. */
   static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   /**
    * save writes this first, and load rejects a file that does not start with it.
    */
   private static final int MAGIC = 0x41434d31;

   /**
    * Volatile, so a listener set on one thread is seen by the thread that changes a status.
    */
   volatile CacheSession.StatusListener statusListener = null;
   volatile DeleteListener deleteListener;
   /**
    * Concurrent because the service, loader, saver and updater reach it from different threads.
    */
   private final Map<String, CacheItem> items = new ConcurrentHashMap<>();


   AudioCacheMap(DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   /**
    * Throws FileNotFoundException when there is no such file; a cancel stops the load between
    * entries.
    */
   void load(Context context, String filename, CacheTask task) throws IOException {
      // openFileInput throws FileNotFoundException before the try is entered, so there is nothing
      // to close.
      DataInputStream stream = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

      try {
         if(stream.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file: " + filename);
         }

         int count = stream.readInt();
         // Read entries go over any existing entry with the same key. A cancel stops between
         // entries, and the entries read so far stay in the map.
         for(int i = 0; i < count && !task.isCancelled(); ++i) {
            String key = stream.readUTF();
            CacheItem item = new CacheItem();
            item.path = stream.readUTF();
            item.cached = stream.readBoolean();
            // valueOf throws IllegalArgumentException for a name that is not in Status.
            item.status = CacheItem.Status.valueOf(stream.readUTF());
            item.progress = stream.readInt();
            this.items.put(key, item);
         }
      } finally {
         stream.close();
      }
   }

   /**
    * Writes what load reads, then puts it in the file's place. A cancel stops the write between
    * entries, leaves the file as it was and returns false.
    */
   boolean save(Context context, String filename, CacheTask task) throws IOException {
      // The copy keeps the written count and the written entries in agreement while other threads
      // add entries.
      Map<String, CacheItem> snapshot = new HashMap<>(this.items);
      // The real file is untouched until the rename, so a failed or cancelled write leaves it as
      // it was.
      String temporary = filename + ".tmp";
      DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temporary, Context.MODE_PRIVATE)));

      try {
         stream.writeInt(MAGIC);
         stream.writeInt(snapshot.size());
         for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            if(task.isCancelled()) {
               break;
            }

            CacheItem item = entry.getValue();
            stream.writeUTF(entry.getKey());
            stream.writeUTF(item.path);
            stream.writeBoolean(item.cached);
            stream.writeUTF(item.status.name());
            stream.writeInt(item.progress);
         }
      } finally {
         stream.close();
      }

      if(task.isCancelled()) {
         // Deleting also discards a half-written file whose count promised more entries than it
         // holds.
         context.deleteFile(temporary);
         return false;
      }

      // A false rename leaves the temporary file behind and is reported as an IOException.
      if(!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
         throw new IOException("Unable to write " + filename);
      }

      return true;
   }

   /** True for an entry whose file is flagged as complete. */
   boolean contains(String entryKey) {
      CacheItem item = this.find(entryKey);
      // An entry that is tracked but not complete, such as one that is mid-download, counts as not
      // contained.
      return item != null && item.cached;
   }

   boolean isTracked(String entryKey) {
      return this.find(entryKey) != null;
   }

   CacheItem itemOf(String entryKey) {
      CacheItem item = this.find(entryKey);
      // Never null: an unknown or null key gets a fresh READY item, which is not stored.
      return item != null ? item : CacheItem.empty();
   }

   String pathFor(String entryKey) {
      CacheItem item = this.find(entryKey);
      // An unknown key gives an empty path.
      return item != null ? item.path : "";
   }

   void setStatus(String entryKey, CacheItem.Status status) {
      this.entry(entryKey).status = status;
      // The listener is read once into a local, so it cannot turn null between the check and the
      // call.
      CacheSession.StatusListener listener = this.statusListener;
      if(listener != null) {
         listener.onStatusChanged(entryKey, status);
      }
   }

   void setFlag(String entryKey, boolean cached) {
      // Like every setter, this creates the entry first if the key is new, so the key becomes
      // tracked.
      this.entry(entryKey).cached = cached;
   }

   void setProgress(String entryKey, int progress) {
      this.entry(entryKey).progress = progress;
   }

   void setPath(String entryKey, String path) {
      this.entry(entryKey).path = path;
   }

   String cacheDir() {
      return CacheSettings.cacheDir();
   }

   /** A new file name in cacheDir, with the extension of the URI's last segment. */
   String newFileName(String uri) {
      // For a URI ending in /song.mp3, the last segment is song.mp3 and the dot is at index 4, so
      // the result is cacheDir/<random UUID>.mp3; with no dot, there is no extension.
      String name = Uri.parse(uri).getLastPathSegment();
      int dot = name != null ? name.lastIndexOf('.') : -1;
      String extension = dot >= 0 ? name.substring(dot) : "";
      return new File(this.cacheDir(), UUID.randomUUID() + extension).getPath();
   }

   /**
    * Takes the other map's entries. Where both hold a key with different cached files, this map's
    * file is kept if it is cached and the other's is deleted and reported to deleteListener;
    * otherwise the other's entry is taken.
    */
   void merge(AudioCacheMap other) {
      for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
         final String key = entry.getKey();
         final CacheItem theirs = entry.getValue();
         CacheItem mine = this.find(key);
         if(mine == null || !mine.cached && theirs.cached) {
            this.items.put(key, theirs);
         } else if(mine.cached && theirs.cached && !theirs.path.equals(mine.path) && new File(theirs.path).exists()) {
            final DeleteListener listener = this.deleteListener;
            new FileDeleter(new FileDeleter.DeleteCallback() {
               @Override
               public void onDeleted(boolean successful) {
                  if(listener != null) {
                     listener.onDeleted(key, theirs.path, successful);
                  }
               }
            }).execute(theirs.path);
         }
      }
   }

   private CacheItem find(String entryKey) {
      // A null key yields null, because ConcurrentHashMap rejects null keys.
      return entryKey != null ? this.items.get(entryKey) : null;
   }

   private CacheItem entry(String entryKey) {
      // A created entry starts READY and not cached, with an empty path and progress 0.
      return this.items.computeIfAbsent(entryKey, key -> new CacheItem());
   }
}
