package com.velvino.lgugigibandoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads the app file named FILENAME into a new cache map and registers it under that name, then
// broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it was given.
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velvino.lgugigibandoffln.extra.FILENAME");
		String result = "ERROR";
		try (InputStream in = openFileInput(filename)) {
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			cacheMap.read(in);
			AudioCacheService.registerCache(filename, cacheMap);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent("com.velvino.lgugigibandoffln.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.velvino.lgugigibandoffln.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.velvino.lgugigibandoffln.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
