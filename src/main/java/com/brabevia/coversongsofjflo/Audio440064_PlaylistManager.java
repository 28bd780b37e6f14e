/*
 * Runs playlist work off the main thread as an IntentService: queued LOAD, EXPAND and SAVE intents
 * are handled one at a time in onHandleIntent. CANCEL is caught in onStartCommand on the main
 * thread, so it can reach work that is already running. Each step records a PlaylistStatus through
 * setStatus, which also writes it to shared preferences so the static getStatus helpers can read
 * progress from any context. A loaded or expanded playlist is kept in a static field shared by all
 * instances. Results go out as local broadcasts, and broadcastError reports failures and
 * cancellations.
 */
package com.brabevia.coversongsofjflo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio440064_PlaylistManager extends IntentService {

   private LocalBroadcastManager broadcastManager = null;
   /**
    * These fields are written on the worker thread and read by onStartCommand and onDestroy on the
    * main thread, so volatile lets a cancel see the current loader; savePlaylist reuses this field
    * for its writer.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   private volatile boolean cancelled = false;
   /**
    * Static, so it outlives one service instance: a LOAD or EXPAND result stays here for a later
    * EXPAND or SAVE intent and for getCurrentPlaylist callers.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Mirrors the last value passed to setStatus; broadcasts copy its name into the STATUS extra.
    */
   private volatile PlaylistStatus status;


   public Audio440064_PlaylistManager() {
      super("Audio440064_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save is left to finish: savePlaylist sets SAVING status before its loader enters the
      // SAVING state, so in practice only a loader still loading is marked CANCELLED here.
      if(this.status != PlaylistStatus.SAVING && this.loader != null
            && (this.loader.state == Playlist.PlaylistLoader.State.LOADING || this.loader.state == Playlist.PlaylistLoader.State.SAVING)) {
         this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(this.expander != null
            && (this.expander.state == Playlist.PlaylistExpander.State.PENDING || this.expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         // Runs on the main thread while onHandleIntent may be busy on the worker thread; the
         // cancelled flag and the cancel calls are what the worker checks after loading and after
         // expanding.
         if((Audio440064_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      // The CANCEL intent is still passed to super; onHandleIntent has no branch for that action.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Playlist expanded = null;
         if((Audio440064_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
            // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day. createLoadIntent passes 0
            // instead, which accepts any age.
            long maxAgeMillis = intent.getLongExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty name is reported as ERROR_LOADING, with no FILENAME extra when
            // the name is null.
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            // loadPlaylist returns null for a stale, missing, unreadable, failed or cancelled
            // file, having set the matching status where it applies.
            Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked from three sources: the CANCEL flag, the loader itself and
            // an expander left from an earlier EXPAND in this instance. Any one of them turns the
            // result into CANCELLED_LOADING, even if a playlist was loaded.
            if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(loaded != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced only on a successful, uncancelled load, so a
                  // failed load keeps the previous playlist.
                  currentPlaylist = loaded;
                  loadedIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME", filename);
                  loadedIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            // Reached only when loading returned null without cancellation; the STATUS extra tells
            // receivers which case it was, such as STALE or NOT_FOUND.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
         }

         if((Audio440064_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; with
            // none, ERROR_EXPANDING is broadcast without ids.
            Playlist playlist = currentPlaylist;
            if(playlist == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            // Kept aside so the error broadcasts below name the playlist that expansion started
            // from.
            String playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is absent; the four arrays are read
            // below with getStringArray.
            int filesResId = intent.getIntExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME");
            // Saving is requested only when the flag is set and the filename is not an empty
            // string; a null filename passes this test and is then rejected by savePlaylist as
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlist.id);
               return;
            }

            Resources resources = this.getResources();
            if(resources != null) {
               // Stored in the field before the slow work, so a CANCEL arriving on the main thread
               // can cancel this expander.
               Playlist.PlaylistExpander newExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
               this.expander = newExpander;
               String[] files = resources.getStringArray(filesResId);
               String[] titles = resources.getStringArray(titlesResId);
               String[] descriptions = resources.getStringArray(descriptionsResId);
               String[] trackTypes = resources.getStringArray(trackTypesResId);
               // Playlist metadata other than id and title is copied onto the expander so the
               // built playlist keeps it.
               newExpander.creator = playlist.creator;
               newExpander.description = playlist.description;
               newExpander.genre = playlist.genre;
               newExpander.coverArt = playlist.coverArt;
               // expanded stays null when getResources returns null, which leads to
               // ERROR_EXPANDING below.
               expanded = newExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }

            // A cancel during addTracks or build is checked here, after the work, so a cancelled
            // result is dropped rather than published.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
               return;
            }

            if(expanded != null) {
               // AudioService.onPlaylistExpanded runs before currentPlaylist is replaced and
               // before the broadcast goes out.
               this.setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expanded);
               Intent expandedIntent = new Intent();
               expandedIntent.setAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
               expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               currentPlaylist = expanded;
               expandedIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
               this.broadcastManager.sendBroadcast(expandedIntent);

               // The save runs in the same worker call, after PLAYLIST_EXPANDED has been sent, and
               // reports its own SAVED or ERROR_SAVING.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, filename);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         } else if((Audio440064_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes the static current playlist; if none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
         }

      }
   }

   /**
    * Creates a fresh loader in the field so cancel requests reach it, reads the file, then judges
    * freshness. The time is taken before reading, so a slow read does not add to the age. Example:
    * a file stamped two hours earlier has an age of 7,200,000 ms, which is within the 86,400,000
    * ms default, so it is FRESH. A stamp in the future gives a negative age and is STALE, unless
    * the maximum age is 0 or less. A cancelled or failed load returns null and leaves the status
    * as it was.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;

      try {
         long now = System.currentTimeMillis();
         this.loader.load(this, filename);
         if(!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.State.FAILED) {
            long age = now - this.loader.timestamp;
            // a maximum age of zero or less accepts a playlist of any age
            if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
               // Only a fresh playlist is built and passed to AudioService; a stale one is dropped
               // and null is returned.
               playlist = new Playlist(this.loader, this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            } else {
               this.setStatus(PlaylistStatus.STALE);
            }
         }
      } catch (FileNotFoundException e) {
         // FileNotFoundException is a subclass of IOException, so it is caught first to report
         // NOT_FOUND instead of ERROR_LOADING.
         this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   /**
    * Writes the playlist through a new loader stored in the field, so onDestroy sees its SAVING
    * state and leaves it alone. Any null or empty input, or an IOException from opening, writing,
    * flushing or closing, falls through to ERROR_SAVING and an error broadcast. On success it sets
    * SAVED and broadcasts PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);

         try {
            Playlist.PlaylistLoader saver = this.loader;
            saver.state = Playlist.PlaylistLoader.State.SAVING;
            DataOutputStream stream = null;

            try {
               // MODE_PRIVATE replaces any existing file of that name.
               stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
               saver.write(stream);
               saver.state = Playlist.PlaylistLoader.State.DONE;
            } catch (IOException e) {
               // The state is set to FAILED before rethrowing; the outer catch then sends control
               // to the ERROR_SAVING path once the stream is closed.
               saver.state = Playlist.PlaylistLoader.State.FAILED;
               throw e;
            } finally {
               if(stream != null) {
                  // The nested finally closes the stream even when flush throws; an exception from
                  // either call still reaches the outer catch.
                  try {
                     stream.flush();
                  } finally {
                     stream.close();
                  }
               }
            }

            // SAVED is set only after the stream has been flushed and closed.
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(savedIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Updates the field and persists the name with commit, which writes synchronously on this
    * worker thread, so getStatus in another component sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.brabevia.coversongsofjflo.Audio440064.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Reads the persisted status and gives UNKNOWN when nothing has been stored yet. The stored
    * string is a name written by setStatus, and valueOf maps it back; a string that is not a
    * constant name would make valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences("com.brabevia.coversongsofjflo.Audio440064.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      if(preferences != null) {
         if(preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return result;
   }

   /**
    * These checks read the persisted status, not this.status, so they work from any component
    * without a service instance.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds an explicit intent for this service class with the LOAD action and the given filename;
    * it is queued behind any earlier requests like every other intent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(Audio440064_PlaylistManager.getPrefix() + "action.LOAD", null, context, Audio440064_PlaylistManager.class);
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Every error and cancellation broadcast carries the current status name; FILENAME and
    * PLAYLIST_ID are added only when non-null, so receivers must allow for either being absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.ERROR");
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errorIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * Action and broadcast names are this prefix plus a suffix such as action.LOAD; the extra keys
    * use a separate fixed prefix instead.
    */
   public static String getPrefix() {
      return "com.brabevia.coversongsofjflo.Audio440064.PlaylistManager.";
   }
}
