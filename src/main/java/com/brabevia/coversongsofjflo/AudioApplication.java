/*
 * Runs CacheSettings.init when the process starts; CacheSettings reads nothing without it.
 */
package com.brabevia.coversongsofjflo;

import android.app.Application;

/**
 * Hands CacheSettings the application context before any activity or service runs.
 */
public class AudioApplication extends Application {

   @Override
   public void onCreate() {
      super.onCreate();
      CacheSettings.init(this);
   }
}
