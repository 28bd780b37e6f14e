/*
 * Lets a worker poll for a cancel that another thread requests.
 */
package com.brabevia.coversongsofjflo;

/**
 * Work on the audio cache that another thread may cancel.
 */
interface CacheTask {
   void cancel();

   boolean isCancelled();
}
