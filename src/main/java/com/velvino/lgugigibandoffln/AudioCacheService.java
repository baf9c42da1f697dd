package com.velvino.lgugigibandoffln;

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

// AudioCacheService sits between the downloader and the rest of the app.
// It controls the AudioCacheMap object and starts the services used to save/load and
// download/delete cache data.
public class AudioCacheService extends Service implements AudioCacheApi {

	// This is a shared list of already-loaded maps, keyed by filename.
	private static Map<String, AudioCacheMap> cacheMaps;

	private static final int MAX_CACHE_KEYS = 1024;
	/**
	 * Each AudioCacheMap the service creates is sized with this value.
	 */
	static int getCacheCapacity() {
        	// This returns the maximum number of keys we should plan on storing in the cache.
        	return MAX_CACHE_KEYS;
	}

	// ---------------------------------------------------------------- Fields
	String currentFileName = "";
	// Name for cache we want to be loaded, used to queue the load operation
	private String pendingFileName = "";
	// Reports the results of file deletions done by the cache map.
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public
		void onDeleteFinished(String key, String filename, boolean success) {
			// The filename is sent as the DELETED path on success, and formatted into the error
			// text on failure.
			if (success) {
				// Notify client of succesful deletion
				broadcastDeleted(key, filename);
			} else {
				// Notify client of error and pass in the path of the file for which the deletion failed
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};
	/**
	 * Instance initializers run in textual order, so deleteListener must stay declared above this
	 * line or the map would get a null listener. statusCallback is declared below and is not set
	 * here; onCreate attaches it.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
	// Called by the cache map whenever an item's status changes
	private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Every status change marks the cache as unsaved; see hasUnsavedChanges().
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory("android.intent.category.DEFAULT");
			broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILE", key);
			// Local broadcasts stay inside this process. sendBroadcast queues them, and receivers
			// run later on the main thread.
			localBroadcastManager.sendBroadcast(broadcastIntent);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	LocalBroadcastManager localBroadcastManager;
	// Notification stuff
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	// Downloader broadcast listener
	private FileDownloaderReceiver downloaderReceiver;
	// Saver broadcast listener
	private AudioCacheSaverReceiver saverReceiver;
	// Loader broadcast listener
	private AudioCacheLoaderReceiver loaderReceiver;
	// Updater broadcast listener
	private AudioCacheUpdaterReceiver updaterReceiver;
	// List of downloads that we're waiting on
	private Set<String> pendingUrls;
	// Timestamps so that we can determine whether the cache is changed or not
	private long lastChangeTime;
	private long lastSaveTime;
	// Count of current downloads, used to remove the downloading notification
	private int activeDownloads;
	// Name for current cache save operation
	private String savingFileName;
	// Name for current cache load operation
	private String loadingFileName;
	// Listener notified on item status changes
    private AudioCacheApi.StatusListener statusListener;

    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        statusListener = listener;
    }

    private void showForegroundNotification(Notification notification) {
        // Each increment here is matched by one decrement in the receivers. The foreground
        // notification is removed only when the count drops back to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null cacheMap unregisters the name. A later
     * registration under the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		// If the global list doesn't exist, create it.
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		// If cacheMap is null, unregister the cache, otherwise register it
		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * The result is stored as "notfound_" + filename in the private "AudioCacheService"
	 * preferences. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (null == sharedPreferences) {
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor != null) {
			editor.putBoolean("notfound_" + filename, true);
			editor.apply();
		}
	}

	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMap == null) {
			return;
		}
		// A second save of the file already being saved is dropped. savingFileName is cleared only
		// by the saver's SAVED, CANCELLED or ERROR broadcast.
		if (filename.equals(savingFileName)) {
			return;
		}

		// The saver gets only the filename and resolves the map through getCache, so the
		// registration below must happen before it starts.
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Register the cache map with this filename before handing the filename to the saver.
		registerCache(filename, cacheMap);
		intent.putExtra("com.velvino.lgugigibandoffln.extra.FILENAME", filename);
		savingFileName = filename;
		// On API 26 and later this uses startForegroundService, which requires the started service
		// to call startForeground promptly.
		ContextCompat.startForegroundService(this, intent);
	}

	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return null;
		}

		// If we have a list of cache maps defined, use it
		if (cacheMaps != null) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	// Saves the current cache if it has unsaved changes.
	private void saveCacheIfChanged() {
		// Nothing is written when no status change has happened since the last SAVED broadcast.
		if (!hasUnsavedChanges()) {
			return;
		}

		startSaver(currentFileName, currentCache);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Both values are wall-clock milliseconds. lastChangeTime is stamped on each status change and
	 * after loads; lastSaveTime is stamped when SAVED arrives, not when the save starts.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The channel id must match the one created in onCreate. The builder is shared, so content
	 * text and progress set by one caller stay on it until the next caller overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (null == notificationBuilder) {
			final String notification_channel_id = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notification_channel_id)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The receivers set pendingUrls to null once it empties, so it is recreated here on demand.
	 * Adding a key that is already present has no effect.
	 */
	private void addPendingUrl(final String key) {
		if (null == pendingUrls) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(key);
	}

	final void saveCache (String filename) {
		startSaver(filename, currentCache);
	}

	public final void setItemProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setProgressStatus(key, progress, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	final void broadcastDownloaded(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	// Switches to the cache for the passed filename.
	// If it isn't registered in memory, a new empty one is created
	// and registered, and a load of the file is started.
	//
	// Also sets the currentFileName field.
	final void switchToCache(String filename, boolean merge_with_old) {
		AudioCacheMap newCache = getCache(filename);

		if (null == newCache) {
			// The cache isn't in memory.
			// Set up a new empty cache
			// and queue up the loading op.
			currentCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
			currentCache.statusListener = statusCallback;
			AudioCacheService.registerCache(filename, currentCache);
			loadCacheFile(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusCallback;
			// If "merge_with_old" is true, merge the old cache's data into the new one
			if (merge_with_old && currentCache != null && newCache != currentCache) {
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		// In any case, remember what file we're dealing with
		currentFileName = filename;
	}

	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
		// A key that is already pending returns true without a second downloader or notification.
		if (isDownloading(key)) {
			return true;
		}

		// Download the file and save it under a new path in the cache folder.
		// Unless overwrite is specified, if an entry for the same URL already exists in the cache map
		// and its file exists, no download is started.

		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}

		// Without overwrite, an item whose file still exists is set to READY and reported through
		// ALREADY_IN_CACHE, and no download starts. An item whose file is missing is downloaded
		// again.
		if (!overwrite && currentCache.isCached(key)) {
			final String existingPath = currentCache.getItemPath(key);
			File file = new File(existingPath);
			if (file.exists()) {
				// Registered and found the file
				currentCache.setStatus(key, CacheItem.CacheStatus.READY);
				// Notify client and provide file's real path
				broadcastAlreadyInCache(key, existingPath);
				return true;
			}
		}

		if (!ConnectivityChecker.isOnline()) {
			return false;
		}

		// Mark the item as queued before starting the downloader
		currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

		// Make sure the dir exists
		File dir = new File(currentCache.getCacheDirectory());
		dir.mkdirs();
		// The path is stored on the item first; the intent below reads it back from the map.
		final String path = currentCache.createItemPath(key);
		currentCache.setItemPath(key, path);

		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.FROM_URI", key);
		downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.TO_PATH", currentCache.getItemPath(key));
		downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY", autoplay);
		// The downloader's broadcasts carry this name back. FileDownloaderReceiver compares it
		// with currentFileName to decide whether the result belongs to the current map or is
		// handed to AudioCacheUpdater for another cache file. Switching caches while a download
		// runs therefore changes where its result lands.
		downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.AUDIO_CACHE_FILENAME", currentFileName);
		downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.TIMESTAMP", System.currentTimeMillis());
		if (intent != null) {
			downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY_INTENT", intent);
		}
		// The downloader is always told not to overwrite. The overwrite argument only bypasses the
		// already-cached check above.
		downloaderIntent.putExtra("com.velvino.lgugigibandoffln.extra.OVERWRITE", false);

		// Mime types the downloader must not accept
		ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
		unacceptable_mime_types.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.velvino.lgugigibandoffln.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);

		// The notification is shown and activeDownloads is raised only where a downloader is
		// started, so the downloader's result broadcast lowers the count again.
		Notification notification = getNotificationBuilder().setContentText("").build();
		showForegroundNotification(notification);

		startService(downloaderIntent);

		// The key is added only after the downloader is started. From then on, isDownloading
		// blocks duplicate requests for it.
		addPendingUrl(key);

		return true;
	}

	public final String getCachePath() {
		if (currentCache != null) {
			return currentCache.getCacheDirectory();
		}

		return "";
	}

	// Starts loading the given cache file, unless a load of the same file
	// is already in progress.
	final void loadCacheFile (String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}

		// A load of the file already loading is dropped. loadingFileName is cleared by the
		// loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR handling.
		if (filename.equals(loadingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.velvino.lgugigibandoffln.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);

		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	final void broadcastDeleted(String key, String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public final void setItemPersistent(String key, boolean persistent) {
		if (currentCache != null) {
			currentCache.setPersistent(key, persistent);
		}
	}

	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final boolean isDownloading(String key) {
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

	public final boolean enqueueDownload(String key) {
		return download(key, false, false, null);
	}

	public final boolean deleteCachedFile(final String key) {
		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}

		// Although deletion is local, the call is refused while offline.
		if (!ConnectivityChecker.isOnline()) {
			return false;
		}

		if (!currentCache.isCached(key)) {
			return false;
		}

		final String path = currentCache.getItemPath(key);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			// If the file doesn't exist, just set item to non-persistent and ready status directly
			if (!file.exists()) {
				currentCache.setPersistent(key, false);
				currentCache.setStatus(key, CacheItem.CacheStatus.READY);
			} else {
				// Delete file, if successful, set item to non-persistent and ready status
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean result) {
						if (result) {
							currentCache.setPersistent(key, false);
							currentCache.setStatus(key, CacheItem.CacheStatus.READY);
							// Notify client of the deletion, passing the path
							broadcastDeleted(key, path);
						} else {
							// Notify client of error and pass the path of the file for which deletion failed
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			}
		}

		// True means the request was accepted, not that the file is gone. The outcome arrives
		// later as a DELETED or ERROR broadcast. A cached item with an empty path also returns
		// true without any change.
		return true;
	}

	public final CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}

		return CacheItem.empty();
	}

	/* The following functions delegate their tasks to the current cache map */
	public final boolean isLoaded(String key) {
		if (currentCache != null) {
			return currentCache.isLoaded(key);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		return false;
	}

	public final String getItemPath(String key) {
		if (currentCache != null) {
			return currentCache.getItemPath(key);
		}
		return "";
	}

	public final String getItemFileName(String key) {
		if (currentCache != null) {
			return currentCache.getItemFileName(key);
		}
		return "";
	}

	// -------------------------------------------------------- Broadcast helpers
	// Send a LOADED broadcast
	final void broadcastLoaded (String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	// Send a CANCELLED broadcast
	final void broadcastCancelled (String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	//---------------------------------------------------------------- Android Service stuff
	public AudioCacheService() {}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START does nothing beyond starting the service, and SET_ITEM is accepted and ignored. If
		// neither the extra nor currentFileName gives a name, the save or load is skipped by the
		// empty-name checks.
		if (!action.equals("com.velvino.lgugigibandoffln.AudioCache.action.START")) {
			if (action.equals("com.velvino.lgugigibandoffln.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				// Override the suggested filename if no filename was suggested by using the current cache filename instead
				if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
					filename = currentFileName;
				}
				boolean only_if_changed = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.ONLY_IF_CHANGED", false);
				if (only_if_changed) {
					// Saving only if necessary
					if (hasUnsavedChanges()) {
						saveCache(filename);
					}
				} else {
					// Saving no matter what
					saveCache(filename);
				}
			} else if (action.equals("com.velvino.lgugigibandoffln.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				// Override the suggested filename if no filename was suggested by using the current cache filename instead
				if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
					filename = currentFileName;
				}
				loadCacheFile(filename);
			} else if (action.equals("com.velvino.lgugigibandoffln.AudioCache.action.SET_ITEM")) {

			}
			else if (action.equals("com.velvino.lgugigibandoffln.AudioCache.action.DOWNLOAD")) {
				String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY", false);
				final PendingIntent intentAutoplay = intent.getParcelableExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY_INTENT");
				download(key, overwrite, autoplay, intentAutoplay);
			}
			else if (action.equals("com.velvino.lgugigibandoffln.AudioCache.action.DELETE")) {
				String downloadUri = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
				deleteCachedFile(downloadUri);
			}
		}
		// The service is not sticky
		return START_NOT_STICKY;
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lgugigibandoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				// Check if there's an active operation matching the received filename
				if (filename != null && filename.equals(savingFileName)) {
					// Notify client of result
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Remove the operation from the pending list
					savingFileName = "";
					// If a load operation was queued, start it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.velvino.lgugigibandoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Notify client of result
					broadcastCancelled(filename);
					// Remove the operation from the pending list
					savingFileName = "";
					// If a load operation was queued, start it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.velvino.lgugigibandoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Notify client of result
					broadcastError();
					// Remove the operation from the pending list
					savingFileName = "";
					// If a load operation was queued, start it
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCacheFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lgugigibandoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.KEY");
				if (null == key || key.length() <= 0) {
					return;
				}

				final String path = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY", false);
				if (autoplay) {
					final PendingIntent intentAutoplay = intent.getParcelableExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY_INTENT");
					// A cancelled PendingIntent throws CanceledException. That only skips
					// autoplay; the bookkeeping below still runs.
					if (intentAutoplay != null) {
						try {
							intentAutoplay.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}

				// Check if the cache entry is one of the ones we wanted to download
				if (isDownloading(key)) {
					// If we've downloaded something properly, it's no longer pending
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					// Notify client of download event, passing the path that corresponds to the url
					broadcastDownloaded(key, path);

					// Remove the notification once no downloads are left
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(/*removeNotification=*/true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			}
			else if ("com.velvino.lgugigibandoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.KEY");
				if (null == key || key.length() <= 0) {
					return;
				}

				if (isDownloading(key)) {
					// If a download is canceled, it's no longer pending
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					// Remove the notification once no downloads are left
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(/*removeNotification=*/true);
					}
				}
			}
			else if ("com.velvino.lgugigibandoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.KEY");
				if (null == key || key.length() <= 0) {
					return;
				}

				if (isDownloading(key)) {
					// If a download has failed, it's no longer pending
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					// Remove the notification once no downloads are left
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCacheIfChanged();
						stopForeground(/*removeNotification=*/true);
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cached_filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.AUDIO_CACHE_FILENAME");
			// If the cache file's name matches the current one, the current cache is the one the download belongs to
			boolean isCurrentCache = (cached_filename != null && cached_filename.equals(currentFileName));

			if ("com.velvino.lgugigibandoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCache || currentCache.isLoaded(key))) {
					String path = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.TO_PATH");
					currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					// A started download is pending
					addPendingUrl(key);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velvino.lgugigibandoffln.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.velvino.lgugigibandoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Only update the current cache if the download belongs to it
					// or the key is loaded in it.
					if (isCurrentCache || currentCache.isLoaded(key)) {
						String path = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.TO_PATH");

						currentCache.setPersistent(key, true);
						currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						// If required, launch the autoplay command
						final boolean autoplay = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent intentAutoplay = intent.getParcelableExtra("com.velvino.lgugigibandoffln.extra.AUTOPLAY_INTENT");
							if (intentAutoplay != null) {
								try {
									intentAutoplay.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// Checked before the key is removed from the pending list below
						boolean wasDownloading = (isCurrentCache || isDownloading(key));
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(key, path);
						if (wasDownloading) {
							// A download counts as ours if it belongs to the current file or was
							// pending. Only then does it release one activeDownloads slot.
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(/*removeNotification=*/true);
							}
						}
					}

					// Run the updater only if the download belongs to another cache
					if (!isCurrentCache) {
						String path = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.TO_PATH");
						if (cached_filename != null && !cached_filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.velvino.lgugigibandoffln.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras are copied first; the three puts below
							// then set the updater's own keys on top of them.
							updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.velvino.lgugigibandoffln.extra.AUDIO_CACHE_FILENAME", cached_filename);
							updaterIntent.putExtra("com.velvino.lgugigibandoffln.extra.KEY", key);
							updaterIntent.putExtra("com.velvino.lgugigibandoffln.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.velvino.lgugigibandoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isCurrentCache || currentCache.isLoaded(key))) {
					long progressBytes = intent.getLongExtra("com.velvino.lgugigibandoffln.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.velvino.lgugigibandoffln.extra.TOTAL_BYTES", 0);
					// Only the file name part of the path is shown in the notification.
					final String fullPath = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.TO_PATH");
					String fileName = "";
					if (fullPath != null) {
						// Look for the last '/' or, failing that, the last '\'
						int lastSep = fullPath.lastIndexOf('/');
						if (lastSep < 0) {
							lastSep = fullPath.lastIndexOf('\\');
						}
						// If none, we'll use the full path
						fileName = fullPath;

						if (lastSep >= 0) {
							// Otherwise we had a separator
							fileName = fullPath.substring(lastSep + 1);
						}
					}
					Notification progressNotification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
					// Using the startForeground id updates the foreground notification in place
					// instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, progressNotification);
				}
			}
			else if ("com.velvino.lgugigibandoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
				// A pending download is released even when the cache was switched while it ran.
				if (key != null && key.length() > 0) {
					if (isCurrentCache || currentCache.isLoaded(key)) {
						currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					}
					boolean wasDownloading = (isCurrentCache || isDownloading(key));
					if (wasDownloading) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(/*removeNotification=*/true);
						}
					}
				}
			}
			else if ("com.velvino.lgugigibandoffln.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FROM_URI");
				// A pending download is released even when the cache was switched while it ran.
				if (key != null && key.length() > 0) {
					if (isCurrentCache || currentCache.isLoaded(key)) {
						currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
						final String errorMessage = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.ERROR_MESSAGE");

						// Without a message, a plain ERROR broadcast with an empty FILE extra is sent.
						if (null == errorMessage || errorMessage.length() <= 0) {
							// Notify client of a download error
							broadcastError();
						} else {
							broadcastErrorMessage(key, errorMessage);
						}
					}

					boolean wasDownloading = (isCurrentCache || isDownloading(key));
					if (wasDownloading) {
						// If a download has failed, it's no longer pending
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(/*removeNotification=*/true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");

				if (filename != null && filename.length() > 0) {
					boolean merge_and_delete = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.MERGE_AND_DELETE", false);
					if (merge_and_delete) {
						AudioCacheMap merged_cache = null;

						// Nothing to merge if the loaded file is the current one
						if (!filename.equals(currentFileName)) {
							merged_cache = AudioCacheService.getCache(filename);
						}

						if (merged_cache != null) {
							// Hook in the listeners and make the loaded map the current one
							merged_cache.deleteListener = deleteListener;
							merged_cache.statusListener = statusCallback;
							// Make sure any current data is retained
							if (merged_cache != currentCache && currentCache != null) {
								merged_cache.mergeFrom(currentCache);
							}
							currentCache = merged_cache;
							// The loaded map is registered under the current file name, not
							// under the name it was loaded from. Its entries, plus those
							// merged from the old current map, now belong to currentFileName.
							AudioCacheService.registerCache(currentFileName, currentCache);
							// Delete the merged cache file
							File f = getFileStreamPath(filename);
							final String fullFilename = f.getAbsolutePath();
							if (f.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleteResult(boolean result) {
									}
								}).execute(fullFilename);
							}
							markNotFound(AudioCacheService.this, filename);

							// Remove it from the global list if it's still there
							if (cacheMaps != null) {
								cacheMaps.remove(filename);
							}

							// Bumping the change time makes hasUnsavedChanges() true, so the
							// merged data is written out under currentFileName by the next
							// saveCacheIfChanged().
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if (filename.equals(currentFileName)) {
							// If the loader has registered a different map under this name by now,
							// the entries collected meanwhile in the placeholder map are merged
							// into it. A load that finishes for a file that is not current only
							// ends the load operation, so the file can be loaded again.
							switchToCache(filename, true);
							// If a load operation was queued for this file, clear it
							if (filename.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							// Notify client of result
							broadcastLoaded(filename);
							loadingFileName = "";
						} else if (filename.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			} else if ("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// Notify client of result
					broadcastCancelled(filename);
					// Remove the operation from the pending list
					loadingFileName = "";
				}
			} else if ("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.MERGE_AND_DELETE", false);	

				// A missing merge source produces no client broadcast; it is only recorded in
				// preferences.
				if (merge_and_delete) {
					// There is no cache file to merge, just remember that it wasn't found.
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Otherwise, if this is an active operation, notify client of result
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.MERGE_AND_DELETE", false);	

				// Otherwise, if this is an active operation, notify client of result
				if (!merge_and_delete) {
					if (filename != null && filename.equals(loadingFileName)) {
						// Notify client of result
						broadcastError();
						// Remove the operation from the pending list
						loadingFileName = "";
					}
				}
			}
		}
	}

	//---------------------------------------------------------------- Android Service stuff
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Make sure the channel exists and has the right configuration
			String notificationChannelId = "audio_cache";
			int notification_priority = NotificationManager.IMPORTANCE_LOW;
			// Creating an existing channel again only updates its name. Importance and the other
			// settings keep the values from its first creation.
			NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), notification_priority);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A fresh map is used instead of the shared AudioCacheMap.EMPTY, so status callbacks never
		// attach to it.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
		}
		currentCache.statusListener = statusCallback;

		// Register the broadcast receivers, once each.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.velvino.lgugigibandoffln.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.velvino.lgugigibandoffln.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.velvino.lgugigibandoffln.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.velvino.lgugigibandoffln.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.velvino.lgugigibandoffln.FileDownloader.broadcast.ERROR");
			// A filter matches as long as every category on the intent is listed in it. Senders
			// that add DEFAULT therefore still match, and so do those that add no category.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.velvino.lgugigibandoffln.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.velvino.lgugigibandoffln.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.velvino.lgugigibandoffln.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Reset with registration so a stale name cannot block the first save.
			savingFileName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.velvino.lgugigibandoffln.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.velvino.lgugigibandoffln.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.velvino.lgugigibandoffln.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before currentCache is nulled, so no receiver callback sees a
		// null current map.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The saver receiver is already unregistered at this point, so this service never sees the
		// SAVED result of this save. The map stays in the static registry for the saver to read.
		saveCacheIfChanged();
		// The map may outlive this service in cacheMaps. Detaching the listeners stops it from
		// calling back into a destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Return true to call onRebind on the next bind
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
