package com.velvino.lgugigibandoffln;

import android.app.PendingIntent;

// The API a bound client reaches through AudioCacheService.onBind's ServiceBinder.
public interface AudioCacheApi {

	// Told of every status change of an item in the current cache map.
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	void setStatusListener(StatusListener listener);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

	boolean enqueueDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getItem(String key);

	boolean isLoaded(String key);

	boolean isCached(String key);

	String getItemPath(String key);

	String getItemFileName(String key);

	String getCachePath();

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

	void setItemPersistent(String key, boolean persistent);
}
