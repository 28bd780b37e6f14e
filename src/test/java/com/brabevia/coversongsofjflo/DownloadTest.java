/*
 * Runs real downloads from a local MediaServer serving stubs/media through AudioCacheService and
 * FileDownloader. It checks the cached file, the progress notification, the broadcasts and the
 * entry statuses. The cases are a normal download and its repeat, an HTML page and a missing file,
 * and a cancel mid-transfer. The last case is a download that finishes after the service has
 * switched to another cache file.
 */
package com.brabevia.coversongsofjflo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
   private static final String BROADCAST = "com.brabevia.coversongsofjflo.AudioCache.broadcast.";

   private final Host host = new Host();
   private MediaServer server;
   private AudioCacheService service;
   private CacheSession session;
   private List<Intent> heard;

   @Before
   public void setUp() throws Exception {
      server = new MediaServer(new File("stubs/media"), 0);
      service = host.service(AudioCacheService.class);
      session = service;
      service.switchTo("current.cache", false);
      host.run();
      // Listening starts only after setUp's own switch has run, so its broadcasts are not
      // recorded.
      heard = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "SAVED", BROADCAST + "ERROR");
   }

   @After
   public void tearDown() {
      server.stop();
   }

   @Test
   public void downloadCachesTheServersFileOnce() throws Exception {
      String url = server.url("track1.mp3");
      List<String> shown = new ArrayList<>();
      // Samples the download notification at each PROGRESS broadcast, as text and progress value.
      host.register(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                  .getNotification(R.id.audio_download_notification);
            shown.add(progress.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + progress.extras.getInt(Notification.EXTRA_PROGRESS));
         }
      }, "com.brabevia.coversongsofjflo.FileDownloader.broadcast.PROGRESS");
      assertTrue(session.download(url));
      host.run();
      assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), Host.actions(heard));
      assertTrue(session.isCached(url));
      File cached = new File(session.getPath(url));
      assertEquals(new File(CacheSettings.cacheDir()), cached.getParentFile());
      assertTrue(cached.getName().endsWith(".mp3"));
      // The cached copy must match the served file byte for byte.
      assertArrayEquals(Files.readAllBytes(new File("stubs/media/track1.mp3").toPath()), Files.readAllBytes(cached.toPath()));
      // One sample is expected: the file's name with its full length as progress.
      assertEquals(Arrays.asList(cached.getName() + " " + cached.length()), shown);
      assertTrue(shadowOf(service).isForegroundStopped());

      // The repeat is answered from the cache: no service starts, and ALREADY_IN_CACHE follows
      // DOWNLOADING, DOWNLOADED and SAVED at index 3.
      assertTrue(session.download(url));
      assertNull(shadowOf(host.app).peekNextStartedService());
      Host.idle();
      assertEquals("ALREADY_IN_CACHE", Host.actions(heard).get(3));
      assertTrue("no download runs, so no notification stays", shadowOf(service).isForegroundStopped());
   }

   @Test
   public void anHtmlAnswerOrAnHttpErrorLeavesNoFile() throws Exception {
      // An empty path is expected to get an HTML page and missing.mp3 an HTTP error; each must end
      // with status ERROR and no file at the planned path.
      for (String url : new String[] {server.url(""), server.url("missing.mp3")}) {
         session.download(url);
         host.run();
         assertEquals(CacheItem.Status.ERROR, session.getItem(url).status);
         assertFalse(new File(session.getPath(url)).exists());
      }
      assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED", "DOWNLOADING", "ERROR", "SAVED"), Host.actions(heard));
   }

   @Test
   public void cancelStopsADownloadUnderWay() throws Exception {
      String url = server.url("stream");
      session.download(url);
      Intent request = shadowOf(host.app).getNextStartedService();
      FileDownloader downloader = host.service(FileDownloader.class);
      // The download runs on its own thread so this thread can send CANCEL while the download is
      // still writing.
      Thread worker = new Thread(() -> downloader.onHandleIntent(request));
      worker.start();
      File target = new File(session.getPath(url));
      while (target.length() == 0) Thread.sleep(10);
      downloader.onStartCommand(new Intent("com.brabevia.coversongsofjflo.FileDownloader.action.CANCEL"), 0, 2);
      // The 10 s bound keeps a download that ignores the cancel from hanging the test; the asserts
      // then fail instead.
      worker.join(10000);
      Host.idle();
      assertEquals(CacheItem.Status.CANCELLED, session.getItem(url).status);
      assertFalse(target.exists());
   }

   @Test
   public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
      String url = server.url("track2.mp3");
      session.download(url);
      // The switch happens after the download is queued but before it runs.
      service.switchTo("next.cache", false);
      host.run();
      assertTrue(Host.actions(heard).contains("DOWNLOADED"));
      assertFalse(session.isTracked(url));
      AudioCacheMap previous = new AudioCacheMap(null);
      // Reading current.cache back from disk shows the download was recorded in the cache that
      // requested it, with its file present.
      previous.load(host.app, "current.cache", new CancelSignal());
      assertTrue(previous.contains(url));
      assertTrue(new File(previous.pathFor(url)).exists());
   }
}
