/*
 * Saves a registered cache map to its file on the worker thread, then broadcasts SAVED, CANCELLED
 * or ERROR with the request's extras, so the receiver can tell which FILENAME the reply concerns.
 */
package com.brabevia.coversongsofjflo;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-private file.
 */
public class AudioCacheSaver extends CacheWorker {

   public AudioCacheSaver() {
      super("AudioCacheSaver", true);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
      AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
      String outcome = "ERROR";
      // A missing registered map and an IOException both end as ERROR.
      if(cacheMap != null) {
         this.task = new CancelSignal();
         try {
            outcome = cacheMap.save(this, filename, this.task) ? "SAVED" : "CANCELLED";
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.send(this.reply(outcome, intent));
   }
}
