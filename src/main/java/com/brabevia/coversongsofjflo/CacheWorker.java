/*
 * The base of the cache's IntentService workers. A subclass handles one request at a time in
 * onHandleIntent, keeps its cancellable work in task, and answers with reply and send. A CANCEL
 * intent is caught in onStartCommand, which cancels the running task and stops the service;
 * onDestroy cancels it too. Workers that save the cache run in the foreground with a notification.
 */
package com.brabevia.coversongsofjflo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The shape the cache's worker services share with AudioCacheLoader: one request at a time on the
 * worker thread, a cancellable task, CANCEL caught before queueing, and replies that carry the
 * request's extras. Actions and broadcasts are named "com.brabevia.coversongsofjflo.NAME.".
 */
abstract class CacheWorker extends IntentService {

   /**
    * Set in onCreate; send needs it.
    */
   LocalBroadcastManager broadcastManager = null;
   /**
    * Volatile because onStartCommand and onDestroy cancel it on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   volatile CacheTask task = null;
   private final String prefix;
   private final boolean savesCache;


   /** A worker that saves the cache is started with startForegroundService, and shows so. */
   CacheWorker(String name, boolean savesCache) {
      super(name);
      // For example, the name FileDownloader gives the prefix
      // com.brabevia.coversongsofjflo.FileDownloader.
      this.prefix = "com.brabevia.coversongsofjflo." + name + ".";
      this.savesCache = savesCache;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      if(this.savesCache) {
         this.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
               .setContentTitle(this.getString(R.string.status_saving))
               .setSmallIcon(android.R.drawable.stat_notify_sync)
               .build());
      }
   }

   @Override
   public void onDestroy() {
      if(this.task != null) {
         this.task.cancel();
         this.task = null;
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is caught here, before super queues it, because a queued CANCEL would wait behind
      // the very request it should stop.
      if(intent != null && (this.prefix + "action.CANCEL").equals(intent.getAction())) {
         if(this.task != null) {
            this.task.cancel();
         }

         this.stopSelf();
         return START_NOT_STICKY;
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /** Broadcasts prefix + "broadcast." + name with the request's extras copied in. */
   final Intent reply(String name, Intent request) {
      // For example, FileDownloader's reply("DOWNLOADED", request) broadcasts
      // com.brabevia.coversongsofjflo.FileDownloader.broadcast.DOWNLOADED.
      Intent reply = new Intent(this.prefix + "broadcast." + name);
      reply.addCategory(Intent.CATEGORY_DEFAULT);
      if(request.getExtras() != null) {
         reply.putExtras(request.getExtras());
      }

      return reply;
   }

   final void send(Intent reply) {
      this.broadcastManager.sendBroadcast(reply);
   }
}
