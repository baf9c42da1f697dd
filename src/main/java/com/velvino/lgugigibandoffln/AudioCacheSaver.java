/*
 * Saves the in-memory cache map registered under a file name to the app-private file of that name,
 * in AudioCacheMap's format, and reports the outcome by local broadcast. onStartCommand enters the
 * foreground before the intent is queued, and onHandleIntent then does the write on the worker
 * thread.
 */
package com.velvino.lgugigibandoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the cache map registered under FILENAME to the app file of that name, then broadcasts
// SAVED or ERROR. Started with startForegroundService.
public class AudioCacheSaver extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground soon, so it is
		// done here on the main thread instead of waiting for the queued intent.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// With no registered map nothing is written and ERROR is broadcast.
		if (cacheMap != null) {
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				cacheMap.write(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.velvino.lgugigibandoffln.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
