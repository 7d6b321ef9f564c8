/*
 * Keeps one current AudioCacheMap, selected by a cache file name, and turns download, delete, load
 * and save requests into intents for the downloader, loader, saver and updater services. Their
 * replies come back as local broadcasts to four inner receivers, which onCreate registers and
 * onDestroy unregisters. A static registry maps cache file names to maps, so a map can be handed
 * between steps by name alone. activeTaskCount counts downloads kept in the foreground:
 * enqueueDownload raises it and terminal replies lower it, and at zero the map is saved if changed
 * and the notification is removed. Status changes stamp lastModifiedTime, and a save only counts
 * as done up to its own start time.
 */
package com.nortaza.saedqamedy;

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
 * Clients reach it by binding, through the CacheController methods, or by starting it with an
 * action intent.
 */
public class AudioCacheService extends Service implements CacheController {
	/**
	 * Passed as the first argument to every AudioCacheMap this service creates, and returned by
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE_MB = 1024;

	/**
	 * Starts empty, so the first selectCache takes the merge path and keeps the map built in
	 * onCreate instead of discarding it.
	 */
	private String currentFilename = "";
	/**
	 * Name the loader is working on; startLoader skips a repeat request for it, and the loader
	 * replies clear it when they match it.
	 */
	private String loadingFilename;
	/**
	 * Name the saver is working on; startSaver skips a second save of it, and any matching saver
	 * reply clears it.
	 */
	private String savingFilename;
	/**
	 * A load waiting on a save; when a saver reply arrives and this is non-empty, its loader is
	 * started and it is cleared.
	 */
	private String pendingFilename = "";

    /**
     * Set from the saver's SAVED reply; compared with lastModifiedTime by hasUnsavedChanges.
     */
    private long lastSavedTime;
	/**
	 * Stamped by each status change and by each applied LOADED reply.
	 */
	private long lastModifiedTime;

    /**
     * Process-wide and lazily created, so a map registered by one instance is still found after
     * the service is recreated; keys are never empty.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

	// Notification and foreground lifecycle
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeTaskCount;            // tracks how many tasks are using the service in foreground

	/**
	 * Each receiver is created and registered once in onCreate, guarded by a null check, and
	 * nulled again in onDestroy.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Null whenever empty, so null means no pending downloads; holds keys that enqueueDownload has
	 * started or the downloader reported as DOWNLOADING.
	 */
	private Set<String> pendingDownloads;


