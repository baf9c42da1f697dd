/*
 * Checks AudioCacheMap without real files: item creation, merging, least-recently-used eviction
 * and the round trip through write and read. Every test uses a map of capacity 2 with empty or
 * made-up paths, so eviction never starts a FileDeleteTask.
 */
package com.velvino.lgugigibandoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

// The cache map's rules.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	private final AudioCacheMap map = new AudioCacheMap(2, null);

	@Test
	public void setStatusCreatesAnItemThatIsLoadedButCachedOnlyWhenPersistent() {
		assertFalse(map.isLoaded("a"));
		// getItem answers an absent key with a fresh READY item and does not add it to the map.
		assertEquals(CacheItem.CacheStatus.READY, map.getItem("a").status);
		map.setStatus("a", CacheItem.CacheStatus.QUEUED);
		assertTrue(map.isLoaded("a"));
		assertFalse(map.isCached("a"));
		assertEquals(CacheItem.CacheStatus.QUEUED, map.getItem("a").status);
		map.setPersistent("a", true);
		assertTrue(map.isCached("a"));
	}

	@Test
	public void mergeFromKeepsThisMapsOwnItems() {
		AudioCacheMap other = new AudioCacheMap(2, null);
		map.setItemPath("a", "/mine");
		other.setItemPath("a", "/theirs");
		other.setItemPath("b", "/b");
		map.mergeFrom(other);
		assertEquals("/mine", map.getItemPath("a"));
		assertEquals("/b", map.getItemPath("b"));
	}

	@Test
	public void pastCapacityTheLeastRecentlyUsedItemGoes() {
		// Trace: a and b fill the map; getItem touches a, which makes b the eldest; putting c
		// gives size 3 > 2, so b is dropped.
		map.setStatus("a", CacheItem.CacheStatus.READY);
		map.setStatus("b", CacheItem.CacheStatus.READY);
		map.getItem("a");
		map.setStatus("c", CacheItem.CacheStatus.READY);
		assertTrue(map.isLoaded("a"));
		assertFalse(map.isLoaded("b"));
		assertTrue(map.isLoaded("c"));
	}

	@Test
	public void aWrittenMapReadsBackTheSame() throws Exception {
		map.setItemPath("a", "/a.mp3");
		map.setProgressStatus("a", 70, CacheItem.CacheStatus.DOWNLOADED);
		map.setPersistent("a", true);
		map.setStatus("b", CacheItem.CacheStatus.ERROR);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);

		// b was never made persistent and its path is empty, so it reads back with status ERROR
		// but not cached.
		AudioCacheMap read = new AudioCacheMap(2, null);
		read.read(new ByteArrayInputStream(out.toByteArray()));
		CacheItem a = read.getItem("a");
		assertEquals("/a.mp3", a.path);
		assertEquals(70, a.progress);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.status);
		assertTrue(a.persistent);
		assertEquals(CacheItem.CacheStatus.ERROR, read.getItem("b").status);
		assertFalse(read.isCached("b"));
	}
}
