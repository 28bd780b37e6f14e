/*
 * Keeps an in-memory map of cached audio entries, keyed by source URI, for the current cache file.
 * It drives separate loader, saver, updater and downloader services by intent and reacts to their
 * local broadcasts. startDownload queues an entry, puts the service in the foreground and starts
 * FileDownloader. FileDownloaderReceiver then updates entry statuses and counts activeDownloads
 * down; when the count reaches zero it saves if anything changed and leaves the foreground.
 * Unsaved changes are tracked by comparing requestTime with savedTime. A static name-to-map
 * registry lets a map be passed to the saver by name and found again by switchTo. Receivers are
 * registered in onCreate and unregistered in onDestroy, which also starts a final save if changes
 * are pending.
 */
package com.brabevia.coversongsofjflo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing CacheSession lets clients bound through onBind query and change entries directly,
 * alongside the intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheSession
{
    /**
     * Name of the cache file that the active cacheMap belongs to. It is the default for SAVE_CACHE
     * and LOAD_CACHE when no filename is given, it is stamped on every download so results can be
     * matched back, and switchTo replaces it.
     */
    String currentFilename = "";
    /**
     * Name of the file a loader is working on, or empty when idle. startLoader refuses to start a
     * second load of the same name, and the loader receiver clears it only when a result names
     * this file.
     */
    private String loadingFilename;
    /**
     * Name of the file a saver is working on, or empty when idle. It guards startSaver against a
     * duplicate save and is cleared by any matching saver result.
     */
    private String savingFilename;
    /**
     * A file to load once the running save ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when that file's load begins.
     */
    private String pendingFilename = "";
    /**
     * hasPendingChanges compares these two. requestTime moves on every status change and after a
     * load; savedTime moves only on a matching SAVED. Example: change at 1000, save requested at
     * 1200, another change at 1300; SAVED sets savedTime to 1200, which is below 1300, so the
     * state stays pending.
     */
    private long savedTime;
    private long requestTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * URIs with a download started here or reported DOWNLOADING. It is created lazily and set back
     * to null once emptied, so null simply means none; isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * One builder reused for the initial foreground notification and every progress update, so
     * each use sets its own content text.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads still holding the service in the foreground. startDownload raises it;
     * each terminal event for a pending or current-cache download lowers it, clamped at zero.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles deletions the map performs itself: success becomes a DELETED broadcast, and failure
     * becomes an error that names the path in a localized message. It is re-attached to whichever
     * map becomes current.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String entryKey, String filePath, boolean successful)
        {
            if(successful)
            {
                broadcastDeleted(entryKey, filePath);
            }
            else
            {
                broadcastErrorMessage(entryKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Replaced by onCreate when null or EMPTY, by switchTo, and by a merge-and-delete load;
     * onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    LocalBroadcastManager localBroadcastManager;
    /**
     * Holds a single optional listener; setStatusListener replaces it rather than adding another.
     */
    private CacheSession.StatusListener externalListener;

    /**
     * Runs on every entry status change in the current map: it stamps requestTime, broadcasts
     * STATUS_CHANGE with the status enum name and the entry key, then forwards the change to the
     * external listener if one is set.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String entryKey, CacheItem.Status status)
        {
            // Stamping requestTime here is what makes hasPendingChanges true after any status
            // change, so a later saveIfChanged actually writes.
            requestTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.brabevia.coversongsofjflo.extra.STATUS", status.name());
            broadcast.putExtra("com.brabevia.coversongsofjflo.extra.FILE", entryKey);
            localBroadcastManager.sendBroadcast(broadcast);

            if(externalListener != null) externalListener.onStatusChanged(entryKey, status);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The manager is kept so PROGRESS events can re-post the download notification under the
        // same id.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. getNotificationBuilder uses the same
        // "audio_cache" id, so the two must stay equal.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A fresh map replaces a null or shared EMPTY one, so the listener set below is never
        // attached to the shared EMPTY instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once, guarded by null, and onDestroy unregisters and
        // nulls it. The filter includes CATEGORY_DEFAULT because every category on a sent intent
        // must appear in the filter for it to match.
        if(downloaderReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.brabevia.coversongsofjflo.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.brabevia.coversongsofjflo.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
            // Registering the saver receiver also resets the saving marker to empty, meaning idle.
            savingFilename = "";
        }

        if(loaderReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
            // Same reset for the loading marker.
            loadingFilename = "";
        }

        if(updaterReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.brabevia.coversongsofjflo.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.brabevia.coversongsofjflo.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only cause the service to be created and
     * started. START_NOT_STICKY tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if(action.equals("com.brabevia.coversongsofjflo.AudioCache.action.START"))
        {
        }
        else if(action.equals("com.brabevia.coversongsofjflo.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
            // An empty or absent FILENAME falls back to currentFilename. Example: no extra while
            // "a" is current saves "a". If both are empty, save reaches startSaver, which returns
            // without doing anything.
            if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) filename = currentFilename;

            // When ONLY_IF_CHANGED is true, the save happens only if requestTime is newer than
            // savedTime; when it is false or absent, the save is unconditional.
            boolean ifChanged = intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.ONLY_IF_CHANGED", false);
            if(!ifChanged || hasPendingChanges())
            {
                save(filename);
            }
        }
        else if(action.equals("com.brabevia.coversongsofjflo.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
            // Same fallback to currentFilename as SAVE_CACHE; the result arrives later through
            // AudioCacheLoaderReceiver.
            if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) filename = currentFilename;
            startLoader(filename);
        }
        else if(action.equals("com.brabevia.coversongsofjflo.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.brabevia.coversongsofjflo.AudioCache.action.DOWNLOAD"))
        {
            String fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent when DOWNLOADED, or the
            // updater's SAVED, reports the file ready.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY_INTENT");
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.brabevia.coversongsofjflo.AudioCache.action.DELETE"))
        {
            String fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
            deleteCache(fromURI);
        }

        return START_NOT_STICKY;
    }

    /**
     * Called when the last active download ends and from onDestroy.
     */
    private void saveIfChanged()
    {
        if(hasPendingChanges()) save(currentFilename);
    }

    final void save(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Returns silently for an empty name, a null map, or a save of the same file already running.
     * The intent carries only the filename and request time, so the map is put into the static
     * registry under that name just before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        intent.putExtra("com.brabevia.coversongsofjflo.extra.FILENAME", filename);
        intent.putExtra("com.brabevia.coversongsofjflo.extra.TIMESTAMP", System.currentTimeMillis());
        savingFilename = filename;
        // ContextCompat uses startForegroundService on API 26 and later, and startService on older
        // versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Results are not returned here; they arrive as broadcasts handled by
     * AudioCacheLoaderReceiver. Clearing a matching pendingFilename keeps the saver receiver from
     * starting the same load a second time.
     */
    final void startLoader(String filename)
    {
        if(filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brabevia.coversongsofjflo.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if(filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Shared by every instance in the process and created on first registration. ConcurrentHashMap
     * allows access from different threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * A null map removes the name instead of storing it, and an empty name is ignored. A later
     * registration under the same name replaces the earlier one.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() <= 0) return;
        if(cachesByName == null) cachesByName = new ConcurrentHashMap<>();
        if(cacheMap != null) cachesByName.put(filename, cacheMap);
        else cachesByName.remove(filename);
    }

    /**
     * Returns null for an empty name, before anything was registered, or when the name is unknown.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if(filename == null || filename.length() <= 0 || cachesByName == null) return null;
        return cachesByName.get(filename);
    }

    /**
     * If a map is already registered for the name, it gets this service's listeners, optionally
     * absorbs the current map through merge, and becomes current. Otherwise an empty map is
     * registered and made current, and a load of that file starts; its LOADED broadcast calls this
     * again and then finds a registered map. currentFilename is updated in both cases.
     */
    final void switchTo(String filename, boolean mergeWithPreviousCache)
    {
        AudioCacheMap loadedCache = getCache(filename);
        boolean wasLoaded = loadedCache != null;

        if(!wasLoaded)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            loadedCache.deleteListener = mapDeleteListener;
            loadedCache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when it is already
            // current.
            if(mergeWithPreviousCache && cacheMap != null && loadedCache != cacheMap) loadedCache.merge(cacheMap);
            cacheMap = loadedCache;
        }

        currentFilename = filename;
    }

    /**
     * Both times start at zero, so this stays false until the first status change or load.
     */
    private boolean hasPendingChanges()
    {
        return requestTime > savedTime;
    }

    private void markPending(String fromURI)
    {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    final boolean isPending(String fromURI)
    {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * A plain download: existing cached files are reused, and no autoplay.
     */
    public final boolean download(String fromURI)
    {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Built once, lazily. The notification is ongoing, alerts only the first time and shows no
     * timestamp; callers set its text and progress on each use.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Returns true in three cases: the URI is already pending (nothing else happens), a cached
     * file already exists (the entry becomes READY and ALREADY_IN_CACHE is broadcast), or a
     * download was started. Returns false for a null map, an empty URI, or caching disabled in
     * CacheSettings.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
    {
        if(isPending(fromURI)) return true;

        if(cacheMap == null || fromURI == null || fromURI.length() <= 0) return false;

        String toPath = "";
        // overwrite skips this reuse check. An entry whose file no longer exists on disk falls
        // through to a fresh download.
        if(!overwrite && cacheMap.contains(fromURI))
        {
            toPath = cacheMap.pathFor(fromURI);
            File file = new File(toPath);
            if(file.exists())
            {
                cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FROM_URI", fromURI);
                broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return true;
            }
        }

        // The existing-file check above runs even when caching is disabled, so files already
        // cached are still reported.
        if(CacheSettings.isEnabled())
        {
            cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

            // Only a download that starts is counted and shown in the foreground, with an
            // empty-text notification; PROGRESS events update it through the same builder and
            // notification id.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter is raised once per started download; the matching decrement comes from a
            // DOWNLOADED, CANCELLED or ERROR event, or from the updater.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            // The result of mkdirs is ignored; it only makes sure the cache directory exists
            // before a path inside it is chosen.
            File cacheDirFile = new File(cacheMap.cacheDir());
            cacheDirFile.mkdirs();
            // newFileName picks a path for this URI and setPath records it. TO_PATH is then read
            // back through pathFor, so the downloader writes where the map expects.
            toPath = cacheMap.newFileName(fromURI);
            cacheMap.setPath(fromURI, toPath);

            Intent fileDownloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.FROM_URI", fromURI);
            fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.TO_PATH", cacheMap.pathFor(fromURI));
            fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.ACCEPT_HEADER", "audio/*");
            fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache file that is current now. Results that arrive after
            // a switchTo can then be told apart, and are applied here or sent to the updater.
            fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.AUDIO_CACHE_FILENAME", currentFilename);
            fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always gets OVERWRITE false; the overwrite argument only controls the
            // reuse check above.
            fileDownloaderIntent.putExtra("com.brabevia.coversongsofjflo.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            fileDownloaderIntent.putStringArrayListExtra("com.brabevia.coversongsofjflo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(fileDownloaderIntent);
            // Marked after the service starts, so a repeat call for the same URI returns true at
            // the top until a terminal event removes the mark.
            markPending(fromURI);
            return true;
        }

        return false;
    }

    /**
     * Returns false when caching is disabled, the URI is empty, there is no map, or the entry is
     * unknown. It returns true for a known entry even when its path is empty. When the file
     * exists, FileDeleter removes it and the callback resets the entry. When the file is already
     * gone, the flag and READY status are reset at once, with no broadcast.
     */
    public final boolean deleteCache(final String fromURI)
    {
        if(cacheMap == null || fromURI == null || fromURI.length() <= 0 || !CacheSettings.isEnabled()) return false;
        if(cacheMap.contains(fromURI))
        {
            final String path = cacheMap.pathFor(fromURI);
            if(path != null && path.length() > 0)
            {
                File file = new File(path);
                if(file.exists())
                {
                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean successful)
                        {
                            if(successful)
                            {
                                // On success the flag is cleared and the status set to READY
                                // before DELETED is broadcast, so listeners see the reset entry.
                                cacheMap.setFlag(fromURI, false);
                                cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                                broadcastDeleted(fromURI, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };

                    FileDeleter deleter = new FileDeleter(callback);
                    deleter.execute(path);
                }
                else
                {
                    cacheMap.setFlag(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * With no map, an empty CacheItem is returned instead of null.
     */
    public final CacheItem getItem(String entryKey)
    {
        return cacheMap != null ? cacheMap.itemOf(entryKey) : CacheItem.empty();
    }

    public final boolean isTracked(String entryKey)
    {
        return cacheMap != null ? cacheMap.isTracked(entryKey) : false;
    }

    public final boolean isCached(String entryKey)
    {
        return cacheMap != null ? cacheMap.contains(entryKey) : false;
    }

    public final void setFlagged(String entryKey, boolean value)
    {
        if(cacheMap != null) cacheMap.setFlag(entryKey, value);
    }

    public final void setProgress(String entryKey, int value)
    {
        if(cacheMap != null) cacheMap.setProgress(entryKey, value);
    }

    public final void setStatus(String entryKey, CacheItem.Status status)
    {
        if(cacheMap != null) cacheMap.setStatus(entryKey, status);
    }

    public final String getPath(String entryKey)
    {
        // With no map, an empty path is returned instead of null.
        return cacheMap != null ? cacheMap.pathFor(entryKey) : "";
    }

    public final void setStatusListener(CacheSession.StatusListener listener)
    {
        externalListener = listener;
    }

    /**
     * Each event is applied only when the URI is non-empty and the download was tagged with the
     * current cache file, or the current map tracks the URI. Example: a download starts while "a"
     * is current, then switchTo "b" runs; its DOWNLOADED is not for the current cache, so the map
     * is left alone unless "b" tracks the URI, and the updater is asked to record it in "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String localFilename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = localFilename != null && localFilename.equals(currentFilename);
            String fromURI;

            if("com.brabevia.coversongsofjflo.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (forCurrentCache || cacheMap.isTracked(fromURI)))
                {
                    String toPath = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                    // A download reported here is also added to pendingDownloads, so its terminal
                    // event counts it as pending.
                    markPending(fromURI);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FROM_URI", fromURI);
                    broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if("com.brabevia.coversongsofjflo.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (forCurrentCache || cacheMap.isTracked(fromURI)))
                {
                    String toPath = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.TO_PATH");
                    // The flag is set before the DOWNLOADED status; that status change stamps
                    // requestTime, which makes the final saveIfChanged write the result. A
                    // cancelled autoplay PendingIntent is ignored.
                    cacheMap.setFlag(fromURI, true);
                    cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                    if(intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try { autoplayIntent.send(); }
                            catch(PendingIntent.CanceledException e) {}
                        }
                    }

                    // isPending is read before the URI is removed from the set, because after
                    // removal it would always be false.
                    boolean isPending = forCurrentCache || isPending(fromURI);
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromURI, toPath);

                    // Example: two downloads started, so the count is 2. The first DOWNLOADED
                    // lowers it to 1 and the service stays in the foreground. The second lowers it
                    // to 0, saves if changed, and removes the notification.
                    if(isPending)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is recorded by the updater service
                if(!forCurrentCache)
                {
                    String toPath = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.TO_PATH");
                    // Without a cache filename, key and path there is nothing the updater can
                    // record, so the event ends here.
                    if(localFilename == null || localFilename.isEmpty()) return;
                    if(fromURI == null || fromURI.isEmpty()) return;
                    if(toPath == null || toPath.isEmpty()) return;

                    Intent updaterIntent = new Intent("com.brabevia.coversongsofjflo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // Copies every extra from the downloader, including AUTOPLAY and
                    // AUTOPLAY_INTENT, then adds the cache file, key and path under the updater's
                    // extra names.
                    updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.brabevia.coversongsofjflo.extra.AUDIO_CACHE_FILENAME", localFilename);
                    updaterIntent.putExtra("com.brabevia.coversongsofjflo.extra.KEY", fromURI);
                    updaterIntent.putExtra("com.brabevia.coversongsofjflo.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }

                return;
            }

            // Updates the foreground notification. Its text is the last segment of TO_PATH, split
            // on '/' or, only if there is none, on '\'. Example: "/data/cache/a1.mp3" shows
            // "a1.mp3", and a path with no separator is shown whole.
            if("com.brabevia.coversongsofjflo.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (forCurrentCache || cacheMap.isTracked(fromURI)))
                {
                    long progressBytes = intent.getLongExtra("com.brabevia.coversongsofjflo.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.brabevia.coversongsofjflo.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.TO_PATH");
                    String toFilename = "";

                    if(toPath != null)
                    {
                        int lastSlash = toPath.lastIndexOf('/');
                        if(lastSlash < 0) lastSlash = toPath.lastIndexOf('\\');

                        if(lastSlash >= 0)
                        {
                            toFilename = toPath.substring(lastSlash + 1);
                        }
                        else toFilename = toPath;
                    }

                    Notification notification = getNotificationBuilder().
                        setContentText(toFilename).
                        setProgress((int)totalBytes, (int)progressBytes, false).
                        build();

                    // Posting under the id passed to startForeground replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Same pending and counter bookkeeping as DOWNLOADED, but with no flag, autoplay or
            // broadcast.
            if("com.brabevia.coversongsofjflo.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (forCurrentCache || cacheMap.isTracked(fromURI)))
                {
                    cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                    boolean isPending = forCurrentCache || isPending(fromURI);
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if(isPending)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if("com.brabevia.coversongsofjflo.FileDownloader.broadcast.ERROR".equals(action))
            {
                fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0 && (forCurrentCache || cacheMap.isTracked(fromURI)))
                {
                    cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0)
                    {
                        // The downloader's own message is forwarded with the URI; without one, a
                        // generic ERROR with an empty FILE is sent.
                        broadcastErrorMessage(fromURI, error);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean isPending = forCurrentCache || isPending(fromURI);
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromURI);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if(isPending)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * All three outcomes are handled only for the file being saved. Each clears savingFilename and
     * then starts any queued pendingFilename load, so a load waiting behind a save runs whatever
     * the save's result. CANCELLED and ERROR leave savedTime alone, so changes remain pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String filename;
            if("com.brabevia.coversongsofjflo.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
                // Results for a file other than the one being saved are ignored; only a matching
                // SAVED moves savedTime forward, to when that save was asked for, so changes made
                // while it ran stay pending.
                if(filename != null && filename.equals(savingFilename))
                {
                    savedTime = intent.getLongExtra("com.brabevia.coversongsofjflo.extra.TIMESTAMP", 0);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if("com.brabevia.coversongsofjflo.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if("com.brabevia.coversongsofjflo.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes, chosen by MERGE_AND_DELETE. In the plain mode, only a load of the
     * current file is applied, through switchTo with merge. In merge-and-delete mode, a registered
     * map for another file absorbs the current map, takes over the current name, and its own file
     * is deleted and marked not found. Either applied case stamps requestTime and broadcasts
     * LOADED.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String filename;
            if("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.MERGE_AND_DELETE", false);
                    boolean mergeAsPending = true;
                    if(mergeAndDelete)
                    {
                        // Merge the current cache into the loaded one and drop the loaded file
                        mergeAsPending = false;
                        // A merge-and-delete result for the current file itself, or for a file
                        // with no registered map, changes nothing and sends no broadcast.
                        if(!filename.equals(currentFilename))
                        {
                            AudioCacheMap targetMap = getCache(filename);
                            if(targetMap != null)
                            {
                                targetMap.deleteListener = mapDeleteListener;
                                targetMap.statusListener = statusListener;
                                if(targetMap != cacheMap && cacheMap != null) targetMap.merge(cacheMap);
                                cacheMap = targetMap;
                                // The merged map is registered under the current name, so the next
                                // save of currentFilename writes it.
                                registerCache(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the outcome of the deletion is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleted(boolean successful) { }
                                    };

                                    FileDeleter deleter = new FileDeleter(callback);
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the registry entry leaves the merged map reachable only
                                // under currentFilename.
                                if(cachesByName != null) cachesByName.remove(filename);
                                mergeAsPending = true;
                            }
                        }
                    }
                    else
                    {
                        if(filename.equals(currentFilename))
                        {
                            switchTo(filename, true);
                            if(filename.equals(pendingFilename)) pendingFilename = "";
                        }
                        else mergeAsPending = false;
                    }

                    if(mergeAsPending)
                    {
                        // Stamping requestTime marks the loaded or merged state as unsaved, so the
                        // next saveIfChanged writes it.
                        requestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only by a plain load; a merge-and-delete load
                        // leaves it unchanged.
                        if(!mergeAndDelete) loadingFilename = "";
                    }
                }

                return;
            }

            // Only a cancellation of the file being loaded is reported and clears the marker.
            if("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode, a missing file is only recorded as not found.
                // Otherwise, for the file being loaded, a generic error is broadcast and the
                // marker cleared.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            if("com.brabevia.coversongsofjflo.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored entirely.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result changes state during teardown. Clearing
     * savingFilename here also lets the saveIfChanged below pass startSaver's same-name guard. The
     * listeners are then detached, because the map can stay in the static registry after this
     * service is gone.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Relays a finished download to the app, with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A generic ERROR with an empty FILE and no ERROR_MESSAGE. It shares its action with
     * broadcastErrorMessage, so receivers tell the two apart by whether a message is present.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The entry key goes under FILE and the readable text under ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromURI, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brabevia.coversongsofjflo.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.brabevia.coversongsofjflo.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores a flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * name; for example, "songs.cache" becomes "notfound_songs.cache". apply writes in the
     * background. Shown code only ever sets the flag to true.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Reads the flag markNotFound writes. It returns false for an empty name or a name never
     * marked.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notfound = false;
        if(filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Handles the updater's results for downloads routed to another cache file, keyed by KEY.
     * SAVED fires autoplay and always broadcasts DOWNLOADED. CANCELLED and ERROR only release the
     * pending mark and the foreground count, without broadcasting.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.brabevia.coversongsofjflo.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String entryKey = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.KEY");
                if(entryKey != null && entryKey.length() > 0)
                {
                    String path = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.PATH");
                    if(intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevia.coversongsofjflo.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try { autoplayIntent.send(); }
                            catch(PendingIntent.CanceledException e) {}
                        }
                    }

                    // If the current map tracked the URI, the DOWNLOADED handler already removed
                    // it and lowered the counter, so here it is not pending and only the broadcast
                    // is sent. The counter is lowered here for downloads that handler skipped, so
                    // each download is counted down once.
                    if(isPending(entryKey))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(entryKey);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(entryKey, path);
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(entryKey, path);
                    }
                }

                return;
            }

            if("com.brabevia.coversongsofjflo.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String entryKey = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.KEY");
                if(entryKey != null && entryKey.length() > 0)
                {
                    if(isPending(entryKey))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(entryKey);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if("com.brabevia.coversongsofjflo.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String entryKey = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.KEY");
                if(entryKey != null && entryKey.length() > 0)
                {
                    if(isPending(entryKey))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(entryKey);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }
}
