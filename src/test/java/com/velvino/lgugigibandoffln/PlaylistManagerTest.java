/*
 * Drives the playlist manager intent service through Robolectric and checks its outcomes by the
 * local broadcasts that a Broadcasts receiver records. Each test starts from a current playlist
 * with one track, so save and expand have data to work on. Loads and expands replace that current
 * playlist, and tests read it back with getCurrentPlaylist. Failures are checked by the STATUS
 * extra of the error or not-loaded broadcast. The last test uses the playlist file and builder
 * directly, with no service.
 */
package com.velvino.lgugigibandoffln;

import static com.velvino.lgugigibandoffln.Audioplayer_1593259962_2b0b523bd1_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileNotFoundException;

// The PlaylistManager's load, expand, save and cancel, then the playlist file's and the builder's rules.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every extra key the tests send or read; each key is this plus a name such as
	 * FILENAME or STATUS.
	 */
	private static final String EXTRA = "com.velvino.lgugigibandoffln.PlaylistManager.extra.";

	private Broadcasts broadcasts;

	@Before
	public void setUp() {
		// The receiver must be registered before any intent is handled, since a broadcast sent
		// earlier is never recorded and await would fail after its ten seconds.
		broadcasts = new Broadcasts(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
		// Resets the shared static current playlist, which a test may leave null or expanded.
		setCurrentPlaylist(playlist());
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(broadcasts.app).unregisterReceiver(broadcasts);
	}

	private static Playlist playlist() {
		return new Playlist.PlaylistBuilder("id", "name").addTracks(
				new String[] {"old.mp3"}, new String[] {"Old"}, new String[] {"An old one"}, new String[] {"audio"}).build();
	}

	private IntentServiceController<Audioplayer_1593259962_2b0b523bd1_PlaylistManager> manager(Intent intent) {
		// Each call creates a fresh service for one intent; handleIntent then runs it on the test
		// thread.
		return Robolectric.buildIntentService(Audioplayer_1593259962_2b0b523bd1_PlaylistManager.class, intent).create();
	}

	/**
	 * Used only for intents expected to fail: waits for the error broadcast and returns it so the
	 * caller can check its status.
	 */
	private Intent handle(String action, String filename) {
		manager(new Intent(action).putExtra(EXTRA + "FILENAME", filename)).handleIntent();
		return broadcasts.await(BROADCAST_ERROR);
	}

	private void save(String filename) {
		manager(new Intent(ACTION_SAVE).putExtra(EXTRA + "FILENAME", filename)).handleIntent();
		// The saved broadcast echoes the filename it was given, which is how the test matches it
		// to this save.
		assertEquals(filename, broadcasts.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		save("p3");
		assertTrue(broadcasts.app.getFileStreamPath("p3").exists());

		setCurrentPlaylist(null);
		assertEquals("ERROR_SAVING", handle(ACTION_SAVE, "p3").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadReadsAFreshPlaylistOnly() throws Exception {
		save("p1");
		setCurrentPlaylist(null);
		manager(createLoadIntent(broadcasts.app, "p1")).handleIntent();
		assertEquals("id", broadcasts.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertArrayEquals(new String[] {"old.mp3"}, getCurrentPlaylist().tracks);

		// Makes the file at least 5 ms old, so the 1 ms maximum age below turns the load into
		// STALE.
		Thread.sleep(5);
		manager(new Intent(ACTION_LOAD).putExtra(EXTRA + "FILENAME", "p1").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)).handleIntent();
		assertEquals("STALE", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		manager(createLoadIntent(broadcasts.app, "missing")).handleIntent();
		assertEquals("NOT_FOUND", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		// A null filename fails as ERROR_LOADING on the error broadcast, not as NOT_FOUND on the
		// not-loaded one.
		assertEquals("ERROR_LOADING", handle(ACTION_LOAD, null).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAppendsTheResourceTracksAndSaves() {
		manager(new Intent(ACTION_EXPAND).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_tracks)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "p2")).handleIntent();
		assertEquals("id", broadcasts.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = getCurrentPlaylist();
		// The two resource tracks are appended after the one existing track, giving 1 + 2 = 3
		// entries in every array.
		assertArrayEquals(new String[] {"old.mp3", "track_1.mp3", "track_2.mp3"}, expanded.tracks);
		assertArrayEquals(new String[] {"Old", "Track 1", "Track 2"}, expanded.titles);
		assertArrayEquals(new String[] {"An old one", "The first track", "The second track"}, expanded.descriptions);
		assertArrayEquals(new String[] {"audio", "audio", "audio"}, expanded.trackTypes);
		// The expanded playlist itself, not a copy, reaches the playback service hook.
		assertSame(expanded, AudioService.playlist);
		broadcasts.await(BROADCAST_PLAYLIST_SAVED);

		setCurrentPlaylist(null);
		assertEquals("ERROR_EXPANDING", handle(ACTION_EXPAND, "p2").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsAQueuedLoad() {
		save("p4");
		IntentServiceController<Audioplayer_1593259962_2b0b523bd1_PlaylistManager> controller =
				manager(createLoadIntent(broadcasts.app, "p4"));
		// The cancel goes through onStartCommand before the queued load is handled, so the load
		// reports CANCELLED_LOADING instead of loading.
		controller.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		controller.handleIntent();
		assertEquals("CANCELLED_LOADING", broadcasts.await(BROADCAST_ERROR).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void otherComponentsReadTheLastStatus() {
		manager(createLoadIntent(broadcasts.app, "missing")).handleIntent();
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus(broadcasts.app));
		assertFalse(isLoading(broadcasts.app));

		// An expand that fails on a missing resource is left EXPANDING.
		try {
			// With no resource id extras the expand throws Resources.NotFoundException, which
			// reaches the test through handleIntent.
			manager(new Intent(ACTION_EXPAND)).handleIntent();
			fail();
		} catch (Resources.NotFoundException expected) {
		}
		assertTrue(isExpanding(broadcasts.app));
		// The EXPANDING status counts as loading as well as saving-or-expanding.
		assertTrue(isLoading(broadcasts.app));
		assertTrue(isSavingOrExpanding(broadcasts.app));
	}

	@Test
	public void cancelledFileLoadAndBuilderStop() throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist());
		file.save(broadcasts.app, "rules");
		Playlist.PlaylistFile read = new Playlist.PlaylistFile();
		read.load(broadcasts.app, "rules");
		// The timestamp written with the file comes back unchanged on load.
		assertEquals(file.timestamp, read.timestamp);
		Playlist loaded = new Playlist(read, broadcasts.app);
		assertEquals("name", loaded.name);
		assertArrayEquals(new String[] {"An old one"}, loaded.descriptions);
		Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
		// A file marked CANCELLED before loading reads nothing, so the playlist built from it has
		// zero tracks.
		cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
		cancelled.load(broadcasts.app, "rules");
		assertEquals(0, new Playlist(cancelled, broadcasts.app).tracks.length);
		try {
			read.load(broadcasts.app, "missing");
			fail();
		} catch (FileNotFoundException expected) {
		}

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
		// After cancel, addTracks adds nothing and build returns null.
		builder.cancel();
		builder.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"a"});
		assertEquals(0, builder.tracks.length);
		assertNull(builder.build());
	}
}
