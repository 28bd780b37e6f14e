/*
 * Robolectric tests that call Audio440064_PlaylistManager's onHandleIntent directly with LOAD,
 * SAVE, EXPAND and CANCEL intents. They check the broadcasts it sends and the static current
 * playlist. setUp takes the service from host, collects five broadcast actions into heard in the
 * order they arrive, and sets a current playlist that has header fields but no tracks, so SAVE has
 * something to write. Each test calls Host.idle after an intent before it reads heard. lastStatus
 * gives the STATUS extra of the newest broadcast.
 */
package com.brabevia.coversongsofjflo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   private static final String PREFIX = Audio440064_PlaylistManager.getPrefix();
   /**
    * Extra keys are spelled out here, while action names come from getPrefix. They must match
    * exactly the keys the manager reads.
    */
   private static final String EXTRA = "com.brabevia.coversongsofjflo.PlaylistManager.extra.";

   private final Host host = new Host();
   private Audio440064_PlaylistManager manager;
   private List<Intent> heard;

   @Before
   public void setUp() {
      manager = host.service(Audio440064_PlaylistManager.class);
      // The assertions compare Host.actions(heard) with names without PREFIX, such as
      // "PLAYLIST_SAVED".
      heard = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
      Playlist.PlaylistExpander base = new Playlist.PlaylistExpander("covers", "Covers");
      base.creator = "JFlo";
      base.description = "Acoustic";
      base.genre = "Folk";
      base.coverArt = "cover.png";
      // The current playlist is static, so it is set afresh before every test.
      Audio440064_PlaylistManager.setCurrentPlaylist(base.build());
   }

   private Intent expand(String filename) {
      // The four resource ids name parallel string arrays of the bundled tracks. With
      // SAVE_AFTER_EXPANDING true, one intent gives two broadcasts, EXPANDED then SAVED.
      return new Intent(PREFIX + "action.EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
   }

   private String lastStatus() {
      // Throws IndexOutOfBoundsException when nothing has been heard yet, because the index is
      // then -1.
      return heard.get(heard.size() - 1).getStringExtra(EXTRA + "STATUS");
   }

   @Test
   public void expandSavesAndTheFileLoadsBackTheSamePlaylist() throws Exception {
      long before = System.currentTimeMillis();
      manager.onHandleIntent(expand("saved"));
      Host.idle();
      assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(heard));
      Playlist expanded = Audio440064_PlaylistManager.getCurrentPlaylist();
      // The manager hands the same object to AudioService.playlist, not a copy.
      assertSame(expanded, AudioService.playlist);
      assertEquals(3, expanded.tracks.size());
      // The third bundled entry is the stream, the "Cover Radio" row.
      assertEquals("stream", expanded.tracks.get(2).trackType);

      // Cleared so that the LOAD must build a new Playlist from the file.
      Audio440064_PlaylistManager.setCurrentPlaylist(null);
      manager.onHandleIntent(Audio440064_PlaylistManager.createLoadIntent(host.app, "saved"));
      Host.idle();
      // Index 2, because EXPANDED and SAVED came first.
      assertEquals("PLAYLIST_LOADED", Host.actions(heard).get(2));
      assertEquals(PlaylistStatus.FRESH, Audio440064_PlaylistManager.getStatus(host.app));
      Playlist loaded = Audio440064_PlaylistManager.getCurrentPlaylist();
      assertSame(loaded, AudioService.playlist);
      assertEquals(Arrays.asList("covers", "Covers", "JFlo", "Acoustic", "Folk", "cover.png"),
            Arrays.asList(loaded.id, loaded.title, loaded.creator, loaded.description, loaded.genre, loaded.coverArt));
      // Only these four track fields are compared.
      for (int i = 0; i < 3; i++) {
         AudioItem want = expanded.tracks.get(i), got = loaded.tracks.get(i);
         assertEquals(Arrays.asList(want.file, want.title, want.description, want.trackType),
               Arrays.asList(got.file, got.title, got.description, got.trackType));
      }

      Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
      loader.load(host.app, "saved");
      // The saved timestamp lies between before and now, so it records when the expand's save ran.
      assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
   }

   @Test
   public void aLoadThatGivesNoPlaylistSaysWhy() throws Exception {
      // A file that was never written gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
      manager.onHandleIntent(Audio440064_PlaylistManager.createLoadIntent(host.app, "missing"));
      Host.idle();
      assertEquals("NOT_FOUND", lastStatus());

      manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "old"));
      // The SAVE writes the setUp playlist to "old". The 5 ms sleep makes the file older than the
      // 1 ms MAX_AGE below, so the load ends STALE.
      Thread.sleep(5);
      // A raw LOAD intent is built here instead of createLoadIntent, so that MAX_AGE_MILLISECS can
      // be set as a long.
      manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
      Host.idle();
      assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), Host.actions(heard));
      assertEquals("STALE", lastStatus());

      // These bytes are not in playlist form. The newest broadcast after loading them reports
      // LOADING, and isLoadingOrExpanding is still true.
      try (FileOutputStream out = host.app.openFileOutput("junk", 0)) {
         out.write("not a playlist".getBytes("UTF-8"));
      }
      manager.onHandleIntent(Audio440064_PlaylistManager.createLoadIntent(host.app, "junk"));
      Host.idle();
      assertEquals("LOADING", lastStatus());
      assertTrue(Audio440064_PlaylistManager.isLoadingOrExpanding(host.app));

      // An empty filename gives the fifth broadcast heard (index 4), an ERROR with status
      // ERROR_LOADING.
      manager.onHandleIntent(Audio440064_PlaylistManager.createLoadIntent(host.app, ""));
      Host.idle();
      assertEquals("ERROR", Host.actions(heard).get(4));
      assertEquals("ERROR_LOADING", lastStatus());
   }

   @Test
   public void expandingOrSavingWithoutAPlaylistIsAnError() {
      // With no current playlist, EXPAND sends ERROR with ERROR_EXPANDING and no EXPANDED, SAVE
      // sends ERROR with ERROR_SAVING, and no "saved" file is written.
      Audio440064_PlaylistManager.setCurrentPlaylist(null);
      manager.onHandleIntent(expand("saved"));
      Host.idle();
      assertEquals("ERROR_EXPANDING", lastStatus());
      manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved"));
      Host.idle();
      assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(heard));
      assertEquals("ERROR_SAVING", lastStatus());
      assertTrue(!host.app.getFileStreamPath("saved").exists());
   }

   @Test
   public void cancelDropsTheLoadAndTheExpandUnderWay() {
      // Without the cancel, the later load of "saved" would find a file. base is kept to show that
      // nothing replaced it.
      manager.onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved"));
      Playlist base = Audio440064_PlaylistManager.getCurrentPlaylist();
      // Sent through onStartCommand, the cancel affects both the LOAD and the EXPAND handled after
      // it. Each ends in an ERROR broadcast with a CANCELLED_ status.
      manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

      manager.onHandleIntent(Audio440064_PlaylistManager.createLoadIntent(host.app, "saved"));
      Host.idle();
      assertEquals("CANCELLED_LOADING", lastStatus());
      manager.onHandleIntent(expand("saved"));
      Host.idle();
      assertEquals("CANCELLED_EXPANDING", lastStatus());
      assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), Host.actions(heard));
      assertSame(base, Audio440064_PlaylistManager.getCurrentPlaylist());
      // heard.get(1) is the cancelled load's ERROR, and it carries no PLAYLIST_ID extra.
      assertNull(heard.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
   }
}
