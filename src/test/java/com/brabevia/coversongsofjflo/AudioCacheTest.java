/*
 * Drives AudioCacheService and AudioCacheLoader through Host and checks their local broadcasts and
 * cache entries. The tests cover saving and reloading a cache file, cancelling a load, and saving
 * a change made during a save. They also cover deleting and merging cache files, status callbacks
 * to a bound client, and behaviour with caching turned off. Each test starts from setUp's empty
 * current cache with its recorded broadcasts cleared.
 */
package com.brabevia.coversongsofjflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
   /**
    * Prefixes that names such as SAVE_CACHE or LOADED are appended to; Host.actions strips them
    * back off when comparing.
    */
   private static final String ACTION = "com.brabevia.coversongsofjflo.AudioCache.action.";
   private static final String BROADCAST = "com.brabevia.coversongsofjflo.AudioCache.broadcast.";
   private static final String EXTRA = "com.brabevia.coversongsofjflo.extra.";
   /**
    * Used as a cache key only; no test fetches it.
    */
   private static final String KEY = "http://localhost/k.mp3";

   private final Host host = new Host();
   private AudioCacheService service;
   private CacheSession session;
   private List<Intent> heard;

   /** The service as the activity finds it: switched to a cache file that does not exist yet. */
   @Before
   public void setUp() throws Exception {
      service = host.service(AudioCacheService.class);
      session = service;
      heard = host.listen(BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "CANCELLED", BROADCAST + "DELETED", BROADCAST + "ERROR");
      AudioCacheService.registerCache("current.cache", null);
      // No such file exists yet, so switching to it broadcasts ERROR, which setUp checks and then
      // clears.
      service.switchTo("current.cache", false);
      host.run();
      assertEquals(Arrays.asList("ERROR"), Host.actions(heard));
      heard.clear();
   }

   private File file(String name) throws Exception {
      File file = new File(host.app.getFilesDir(), name);
      // Creates an empty file, replacing any file of that name.
      new FileOutputStream(file).close();
      return file;
   }

   private void cache(AudioCacheMap map, String key, String path) {
      map.setPath(key, path);
      map.setFlag(key, true);
   }

   @Test
   public void savedCacheLoadsBackWithItsEntries() throws Exception {
      // Fills every field the reload checks at the end: path, cached flag, status and progress.
      cache(service.cacheMap, KEY, "/audio/k.mp3");
      session.setStatus(KEY, CacheItem.Status.DOWNLOADED);
      session.setProgress(KEY, 100);
      Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
      service.onStartCommand(save, 0, 1);
      host.run();
      // A second ONLY_IF_CHANGED save with no change since the first must start no service.
      service.onStartCommand(save, 0, 2);
      assertNull("nothing changed, nothing saved", shadowOf(host.app).peekNextStartedService());

      // After registering null, switchTo leaves the key untracked until host.run performs the load
      // from the saved file.
      AudioCacheService.registerCache("current.cache", null);
      service.switchTo("current.cache", false);
      assertFalse(session.isTracked(KEY));
      host.run();
      assertEquals(Arrays.asList("SAVED", "LOADED"), Host.actions(heard));
      CacheItem item = session.getItem(KEY);
      assertEquals(Arrays.asList("/audio/k.mp3", true, CacheItem.Status.DOWNLOADED, 100),
            Arrays.asList(item.path, item.cached, item.status, item.progress));
   }

   /** Stands for a CANCEL that arrives while the file is being read. */
   static class CancelledLoader extends AudioCacheLoader {
      @Override
      public FileInputStream openFileInput(String name) throws FileNotFoundException {
         // Sends the CANCEL while the load is already running, just before the file is opened.
         onStartCommand(new Intent("com.brabevia.coversongsofjflo.AudioCacheLoader.action.CANCEL"), 0, 2);
         return super.openFileInput(name);
      }
   }

   @Test
   public void cancelledLoadIsNeitherRegisteredNorApplied() throws Exception {
      AudioCacheMap saved = new AudioCacheMap(null);
      cache(saved, KEY, "/audio/k.mp3");
      saved.save(host.app, "other.cache", new CancelSignal());
      service.startLoader("other.cache");
      List<Intent> loaderErrors = host.listen("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.ERROR");
      CancelledLoader loader = Robolectric.buildService(CancelledLoader.class).create().get();
      // Handles the queued load request on the test thread; the CANCEL it sends meanwhile goes to
      // the service's worker queue through onStartCommand.
      loader.onHandleIntent(shadowOf(host.app).getNextStartedService());
      Field worker = IntentService.class.getDeclaredField("mServiceLooper");
      worker.setAccessible(true);
      // Draining the worker looper makes any request the CANCEL queued actually run, so a CANCEL
      // treated as a load would broadcast a loader ERROR.
      shadowOf((Looper) worker.get(loader)).idle();
      Host.idle();
      assertEquals(Arrays.asList("CANCELLED"), Host.actions(heard));
      assertTrue("the CANCEL is not queued as a load", loaderErrors.isEmpty());
      // A cancelled load leaves other.cache unregistered.
      assertNull(AudioCacheService.getCache("other.cache"));
      // A request with no extras at all ends in ERROR.
      loader.onHandleIntent(new Intent(host.app, AudioCacheLoader.class));
      Host.idle();
      assertEquals(1, loaderErrors.size());
   }

   @Test
   public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
      Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
      session.setStatus(KEY, CacheItem.Status.QUEUED);
      service.onStartCommand(save, 0, 1);
      // The pause separates the next change in time from the save request, so it counts as made
      // after the save started.
      Thread.sleep(5);
      session.setStatus(KEY, CacheItem.Status.DOWNLOADING);
      host.run();
      assertEquals(Arrays.asList("SAVED"), Host.actions(heard));
      service.onStartCommand(save, 0, 2);
      // A started service shows the second save request was not skipped.
      assertNotNull("the change is still pending", shadowOf(host.app).peekNextStartedService());
   }

   @Test
   public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
      File track = file("k.mp3");
      cache(service.cacheMap, KEY, track.getPath());
      service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", KEY), 0, 1);
      // Deletion finishes off the main thread, so the test waits for the broadcast.
      Host.await(() -> !heard.isEmpty());
      assertEquals("DELETED", Host.actions(heard).get(0));
      assertFalse(track.exists());
      assertFalse(session.isCached(KEY));

      File stuck = new File(host.app.getFilesDir(), "stuck.mp3");
      // A plain delete cannot remove a directory that holds a file, so this deletion fails.
      stuck.mkdir();
      file("stuck.mp3/inside");
      cache(service.cacheMap, KEY, stuck.getPath());
      // true here only means the request was made; the failure arrives later as an ERROR broadcast
      // carrying the message.
      assertTrue(session.deleteCache(KEY));
      Host.await(() -> heard.size() == 2);
      assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck.getPath()), heard.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
      assertTrue(session.isCached(KEY));
   }

   @Test
   public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
      File mine = file("mine.mp3");
      File theirs = file("theirs.mp3");
      cache(service.cacheMap, KEY, mine.getPath());
      AudioCacheMap other = new AudioCacheMap(null);
      cache(other, KEY, theirs.getPath());
      cache(other, "http://localhost/l.mp3", "/audio/l.mp3");
      other.save(host.app, "other.cache", new CancelSignal());

      // MERGE_AND_DELETE folds other.cache's entries into the current map and then deletes
      // other.cache.
      host.service(AudioCacheLoader.class).onHandleIntent(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
      Host.await(() -> heard.size() == 2 && !host.app.getFileStreamPath("other.cache").exists());
      assertEquals(Arrays.asList("LOADED", "DELETED"), Host.actions(heard));
      // Where both caches hold the key, the merged-in entry wins and the current cache's replaced
      // file is deleted, as TO_PATH and the missing mine.mp3 show.
      assertEquals(mine.getPath(), heard.get(1).getStringExtra(EXTRA + "TO_PATH"));
      assertFalse(mine.exists());
      assertEquals(theirs.getPath(), session.getPath(KEY));
      assertTrue(session.isCached("http://localhost/l.mp3"));
      // The merge changes the registered map in place rather than replacing it.
      assertSame(service.cacheMap, AudioCacheService.getCache("current.cache"));
   }

   @Test
   @SuppressWarnings("unchecked")
   public void boundClientHearsEachStatusChange() {
      // onBind returns a LocalBinder whose getService is the service itself, so the client calls
      // it directly.
      CacheSession bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
      List<String> told = new ArrayList<>();
      bound.setStatusListener((key, status) -> told.add(key + " " + status));
      List<Intent> changes = host.listen(BROADCAST + "STATUS_CHANGE");
      bound.setStatus(KEY, CacheItem.Status.QUEUED);
      Host.idle();
      assertEquals(Arrays.asList(KEY + " QUEUED"), told);
      assertEquals(KEY, changes.get(0).getStringExtra(EXTRA + "FILE"));
      assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
      assertTrue(bound.isTracked(KEY));
      // A status alone makes an entry tracked but not cached, and an unknown key's path is the
      // empty string.
      assertFalse(bound.isCached(KEY));
      assertEquals("", bound.getPath("http://localhost/none.mp3"));
   }

   @Test
   public void cachingOffStartsNoDownloadAndDeletesNothing() throws Exception {
      // commit writes at once, so the service sees caching off on its next check.
      PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(CacheSettings.KEY_ENABLED, false).commit();
      assertFalse(session.download("http://localhost/new.mp3"));
      assertNull(shadowOf(host.app).peekNextStartedService());
      File track = file("k.mp3");
      cache(service.cacheMap, KEY, track.getPath());
      assertFalse(session.deleteCache(KEY));
      assertTrue(track.exists());
   }
}
