/*
 * Lists the playlist's tracks with each one's cache status, and answers a long press with track
 * info, a download or a cache removal. onCreate registers for the playlist manager's and the
 * cache's local broadcasts, asks the manager to load the saved playlist, and starts and binds the
 * cache service. Once bound, the service is switched to this playlist's cache, and every status
 * change redraws the rows. Track info follows one path: requestTrackInfo shows progress dialog 3
 * and arms a time-out, one of three sources answers, and its callback removes dialog 3, takes back
 * the time-out, fills the six trackInfo fields and opens dialog 2.
 */
package com.brabevia.coversongsofjflo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The main screen: the playlist's tracks with their cache status. A long press on a track offers
 * its track info, a download into the audio cache, and its removal from the cache.
 */
public class Audio440064 extends Activity {
   /**
    * The same name is used for loading in onCreate and for saving in expandBundledPlaylist, so the
    * load looks where the expansion saved.
    */
   static final String PLAYLIST_FILENAME = "playlist";
   /**
    * 15000 ms is 15 seconds: how long dialog 3 waits for any source before TrackInfoTimeout
    * removes it.
    */
   private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;

   /**
    * Set by StreamInfoListener.onStatus for statuses -3 and -1, and set back to null whenever a
    * track info is shown.
    */
   String lastBadHtml = null;
   /**
    * These six fields hold what dialog 2 shows. They outlive each request, so every source writes
    * all six and blanks the ones it has no value for.
    */
   String trackInfoTitle = "";
   String trackInfoArtist = "";
   String trackInfoAlbum = "";
   String trackInfoYear = "";
   String trackInfoShoutcast = "";
   String trackInfoDescription = "";
   /**
    * True from the moment a source opens dialog 2 until that dialog is dismissed.
    */
   boolean showingTrackInfo = false;

   /**
    * Bound to the main looper, so the time-out and the fallback run on the UI thread, where the
    * dialogs and the trackInfo fields are touched.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   /**
    * The one time-out that is armed, or null when none is pending; each new request and each
    * answer removes it first.
    */
   private Runnable pendingTrackInfo = null;
   /**
    * Dialog 2's inflated layout. It stays null until onCreateDialog(2) first runs, and
    * refreshTrackInfoViews fills nothing while it is null.
    */
   private View trackInfoView = null;
   private ArrayAdapter<String> rows = null;
   /**
    * Kept parallel to rows, so onContextItemSelected finds a track by the row position of the long
    * press. It starts empty rather than null, so lookups never meet null.
    */
   private List<AudioItem> tracks = Collections.emptyList();
   /**
    * The bound cache service. While it is null, rows show the empty item's status, and download
    * and removal return false.
    */
   private CacheSession cacheSession = null;

   /**
    * refreshTracks changes the adapter, so status changes reach it only through this runnable on
    * the UI thread.
    */
   private final Runnable refresher = new Runnable() {
      @Override
      public void run() {
         Audio440064.this.refreshTracks();
      }
   };

