/*
 * Runs as an Android service that keeps one in-memory audio cache map current, downloads keyed
 * URIs into that map's directory and saves or loads maps by filename through helper services. Work
 * goes out as started intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and their results return as local broadcasts handled by four inner receivers.
 * Those receivers update item states, the pending-key set and the active-download counter, then
 * re-broadcast results under this service's own actions. Status changes stamp lastChangeTime and a
 * SAVED reply stamps lastSaveTime, and comparing the two decides whether a save is due. onCreate
 * must run before anything broadcasts, because it creates the broadcaster and registers the
 * receivers.
 */
package com.selvario.kou.adam;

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

import com.selvario.kou.adam.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the registry of caches is static, so maps registered there are shared by filename with
 * anything else in the process. All other state belongs to this one service instance.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Set in onCreate, and used by every send method and receiver registration, so broadcasting
     * before onCreate throws a NullPointerException.
     */
    private LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;
    /**
     * Stays null until the first putCache. getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Counts downloader runs started by download whose finish has not yet been seen. Each finish
     * path lowers it, clamps it at zero, and at zero saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Every item query and state setter acts on this map. It is null after onDestroy, so the
     * public accessors fall back to an empty item, false or "".
     */
    private AudioCacheMap cacheMap;
    /**
     * Wall-clock milliseconds of the last status change. isChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only by a SAVED reply for the save being tracked, so a cancelled or failed save
     * leaves the cache counted as changed.
     */
    private long lastSaveTime;
    /**
     * Holds "" when no file is current. In that case switchFile merges into the target instead of
     * saving first, and saveIfChanged cannot save because startSaver rejects an empty name.
     */
    private String currentFile;
    /**
     * Read after every saver reply, which loads this name and clears it. startLoader also clears
     * it when asked to load the same name.
     */
    private String nextFile;
    /**
     * Name of the save in flight. It blocks a second save of the same name, and saver replies for
     * any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, used the same way for loader replies. Merge-and-delete loads are
     * started without setting it.
     */
    private String loadingFilename;
    /**
     * Keys whose download this service started or saw begin and has not yet finished. The set is
     * nulled whenever it becomes empty, so reads go through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so progress updates change the same notification that startForeground
     * showed.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is registered in onCreate and unregistered and nulled in onDestroy, so no
     * replies arrive after destruction.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, it is told of every status change after the broadcast has been sent.
     */
    private StatusListener listener;

    public AudioCacheService() {
        super();
        currentFile = "";
        nextFile = "";
        // Assigned before the map is built below, because the map constructor takes this callback.
        // Reporting needs localBroadcaster, which exists only after onCreate.
        deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleteResult(String _source, String _filePath, boolean _result) {
                if (_result) {
                    sendDeleted(_source, _filePath);
                } else {
                    sendErrorMessage(_source, getString(R.string.unable_to_delete_file, _filePath));
                }
            }
        };
        // onCreate keeps this map unless it has become null or the shared empty map.
        cacheMap = new AudioCacheMap(deleteCallback);
        // Each status change marks the cache as changed for isChanged, broadcasts STATUS_CHANGE
        // and then informs the optional listener.
        statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String _key, CacheState _state) {
                lastChangeTime = System.currentTimeMillis();
                sendStatusChangeEvent(_key, _state);
                if (listener != null) listener.onStatusChanged(_key, _state);
            }
        };
    }

    private StatusListener statusListener;
    private AudioCacheMap.DeleteCallback deleteCallback;

    /**
     * Adds a cache to be maintained of this service
     *
     * @param _filename the filename to be assigned to new cache
     * @param _cache    cache to be maintained, or null to remove it
     */
    public static void putCache(String _filename, AudioCacheMap _cache) {
        // Null or empty names are ignored. A null cache removes the entry, so the same call both
        // registers and unregisters.
        if ((_filename == null) || (_filename.length() <= 0)) return;
        if (AudioCacheService.caches == null) AudioCacheService.caches = new ConcurrentHashMap<>();
        if (AudioCacheService.caches == null) return;
        if (_cache != null) AudioCacheService.caches.put(_filename, _cache);
        else AudioCacheService.caches.remove(_filename);
    }

    /**
     * Returns null for an empty name, before any map was registered, or for an unknown name.
     */
    public static AudioCacheMap getCache(String _filename) {
        if ((_filename == null) || (_filename.length() <= 0)) return null;
        if (AudioCacheService.caches == null) return null;
        return AudioCacheService.caches.get(_filename);
    }

    /**
     * Starts saving current cache if it has been changed
     */
    private void saveIfChanged() {
        // Saves under currentFile. With no current file, startSaver returns at once and the change
        // stays pending.
        if (isChanged()) startSaver(currentFile, cacheMap);
    }

    /**
     * Records the name under "notfound_" in private preferences so mergeAndDelete skips it later.
     * apply writes asynchronously.
     */
    private static void markNotFound(Context _context, String _filename) {
        if ((_filename == null) || (_filename.length() <= 0)) return;
        SharedPreferences prefs = _context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + _filename, true);
        editor.apply();
    }

    /**
     * Starts saving specified cache
     */
    private void startSaver(String _filename, AudioCacheMap _cacheMap) {
        // Starting a save for one name while another name is saving replaces savingFilename. The
        // earlier save's reply is then ignored and does not stamp lastSaveTime.
        if ((_filename == null) || (_filename.length() <= 0) || (_cacheMap == null)) return;
        if (!_filename.equals(this.savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the same name passed in the extra, so it is reachable
            // through getCache by that name.
            AudioCacheService.putCache(_filename, _cacheMap);
            saverIntent.putExtra("com.selvario.kou.adam.extra.FILENAME", _filename);
            savingFilename = _filename;
            // ContextCompat uses startForegroundService on API 26 and above and plain startService
            // below.
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * Starts switching current cache to cache with specified filename
     */
    private void switchTo(String _filename, boolean _merge) {
        // If the target cache is not in memory, a placeholder map is registered under its name
        // while the loader reads the file: the current map when merging, else an empty one. The
        // loader receiver later calls this method again with merge set to true.
        AudioCacheMap newCache = AudioCacheService.getCache(_filename);
        if (newCache == null) {
            if (!_merge || (cacheMap == null)) cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCache(_filename, cacheMap);
            startLoader(_filename);
        } else {
            // A map already in the registry adopts this service's callbacks, so its changes stamp
            // lastChangeTime and its deletions are broadcast.
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            // The identity test avoids merging a map into itself when the placeholder registered
            // earlier is still the registered map.
            if (_merge && (cacheMap != null) && (newCache != cacheMap))
                newCache.mergeFrom(cacheMap);
            cacheMap = newCache;
        }
        // Set in both branches, so the loader's later LOADED reply for this name passes the
        // receiver's currentFile test.
        currentFile = _filename;
    }

    /**
     * True if current cache has been changed since last saving
     */
    private boolean isChanged() {
        // Strictly greater: a change and a save in the same millisecond count as saved. For
        // example, a change at 2000 after a save at 1500 is changed, while a save at 2000 is not.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Starts saving the current cache map under the specified cache name
     *
     * @param _filename cache name to be saved
     */
    private void saveFile(String _filename) {
        startSaver(_filename, cacheMap);
    }

    /**
     * ArraySet ignores a duplicate key, so starting the same key twice leaves one entry.
     */
    private void addPendingDownload(String _fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(_fromUri);
    }

    /**
     * Broadcasts that an error has occurred
     */
    final void sendError() {
        // Carries an empty FILE extra and no ERROR_MESSAGE, unlike sendErrorMessage.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selvario.kou.adam.extra.FILE", "");
        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Starts loading cache from specific file
     */
    final void startLoader(String _filename) {
        // Asking again for the name already loading does nothing, so repeated switches do not
        // start duplicate loaders.
        if ((_filename == null) || (_filename.length() <= 0) || _filename.equals(loadingFilename))
            return;
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.selvario.kou.adam.extra.FILENAME", _filename);
        loadingFilename = _filename;
        // Started as a plain service, whereas saves go through startForegroundService.
        startService(loaderIntent);
        if (_filename.equals(nextFile)) nextFile = "";
    }

    /**
     * Each forwarding setter does nothing once onDestroy has cleared cacheMap.
     */
    public final void setProgress(String _key, int _progress) {
        if (cacheMap != null) cacheMap.setProgress(_key, _progress);
    }

    public final void setStatus(String _key, CacheState _state) {
        if (cacheMap != null) cacheMap.setState(_key, _state);
    }

    final void sendDownloaded(String _fromUri, String _toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", _fromUri);
        downloadedIntent.putExtra("com.selvario.kou.adam.extra.TO_PATH", _toPath);
        localBroadcaster.sendBroadcast(downloadedIntent);
    }

    public final void setDownloaded(String _key, boolean _downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(_key, _downloaded);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or a
     * download was started. Returns false with no map, an empty or null key, or no connection.
     */
    public final boolean download(String _key, boolean _overwrite, boolean _autoplay, PendingIntent _autoplayIntent) {
        if (isPending(_key)) {
            return true;
        }

        if ((cacheMap == null) || (_key == null) || (_key.length() <= 0)) return false;
        // With overwrite off, a recorded path whose file is missing falls through to a fresh
        // download instead of reporting ALREADY_IN_CACHE.
        if (!_overwrite && cacheMap.hasCachedFile(_key)) {
            String path = cacheMap.getFilePath(_key);
            File file = new File(path);
            if (file.exists()) {
                // Setting READY goes through the status listener, so it also stamps
                // lastChangeTime.
                cacheMap.setState(_key, CacheState.READY);
                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", _key);
                alreadyInCacheIntent.putExtra("com.selvario.kou.adam.extra.TO_PATH", path);
                localBroadcaster.sendBroadcast(alreadyInCacheIntent);
                return true;
            }
        }
        if (NetworkState.isConnected()) {
            // QUEUED is set before the intent is built, so cancelDownload can act on the key
            // straight away.
            cacheMap.setState(_key, CacheState.QUEUED);
            File outDir = new File(cacheMap.getDirectory());
            // Creates the map's directory if needed. An already existing directory is fine.
            outDir.mkdirs();
            String path = cacheMap.newFilePath(_key);
            // The new path is stored first so that getFilePath below reads it back for the TO_PATH
            // extra.
            cacheMap.setPath(_key, path);
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", _key);
            downloadIntent.putExtra("com.selvario.kou.adam.extra.TO_PATH", cacheMap.getFilePath(_key));
            downloadIntent.putExtra("com.selvario.kou.adam.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY", _autoplay);
            // Records which cache file was current at start. The downloader receiver compares it
            // with currentFile at finish to decide whether the result goes to the current map or
            // to the updater.
            downloadIntent.putExtra("com.selvario.kou.adam.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("com.selvario.kou.adam.extra.TIMESTAMP", System.currentTimeMillis());
            if (_autoplayIntent != null) downloadIntent.putExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT", _autoplayIntent);
            downloadIntent.putExtra("com.selvario.kou.adam.extra.OVERWRITE", false);
            ArrayList<String> refusedTypes = new ArrayList<>();
            refusedTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.selvario.kou.adam.extra.UNACCEPTABLE_MIME_TYPES", refusedTypes);
            // Clears any file name left from an earlier progress update before the notification is
            // shown again.
            Notification notification = getNotificationBuilder()
                    .setContentText("").build();
            // The counter and the foreground notification are raised only when a downloader is
            // started. The downloader's finish broadcasts lower the counter again.
            ++activeDownloads;
            // Reusing one notification id means later calls replace the same foreground
            // notification.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // The key is marked pending only after the downloader has been started, so an offline
            // or early return leaves the set untouched.
            addPendingDownload(_key);
            return true;
        }
        return false;
    }

    final void sendDeleted(String _fromUri, String _toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", _fromUri);
        deletedIntent.putExtra("com.selvario.kou.adam.extra.TO_PATH", _toPath);
        localBroadcaster.sendBroadcast(deletedIntent);
    }

    /**
     * Starts merging current map into specified cache, and then deleting that cache
     *
     * @param _filename filename of cache to be merged into current and deleted from disk
     */
    public final void mergeAndDelete(String _filename) {
        // The filename must be non-null. The loader is started with the merge flag unless the name
        // is current or was marked not found, and the loader receiver then does the merging.
        if (_filename.length() > 0) {
            boolean notFound = false;
            if (_filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + _filename, false);
            }
            if (!notFound && !_filename.equals(currentFile)) {
                // Unlike startLoader, this leaves loadingFilename unset, so it neither blocks nor
                // replaces a normal load.
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.selvario.kou.adam.extra.FILENAME", _filename);
                loaderIntent.putExtra("com.selvario.kou.adam.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * The message travels in ERROR_MESSAGE and the source in FILE.
     */
    final void sendErrorMessage(String _source, String _error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE", _error);
        errorIntent.putExtra("com.selvario.kou.adam.extra.FILE", _source);
        localBroadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Starts switching current cache to specified cache. If there is a current cache file,
     * it starts saving it first; otherwise the current map is merged into the specified cache.
     *
     * @param _filename filename of cache to be used after switching
     */
    public final void switchFile(String _filename) {
        // Switching to the current file does nothing. When no file is current, the in-memory map is
        // merged into the target and no save is needed. Otherwise the current map is saved under
        // its own name before switching without merging.
        if (_filename.length() > 0) {
            if (cacheMap != null) {
                if (_filename.equals(currentFile)) {
                    return;
                } else if (currentFile == null || currentFile.length() <= 0) {
                    switchTo(_filename, true);
                    return;
                }
                // Registering the outgoing map under its own name lets getCache find it when
                // switching back, so no reload is needed.
                AudioCacheService.putCache(currentFile, cacheMap);
                saveFile(currentFile);
            }
            // Also reached when there is no map at all, in which case switchTo registers a fresh
            // empty one.
            switchTo(_filename, false);
        }
    }

    /**
     * Null-safe, and false whenever the set has been emptied and nulled.
     */
    final boolean isPending(String _key) {
        return pendingDownloads != null && _key != null && pendingDownloads.contains(_key);
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public final boolean downloadItem(String _key) {
        return download(_key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. State, pending set and counter change later,
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String _key) {
        if (cacheMap != null && _key != null && _key.length() > 0) {
            CacheState state = cacheMap.getState(_key);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.selvario.kou.adam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", _key);
                cancelIntent.putExtra("com.selvario.kou.adam.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.selvario.kou.adam.extra.AUDIO_CACHE_FILENAME", currentFile);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Refuses when there is no map, the key is empty, NetworkState reports no connection, or
     * nothing is cached for the key. Otherwise the result is true even when no file was removed.
     */
    public final boolean deleteDownload(final String _key) {
        if (cacheMap == null || _key == null || _key.length() <= 0 || !NetworkState.isConnected() || !cacheMap.hasCachedFile(_key))
            return false;
        final String path = cacheMap.getFilePath(_key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The callback captures this map, not the field, so it updates the map that held
                // the item.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean _result) {
                        // This result arrives from FileDeleteTask after the method has already
                        // returned true, perhaps after onDestroy has cleared cacheMap. The item
                        // stays tracked in the map that held it but is marked as not downloaded
                        // and set to READY.
                        if (_result) {
                            map.setDownloaded(_key, false);
                            map.setState(_key, CacheState.READY);
                            sendDeleted(_key, path);
                        } else {
                            sendErrorMessage(_key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
                return true;
            } else {
                // The file is already gone, so the item is only reset and no DELETED broadcast is
                // sent.
                cacheMap.setDownloaded(_key, false);
                cacheMap.setState(_key, CacheState.READY);
                return true;
            }
        }
        // An empty recorded path returns true without changing the item.
        return true;
    }

    /**
     * Falls back to CacheItem.empty() instead of null once cacheMap has been cleared.
     */
    public final CacheItem getItem(String _key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(_key);
        } else return CacheItem.empty();
    }

    public final boolean isTracked(String _key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(_key);
        } else return false;
    }

    public final boolean hasCachedFile(String _key) {
        if (cacheMap != null) {
            return cacheMap.hasCachedFile(_key);
        } else return false;
    }

    public final String getFilePath(String _key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(_key);
        }
        return "";
    }

    final void sendLoaded(String _filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.selvario.kou.adam.extra.FILENAME", _filename);
        localBroadcaster.sendBroadcast(loadedIntent);
    }

    final void sendCancelled(String _filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.selvario.kou.adam.extra.FILENAME", _filename);
        localBroadcaster.sendBroadcast(cancelledIntent);
    }

    // -------------------------------
    // Service OVERRIDES
    // -------------------------------

    @Override
    public IBinder onBind(Intent _intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent _intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Initialised here, before any download or delete checks isConnected.
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the notification builder names this
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map built by the constructor is normally kept. It is replaced only if it is null or
        // is the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap)
            cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Each receiver is registered with the local broadcast manager, so only broadcasts
            // sent inside this process reach it.
            IntentFilter downloadFilter = new IntentFilter("com.selvario.kou.adam.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.selvario.kou.adam.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.selvario.kou.adam.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.selvario.kou.adam.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.selvario.kou.adam.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcaster.registerReceiver(downloaderReceiver, downloadFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selvario.kou.adam.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selvario.kou.adam.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selvario.kou.adam.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // Clears any save name left over so the first save after creation is not blocked.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selvario.kou.adam.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selvario.kou.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.selvario.kou.adam.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selvario.kou.adam.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.selvario.kou.adam.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.selvario.kou.adam.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.selvario.kou.adam.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is cleared so that no late reply can touch
        // the null field.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save registers the map under currentFile before the field is cleared. Its
        // reply is not received, because the saver receiver is already gone.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the callbacks stops the registered map from calling back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action, because getAction is dereferenced directly. START
     * and SET_ITEM only ensure the service is running.
     */
    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId) {
        String action = _intent.getAction();
        if (action.equals("com.selvario.kou.adam.AudioCache.action.START")) {
        } else if (action.equals("com.selvario.kou.adam.AudioCache.action.SAVE_CACHE")) {
            String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;
            boolean onlyIfChanged = _intent.getBooleanExtra("com.selvario.kou.adam.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when isChanged is true. Without it,
            // the save always starts.
            if (!onlyIfChanged || isChanged()) saveFile(filename);
        } else if (action.equals("com.selvario.kou.adam.AudioCache.action.LOAD_CACHE")) {
            String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
            // Same fallback as for saving. An empty result is ignored by startLoader.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;
            startLoader(filename);
        } else if (action.equals("com.selvario.kou.adam.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.selvario.kou.adam.AudioCache.action.DOWNLOAD")) {
            String key = _intent.getStringExtra("com.selvario.kou.adam.extra.FROM_URI");
            boolean overwrite = _intent.getBooleanExtra("com.selvario.kou.adam.extra.OVERWRITE", false);
            boolean autoplay = _intent.getBooleanExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = _intent.getParcelableExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.selvario.kou.adam.AudioCache.action.DELETE")) {
            String key = _intent.getStringExtra("com.selvario.kou.adam.extra.FROM_URI");
            deleteDownload(key);
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The FILE extra carries the item key, and STATUS carries the enum constant's name.
     */
    private void sendStatusChangeEvent(String _key, CacheState _state) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra("com.selvario.kou.adam.extra.STATUS", _state.name());
        statusChangeIntent.putExtra("com.selvario.kou.adam.extra.FILE", _key);
        localBroadcaster.sendBroadcast(statusChangeIntent);
    }

    /**
     * Results for the cache file that is current now are applied in full. Other results are
     * applied only where the current map also tracks the key, and finished downloads are forwarded
     * to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.AUDIO_CACHE_FILENAME");
            // Compares with currentFile at arrival time, so a file switched away during a download
            // counts as another cache.
            boolean isCurrentCache = (filename != null) && filename.equals(currentFile);

            if ("com.selvario.kou.adam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key))) {
                    String toPath = _intent.getStringExtra("com.selvario.kou.adam.extra.TO_PATH");
                    cacheMap.setState(key, CacheState.DOWNLOADING);
                    // Re-adds the key in case this download was not started through download, so
                    // its finish is counted.
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.selvario.kou.adam.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.selvario.kou.adam.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.selvario.kou.adam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || cacheMap.isTracked(key)) {
                        String toPath = _intent.getStringExtra("com.selvario.kou.adam.extra.TO_PATH");
                        // A result handed on to the updater below is announced, and autoplayed, by
                        // the updater's reply, so it is not announced here as well.
                        boolean forwarded = !isCurrentCache && (filename != null) && !filename.isEmpty() && (toPath != null) && !toPath.isEmpty();
                        // Marked downloaded before the DOWNLOADED state, so the status listener
                        // sees a complete item.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);
                        boolean autoplay = !forwarded && _intent.getBooleanExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = _intent.getParcelableExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // pass
                                }
                            }
                        }
                        // Read before the key is removed from the set below. Otherwise a pending
                        // key would never lower the counter.
                        boolean isDownloading = (isCurrentCache || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The emptied set is dropped so that isPending stays cheap and false.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (!forwarded) sendDownloaded(key, toPath);
                        // Only downloads this service counted lower the counter. At zero it saves
                        // if changed and removes the notification.
                        if (isDownloading) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = _intent.getStringExtra("com.selvario.kou.adam.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateDownloadIntent = new Intent("com.selvario.kou.adam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (_intent != null)
                                updateDownloadIntent.putExtras(_intent.getExtras());
                            updateDownloadIntent.putExtra("com.selvario.kou.adam.extra.AUDIO_CACHE_FILENAME", filename);
                            updateDownloadIntent.putExtra("com.selvario.kou.adam.extra.KEY", key);
                            updateDownloadIntent.putExtra("com.selvario.kou.adam.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateDownloadIntent);
                        }
                    }
                }
            } else if ("com.selvario.kou.adam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key))) {
                    // Byte counts are narrowed to int for the notification's progress bar.
                    long progress = _intent.getLongExtra("com.selvario.kou.adam.extra.PROGRESS_BYTES", 0);
                    long total = _intent.getLongExtra("com.selvario.kou.adam.extra.TOTAL_BYTES", 0);
                    String toPath = _intent.getStringExtra("com.selvario.kou.adam.extra.TO_PATH");
                    String displayName = "";
                    // Shows only the file name. For example, "/data/audio/a1.mp3" becomes
                    // "a1.mp3". A backslash is used only when there is no slash.
                    if (toPath != null) {
                        displayName = toPath;
                        int startIdx = displayName.lastIndexOf('/');
                        if (startIdx < 0) startIdx = displayName.lastIndexOf('\\');
                        if (startIdx >= 0) displayName = displayName.substring(startIdx + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.selvario.kou.adam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key))) {
                    // CANCELLED is stored, and the counter drops only for current-cache or pending
                    // downloads.
                    cacheMap.setState(key, CacheState.CANCELLED);
                    if (isCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selvario.kou.adam.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.FROM_URI");
                // A failed download started for another cache file is still reported and counted
                // down while pending, but its state is set only in a current map that tracks it.
                if ((key != null) && (key.length() > 0) && (isCurrentCache || cacheMap.isTracked(key) || isPending(key))) {
                    if (isCurrentCache || cacheMap.isTracked(key)) cacheMap.setState(key, CacheState.ERROR);
                    String errorMessage = _intent.getStringExtra("com.selvario.kou.adam.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Unlike sendErrorMessage, the downloader's message is carried in the FILE
                        // extra.
                        errorIntent.putExtra("com.selvario.kou.adam.extra.FILE", errorMessage);
                        localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }
                    // Clean-up follows the same rule as a completed download. The pending flag is
                    // read before removal.
                    if (isCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Normal loads are applied only if their file is still current. Merge-and-delete loads fold
     * the loaded map into the current one and remove the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            if ("com.selvario.kou.adam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = _intent.getBooleanExtra("com.selvario.kou.adam.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile)) {
                            // Acts only if the loaded map was registered under its filename.
                            // Otherwise this reply changes nothing.
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteCallback;
                                    newCache.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes current.
                                    if ((newCache != cacheMap) && (cacheMap != null))
                                        newCache.mergeFrom(cacheMap);
                                    cacheMap = newCache;
                                    // The merged map is registered under the current file name,
                                    // not the loaded one.
                                    AudioCacheService.putCache(currentFile, cacheMap);
                                }
                                // Resolves the name in the app's private files directory. The
                                // deletion result is not used.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean _result) {
                                            // result is not used
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // Marked not found so that a later mergeAndDelete for this name is
                                // skipped.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (AudioCacheService.caches != null))
                                    AudioCacheService.caches.remove(filename);
                                // Stamped so that the next save writes out the merged entries.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    } else {
                        // A load whose file is no longer current is dropped.
                        if (filename.equals(currentFile)) {
                            // If the registry now holds a different map under this name, switchTo
                            // merges the placeholder's entries into it and makes it current.
                            switchTo(filename, true);
                            if (filename.equals(nextFile)) nextFile = "";
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.selvario.kou.adam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
                // Only the tracked load's cancellation is reported and cleared.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.selvario.kou.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
                boolean merge = _intent.getBooleanExtra("com.selvario.kou.adam.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is remembered silently. A missing file for the
                // tracked load becomes an ERROR broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.selvario.kou.adam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
                boolean merge = _intent.getBooleanExtra("com.selvario.kou.adam.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are not reported.
                if (!merge && (filename != null) && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Only replies for the tracked save are handled. Every outcome clears the save name and then
     * loads any queued nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            if ("com.selvario.kou.adam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only success stamps lastSaveTime, so after a cancel or error isChanged stays
                    // true.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.selvario.kou.adam.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.selvario.kou.adam.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.selvario.kou.adam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.selvario.kou.adam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = _intent.getStringExtra("com.selvario.kou.adam.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * The updater replies about downloads that finished while another cache file was current. The
     * downloader receiver left announcing and autoplay of these to this receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            String action = _intent.getAction();
            if ("com.selvario.kou.adam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = _intent.getStringExtra("com.selvario.kou.adam.extra.PATH");
                    boolean autoplay = _intent.getBooleanExtra("com.selvario.kou.adam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = _intent.getParcelableExtra("com.selvario.kou.adam.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // pass
                            }
                        }
                    }
                    // The key is still pending only if the downloader receiver skipped it because
                    // the current map did not track it. Otherwise that receiver already removed it
                    // and lowered the counter, so each download lowers the counter once.
                    boolean isDownloading = isPending(key);
                    if (isDownloading) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloaded(key, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, toPath);
                    }
                }
            } else if ("com.selvario.kou.adam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Cancelled and failed updates only clean up a still-pending key. No broadcast
                    // is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.selvario.kou.adam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = _intent.getStringExtra("com.selvario.kou.adam.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