	/**
	 * Attached to every map this service adopts, so a file removed by the map is reported either
	 * as DELETED or as ERROR with a message naming the path.
	 */
	private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener() {
		@Override
		public void onEvict(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

    /**
     * Built at construction; onCreate replaces it only if it is null or the shared EMPTY_MAP.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, deleteListener);

	/**
	 * Needs localBroadcastManager, so no map may report a change before onCreate has run.
	 */
	private CacheController.StatusListener cacheStatusListener = new CacheController.StatusListener() {
    	@Override
    	public void onStatusChanged(String filename, CacheItem.CacheState state) {
			// Makes hasUnsavedChanges true until a save that started at or after this moment
			// succeeds.
			lastModifiedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.nortaza.saedqamedy.extra.STATUS", state.name());
			intent.putExtra("com.nortaza.saedqamedy.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);

			if (externalListener != null) {
				externalListener.onStatusChanged(filename, state);
			}
    	}
    };

    /**
     * Optional second receiver of status changes, called after the broadcast when it is non-null.
     */
    private CacheController.StatusListener externalListener;


	/**
	 * Each call counts one more task; the fixed notification id means repeated calls update one
	 * notification rather than adding more.
	 */
	private void startForegroundNotification(Notification n) {
		activeTaskCount ++;
		// start the service as a foreground service
		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * Handles a LOADED reply for a merge load: the loaded map becomes current, takes in the old
	 * current map's entries, and is re-registered under the current name. The loaded file is
	 * deleted in the background and marked as not found, and its registry entry is dropped.
	 * Returns false for an empty name, for the current name, or when nothing is registered under
	 * it. Example: current "a", merge of "b" leaves the map from "b" registered only under "a".
	 */
	private boolean mergeAndDeleteCache(String filename) {
    	if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {
    		return false;
		}
		AudioCacheMap loadedCache = getRegisteredCache(filename);
    	if (loadedCache == null) {
    		return false;
		}
		// make sure the cache has the current callbacks so pending operations will update this instance
		loadedCache.evictionListener = deleteListener;
		loadedCache.statusListener = cacheStatusListener;
		// The identity check stops a map being merged into itself when the loaded map is already
		// the current one.
		if (loadedCache != cache && cache != null) {
			loadedCache.mergeFrom(cache);
		}
		cache = loadedCache;
		// registerCache ignores an empty currentFilename, so before any selection the adopted map
		// is held only in the cache field.
		registerCache(currentFilename, cache);
		File file = getFileStreamPath(filename);
    	String path = file.getAbsolutePath();

		// The delete runs only if the file is still there, and its outcome is ignored because the
		// entries already live in the current map.
		if (file.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleteResult(boolean success) {

				}
			}).execute(path);
		}
		// Recorded so that mergeCacheFile never asks for this name again.
		markFileNotFound(this, filename);

		// Removed last, so the merged map stays reachable under the current name only.
		if (filename != null && filename.length() > 0 && cacheRegistry != null) {
			cacheRegistry.remove(filename);
		}

		return true;
	}

    static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE_MB;
	}

    /**
     * A null or empty name is ignored, and a null map removes the entry; ConcurrentHashMap accepts
     * no null keys or values, and these checks keep both out.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
    	if (filename == null || filename.length() < 1) {
    		return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cache != null) {
			cacheRegistry.put(filename, cache);
		} else {
			cacheRegistry.remove(filename);
		}
	}

    /**
     * Returns null for an empty name, before any registration, or when no map is held under the
     * name.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
    	if (filename != null && filename.length() > 0 && cacheRegistry != null) {
    		return cacheRegistry.get(filename);
		}
		return null;
	}

	/**
	 * Writes "notfound_" plus the name into the private "AudioCacheService" preferences that
	 * mergeCacheFile reads; apply writes to disk in the background.
	 */
	private static void markFileNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
    		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    		if (settings != null) {
    			SharedPreferences.Editor editor = settings.edit();
    			if (editor != null) {
    				editor.putBoolean("notfound_" + filename, true);
    				editor.apply();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name and the start time, so the map is registered under
	 * that name before the saver starts. A second save of the file already being saved is
	 * skipped until the saver reports back.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		// Nothing happens for an empty name or a null map.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
			intent.putExtra("com.nortaza.saedqamedy.extra.TIMESTAMP", System.currentTimeMillis());
			// Set before the start so the saver's reply can be matched to this request.
			savingFilename = filename;
			// From API 26 the started saver must call startForeground soon after it starts, or the
			// system stops it.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map, the current map (with merge) or an empty one is registered and the
	 * loader is started. Its LOADED
	 * reply calls back here with merge set and then finds the registered map. An existing map is
	 * rebound to this instance's listeners, and with merge the outgoing map's contents are folded
	 * into it.
	 */
	private void setCurrentCache(String filename, boolean merge) {
		AudioCacheMap cache = getRegisteredCache(filename);
		if (cache == null) {
			// Without merge, or with no current map, a fresh empty map is used; with merge the
			// current map itself is registered under the new name and keeps its entries. Example:
			// the first selectCache has merge set, so the map from onCreate becomes the map for
			// the chosen name and a loader is started for it.
			if (!merge || this.cache == null) {
				this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, deleteListener);
			}
			this.cache.statusListener = cacheStatusListener;
			registerCache(filename, this.cache);
			startLoader(filename);
		} else {
			cache.evictionListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			// The registered map wins; with merge, the outgoing map's entries are folded into it
			// rather than discarded.
			if (merge && this.cache != null && cache != this.cache) {
				cache.mergeFrom(this.cache);
			}
			this.cache = cache;
		}
		// The loader receiver applies a LOADED reply only when its name equals this field.
		this.currentFilename = filename;
	}

	/**
	 * Saves the current map under the current name only if changes came after the last successful
	 * save; an empty currentFilename makes startSaver do nothing.
	 */
	private void saveIfModified() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Sent by enqueueDownload when the requested key already has its file on disk, so no download
	 * starts.
	 */
	private void broadcastAlreadyCached(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortaza.saedqamedy.extra.FROM_URI", key);
		intent.putExtra("com.nortaza.saedqamedy.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges() {
    	// Strictly greater: a change stamped at the same millisecond as the last save start counts
    	// as saved.
    	return lastModifiedTime > lastSavedTime;
	}

	/**
	 * Built once and shared by every notification this service shows, so content text and progress
	 * set by later calls stay on the builder. The "audio_cache" id matches the channel onCreate
	 * creates on API 26 and up.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))  //Label of the Notification
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")  //Message that will be displayed in the notification ribbon
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Dropping the set once it is empty keeps null meaning no pending downloads; a missing key
	 * changes nothing.
	 */
	private void removePending(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Clamped at zero so an extra reply cannot drive the count negative. Example: two downloads
	 * give a count of 2; the first finish leaves 1 and stays in the foreground, and the second
	 * reaches 0, saves if changed and removes the notification.
	 */
	private void decrementTasks() {
		activeTaskCount--;
		if (activeTaskCount <= 0) {
			activeTaskCount = 0;
			// cache state if modified since last save
			saveIfModified();
			stopForeground(true);
		}
	}

	/**
	 * Keeps the text after the last '/', or after the last '\' if there is no '/'. Example:
	 * "/x/song.mp3" gives "song.mp3", "a\b.ogg" gives "b.ogg", a bare name comes back unchanged,
	 * and null gives "".
	 */
	private static String fileBaseName(String path) {
		if (path == null) {
			return "";
		}
		int p = path.lastIndexOf('/');
		if (p < 0) { p = path.lastIndexOf('\\'); }
		if (p >= 0) {
			path = path.substring(p+1);
		}
		return path;
	}

	/**
	 * Saves the current map under the given name even when that name is not currentFilename;
	 * selectCache relies on this to store the outgoing map under its old name.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * An ArraySet, so the same key reported twice is held once.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder around this service is returned on every bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, since every broadcast and receiver registration below uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; earlier versions ignore the channel id on
		// the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			notificationChannel.setShowBadge(false);

			// disable noisy default output
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			// pass notification channel to system for use
			notificationManager.createNotificationChannel(notificationChannel);
		}

        // Attaching the status listener here makes changes to the initial map broadcast and stamp
        // lastModifiedTime.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE_MB, deleteListener);
		}
		cache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortaza.saedqamedy.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.nortaza.saedqamedy.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.nortaza.saedqamedy.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.nortaza.saedqamedy.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.nortaza.saedqamedy.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortaza.saedqamedy.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.nortaza.saedqamedy.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.nortaza.saedqamedy.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Cleared together with registration so that no stale name blocks the first
			// startSaver.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// Cleared for the same reason, so the first startLoader is not skipped.
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.nortaza.saedqamedy.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.nortaza.saedqamedy.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.nortaza.saedqamedy.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onDestroy() {
        // unregister receivers
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// cache state if modified since last save
		saveIfModified();

		// The map may stay in the static registry after this service ends, so its listeners are
		// detached to stop it calling into a destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only start the service; SAVE_CACHE and LOAD_CACHE fall back to the
		// current name when no FILENAME extra is given; DOWNLOAD and DELETE pass FROM_URI on.
		String action = intent.getAction();
		if (action.equals("com.nortaza.saedqamedy.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.nortaza.saedqamedy.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
			// Example: with no extra and currentFilename "a", "a" is used; with both empty, the
			// save below does nothing.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			boolean modifiedOnly = intent.getBooleanExtra("com.nortaza.saedqamedy.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save happens even when nothing changed.
			if (!modifiedOnly || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.nortaza.saedqamedy.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
            startLoader(filename);
		} else if (action.equals("com.nortaza.saedqamedy.AudioCache.action.SET_ITEM")) {
			// nothing to do
        } else if (action.equals("com.nortaza.saedqamedy.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.nortaza.saedqamedy.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.nortaza.saedqamedy.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.nortaza.saedqamedy.extra.AUTOPLAY_INTENT");
			enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.nortaza.saedqamedy.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return Service.START_NOT_STICKY;  // don't restart the service if it is killed
	}

	/**
	 * Ignores an empty name and the name already being loaded; loadingFilename is set before the
	 * start so replies can be matched.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				// A direct load of the deferred name makes the deferred load unneeded.
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Like the other setters below, it acts on the current map and does nothing once onDestroy has
	 * cleared it.
	 */
	public final void setProgress(String key, int value) {
		if (cache != null) {
			cache.setProgress(key, value);
		}
	}

	public final void setProgress(String key, int value, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setProgress(key, value, state);
		}
	}

	public final void setState(String key, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortaza.saedqamedy.extra.FROM_URI", key);
		intent.putExtra("com.nortaza.saedqamedy.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	/**
	 * Returns true for a key already pending, without touching the count. It also returns true
	 * when the file is already cached and on disk, or when a download starts; the count stays
	 * raised only in the last case. Returns false for no map, an empty key, or unavailable
	 * storage.
	 */
	public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(key)) {
			return true;
		}
		// The foreground count is raised before the checks below; their early ends lower it again.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (cache != null && key != null && key.length() > 0) {
			// A key marked cached whose file is gone falls through to a fresh download.
			if (!overwrite && cache.isCached(key)) {
				String cachedPath = cache.getPath(key);
				if (new File(cachedPath).exists()) {
					cache.setState(key, CacheItem.CacheState.READY);
					broadcastAlreadyCached(key, cachedPath);
					decrementTasks();
					return true;
				}
			}
			// When storage is unavailable, nothing is queued and the count is restored below.
			if (Storage.isAvailable()) {
				cache.setState(key, CacheItem.CacheState.QUEUED);
				// The directory is created before a path inside it is made; the result of mkdirs
				// is not checked.
				new File(cache.getCacheDirectory()).mkdirs();
				String path = cache.createPath(key);
				// Stored first so that the TO_PATH sent below is read back from the map.
				cache.setPath(key, path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.nortaza.saedqamedy.extra.FROM_URI", key);
				downloadIntent.putExtra("com.nortaza.saedqamedy.extra.TO_PATH", cache.getPath(key));
				downloadIntent.putExtra("com.nortaza.saedqamedy.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.nortaza.saedqamedy.extra.AUTOPLAY", autoplay);
				// Tags the download with the map that is current now; the receiver compares the
				// tag at reply time to tell whether the reply belongs to the map that is current
				// then.
				downloadIntent.putExtra("com.nortaza.saedqamedy.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.nortaza.saedqamedy.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.nortaza.saedqamedy.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only decides whether the cached shortcut above is
				// skipped; the downloader is always sent false.
				downloadIntent.putExtra("com.nortaza.saedqamedy.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.nortaza.saedqamedy.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);
				// Marked only after the start, so a repeated request returns early at the top.
				addPendingDownload(key);
				return true;
			}
		}
		// Lowers the count raised above for each case that starts no download.
		decrementTasks();
		return false;
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortaza.saedqamedy.extra.FROM_URI", key);
		intent.putExtra("com.nortaza.saedqamedy.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastErrorMessage, this sends an empty FILE and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortaza.saedqamedy.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips names flagged as not found and the current name. The load carries MERGE_AND_DELETE and
	 * leaves loadingFilename alone, so it neither blocks nor is blocked by a normal load, and the
	 * receiver routes its replies by that flag.
	 */
	public final void mergeCacheFile(String filename) {
		if (filename.length() > 0) {
			// skip cache files already known to be missing
			boolean notFound = false;
			SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (settings != null) {
				notFound = settings.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
				intent.putExtra("com.nortaza.saedqamedy.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortaza.saedqamedy.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.nortaza.saedqamedy.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Selecting the current name does nothing, and the first selection merges into the existing
	 * map. Otherwise the outgoing map is registered and saved under its own name, then the new
	 * name is set without merge. Example: from "a" to "b", the map is saved as "a", then "b" is
	 * taken from the registry or started empty with a loader.
	 */
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentCache(filename, true);
					return;
				}
				// save the cache that is being replaced
				registerCache(currentFilename, cache);
				saveCache(currentFilename);
			}
			setCurrentCache(filename, false);
		}
	}

	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * A plain download: no overwrite and no autoplay.
	 */
	public final boolean download(String key) {
		return enqueueDownload(key, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING key is cancelled; state and count are changed later, when the
	 * downloader's CANCELLED reply arrives.
	 */
	public final void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cache.getState(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.nortaza.saedqamedy.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.nortaza.saedqamedy.extra.FROM_URI", key);
				intent.putExtra("com.nortaza.saedqamedy.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.nortaza.saedqamedy.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once the request is accepted, before the background delete has finished and
	 * even if it fails. Returns false for no map, an empty key, unavailable storage, or a key that
	 * is not cached.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (cache != null && key != null && key.length() > 0 && Storage.isAvailable() && cache.isCached(key)) {
			final String path = cache.getPath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {
							// On success the key is reset to not flagged and READY, and DELETED is
							// sent; on failure, ERROR with the path is sent instead.
							if (success) {
								cache.setFlag(key, false);
								cache.setState(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
								return;
							}
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					// A file already missing gives the same reset at once, but no broadcast.
					cache.setFlag(key, false);
					cache.setState(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		// With no map, callers get CacheItem.empty() instead of null.
		return CacheItem.empty();
	}

	public final boolean isLoaded(String key) {
		if (cache != null) {
			return cache.isLoaded(key);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	public final String getPath(String key) {
		if (cache != null) {
			return cache.getPath(key);
		}
		return "";
	}

	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Dispatches loader replies; MERGE_AND_DELETE separates merge loads started by mergeCacheFile
	 * from normal loads started by startLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// A merge reply is applied whatever loadingFilename holds, and is announced
					// only if the merge happened.
					if (intent.getBooleanExtra("com.nortaza.saedqamedy.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDeleteCache(filename)) {
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// replaces current cache
						setCurrentCache(filename, true);// true = merge current changes with the loaded ones
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						// Stamped so that the loaded and merged entries count as unsaved and go
						// out with the next save.
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
				// Only the load being tracked is reported as cancelled.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
				// A missing merge source is only remembered, so mergeCacheFile skips it next time;
				// no error is broadcast.
				if (intent.getBooleanExtra("com.nortaza.saedqamedy.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			if ("com.nortaza.saedqamedy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.nortaza.saedqamedy.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Replies for names other than the one being saved are ignored. After success, cancel
			// or error, a deferred loader is started. lastSavedTime only advances on success, to
			// the time the save started, so changes made while saving are saved next time.
			if ("com.nortaza.saedqamedy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
				//broadcast saved for current cache
				if (filename != null && filename.equals(savingFilename)) {
			    	// A missing timestamp gives 0. Example: a save started at 5000 and a change at
			    	// 5200 leave 5200 > 5000, so the map still counts as unsaved.
			    	lastSavedTime = intent.getLongExtra("com.nortaza.saedqamedy.extra.TIMESTAMP", 0L);
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra("com.nortaza.saedqamedy.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedBroadcast);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
			    		startLoader(pendingFilename);
			    		pendingFilename = "";
					}
				}
				return;
			}
			if ("com.nortaza.saedqamedy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
				//broadcast cancelled for current cache
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}

				}
				return;
			}
			if ("com.nortaza.saedqamedy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.nortaza.saedqamedy.extra.FILENAME");
				//broadcast error for current cache
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}

				}
			}
		}
	}

	/**
	 * A reply is handled when it is tagged with the current name or when its key is loaded in the
	 * current map; others only reach the updater on DOWNLOADED.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String cacheFilename = intent.getStringExtra("com.nortaza.saedqamedy.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

			if ("com.nortaza.saedqamedy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrent || cache.isLoaded(uri)) {
						String path = intent.getStringExtra("com.nortaza.saedqamedy.extra.TO_PATH");
						cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
						// Marks the key pending even if it was started elsewhere, so a repeated
						// enqueue returns early and the terminal reply knows to lower the count.
						addPendingDownload(uri);

						Intent i = new Intent();
						i.setAction("com.nortaza.saedqamedy.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.nortaza.saedqamedy.extra.FROM_URI", uri);
						i.putExtra("com.nortaza.saedqamedy.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.nortaza.saedqamedy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrent || cache.isLoaded(uri)) {
						String path = intent.getStringExtra("com.nortaza.saedqamedy.extra.TO_PATH");
						cache.setFlag(uri, true);
						cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.nortaza.saedqamedy.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.nortaza.saedqamedy.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay target is gone
								}
							}
						}

						// Read before the key is removed below, since the removal would make
						// isPendingDownload false.
						boolean updateTaskCount = forCurrent || isPendingDownload(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						if (updateTaskCount) {
							activeTaskCount--;
							if (activeTaskCount <= 0) {
								activeTaskCount = 0;
								// cache state if modified since last save
								saveIfModified();
								stopForeground(true);
							}
						}
					}
					// Runs for any reply tagged with another name, including one whose key is also
					// loaded in the current map and was updated above.
					if (!forCurrent) {
						String audioCacheFile = intent.getStringExtra("com.nortaza.saedqamedy.extra.AUDIO_CACHE_FILENAME");
						String path = intent.getStringExtra("com.nortaza.saedqamedy.extra.TO_PATH");
						if (audioCacheFile != null && audioCacheFile.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
							// let the updater record the download in the cache file it belongs to
							Intent updaterIntent = new Intent("com.nortaza.saedqamedy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All of the downloader's extras, autoplay included, are passed on
								// so the updater's reply can still trigger playback.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.nortaza.saedqamedy.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
							updaterIntent.putExtra("com.nortaza.saedqamedy.extra.KEY", uri);
							updaterIntent.putExtra("com.nortaza.saedqamedy.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}
			if ("com.nortaza.saedqamedy.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// copy current download progress to notification
					if (forCurrent || cache.isLoaded(uri)) {
						// Missing byte counts default to 0.
						long progressBytes = intent.getLongExtra("com.nortaza.saedqamedy.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.nortaza.saedqamedy.extra.TOTAL_BYTES", 0);
						String description = null;

						String toPath = intent.getStringExtra("com.nortaza.saedqamedy.extra.TO_PATH");
						if (toPath != null) {
							// The notification shows only the base name of the target file.
							description = fileBaseName(toPath);
						}
						if (description == null) {
							description = "";
						}
						Notification notification = getNotificationBuilder().setContentText(description)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// The same id as the foreground notification, so progress updates it in
						// place instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.nortaza.saedqamedy.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrent || cache.isLoaded(uri)) {
						// The state is set for any matching reply, but the count is lowered only
						// for a tagged or pending key, matching the raise done by enqueueDownload.
						cache.setState(uri, CacheItem.CacheState.CANCELLED);
						if (forCurrent || isPendingDownload(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeTaskCount--;
							if (activeTaskCount <= 0) {
								activeTaskCount = 0;
								// cache state if modified since last save
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.nortaza.saedqamedy.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (forCurrent || cache.isLoaded(uri)) {
						// The downloader's message is passed on when there is one; otherwise a
						// generic error is sent.
						cache.setState(uri, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("com.nortaza.saedqamedy.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(uri, message);
						} else {
							broadcastError();
						}
						if (forCurrent || isPendingDownload(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeTaskCount--;
							if (activeTaskCount <= 0) {
								activeTaskCount = 0;
								// cache state if modified since last save
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles updater replies for downloads that were tagged with a map other than the current
	 * one. SAVED fires autoplay and always broadcasts DOWNLOADED; for a pending key, SAVED,
	 * CANCELLED and ERROR each release the key and lower the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.nortaza.saedqamedy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.nortaza.saedqamedy.extra.PATH");
					if (intent.getBooleanExtra("com.nortaza.saedqamedy.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.nortaza.saedqamedy.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay target is gone
							}
						}
					}
					// Only a pending key lowers the count, so a reply for a download this instance
					// never counted leaves it unchanged.
					if (isPendingDownload(uri)) {
						removePending(uri);
						broadcastDownloaded(uri, path);
						decrementTasks();
					} else {
						broadcastDownloaded(uri, path);
					}
				}
				return;
			}
			if ("com.nortaza.saedqamedy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						removePending(uri);
						decrementTasks();
					}
				}
				return;
			}
			if ("com.nortaza.saedqamedy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.nortaza.saedqamedy.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						removePending(uri);
						decrementTasks();
					}
				}
			}
		}
	}
}
