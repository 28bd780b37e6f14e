/*
 * The calls a bound client makes on the cache service, all keyed by a track's file URL: reads of
 * one entry, setters for its flag, progress and status, a download and a removal that each return
 * a boolean, and a single status listener.
 */
package com.brabevia.coversongsofjflo;

/**
 * What a bound client may do with the audio cache service.
 */
interface CacheSession {
   interface StatusListener {
      void onStatusChanged(String entryKey, CacheItem.Status status);
   }

   CacheItem getItem(String entryKey);

   boolean isTracked(String entryKey);

   boolean isCached(String entryKey);

   String getPath(String entryKey);

   void setFlagged(String entryKey, boolean value);

   void setProgress(String entryKey, int value);

   void setStatus(String entryKey, CacheItem.Status status);

   boolean download(String fromURI);

   boolean deleteCache(String fromURI);

   /** The listener is told of every status change after the local broadcast; null removes it. */
   void setStatusListener(StatusListener listener);
}