   /**
    * Every registered action ends in a refresh: a cache loaded, or a playlist loaded, not loaded
    * or expanded.
    */
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // No playlist is saved yet: the bundled one is expanded and saved.
         if((Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            Audio440064.this.expandBundledPlaylist();
         }

         Audio440064.this.refreshTracks();
      }
   };

   private final CacheSession.StatusListener statusListener = new CacheSession.StatusListener() {
      @Override
      public void onStatusChanged(String entryKey, CacheItem.Status status) {
         // A status change may be reported from the thread that made it, so the refresh is moved
         // to the UI thread; runOnUiThread runs it at once when the call is already there.
         Audio440064.this.runOnUiThread(Audio440064.this.refresher);
      }
   };

   private final ServiceConnection connection = new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is taken to be the service's LocalBinder; the cast is unchecked.
         AudioCacheService service = ((LocalBinder<AudioCacheService>)binder).getService();
         // The switch to this playlist's cache file comes before the session is kept and the rows
         // are refreshed, so the first refresh reads that cache.
         service.switchTo(Audio440064.this.getString(R.string.playlist_id) + ".audiocache", true);
         Audio440064.this.cacheSession = service;
         service.setStatusListener(Audio440064.this.statusListener);
         // Rows built before binding showed every track with the empty item's status; this redraws
         // them with the cache's real statuses.
         Audio440064.this.refreshTracks();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // From here on the rows and the menu behave as unbound until the next connection.
         Audio440064.this.cacheSession = null;
      }
   };


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ListView list = new ListView(this);
      this.rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
      list.setAdapter(this.rows);
      // A long press on a row opens onCreateContextMenu.
      this.registerForContextMenu(list);
      this.setContentView(list);

      IntentFilter filter = new IntentFilter("com.brabevia.coversongsofjflo.AudioCache.broadcast.LOADED");
      filter.addAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(Audio440064_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // The receiver is registered before the load and the service are started, so a reply sent
      // right away is not missed.
      LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);

      // The receiver takes the outcome, which is either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      this.startService(Audio440064_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
      Intent cacheIntent = new Intent("com.brabevia.coversongsofjflo.AudioCache.action.START", null, this, AudioCacheService.class);
      this.startService(cacheIntent);
      // The service is started as well as bound, so it keeps running after this activity unbinds.
      this.bindService(cacheIntent, this.connection, Context.BIND_AUTO_CREATE);
   }

   @Override
   protected void onDestroy() {
      // The time-out is taken back first, so TrackInfoTimeout never runs against a destroyed
      // activity.
      clearPendingTrackInfo(this);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
      if(this.cacheSession != null) {
         // The service outlives the activity; clearing the listener stops it from keeping and
         // calling this activity.
         this.cacheSession.setStatusListener(null);
      }

      this.unbindService(this.connection);
      super.onDestroy();
   }

   private void expandBundledPlaylist() {
      // The current playlist is set from the bundled id and title at once, before the EXPAND
      // request runs.
      Audio440064_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(this.getString(R.string.playlist_id), this.getString(R.string.playlist_title)).build());
      Intent intent = new Intent(Audio440064_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio440064_PlaylistManager.class);
      // Only resource ids travel in the intent; the four arrays are read on the manager's side.
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.brabevia.coversongsofjflo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
   }

   /** One row a track: its title, then its cache status. */
   private void refreshTracks() {
      Playlist playlist = Audio440064_PlaylistManager.getCurrentPlaylist();
      // No current playlist gives an empty list, and so no rows.
      this.tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
      // The array is indexed by Status ordinal, so it needs one string per Status in enum order:
      // six entries, with READY first.
      String[] statuses = this.getResources().getStringArray(R.array.cache_status);
      this.rows.clear();
      for(AudioItem track : this.tracks) {
         // While unbound, every track gets the empty item: READY and not cached, so it shows the
         // first string.
         CacheItem item = this.cacheSession != null ? this.cacheSession.getItem(track.file) : CacheItem.empty();
         // The cached flag wins over the status. For example, cached true with status CANCELLED
         // shows statuses[3], the DOWNLOADED string.
         this.rows.add(track.title + "\n" + statuses[item.cached ? CacheItem.Status.DOWNLOADED.ordinal() : item.status.ordinal()]);
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      // String resource ids double as item ids, so onContextItemSelected's switch matches on the
      // same constants.
      menu.add(0, R.string.track_info, 0, R.string.track_info);
      menu.add(0, R.string.download, 0, R.string.download);
      menu.add(0, R.string.delete_from_cache, 0, R.string.delete_from_cache);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The position fits tracks because rows were built from the same list in the same order.
      AudioItem track = this.tracks.get(((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position);
      switch(menuItem.getItemId()) {
         case R.string.track_info:
            this.requestTrackInfo(track);
            return true;
         case R.string.download:
            // While unbound this returns false, so the menu call goes on to other handlers.
            return this.cacheSession != null && this.cacheSession.download(track.file);
         case R.string.delete_from_cache:
            return this.cacheSession != null && this.cacheSession.deleteCache(track.file);
         default:
            return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Dialog 3 waits while the info is fetched; TrackInfoTimeout is the time-out. A stream is asked
    * for its Shoutcast information, a cached file for its tags; any other track opens with its
    * title and description.
    */
   void requestTrackInfo(AudioItem item) {
      // Dialog 3 is shown first, so it is up whichever source answers, even the posted fallback.
      this.showDialog(3);
      // For example, a second request ten seconds after the first removes the first time-out,
      // which would fire five seconds into the new wait, and arms a new one for fifteen seconds
      // from now.
      clearPendingTrackInfo(this);
      this.pendingTrackInfo = new TrackInfoTimeout(this);
      this.handler.postDelayed(this.pendingTrackInfo, TRACK_INFO_TIMEOUT_MILLIS);
      if("stream".equals(item.trackType)) {
         // A stream is queried through MetadataTask, which answers through StreamInfoListener.
         new MetadataTask(new StreamInfoListener(this, item)).execute(item.file);
      } else if(this.cacheSession != null && this.cacheSession.isCached(item.file)) {
         // Tags are read only for a cached track, from the path of its file.
         TrackTags.read(this.cacheSession.getPath(item.file), new FileTagsListener(this, item));
      } else {
         // The fallback is posted rather than run, so it runs after this method returns, when
         // dialog 3 is already shown, and it removes dialog 3 like the other sources.
         this.handler.post(new FallbackTrackInfo(this, item));
      }
   }

   void showTrackInfo(AudioItem item, ShoutcastInfo info) {
      this.removeDialog(3);
      clearPendingTrackInfo(this);
      this.trackInfoTitle = item.title;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      // The Shoutcast line is formatted from the stream's name, genre, bitrate and title.
      this.trackInfoShoutcast = this.getString(R.string.shoutcast_info, info.name, info.genre, info.bitrate, info.title);
      this.trackInfoDescription = item.description;
      // Views are refreshed before showDialog because an existing dialog 2 is shown again without
      // onCreateDialog. The first time, the view is still null and onCreateDialog fills it.
      refreshTrackInfoViews(this);
      this.showingTrackInfo = true;
      resetTrackInfoState(this);
      this.showDialog(2);
   }

   /** Takes back the time-out of the track info under way. */
   static void clearPendingTrackInfo(Audio440064 activity) {
      if(activity.pendingTrackInfo != null) {
         // removeCallbacks drops the runnable only while it is still queued; after it has run,
         // this only clears the field.
         activity.handler.removeCallbacks(activity.pendingTrackInfo);
         activity.pendingTrackInfo = null;
      }
   }

   /** Fills dialog 2's views, once it exists, from the trackInfo fields. */
   static void refreshTrackInfoViews(Audio440064 activity) {
      View view = activity.trackInfoView;
      if(view != null) {
         ((TextView)view.findViewById(R.id.track_info_title)).setText(activity.trackInfoTitle);
         ((TextView)view.findViewById(R.id.track_info_artist)).setText(activity.trackInfoArtist);
         ((TextView)view.findViewById(R.id.track_info_album)).setText(activity.trackInfoAlbum);
         ((TextView)view.findViewById(R.id.track_info_year)).setText(activity.trackInfoYear);
         ((TextView)view.findViewById(R.id.track_info_shoutcast)).setText(activity.trackInfoShoutcast);
         ((TextView)view.findViewById(R.id.track_info_description)).setText(activity.trackInfoDescription);
      }
   }

   /** A track info that arrived drops the HTML an earlier failed request kept. */
   static void resetTrackInfoState(Audio440064 activity) {
      activity.lastBadHtml = null;
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      if(id == 2) {
         // A new layout is inflated each time dialog 2 is created, and the field is replaced, so
         // later refreshes fill the view that is on screen.
         this.trackInfoView = this.getLayoutInflater().inflate(R.layout.track_info, null);
         // The first showDialog(2) comes after the source's own refresh, which found no view, so
         // the fields are copied in here.
         refreshTrackInfoViews(this);
         Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, null).create();
         // Dismissing by OK or by back both clear the flag.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
               Audio440064.this.showingTrackInfo = false;
            }
         });
         return dialog;
      }

      if(id == 3) {
         // Every answer and the time-out remove dialog 3 rather than dismiss it, so each request
         // builds a fresh one here.
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         return dialog;
      }

      return super.onCreateDialog(id);
   }

   /**
    * Receives MetadataTask's answer for a stream. Info opens dialog 2 through showTrackInfo; a
    * status only records HTML and leaves dialog 3 for the time-out to remove.
    */
   static final class StreamInfoListener implements MetadataTask.Listener {
      final Audio440064 activity;
      final AudioItem item;

      StreamInfoListener(Audio440064 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onInfo(ShoutcastInfo info) {
         this.activity.showTrackInfo(this.item, info);
      }

      @Override
      public final void onStatus(String html, int status) {
         // Only statuses -3 and -1 keep the returned html; every other status leaves lastBadHtml
         // unchanged.
         if(status == -3 || status == -1) {
            this.activity.lastBadHtml = html;
         }

      }
   }

   /**
    * Turns the tags read from a cached file into dialog 2's fields; its Shoutcast line is always
    * blank.
    */
   static final class FileTagsListener implements TrackTagsListener {
      final Audio440064 activity;
      final AudioItem item;

      FileTagsListener(Audio440064 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackTags(TrackTags tags) {
         // Dialog 3 is dismissed before the fields are filled.
         this.activity.removeDialog(3);
         Audio440064.clearPendingTrackInfo(this.activity);
         this.activity.trackInfoTitle = this.item.title;
         // With null tags the dialog still opens, but artist, album and year are blanked so no values
         // from an earlier track remain.
         if(tags != null) {
            this.activity.trackInfoArtist = tags.artist;
            this.activity.trackInfoAlbum = tags.album;
            this.activity.trackInfoYear = tags.year;
         } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
         }

         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         // Views are refreshed before dialog 2 is shown, so the dialog opens with the new values.
         Audio440064.refreshTrackInfoViews(this.activity);
         this.activity.showingTrackInfo = true;
         Audio440064.resetTrackInfoState(this.activity);
         this.activity.showDialog(2);
      }
   }

   /**
    * The answer for a track that is neither a stream nor cached, which has no source to wait on.
    */
   static final class FallbackTrackInfo implements Runnable {
      final Audio440064 activity;
      final AudioItem item;

      FallbackTrackInfo(Audio440064 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         // Fallback that opens the info dialog with only the item's title and description.
         this.activity.removeDialog(3);
         Audio440064.clearPendingTrackInfo(this.activity);
         Audio440064.resetTrackInfoState(this.activity);
         this.activity.trackInfoTitle = this.item.title;
         // Every tag field is blanked so nothing from an earlier track is shown.
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         Audio440064.refreshTrackInfoViews(this.activity);
         this.activity.showingTrackInfo = true;
         this.activity.showDialog(2);
      }
   }

   /**
    * Armed by requestTrackInfo and taken back by whichever answer comes first.
    */
   static final class TrackInfoTimeout implements Runnable {
      final Audio440064 activity;

      TrackInfoTimeout(Audio440064 activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         // Only dismisses dialog 3 and shows a long toast; the track info fields are left as they
         // were.
         this.activity.removeDialog(3);
         Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
