/*
 * Robolectric tests that drive the Audio440064 activity against a MediaServer serving the folder
 * stubs/media, and check the list rows, the track info dialogs and the cache state. Each test gets
 * a new server on a free port in setUp and stops it in tearDown. start builds and sets up the
 * activity, then calls host.run before returning it. Tests that need tracks from the server first
 * write a Playlist into the app's file PLAYLIST_FILENAME through PlaylistLoader, so it is in place
 * before the activity is built. Context menu choices are passed straight to onContextItemSelected.
 */
package com.brabevia.coversongsofjflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
   /**
    * JUnit 4 makes a new instance of the class for each test, so every test gets its own Host.
    */
   private final Host host = new Host();
   private MediaServer server;

   @Before
   public void setUp() throws Exception {
      // Port 0 takes a free port, so every track URL must come from server.url rather than a fixed
      // port.
      server = new MediaServer(new File("stubs/media"), 0);
   }

   @After
   public void tearDown() {
      server.stop();
   }

   private Audio440064 start() throws Exception {
      Audio440064 activity = Robolectric.buildActivity(Audio440064.class).setup().get();
      host.run();
      return activity;
   }

   /** Starts on a saved playlist of the stand-in's two files, its stream, and its HTML page. */
   private Audio440064 startOnServerPlaylist() throws Exception {
      String[] names = {"One", "Two", "Radio", "Page"};
      // The four arrays are parallel by index: URL, title, description, track type. Index 3 is
      // server.url(""), which MediaServer answers with an HTML listing rather than audio, so
      // "Page" is a "stream" track that points at a web page.
      Playlist playlist = new Playlist.PlaylistExpander("covers", "Covers").addTracks(
            new String[] {server.url("track1.mp3"), server.url("track2.mp3"), server.url("stream"), server.url("")},
            names, new String[] {"1st", "2nd", "live", "web"}, new String[] {"file", "file", "stream", "stream"}).build();
      // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of that name.
      try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio440064.PLAYLIST_FILENAME, 0))) {
         new Playlist.PlaylistLoader(playlist).write(out);
      }
      return start();
   }

   private static void select(Audio440064 activity, int item, int position) {
      // The override supplies an AdapterContextMenuInfo with a null view and id 0, so only the row
      // position carries meaning for the activity.
      activity.onContextItemSelected(new RoboMenuItem(item) {
         @Override
         public ContextMenu.ContextMenuInfo getMenuInfo() {
            return new AdapterView.AdapterContextMenuInfo(null, position, 0);
         }
      });
   }

   /** Opens the track's info and returns what dialog 2 shows. */
   private static List<String> trackInfo(Audio440064 activity, int position) throws Exception {
      select(activity, R.string.track_info, position);
      // The latest dialog is read only after showingTrackInfo turns true.
      Host.await(() -> activity.showingTrackInfo);
      Dialog dialog = ShadowDialog.getLatestDialog();
      // The dialog is dismissed and idled before its views are read; the check that
      // showingTrackInfo is false afterwards relies on this.
      dialog.dismiss();
      Host.idle();
      String[] shown = new String[6];
      int[] ids = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
      // The order of ids fixes the order of the list: title, artist, album, year, shoutcast,
      // description. For example, row 1 gives "Two", four empty strings and "2nd".
      for (int i = 0; i < 6; i++) shown[i] = ((TextView) dialog.findViewById(ids[i])).getText().toString();
      return Arrays.asList(shown);
   }

   @Test
   public void firstStartExpandsTheBundledPlaylistAndLaterStartsLoadIt() throws Exception {
      List<String> rows = Arrays.asList("First Cover\nNot in cache", "Second Cover\nNot in cache", "Cover Radio\nNot in cache");
      // Each row is the track title, a line break, then its cache state.
      assertEquals(rows, Host.rows(start()));
      assertTrue(host.app.getFileStreamPath(Audio440064.PLAYLIST_FILENAME).exists());
      assertEquals("coversongs.audiocache", host.service(AudioCacheService.class).currentFilename);

      // Clearing the static current playlist makes the second start read the saved file instead of
      // reusing the one already in memory.
      Audio440064_PlaylistManager.setCurrentPlaylist(null);
      assertEquals(rows, Host.rows(start()));
      assertEquals(PlaylistStatus.FRESH, Audio440064_PlaylistManager.getStatus(host.app));
   }

   @Test
   public void eachTrackDownloadsShowsItsTagsAndLeavesTheCache() throws Exception {
      Audio440064 activity = startOnServerPlaylist();
      select(activity, R.string.download, 0);
      host.run();
      assertEquals("One\nIn cache", Host.rows(activity).get(0));
      // "J Flo", "Covers" and "2019" come from track1.mp3 itself, because the playlist gives only
      // the title "One" and the description "1st".
      assertEquals(Arrays.asList("One", "J Flo", "Covers", "2019", "", "1st"), trackInfo(activity, 0));
      assertFalse(activity.showingTrackInfo);

      // Track 1 was never downloaded, so only the fields from the playlist are filled.
      assertEquals(Arrays.asList("Two", "", "", "", "", "2nd"), trackInfo(activity, 1));

      select(activity, R.string.delete_from_cache, 0);
      // The row is polled until it changes, because the delete is not assumed to finish at once.
      Host.await(() -> Host.rows(activity).get(0).equals("One\nNot in cache"));
   }

   @Test
   public void aStreamShowsItsStationAndAWebPageTimesOut() throws Exception {
      Audio440064 activity = startOnServerPlaylist();
      // MediaServer's StreamTitle is the first .mp3 in sorted order without ".mp3", which gives
      // "track1". The other values are those the test expects from the folder's
      // station.properties.
      String station = activity.getString(R.string.shoutcast_info, "Cover Radio", "Acoustic covers", 32, "track1");
      assertEquals(Arrays.asList("Radio", "", "", "", station, "live"), trackInfo(activity, 2));

      select(activity, R.string.track_info, 3);
      assertTrue(shadowOf(activity).getDialogById(3).isShowing());
      // lastBadHtml holds the "/" page, whose listing links every .mp3, track1.mp3 among them.
      Host.await(() -> activity.lastBadHtml != null);
      assertTrue(activity.lastBadHtml.contains("track1.mp3"));
      // Moving the main looper 15 seconds ahead in fake time lets the timeout fire, which shows
      // the toast and removes dialog 3.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
      assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(activity).getDialogById(3));
   }
}
