package com.velvino.lgugigibandoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Handles SET_DOWNLOADED, which records a finished download in the cache file it was started
// for, when that file is not the current one: its map (registered, else read from the file, else
// new) gets the item's path, persistent and DOWNLOADED, and is written back. Broadcasts SAVED or
// ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with
// startForegroundService.
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				try (InputStream in = openFileInput(filename)) {
					cacheMap.read(in);
				} catch (FileNotFoundException e) {
					// No file yet: the new map starts it
				}
			}
			cacheMap.setItemPath(key, intent.getStringExtra("com.velvino.lgugigibandoffln.extra.PATH"));
			cacheMap.setPersistent(key, true);
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cacheMap.write(out);
			}
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent("com.velvino.lgugigibandoffln.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
