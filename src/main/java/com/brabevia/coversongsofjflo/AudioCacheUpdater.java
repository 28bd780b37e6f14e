/*
 * Marks one key as downloaded in a named cache file and saves it, whether or not that file's map
 * is registered. It works on the registered map when there is one, else on the loaded file, else
 * on a new map. It then broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
package com.brabevia.coversongsofjflo;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in AUDIO_CACHE_FILENAME and saves it.
 */
public class AudioCacheUpdater extends CacheWorker {

   public AudioCacheUpdater() {
      super("AudioCacheUpdater", true);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(!"com.brabevia.coversongsofjflo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
         return;
      }

      String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.KEY");
      this.task = new CancelSignal();
      String outcome = "ERROR";
      try {
         // The registered map if there is one, else the file, else a new map.
         AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
         if(cacheMap == null) {
            cacheMap = new AudioCacheMap(null);
            try {
               cacheMap.load(this, filename, this.task);
            } catch (FileNotFoundException e) {
               // No such file yet: the new map is written below.
            }
         }

         // A cancel during the load skips the marking; save then sees the same cancel and returns
         // false, so the outcome is CANCELLED.
         if(!this.task.isCancelled()) {
            cacheMap.setPath(key, intent.getStringExtra("com.brabevia.coversongsofjflo.extra.PATH"));
            cacheMap.setFlag(key, true);
            // On a registered map this also notifies its status listener; a map made here has
            // none.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
         }

         outcome = cacheMap.save(this, filename, this.task) ? "SAVED" : "CANCELLED";
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.send(this.reply(outcome, intent));
   }
}
