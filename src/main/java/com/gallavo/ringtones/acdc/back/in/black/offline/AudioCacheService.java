/*
 * Keeps an in-memory map of audio cache items and hands the slow work to other services.
 * AudioCacheSaver and AudioCacheLoader write the map to a named file and read it back,
 * FileDownloader fetches items, and a DeleteTask removes them. Requests come in two ways: as start
 * intents handled in onStartCommand, or as direct calls to the CacheStore methods and public
 * helpers of a bound instance. Results come back as broadcasts to three receivers registered in
 * onCreate. These update the map and the save/load bookkeeping fields, then re-broadcast the
 * outcome under AudioCache actions. Switching cache files runs in a fixed order: save the current
 * file, then load the pending one once the save reports back.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the map in cache, so bound clients see the same items the
 * receivers update. Once onDestroy sets cache to null, each getter returns a neutral value (false,
 * CacheItem.empty(), NONE or an empty string) and each setter does nothing.
 */
public class AudioCacheService extends Service implements CacheStore {
    public AudioCacheService() {
    }

    /**
     * Receivers are created and registered in onCreate. They are unregistered in onDestroy before
     * the map is set to null, so their onReceive code, which reads cache without a null check, is
     * never reached after that.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * In-flight save and load bookkeeping. savingFile and loadingFile hold the file each request
     * was started for, so result broadcasts for other files are ignored. A second request for the
     * same file is also not started while the first runs. An empty name means nothing is in
     * flight.
     */
    private boolean saving, loading;
    private String savingFile, loadingFile;

    /**
     * Outer listener supplied through setListener; the map's forwarding listener passes every
     * status change on to it after broadcasting.
     */
    private CacheStore.StatusListener listener;

