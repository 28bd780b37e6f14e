/*
 * Loads an audio cache map from a named file on the IntentService worker thread and hands it to
 * AudioCacheService. Each request gets a new cancel signal kept in the task field, which the
 * CANCEL action in onStartCommand and onDestroy use to stop a load in progress. The outcome goes
 * out as one local broadcast (LOADED, CANCELLED, FILE_NOT_FOUND or ERROR) that copies the
 * request's extras so receivers can match it to their request.
 */
package com.brabevia.coversongsofjflo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

   private LocalBroadcastManager broadcastManager = null;
   /**
    * Volatile because onHandleIntent sets it on the worker thread while onStartCommand and
    * onDestroy read it on the main thread.
    */
   private volatile CacheTask task = null;


   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A load still running when the service is destroyed is cancelled, and the field is cleared.
      if(this.task != null) {
         this.task.cancel();
         this.task = null;
      }

      super.onDestroy();
   }

   /**
    * CANCEL is handled here, and not queued, so it can reach a task already running in
    * onHandleIntent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(action != null && action.equals("com.brabevia.coversongsofjflo.AudioCacheLoader.action.CANCEL")) {
            if(this.task != null) {
               this.task.cancel();
            }

            this.stopSelf();
            return START_NOT_STICKY;
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A missing or empty filename skips loading and ends in the ERROR broadcast below.
      String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
      if(filename != null && filename.length() > 0) {
         // A new signal for each request, so a cancel from an earlier request does not carry over;
         // it is passed into load so the map can stop early.
         this.task = new CancelSignal();

         try {
            AudioCacheMap cacheMap = new AudioCacheMap(null);
            cacheMap.load(this, filename, this.task);
            // The cancel is checked after load returns, and a cancelled map is never registered.
            if(this.task.isCancelled()) {
               Intent cancelledIntent = new Intent();
               cancelledIntent.setAction("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.CANCELLED");
               cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
               cancelledIntent.putExtras(intent.getExtras());

               cancelledIntent.putExtra("com.brabevia.coversongsofjflo.extra.FILENAME", filename);
               this.broadcastManager.sendBroadcast(cancelledIntent);
               return;
            }

            // Registration happens before LOADED is sent.
            AudioCacheService.registerCache(filename, cacheMap);
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtras(intent.getExtras());

            this.broadcastManager.sendBroadcast(loadedIntent);
            return;
         } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file gets its own
            // broadcast.
            Intent notFoundIntent = new Intent();
            notFoundIntent.setAction("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notFoundIntent.putExtras(intent.getExtras());

            this.broadcastManager.sendBroadcast(notFoundIntent);
            return;
         } catch (IOException e) {
            // Other read errors are logged and fall through to the ERROR broadcast.
            e.printStackTrace();
         }
      }

      Intent errorIntent = new Intent();
      errorIntent.setAction("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // A request with no extras ends here too.
      if(intent.getExtras() != null) {
         errorIntent.putExtras(intent.getExtras());
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }
}
