/*
 * Reads the cache's settings through a static application context that AudioApplication sets once;
 * both reads need init to have run first.
 */
package com.brabevia.coversongsofjflo;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache's settings, read from the app's default preferences. AudioApplication hands
 * the application context over before any component runs.
 */
final class CacheSettings {
   /** Caching is on unless this preference is false. */
   static final String KEY_ENABLED = "audio_cache_enabled";

   private static Context context = null;


   private CacheSettings() {
   }

   static void init(Context applicationContext) {
      context = applicationContext;
   }

   static boolean isEnabled() {
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENABLED, true);
   }

   /** The folder the downloaded audio goes to, in app-private storage. */
   static String cacheDir() {
      // Only the path is built here; this method does not create the folder.
      return new File(context.getFilesDir(), "audio").getAbsolutePath();
   }
}
