/*
 * Holds one cache entry's values in volatile fields that several threads read and write; a new
 * item is READY and not cached, with an empty path and progress 0.
 */
package com.brabevia.coversongsofjflo;

/**
 * One entry of the audio cache: where its file is, whether that file is complete (cached), and
 * how its download stands.
 */
final class CacheItem {
   enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

   volatile String path = "";
   volatile boolean cached = false;
   volatile Status status = Status.READY;
   volatile int progress = 0;


   static CacheItem empty() {
      return new CacheItem();
   }
}
