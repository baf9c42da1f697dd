package com.velvino.lgugigibandoffln;

// One entry of an AudioCacheMap: where the downloaded file is and how far its download got.
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public CacheStatus status = CacheStatus.READY;
	public int progress;
	// A persistent item has its file in the cache.
	public boolean persistent;

	// The item returned for a key that is not in the map.
	public static CacheItem empty() {
		return new CacheItem();
	}
}
