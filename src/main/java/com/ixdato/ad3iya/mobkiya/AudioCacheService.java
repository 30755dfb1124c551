/*
 * Runs an Android service that owns the active audio cache map, starts downloads into it, and
 * keeps its saved state in step through separate downloader, saver, loader and updater services.
 * Callers reach it through start intents dispatched by onStartCommand or through the
 * CacheServiceApi methods. Work is handed off with service intents, and results come back as local
 * broadcasts caught by the four inner receivers registered in onCreate. Those receivers update
 * currentMap, re-broadcast each outcome under AudioCache action names, and keep the
 * pendingDownloads set and activeDownloads count that hold the service in the foreground. A status
 * change newer than the last confirmed save triggers a save when the last download ends or the
 * service is destroyed.
 */
package com.ixdato.ad3iya.mobkiya;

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
import android.os.Parcelable;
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
 * Implements CacheServiceApi, so bound clients call the same operations that onStartCommand
 * dispatches from intents; the fields below are the state those two paths and the receivers share.
 */
public class AudioCacheService extends Service implements CacheServiceApi
{
    /**
     * Set in onCreate; every outgoing AudioCache broadcast and every receiver registration goes
     * through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache state file that currentMap belongs to; empty means none has been activated
     * yet. It is stamped onto each download as AUDIO_CACHE_FILENAME, and the downloader receiver
     * compares replies against it to tell live downloads from ones started for another file.
     */
    String currentFilename = "";
    /**
     * Keys whose downloads have been started and not yet seen to finish. Created on the first
     * addPending and reset to null once emptied, so null also means nothing is pending; isPending
     * allows for that.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond stamps compared by isDirty: lastChangeTime is bumped on each map status change
     * or successful merge, and lastSaveTime takes the TIMESTAMP the saver echoes back. Both start
     * at 0, so a fresh service is not dirty.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Files with a save or a load in flight, plus a load held back until the current save ends.
     * Each is reset to an empty string when its operation ends, and replies naming any other file
     * are ignored by the receivers.
     */
    private String savingFilename, loadingFilename, pendingFilename = "";
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static registry of maps by cache file name, shared by every instance and by callers of the
     * static putCacheMap and getCacheMap, so its entries outlive a destroyed service within the
     * same process. Created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Downloads holding the foreground state. Raised by each download() call that starts the
     * downloader, and clamped at 0 when lowered.
     */
    private int activeDownloads;
    /**
     * Obtained in onCreate and used both to create the download channel and to post progress
     * updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so text and progress set on it by one
     * call stay in later builds until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener; mapStatusListener forwards each status change to it after sending
     * the STATUS_CHANGE broadcast.
     */
    private CacheServiceApi.StatusListener statusListener;
    /**
     * Given to every map this service creates or adopts. Turns each deletion result the map
     * reports into a DELETED broadcast, or into an ERROR broadcast carrying the key and a message
     * that names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(final String key, final String path, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. Built at construction with the delete listener; its status listener is
     * attached later in onCreate. onDestroy sets it to null, which is why the public accessors
     * near the end check it before use.
     */
    AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached to whichever map becomes current. Stamping lastChangeTime before broadcasting is
     * what makes isDirty true, so each status change leads to a save when the last download
     * finishes or when the service is destroyed.
     */
    private CacheServiceApi.StatusListener mapStatusListener =
            new CacheServiceApi.StatusListener()
            {
                @Override
                public final void onStatusChanged(final String key, final CacheItem.Status status)
                {
                    lastChangeTime = System.currentTimeMillis();
                    final Intent intent = new Intent();

                    intent.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status travels as its enum name, the same form that SET_ITEM in
                    // onStartCommand turns back into a constant with valueOf.
                    intent.putExtra("com.ixdato.ad3iya.mobkiya.extra.STATUS", status.name());
                    intent.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);

                    if (statusListener != null)
                    {
                        statusListener.onStatusChanged(key, status);
                    }

                }
            };

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts for a finished
     * download tagged with a cache file other than the current one. Here it fires the autoplay
     * intent and settles the pending set and the foreground count for such downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            String key;

            if ("com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY",
                                                                    false);

                    // Autoplay fires before any bookkeeping; a cancelled PendingIntent is ignored
                    // and handling goes on.
                    if (autoplay)
                    {
                        final Parcelable parcelable = intent.getParcelableExtra(
                            "com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY_INTENT");

                        if (parcelable != null)
                        {
                            try
                            {
                                ((PendingIntent)parcelable).send();
                            }
                            catch (final PendingIntent.CanceledException ex)
                            {

                            }
                        }
                    }

                    // Only a download still pending here lowers activeDownloads. Example: with
                    // activeDownloads at 1 and the key pending, the key is removed, the set
                    // becomes null, the count drops to 0, a save runs if dirty, and foreground
                    // ends. A key that is no longer pending is still announced as downloaded, but
                    // the count is left alone.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification posted with
                            // startForeground.
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            // A cancelled update only settles the pending set and count; nothing is broadcast for
            // it.
            if ("com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

                return;
            }

            // Same bookkeeping as CANCELLED, again with no broadcast for the failed update.
            if ("com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A reply is either for a plain load of loadingFilename
     * or currentFilename, which activates that file's map, or for a MERGE_AND_DELETE load, whose
     * map is folded together with the current one before its state file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");

                if (key != null && key.length() > 0)
                {
                    // Set on the loader's reply when the load was made for merging rather than for
                    // switching files.
                    final boolean merge = intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.MERGE_AND_DELETE", false);

                    if (merge)
                    {
                        boolean success = false;

                        // Merge the loaded map into the current one, then delete its state file
                        if (key != null && key.length() > 0 && !key.equals(currentFilename))
                        {
                            // Uses whatever map is registered under the loaded name; with none
                            // registered, success stays false and no LOADED broadcast goes out.
                            final AudioCacheMap otherMap = getCacheMap(key);

                            if (otherMap != null)
                            {
                                if (otherMap != null)
                                {
                                    otherMap.deleteListener = deleteListener;
                                    otherMap.statusListener = mapStatusListener;

                                    // The loaded map absorbs currentMap's entries and then takes
                                    // its place, registered under currentFilename so later lookups
                                    // of the current file find the merged map.
                                    if (otherMap != currentMap && currentMap != null)
                                    {
                                        otherMap.mergeFrom(currentMap);
                                    }

                                    currentMap = otherMap;
                                    putCacheMap(currentFilename, currentMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // outcome changes nothing here.
                                final File stateFile = getFileStreamPath(key);
                                final String statePath = stateFile.getAbsolutePath();

                                if (stateFile.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onResult(final boolean success)
                                        {

                                        }
                                    });
                                    deleteTask.execute(statePath);
                                }

                                // The merged file is recorded as not found in preferences and its
                                // registry entry is dropped, so its entries now live only in the
                                // current file's map.
                                markNotFound(AudioCacheService.this, key);

                                if (key != null && key.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(key);
                                    }
                                }

                                success = true;
                            }
                        }

                        // Stamping lastChangeTime marks the merged cache dirty, so the next
                        // saveIfChanged writes the combined state under the current file.
                        if (success)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                    else if (key.equals(currentFilename) || key.equals(loadingFilename))
                    {
                        // This is the current file's own load, or the one asked for: its
                        // registered map is reused, with what currentMap already holds merged in.
                        activateCache(key, true);

                        // A load that had been held back for this file is now done, so it is
                        // cleared and will not be started again when a save ends.
                        if (key.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        // Cleared only after activateCache: while loadingFilename still equals the
                        // key being loaded, the startLoader call inside activateCache skips that
                        // key instead of starting a second load when no map is registered for it.
                        loadingFilename = "";
                    }
                }

                return;
            }

            // Only the load this service is waiting for is reported; a cancel for a load that has
            // since been replaced is dropped.
            if ("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");

                if (key != null && key.equals(loadingFilename))
                {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }

                return;
            }

            // For a merge, a missing file is only recorded as not found; for the plain load being
            // awaited it is reported as a generic error with an empty FILE extra.
            if ("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.MERGE_AND_DELETE", false);

                if (merge)
                {
                    markNotFound(AudioCacheService.this, key);
                }
                else
                {
                    if (key != null && key.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

                return;
            }

            // Errors from merge loads are dropped; only the awaited plain load reports an error
            // and clears loadingFilename.
            if ("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.MERGE_AND_DELETE", false);

                if (!merge && key != null && key.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A reply is live when its AUDIO_CACHE_FILENAME equals
     * currentFilename; otherwise it is applied to currentMap only if the key is already loaded
     * there. Each cancel, error or completion applied for a live or pending key lowers
     * activeDownloads once.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was "a" carries "a"; if "b" has
            // been activated since, its replies are not live.
            final boolean isLive = cacheFile != null && cacheFile.equals(currentFilename);

            if ("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isLive || currentMap.isLoaded(key)))
                {
                    final String path = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH");

                    currentMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding a key that download() already put in the set leaves the set
                    // unchanged.
                    addPending(key);

                    final Intent bcast = new Intent();

                    bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI", key);
                    bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(bcast);
                }
            }

            if ("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI");
                String path;

                if (key != null && key.length() > 0)
                {
                    if (isLive || currentMap.isLoaded(key))
                    {
                        path = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH");
                        // The flag is set when a download completes and cleared by deleteItem once
                        // the file is gone.
                        currentMap.setItemFlag(key, true);
                        currentMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            final Parcelable parcelable = intent.getParcelableExtra(
                                "com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY_INTENT");

                            if (parcelable != null)
                            {
                                try
                                {
                                    ((PendingIntent)parcelable).send();
                                }
                                catch (final PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Computed before the key is removed below; checking isPending afterwards
                        // would always be false, and pending downloads that are not live would
                        // never lower the count.
                        boolean decrement = isLive || isPending(key);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (decrement)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A download started for another cache file must also be recorded in that
                    // file's saved state, so the reply is passed on to AudioCacheUpdater with the
                    // file, key and path added. When the key is not in currentMap, the pending
                    // entry and the count are settled later by AudioCacheUpdaterReceiver once the
                    // updater replies.
                    if (!isLive)
                    {
                        path = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH");

                        // Send an update to the loaded cache
                        if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
                        {
                            final Intent updateIntent = new Intent(
                                "com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                                   getApplicationContext(),
                                                                   AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater receives them as well.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.ixdato.ad3iya.mobkiya.extra.AUDIO_CACHE_FILENAME",
                                                  cacheFile);
                            updateIntent.putExtra("com.ixdato.ad3iya.mobkiya.extra.KEY", key);
                            updateIntent.putExtra("com.ixdato.ad3iya.mobkiya.extra.PATH", path);
                            // ContextCompat uses startForegroundService from API 26 onward and
                            // plain startService before that.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                        }
                    }
                }

                return;
            }

            if ("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isLive || currentMap.isLoaded(key)))
                {
                    final long current = intent.getLongExtra("com.ixdato.ad3iya.mobkiya.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.ixdato.ad3iya.mobkiya.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH");
                    final Notification notification;

                    String fileName = "";

                    // Takes the last path segment, trying '/' first and then '\\'. Example:
                    // "/x/cache/a.mp3" gives "a.mp3", "C:\\x\\b.ogg" gives "b.ogg", and "c.mp3"
                    // with no separator is shown whole; a null path shows an empty name.
                    if (path != null)
                    {
                        int slash = path.lastIndexOf('/');

                        if (slash < 0)
                        {
                            slash = path.lastIndexOf('\\');
                        }

                        if (slash >= 0)
                        {
                            fileName = path.substring(slash + 1);
                        }
                        else
                        {
                            fileName = path;
                        }
                    }

                    // Reuses the shared builder and the same notification id, so each update
                    // replaces the single foreground notification posted by download(); the bar is
                    // determinate with total as its maximum.
                    notification = getNotificationBuilder().
                        setContentText(fileName).
                        setProgress((int)total, (int)current, false).
                        build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isLive || currentMap.isLoaded(key)))
                {
                    // The item keeps status CANCELLED, and a live or pending download lowers the
                    // count once.
                    currentMap.setItemStatus(key, CacheItem.Status.CANCELLED);

                    if (isLive || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isLive || currentMap.isLoaded(key)))
                {
                    currentMap.setItemStatus(key, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on in the FILE extra of the ERROR
                    // broadcast; without one, broadcastError sends an empty FILE.
                    final String errorMessage = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        final Intent bcast = new Intent();

                        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.ERROR");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(bcast);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (isLive || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for savingFilename. Whatever the outcome, savingFilename is
     * cleared and any held-back load in pendingFilename is started, so that load runs only after
     * the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String key;
            final Intent bcast;

            if ("com.ixdato.ad3iya.mobkiya.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");

                // Replies for any other file are ignored. Stamping lastSaveTime with the time the
                // save started makes isDirty() false until the next change.
                if (key != null && key.equals(savingFilename))
                {
                    lastSaveTime = intent.getLongExtra("com.ixdato.ad3iya.mobkiya.extra.TIMESTAMP", 0);
                    bcast = new Intent();
                    bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(bcast);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

            if ("com.ixdato.ad3iya.mobkiya.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");

                if (key != null && key.equals(savingFilename))
                {
                    // The cancel is reported with the file name, and the held-back load still goes
                    // ahead.
                    broadcastCancelled(key);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

                return;
            }

            if ("com.ixdato.ad3iya.mobkiya.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");

                if (key != null && key.equals(savingFilename))
                {
                    // A failed save leaves lastSaveTime as it was, so the cache stays dirty and
                    // the next saveIfChanged tries again.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * The count goes up before startForeground, so each download() that reaches the network path
     * is matched by one later decrement in a receiver. The notification id is the one progress
     * updates post under.
     */
    private void startDownloadForeground(final Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map for a file name or, when map is null, removes that name's entry; null or
     * empty names are ignored. Example: putCacheMap("a", null) drops "a" if present and creates
     * the registry if it did not exist yet.
     */
    public static void putCacheMap(final String file, final AudioCacheMap map)
    {
        if (file != null && file.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(file, map);
                }
                else
                {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the file name into the service's private
     * preferences; apply() stores it asynchronously. Example: file "b" gives the key "notfound_b".
     * Static, so it depends only on the context passed in.
     */
    private static void markNotFound(final Context context, final String file)
    {
        if (file != null && file.length() > 0)
        {
            final SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);

            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes the map registered for file current and sets currentFilename. With no registered map,
     * a new empty one is registered and a load is requested for it. With one, it receives this
     * service's listeners and, when merge is true, absorbs the entries of the map it replaces.
     */
    final void activateCache(final String file, final boolean merge)
    {
        AudioCacheMap newMap = getCacheMap(file);

        if (newMap == null)
        {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = mapStatusListener;
            putCacheMap(file, currentMap);
            startLoader(file);
        }
        else
        {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = mapStatusListener;

            // The identity check avoids merging a map into itself when the file is already
            // current.
            if (merge && currentMap != null && newMap != currentMap)
            {
                newMap.mergeFrom(currentMap);
            }

            currentMap = newMap;
        }

        currentFilename = file;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String file)
    {
        if (file != null && file.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(file);
        }

        return null;
    }

    /**
     * Saves the current file only when a change was stamped after the last confirmed save; called
     * when activeDownloads reaches 0 and from onDestroy.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            startSave(currentFilename);
        }
    }

    final void startSave(final String file)
    {
        startSaver(file, currentMap);
    }

    /**
     * Skips a null or empty name, a null map, and a file already being saved. A different file
     * replaces savingFilename, so replies for the earlier save are then ignored. The intent
     * carries only the name and a timestamp; the map itself is left in cacheMaps under that name.
     */
    private void startSaver(final String file, final AudioCacheMap map)
    {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFilename))
        {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(file, map);
            saverIntent.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME", file);
            // Example: a save starts at 1000 and a status change arrives at 1500; the SAVED reply
            // sets lastSaveTime to 1000, so 1500 > 1000 keeps isDirty true and the next
            // saveIfChanged saves again.
            saverIntent.putExtra("com.ixdato.ad3iya.mobkiya.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = file;
            ContextCompat.startForegroundService(this,
                                                 saverIntent);
        }
    }

    private void broadcastAlreadyInCache(final String key, final String path)
    {
        final Intent bcast = new Intent();

        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI", key);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Strictly newer: a change stamped in the same millisecond as the save start counts as saved.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing, alerts only
     * once and shows no time; content text and progress are set by each caller.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(AudioCacheService.this.
                getApplicationContext(), "audio_cache").setContentTitle(
                AudioCacheService.this.getString(R.string.status_downloading)).setCategory(
                Notification.CATEGORY_SERVICE).setSmallIcon(
                android.R.drawable.stat_sys_download).setTicker(
                "").setOnlyAlertOnce(true).
                    setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPending(final String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    /**
     * Each bind hands out a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, notification channel and current map, then registers each
     * receiver once. Adding CATEGORY_DEFAULT to every filter lets broadcasts that carry that
     * category match; broadcasts with no category match as well.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Low importance, secret lock screen visibility and no
        // badge, lights or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map, so the status listener below is not attached to the
        // EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null)
        {
            final IntentFilter intentFilter =
                new IntentFilter("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.
                    registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter intentFilter =
                new IntentFilter("com.ixdato.ad3iya.mobkiya.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.
                    registerReceiver(saverReceiver, intentFilter);
                // A freshly registered saver receiver means no save reply is awaited yet.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter intentFilter =
                new IntentFilter("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.
                    registerReceiver(loaderReceiver, intentFilter);
                // Likewise, no load reply is awaited yet.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            final IntentFilter intentFilter =
                new IntentFilter("com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.
                    registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so replies arriving after this point are not handled.
     * saveIfChanged must run before currentMap is cleared, because startSaver skips a null map.
     * The listeners are detached because the map may still be reachable through the static
     * cacheMaps.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * False when nothing is pending or the key is null, so callers need no separate null check.
     */
    final boolean isPending(final String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.
            contains(key);
    }

    /**
     * Shared by the map's delete listener and by deleteItem's own background delete.
     */
    final void broadcastDeleted(final String key, final String path)
    {
        final Intent bcast = new Intent();

        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI", key);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastDownloaded(final String key, final String path)
    {
        final Intent bcast = new Intent();

        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI", key);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastLoaded(final String file)
    {
        final Intent bcast = new Intent();

        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME", file);
        broadcastManager.sendBroadcast(bcast);
    }

    final void broadcastCancelled(final String file)
    {
        final Intent bcast = new Intent();

        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME", file);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * ERROR with an empty FILE and no ERROR_MESSAGE, so it carries no key or message to tie it to
     * an item.
     */
    final void broadcastError()
    {
        final Intent bcast = new Intent();

        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILE", "");
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Unlike broadcastError, names the item in FILE and puts the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String key, final String errorMessage)
    {
        final Intent bcast = new Intent();

        bcast.setAction("com.ixdato.ad3iya.mobkiya.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.ERROR_MESSAGE", errorMessage);
        bcast.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILE", key);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Requests a load of file through AudioCacheLoader and records it as loadingFilename; a
     * repeated request for the file already loading is dropped. The LOADED handler decides what to
     * do with the result. A matching pendingFilename is cleared, since that held-back load is now
     * running.
     */
    final void startLoader(final String file)
    {
        if (file != null && file.length() > 0 && !file.equals(loadingFilename))
        {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME", file);
            loadingFilename = file;
            startService(loaderIntent);

            if (file.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Dispatches start intents to the same methods bound clients call; START does nothing beyond
     * bringing the service up. START_NOT_STICKY means the system does not recreate the service
     * after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int
        startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.ixdato.ad3iya.mobkiya.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.ixdato.ad3iya.mobkiya.AudioCache.action.SAVE_CACHE"))
        {
            String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");
            boolean onlyIfChanged;

            // Example: SAVE_CACHE with no FILENAME while currentFilename is "a" saves "a"; with
            // both empty, startSaver ignores the request.
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                key = currentFilename;
            }

            // With ONLY_IF_CHANGED false the save runs whether or not isDirty is true.
            onlyIfChanged = intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isDirty())
            {
                startSave(key);
            }
        }
        else if (action.equals("com.ixdato.ad3iya.mobkiya.AudioCache.action.LOAD_CACHE"))
        {
            String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");

            // Same fallback to the current file; the result arrives later as a loader broadcast.
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                key = currentFilename;
            }

            startLoader(key);
        }
        else if (action.equals("com.ixdato.ad3iya.mobkiya.AudioCache.action.SET_ITEM"))
        {
            // The STATUS extra must name a CacheItem.Status constant; Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is absent.
            setItemStatus(intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI"),
                          CacheItem.Status.valueOf(intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.STATUS")));
        }
        else if (action.equals("com.ixdato.ad3iya.mobkiya.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE and AUTOPLAY default to false, and the play intent may be null.
            download(intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI"),
                     intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.OVERWRITE",
                                            false),
                     intent.getBooleanExtra("com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY",
                                            false),
                     (PendingIntent)intent.
                         getParcelableExtra(
                             "com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.ixdato.ad3iya.mobkiya.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Empty string once the service has been destroyed.
     */
    public final String getAudioCacheDir()
    {
        return currentMap != null ? currentMap.getCacheDir() : "";
    }

    /**
     * Replaces any previous listener; passing null stops forwarding, since mapStatusListener
     * checks for null.
     */
    public final void setStatusListener(final CacheServiceApi.StatusListener listener)
    {
        statusListener = listener;
    }

    /**
     * Download with no overwrite, no autoplay and no play intent.
     */
    public final boolean enqueueDownload(final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached, or a download was started;
     * false when there is no map, the URI is null or empty, or no network is available. An entry
     * marked downloaded whose file is gone from disk falls through to a new download.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent playIntent)
    {
        if (isPending(fromUri))
        {
            return true;
        }

        if (currentMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && currentMap.isDownloaded(fromUri))
            {
                final String path = currentMap.getFilePath(fromUri);

                // Checks the file on disk as well, since the map entry can remain after the file
                // is gone.
                if (new File(path).exists()) // already in cache
                {
                    currentMap.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // Without network nothing is queued, the count stays as it was, and the method returns
            // false.
            if (NetworkUtils.isAvailable())
            {
                // Content text is reset to empty because the shared builder still holds the file
                // name from the last progress update.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                currentMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory and any parents; the item's path is stored in the
                // map before the downloader is told where to write.
                new File(currentMap.getCacheDir()).mkdirs();
                final String path = currentMap.createFilePath(fromUri);
                currentMap.setItemPath(fromUri, path);
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra(
                    "com.ixdato.ad3iya.mobkiya.extra.FROM_URI",
                    fromUri);
                downloaderIntent.putExtra(
                    "com.ixdato.ad3iya.mobkiya.extra.TO_PATH",
                    currentMap.getFilePath(fromUri));
                downloaderIntent.putExtra(
                    "com.ixdato.ad3iya.mobkiya.extra.ACCEPT_HEADER",
                    "audio/*");
                downloaderIntent.putExtra(
                    "com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY",
                    autoplay);
                // Tags the download with the current file so the receiver can later tell whether
                // its replies are live.
                downloaderIntent.putExtra(
                    "com.ixdato.ad3iya.mobkiya.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                downloaderIntent.putExtra(
                    "com.ixdato.ad3iya.mobkiya.extra.TIMESTAMP",
                    System.currentTimeMillis());

                if (playIntent != null)
                {
                    downloaderIntent.putExtra(
                        "com.ixdato.ad3iya.mobkiya.extra.AUTOPLAY_INTENT",
                        playIntent);
                }

                downloaderIntent.putExtra(
                    "com.ixdato.ad3iya.mobkiya.extra.OVERWRITE",
                    false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloaderIntent.
                    putStringArrayListExtra(
                        "com.ixdato.ad3iya.mobkiya.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(downloaderIntent);
                // Marked pending only after the downloader service was started.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Each of these setters forwards to currentMap and does nothing once onDestroy has set it to
     * null.
     */
    public final void setItemStatus(final String key, final CacheItem.Status status)
    {
        if (currentMap != null)
        {
            currentMap.setItemStatus(key, status);
        }
    }

    public final void setItemFlag(final String key, final boolean checked)
    {
        if (currentMap != null)
        {
            currentMap.setItemFlag(key, checked);
        }
    }

    public final void setItemProgress(final String key, final int progress)
    {
        if (currentMap != null)
        {
            currentMap.setItemProgress(key, progress);
        }

    }

    public final void updateItem(final String key, final int progress, final
    CacheItem.Status status)
    {
        if (currentMap != null)
        {
            currentMap.updateItem(key, progress, status);
        }
    }

    /**
     * Proceeds only with a map, a non-empty key, network available and an entry marked downloaded;
     * otherwise returns false. An existing file is deleted in the background with the outcome
     * broadcast, and an already missing file has its entry reset at once with no broadcast. True
     * also covers an empty path, where nothing is done.
     */
    public final boolean deleteItem(final String key)
    {
        if (currentMap != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() && currentMap.isDownloaded(key))
        {
            final String path = currentMap.getFilePath(key);
            // The map, as currentMap is null once the service is destroyed
            final AudioCacheMap map = currentMap;

            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onResult(final boolean success)
                        {
                            // On success the flag set by the download is cleared and the status
                            // returns to READY before DELETED is sent.
                            if (success)
                            {
                                map.setItemFlag(key, false);
                                map.setItemStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else
                {
                    // The file is already gone, so the entry is reset right away and no DELETED
                    // broadcast is sent.
                    currentMap.setItemFlag(key, false);
                    currentMap.setItemStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null once currentMap is null.
     */
    public final CacheItem getItem(final String key)
    {
        if (currentMap != null)
        {
            return currentMap.getItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    /**
     * These read-only views return false or an empty string once currentMap is null.
     */
    public final boolean isLoaded(final String key)
    {
        return currentMap != null ? currentMap.isLoaded(key) : false;
    }

    public final boolean isDownloaded(final String key)
    {
        return currentMap != null ? currentMap.isDownloaded(key) : false;
    }

    public final String getFilePath(final String key)
    {
        return currentMap != null ? currentMap.getFilePath(key) : "";
    }

    public final String getFileName(final String key)
    {
        return currentMap != null ? currentMap.getFileName(key) : "";
    }

}
