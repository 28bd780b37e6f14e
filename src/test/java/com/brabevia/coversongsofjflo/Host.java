/*
 * Keeps one instance per service class in services, so state survives from request to request. run
 * replays each recorded service start on that instance. idle and await deliver main-thread work,
 * and listen and register capture local broadcasts for the tests' checks.
 */
package com.brabevia.coversongsofjflo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, and no more: runs each service request the
 * app makes on one instance per service (an IntentService's on the calling thread), connects the
 * bind to AudioCacheService, and delivers what is posted to the main thread.
 */
final class Host {
   final Application app = RuntimeEnvironment.getApplication();
   private final Map<Class<?>, Service> services = new HashMap<>();

   /** Starts as a new process would: no broadcast receivers, registered caches or playlist left from before. */
   Host() {
      try {
         // Nulling these static singletons drops receivers and caches left by earlier tests in the
         // same JVM.
         for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"), AudioCacheService.class.getDeclaredField("cachesByName")}) {
            field.setAccessible(true);
            field.set(null, null);
         }
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
      Audio440064_PlaylistManager.setCurrentPlaylist(null);
      // Makes bindService to AudioCacheService connect to this Host's own instance, the same one
      // service() returns later.
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
            service(AudioCacheService.class).onBind(null));
   }

   <T extends Service> T service(Class<T> type) {
      // The first call builds and creates the service; later calls return that instance.
      return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
   }

   /** Runs the requests the app has made, and those they make, until none is left. */
   void run() throws Exception {
      // onHandleIntent is protected, so it is called through reflection.
      Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      handle.setAccessible(true);
      // Idling first lets posted work start services before the queue is checked.
      idle();
      // Each pass ends with idle, so results a request posts may start further services that the
      // same loop then picks up.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
         Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
         // An IntentService's request runs to completion here instead of on its worker thread;
         // other services get onStartCommand with start id 1.
         if (service instanceof IntentService) handle.invoke(service, intent);
         else service.onStartCommand(intent, 0, 1);
      }
   }

   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Delivers main-thread work until the condition holds; background tasks post theirs later. */
   static void await(BooleanSupplier condition) throws InterruptedException {
      // Polls every 10 ms and fails with "timed out" after 10 s.
      for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
         idle();
         if (condition.getAsBoolean()) return;
         assertTrue("timed out", System.currentTimeMillis() < end);
      }
   }

   /** Records the local broadcasts of these actions, in order. */
   List<Intent> listen(String... actions) {
      List<Intent> heard = new ArrayList<>();
      register(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            heard.add(intent);
         }
      }, actions);
      return heard;
   }

   /** Registers after the receivers already there, which hear each broadcast first. */
   void register(BroadcastReceiver receiver, String... actions) {
      IntentFilter filter = new IntentFilter();
      for (String action : actions) filter.addAction(action);
      // An intent matches a filter only if the filter lists each of its categories, so broadcasts
      // carrying the default category still match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
   }

   /** The rows the main screen shows. */
   static List<String> rows(Audio440064 activity) {
      // The main screen's list is the first child of the content view.
      ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
      return rows;
   }

   static List<String> actions(List<Intent> heard) {
      List<String> names = new ArrayList<>();
      // Keeps the text after the last dot; for example, an action ending in .broadcast.SAVED gives
      // SAVED.
      for (Intent intent : heard) names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      return names;
   }
}
