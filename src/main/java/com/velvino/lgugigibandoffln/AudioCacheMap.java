package com.velvino.lgugigibandoffln;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Maps the URL of each audio file to its CacheItem. Past its capacity the least recently used
// item is dropped and its file deleted.
public class AudioCacheMap {

	public interface DeleteListener {
		// filename is the path of the deleted file.
		void onDeleteFinished(String key, String filename, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public AudioCacheApi.StatusListener statusListener;

	private final int capacity;
	// Access order: iteration starts at the least recently used item.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= capacity) {
				return false;
			}
			final String key = eldest.getKey();
			final String path = eldest.getValue().path;
			if (path.length() > 0 && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean result) {
						if (deleteListener != null) {
							deleteListener.onDeleteFinished(key, path, result);
						}
					}
				}).execute(path);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	// The item for the key, created if absent.
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void statusChanged(String key, CacheItem.CacheStatus status) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
		CacheItem item = item(key);
		item.progress = progress;
		item.status = status;
		statusChanged(key, status);
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		item(key).status = status;
		statusChanged(key, status);
	}

	public synchronized void setPersistent(String key, boolean persistent) {
		item(key).persistent = persistent;
	}

	public synchronized void setItemPath(String key, String path) {
		item(key).path = path;
	}

	// True when the item is held and its file is in the cache.
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.persistent;
	}

	public synchronized boolean isLoaded(String key) {
		return items.get(key) != null;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public String getItemPath(String key) {
		return getItem(key).path;
	}

	public String getItemFileName(String key) {
		return new File(getItemPath(key)).getName();
	}

	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.velvino.lgugigibandoffln/audio").getPath();
	}

	// A path in the cache folder that no file has yet.
	public String createItemPath(String key) {
		File file;
		do {
			file = new File(getCacheDirectory(), UUID.randomUUID().toString());
		} while (file.exists());
		return file.getPath();
	}

	// Adds the other map's items that this map lacks.
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	// The one file format of a map, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
	public synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.path);
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
			data.writeBoolean(item.persistent);
		}
		data.flush();
	}

	public synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		for (int count = data.readInt(); count > 0; count--) {
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.path = data.readUTF();
			item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
			item.progress = data.readInt();
			item.persistent = data.readBoolean();
			items.put(key, item);
		}
	}
}