    /**
     * File the current map was last loaded from. It stays empty until the first LOADED result, and
     * while it is empty setItem loads directly instead of saving first.
     */
    private String currentCacheFile = "";
    /**
     * Fresh map used until a load replaces it with the map parcelled back by AudioCacheLoader.
     */
    private CacheStore cache = new AudioCacheMap();
    /**
     * Cache file to load once the save of currentCacheFile reports back; set by setItem and
     * cleared when that load starts.
     */
    private String pendingFile = "";
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Hands each binding client a ServiceBinder wrapping this instance, so the CacheStore
        // methods and public helpers can be called directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a missing map or the shared EMPTY_MAP with a fresh one before a listener is
        // attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap();
        }
        // Each status change on the map is first re-broadcast as STATUS_CHANGE, then passed to the
        // outer listener if one is set. The loader receiver attaches the same kind of listener
        // whenever a load swaps the map.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.CacheState state) {
                broadcastStatus(file, state);
                if (listener != null) {
                    listener.onStatusChanged(file, state);
                }
            }
        });
        // Each receiver is registered at most once, guarded by its null field. Each filter adds
        // CATEGORY_DEFAULT, and an intent only matches a filter that lists every category the
        // intent carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Save bookkeeping starts empty, so saveCache's duplicate guard cannot match a
                // stale file name.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists only from API 33
        // (TIRAMISU), and it keeps the receiver from getting broadcasts sent by other apps. Older
        // versions fall back to the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here also lets the final saveCache below run, even if a save of
            // the same file was still in flight.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Hands the current map to AudioCacheSaver as an extra before the reference is dropped. It
        // does nothing when no file was ever loaded, since currentCacheFile is then empty. The
        // saver receiver is already unregistered, so the result of this save is not observed here.
        saveCache(currentCacheFile);
        if (cache != null) {
            // Detaches the forwarding listener and drops the map, after which every CacheStore
            // delegate returns its default.
            cache.setListener((CacheStore.StatusListener)null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do no work beyond starting the
        // service, and unknown actions fall straight through to the return.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to SaveCacheFileName, so a save and a load
            // without the extra use the same file.
            if (cacheFile == null || cacheFile.length() == 0) {
                cacheFile = SaveCacheFileName;
            }
            saveCache(cacheFile);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheFile == null || cacheFile.length() == 0) {
                cacheFile = SaveCacheFileName;
            }
            loadCache(cacheFile);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI_KEY);
            // Both flags default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra(Overwrite, false);
            boolean autoplay = intent.getBooleanExtra(Autoplay, false);
            startDownload(from, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(FromUri);
            deleteFile(fromUri);
        }
        // Don't automatically restart.
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheSaver with the map parcelled into the intent; the save finishes
     * asynchronously and reports to AudioCacheSaverReceiver. It is skipped for a null or empty
     * name, a null map, or a file already being saved. For example, two quick calls for "a.dat"
     * start one save, because the second sees savingFile equal to "a.dat".
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            i.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            i.putExtra(EXTRA_FILENAME, file);
            saving = true;
            savingFile = file;
            startService(i);
        }
    }

    /**
     * Starts AudioCacheLoader for the file; the loaded map arrives later through
     * AudioCacheLoaderReceiver, and the old map stays in use until then. A non-null map is
     * required, so nothing loads after onDestroy. A file already loading is not requested again,
     * and starting the load of the pending file clears pendingFile.
     */
    private void loadCache(String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, file);
            loading = true;
            loadingFile = file;
            startService(i);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Switches the service to a cache file, which must not be null. With no current file it loads
     * at once; an empty name is ignored. Example: with currentCacheFile "a.dat", setItem("b.dat")
     * sets pendingFile to "b.dat" and saves "a.dat". The SAVED, CANCELLED or ERROR result for
     * "a.dat" then loads "b.dat", and LOADED makes "b.dat" current. Asking for the current file
     * again clears any pending switch.
     */
    public final void setItem(String file) {
        if (file.length() > 0) {
            if ((currentCacheFile == null) || (currentCacheFile.length() == 0)) {
                loadCache(file);
            } else if (!file.equals(currentCacheFile)) {
                pendingFile = file;
                saveCache(currentCacheFile);
            } else {
                pendingFile = "";
            }
        }
    }

    @Override
    public final boolean contains(String key) {
        return (cache != null && cache.contains(key));
    }

    @Override
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    @Override
    public final CacheItem.CacheState getState(String key) {
        return (cache != null) ? cache.getState(key) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    @Override
    public final String getTempPath(String key) {
        return (cache != null) ? cache.getTempPath(key) : "";
    }

    @Override
    public final String getPendingPath(String key) {
        return (cache != null) ? cache.getPendingPath(key) : "";
    }

    @Override
    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Only the outer listener is replaced; the map keeps the forwarding listener attached in
        // onCreate or on load.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgress(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgress(key, progress, state);
        }
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null) {
            cache.setPath(key, path);
        }
    }

    @Override
    public final void setComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
    }

    /**
     * Returns true when the item is already on disk or a download was started. Returns false for a
     * null map, a null or empty URI, or when CachePolicy disallows caching.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay) {
        if (cache != null && from != null && from.length() > 0) {
            // If we are not forcing a change to the state of the given item, then
            // just check to see if we have the given item saved to the file path.
            // If we don't, add it to the list of items to download again.
            if (!overwrite && cache.isCached(from)) {
                final String file = cache.getPath(from);
                if (new File(file).exists()) {
                    // A hit is marked READY and reported with ALREADY_IN_CACHE, carrying the path
                    // and the autoplay flag; no downloader is started.
                    cache.setState(from, CacheItem.CacheState.READY);
                    Intent i = new Intent();
                    i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(FromUri, from);
                    i.putExtra(ToPath, file);
                    i.putExtra(Autoplay, autoplay);
                    sendBroadcast(i);
                    return true;
                }
            }
            // Only cache in some circumstances.
            if (CachePolicy.isAllowed()) {
                // The item is marked QUEUED and its path set to the pending path before
                // FileDownloader starts. mkdirs creates the cache directory and any missing
                // parents, and simply returns false when they already exist.
                cache.setState(from, CacheItem.CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                final String file2 = cache.getPendingPath(from);
                cache.setPath(from, file2);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(FromUri, from);
                // ToPath is read back from the map after setPath. The downloader is always sent
                // Overwrite false; the caller's overwrite flag only decides whether the
                // already-cached shortcut above is skipped.
                i.putExtra(ToPath, cache.getPath(from));
                i.putExtra(AcceptHeader, "audio/*");
                i.putExtra(Autoplay, autoplay);
                i.putExtra(Overwrite, false);
                ArrayList<String> errMimes = new ArrayList<>();
                errMimes.add("text/html");
                i.putStringArrayListExtra(UnacceptableMimeTypes, errMimes);
                startService(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends FileDownloader a CANCEL action only when the item's state is DOWNLOADING; QUEUED or
     * any other state sends nothing. The map's state changes only later, when the CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                i.putExtra(FromUri, fromUri);
                startService(i);
            }
        }
    }

    /**
     * Returns true once the preconditions hold: a map, a non-empty URI, CachePolicy allowing it,
     * and a cached item. It returns true even if the path is empty or the delete later fails, and
     * the real outcome is reported by broadcast. When the file is already gone, the entry is reset
     * at once and nothing is broadcast.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
            CachePolicy.isAllowed() && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (!new File(path).exists()) {
                    cache.setComplete(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                } else {
                    (new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                // The service may be gone by now, and its map with it.
                                if (cache != null) {
                                    cache.setComplete(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(fromUri, path);
                            } else {
                                // On failure an ERROR broadcast is sent whose message is the
                                // unable_to_delete_file string filled in with the path.
                                final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastError(fromUri, errorMessage);
                            }
                        }
                    })).execute(path);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Mirrors FileDownloader outcomes onto the map and re-broadcasts them under AudioCache
     * actions, ignoring URIs the map does not contain. DOWNLOADING and DOWNLOADED forward the
     * path, and DOWNLOADED also forwards the autoplay flag. CANCELLED only changes the state.
     * ERROR sends its message when it has one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = i.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = i.getStringExtra(ToPath);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = i.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = i.getStringExtra(ToPath);
                    // Marks the item complete as well as DOWNLOADED; deleteFile later reverses
                    // both.
                    cache.setComplete(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = i.getBooleanExtra(Autoplay, false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = i.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = i.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = i.getStringExtra(ErrorMessage);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        // Without a message the generic error is sent, carrying an empty file
                        // extra rather than the URI.
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile, so a result for any other file leaves the bookkeeping
     * alone. Each of SAVED, CANCELLED and ERROR clears the in-flight save and then starts the
     * pending load, so a switch requested through setItem goes ahead even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for loadingFile. Only LOADED changes the map and currentCacheFile.
     * CANCELLED and ERROR broadcast and clear the in-flight load, but keep the old map and file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    currentCacheFile = filename;
                    // The map parcelled back by the loader replaces the whole in-memory map, so
                    // items held only in the old map are no longer visible.
                    cache = (AudioCacheMap) i.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // Attaches the same forwarding listener as onCreate to the new map, so its
                    // status changes are broadcast and passed on just like the old map's.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String file, CacheItem.CacheState state) {
                            broadcastStatus(file, state);
                            if (listener != null) {
                                listener.onStatusChanged(file, state);
                            }
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    final void broadcastStatus(String file, CacheItem.CacheState state) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name string, which CacheState.valueOf can turn back into
        // the constant.
        i.putExtra(EXTRA_STATUS, state.name());
        i.putExtra(EXTRA_FILE, file);
        sendBroadcast(i);
    }

    /**
     * Each broadcast helper builds an implicit intent with CATEGORY_DEFAULT; this one carries the
     * source URI and the target path.
     */
    final void broadcastDownloading(String from, String path) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FromUri, from);
        i.putExtra(ToPath, path);
        sendBroadcast(i);
    }

    final void broadcastDownloaded(String from, String path, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FromUri, from);
        i.putExtra(ToPath, path);
        i.putExtra(Autoplay, autoplay);
        sendBroadcast(i);
    }

    final void broadcastDeleted(String from, String path) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FromUri, from);
        i.putExtra(ToPath, path);
        sendBroadcast(i);
    }

    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    /**
     * Used for both save and load cancellations, so the name goes under EXTRA_FILENAME rather than
     * a URI key.
     */
    final void broadcastCancelled(String from) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, from);
        sendBroadcast(i);
    }

    /**
     * Generic error with an empty EXTRA_FILE, sent when no file or message is known, as for saver
     * and loader ERROR results.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        sendBroadcast(i);
    }

    final void broadcastError(String path) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, path);
        sendBroadcast(i);
    }

    /**
     * Error tied to an item: the message goes under ErrorMessage and the source URI under
     * EXTRA_FILE.
     */
    final void broadcastError(String from, String errMsg) {
        Intent i = new Intent();
        i.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(ErrorMessage, errMsg);
        i.putExtra(EXTRA_FILE, from);
        sendBroadcast(i);
    }

    /**
     * Action strings dispatched by onStartCommand; only ACTION_DOWNLOAD is public.
     */
    private static final String ACTION_START = "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DELETE";

    private static final String EXTRA_FILENAME = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUDIO_CACHE";
    private static final String EXTRA_FILE = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.FILE";
    private static final String EXTRA_STATUS = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.STATUS";

    /**
     * Default cache file for save and load intents that carry no filename.
     */
    private static final String SaveCacheFileName = "com.gallavo.ringtones.acdc.back.in.black.offline_cache.dat";

    /**
     * Extra keys used in FileDownloader intents and read back from its broadcasts.
     * EXTRA_FROM_URI_KEY is the same key as FromUri, so download requests and downloader results
     * agree.
     */
    public static final String FromUri = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI";
    private static final String EXTRA_FROM_URI_KEY = FromUri;
    public static final String ToPath = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.TO_PATH";
    public static final String Overwrite = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.OVERWRITE";
    public static final String Autoplay = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUTOPLAY";
    public static final String UnacceptableMimeTypes = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String AcceptHeader = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.ACCEPT_HEADER";
    private static final String ErrorMessage = "com.gallavo.ringtones.acdc.back.in.black.offline.extra.ERROR_MESSAGE";
}
