/*
 * Runs AudioCacheService against a local HttpServer that sends the same 20000-byte body for
 * /audio.mp3 as audio/mpeg and for /page as text/html. The tests send the service intents through
 * onStartCommand or call it directly. They then run the services it started one at a time through
 * Broadcasts and wait for the local broadcasts named by CACHE. Each test starts from a newly
 * created service, and tearDown stops the server, destroys the service and unregisters the
 * receiver.
 */
package com.velvino.lgugigibandoffln;

import static com.velvino.lgugigibandoffln.Broadcasts.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Downloads, deletes, saves, loads and queries through AudioCacheService and the services it starts.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String CACHE = "com.velvino.lgugigibandoffln.AudioCache.";
	/**
	 * Sent as the body of every request; its length is what TOTAL_BYTES must equal.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private HttpServer server;
	private Broadcasts broadcasts;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and url reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/audio.mp3", "audio/mpeg");
		serve("/page", "text/html; charset=utf-8");
		server.start();
		String[] actions = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"};
		for (int i = 0; i < actions.length; i++) {
			actions[i] = CACHE + "broadcast." + actions[i];
		}
		broadcasts = new Broadcasts(actions);
		// Only onCreate runs; the tests hand intents to onStartCommand themselves.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		controller.destroy();
		LocalBroadcastManager.getInstance(service).unregisterReceiver(broadcasts);
	}

	private void serve(String path, String type) {
		// Sends a fixed Content-Length, so the downloader sees a known total; a path with no
		// context, such as /missing, gets 404 from HttpServer.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Uses startId 1 and no flags, and puts the value under EXTRA plus the extra name.
	 */
	private void command(String action, String extra, String value) {
		service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
	}

	// A download through the DOWNLOAD intent and FileDownloader; returns the AudioCache DOWNLOADED.
	private Intent download(String key) throws Exception {
		command("DOWNLOAD", "FROM_URI", key);
		broadcasts.runNextService();
		return broadcasts.await(CACHE + "broadcast.DOWNLOADED");
	}

	private Intent save(String filename) throws Exception {
		command("SAVE_CACHE", "FILENAME", filename);
		broadcasts.runNextService();
		return broadcasts.await(CACHE + "broadcast.SAVED");
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		Broadcasts downloader = new Broadcasts("com.velvino.lgugigibandoffln.FileDownloader.broadcast.PROGRESS");
		// a1 has no file yet, so the switch ends in the cache's ERROR broadcast, which is drained
		// before the download starts.
		service.switchToCache("a1", false);
		broadcasts.runNextService();
		broadcasts.await(CACHE + "broadcast.ERROR");
		// An immutable PendingIntent whose broadcast, recorded by the shadow app, proves that
		// autoplay fired after the download.
		PendingIntent autoplay = PendingIntent.getBroadcast(broadcasts.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		String key = url("/audio.mp3");
		service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// The item is QUEUED as soon as the command is handled, before FileDownloader has run.
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(key).status);
		broadcasts.runNextService();

		assertEquals(key, broadcasts.await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(AUDIO.length, downloader.await("com.velvino.lgugigibandoffln.FileDownloader.broadcast.PROGRESS")
				.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		Intent downloaded = broadcasts.await(CACHE + "broadcast.DOWNLOADED");
		String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(key, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(key));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).status);
		assertEquals(new File(path).getName(), service.getItemFileName(key));
		assertEquals(service.getCachePath(), new File(path).getParent());
		assertEquals("test.AUTOPLAY", shadowOf(broadcasts.app).getBroadcastIntents().get(0).getAction());
		// After the last download the service has left the foreground and removed its
		// notification.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// No download is left, so the current cache file is saved.
		assertEquals("a1", broadcasts.runNextService().getStringExtra(EXTRA + "FILENAME"));
		assertEquals("a1", broadcasts.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A second request for a cached key is answered at once with the stored path; no service
		// is started and the foreground stays off.
		command("DOWNLOAD", "FROM_URI", key);
		assertEquals(path, broadcasts.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(broadcasts.app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		// /page answers 200 with text/html and /missing answers 404; both must end in ERROR with
		// no file left behind.
		for (String key : new String[] {url("/page"), url("/missing")}) {
			command("DOWNLOAD", "FROM_URI", key);
			// Read right after the command, so this is the path the download would have written.
			String path = service.getItemPath(key);
			broadcasts.runNextService();
			broadcasts.await(CACHE + "broadcast.ERROR");
			assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(key).status);
			assertFalse(service.isCached(key));
			assertFalse(new File(path).exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		}

		// Without OVERWRITE an existing file is kept.
		Broadcasts downloader = new Broadcasts("com.velvino.lgugigibandoffln.FileDownloader.broadcast.ERROR");
		File existing = new File(service.getCachePath(), "existing.mp3");
		Files.write(existing.toPath(), new byte[] {1});
		// Started directly without OVERWRITE, so FileDownloader's own check refuses and the
		// one-byte file survives.
		service.startService(new Intent(service, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/audio.mp3"))
				.putExtra(EXTRA + "TO_PATH", existing.getPath()));
		broadcasts.runNextService();
		assertTrue(downloader.await("com.velvino.lgugigibandoffln.FileDownloader.broadcast.ERROR").hasExtra(EXTRA + "ERROR_MESSAGE"));
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(existing.toPath()));

		// A download that fails after the cache was switched is no longer pending either.
		command("DOWNLOAD", "FROM_URI", url("/missing"));
		// The switch happens while the download is still queued; the later ERROR must still clear
		// its pending state and the foreground.
		service.switchToCache("other", false);
		broadcasts.runNextService();
		downloader.await("com.velvino.lgugigibandoffln.FileDownloader.broadcast.ERROR");
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.isDownloading(url("/missing")));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String key = url("/audio.mp3");
		String path = download(key).getStringExtra(EXTRA + "TO_PATH");
		// A key the map does not hold gives false.
		assertFalse(service.deleteCachedFile(url("/other.mp3")));

		command("DELETE", "FROM_URI", key);
		Intent deleted = broadcasts.await(CACHE + "broadcast.DELETED");
		assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(key));

		// File.delete cannot remove a directory that has an entry in it, so pointing the item at
		// this folder forces the ERROR path with unable_to_delete_file.
		File folder = new File(service.getCachePath(), "folder");
		new File(folder, "inside").mkdirs();
		// Set through currentCache because AudioCacheApi offers no way to set a path.
		service.currentCache.setItemPath(key, folder.getPath());
		service.setItemPersistent(key, true);
		command("DELETE", "FROM_URI", key);
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
				broadcasts.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
		service.setItemStatus("key", CacheItem.CacheStatus.READY);
		assertEquals("a3", save("a3").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.getFileStreamPath("a3").exists());

		// The map has not changed since the save, so ONLY_IF_CHANGED must start no service.
		service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a3")
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(broadcasts.app).getNextStartedService());
	}

	@Test
	public void switchLoadsTheSavedCacheAndMergesNewItems() throws Exception {
		service.currentCache.setItemPath("saved", "/audio/saved.mp3");
		service.setItemPersistent("saved", true);
		service.setItemStatus("saved", CacheItem.CacheStatus.DOWNLOADED);
		save("a4");
		// Registers null for a4, so the switch below is served by loading the saved file.
		AudioCacheService.registerCache("a4", null);

		service.switchToCache("a4", true);
		// Added while the load is pending; with merging on, it must still be there afterwards.
		service.setItemStatus("meanwhile", CacheItem.CacheStatus.QUEUED);
		broadcasts.runNextService();
		assertEquals("a4", broadcasts.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("saved"));
		assertEquals("/audio/saved.mp3", service.getItemPath("saved"));
		assertTrue(service.isLoaded("meanwhile"));

		// A missing file on LOAD_CACHE surfaces as the cache's ERROR broadcast.
		command("LOAD_CACHE", "FILENAME", "no-such-file");
		broadcasts.runNextService();
		broadcasts.await(CACHE + "broadcast.ERROR");
	}

	@Test
	public void mergeAndDeleteJoinsTheFileIntoTheCurrentMap() throws Exception {
		service.setItemPersistent("merged", true);
		save("a4m");
		AudioCacheService.registerCache("a4m", null);
		// The current cache is switched to a file that does not exist, which gives an empty map
		// without merged.
		service.switchToCache("current", false);
		broadcasts.runNextService();
		broadcasts.await(CACHE + "broadcast.ERROR");
		assertFalse(service.isLoaded("merged"));

		// MERGE_AND_DELETE asks for a4m's items to join the current map and for the file to be
		// removed.
		service.startService(new Intent(service, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "a4m")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		broadcasts.runNextService();
		broadcasts.await(CACHE + "broadcast.LOADED");
		assertTrue(service.isCached("merged"));
		File file = service.getFileStreamPath("a4m");
		// The file goes away off the test thread, so the loop idles the main looper and sleeps,
		// for up to 500 rounds of 10 ms, before the final check.
		for (int i = 0; i < 500 && file.exists(); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(file.exists());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		PendingIntent autoplay = PendingIntent.getBroadcast(broadcasts.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// Imitates FileDownloader finishing for a5 while another file is current; idling the main
		// looper delivers the broadcast, and the service started in reply is then run.
		LocalBroadcastManager.getInstance(service).sendBroadcast(
				new Intent("com.velvino.lgugigibandoffln.FileDownloader.broadcast.DOWNLOADED")
						.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "a5").putExtra(EXTRA + "FROM_URI", "key")
						.putExtra(EXTRA + "TO_PATH", "/audio/key.mp3")
						.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		broadcasts.runNextService();
		Intent downloaded = broadcasts.await(CACHE + "broadcast.DOWNLOADED");
		assertEquals("/audio/key.mp3", downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals("test.AUTOPLAY", shadowOf(broadcasts.app).getBroadcastIntents().get(0).getAction());
		// The current map is untouched; the item appears only once a5 is loaded.
		assertFalse(service.isLoaded("key"));

		service.switchToCache("a5", false);
		broadcasts.runNextService();
		broadcasts.await(CACHE + "broadcast.LOADED");
		assertTrue(service.isCached("key"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("key").status);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientSeesItemChanges() {
		// onBind returns a ServiceBinder holding the service, which is then used through
		// AudioCacheApi.
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		List<String> changes = new ArrayList<>();
		api.setStatusListener((key, status) -> changes.add(key + " " + status));

		// Only the status setters notify: setItemProgressStatus and setItemStatus add the two
		// entries, while setItemPersistent adds none.
		api.setItemProgressStatus("key", 40, CacheItem.CacheStatus.DOWNLOADING);
		assertEquals(40, api.getItem("key").progress);
		assertTrue(api.isLoaded("key"));
		assertFalse(api.isCached("key"));
		api.setItemPersistent("key", true);
		assertTrue(api.isCached("key"));
		api.setItemStatus("key", CacheItem.CacheStatus.DOWNLOADED);

		assertEquals(List.of("key DOWNLOADING", "key DOWNLOADED"), changes);
		// The first STATUS_CHANGE is DOWNLOADING, and it carries the key under FILE.
		Intent change = broadcasts.await(CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void mapPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
		File file = new File(service.getCachePath(), "old.mp3");
		File folder = new File(service.getCachePath(), "folder");
		new File(folder, "inside").mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.currentCache.setItemPath("old", file.getPath());
		service.currentCache.setItemPath("undeletable", folder.getPath());
		// With capacity N, old, undeletable and the N keys make N + 2 entries, so the two eldest,
		// old and then undeletable, are dropped and their files deleted.
		for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
			service.setItemStatus("key" + i, CacheItem.CacheStatus.READY);
		}

		Intent deleted = broadcasts.await(CACHE + "broadcast.DELETED");
		assertEquals("old", deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		// The folder cannot be deleted, so its eviction ends in ERROR rather than DELETED.
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
				broadcasts.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(service.isLoaded("old"));
	}
}
