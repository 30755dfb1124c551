/*
 * Robolectric tests drive PlaylistManager by starting it with intents through the Host rule and
 * waiting for the broadcasts it sends back. They check broadcast extras, files written to app
 * storage and the status kept in shared preferences. The current playlist is shared static state:
 * tests set it with setCurrentPlaylist before an action, read it back with getCurrentPlaylist, and
 * reset it between steps. Each test first registers the broadcast actions it expects with
 * host.listen, then starts intents in the order the manager must handle them.
 */
package com.ixdato.ad3iya.mobkiya;

import static com.ixdato.ad3iya.mobkiya.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	@Rule
	public final Host host = new Host();

	private static Playlist playlist()
	{
		// Builds a one-track playlist with every metadata field set, so that load and expand can
		// be checked for keeping name, description, category, author and cover image.
		Playlist.Expander expander = new Playlist.Expander("p1", "Morning");
		expander.description = "Quiet tracks";
		expander.category = "calm";
		expander.author = "Ana";
		expander.coverImage = "cover.png";
		return expander.addTracks(new String[] {"one.mp3"}, new String[] {"One"}, new String[] {"First"},
				new String[] {"song"}).build();
	}

	private Intent intent(String action)
	{
		// Explicit component intent, so each action is delivered to the PlaylistManager service
		// inside the test application.
		return new Intent(action, null, host.app, PlaylistManager.class);
	}

	private Intent expandIntent()
	{
		// Expand takes the track fields from four string-array resources passed by id. The test
		// below compares them index by index, so the arrays are expected to be the same length.
		return intent(ACTION_EXPAND)
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_track_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	private Intent save(String filename)
	{
		return intent(ACTION_SAVE)
				.putExtra(EXTRA_FILENAME, filename);
	}

	private String status(Intent broadcast)
	{
		return broadcast.getStringExtra(EXTRA_STATUS);
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception
	{
		host.listen(BROADCAST_PLAYLIST_SAVED,
				BROADCAST_ERROR);
		setCurrentPlaylist(playlist());

		host.start(save("morning"));
		Intent saved = host.await(BROADCAST_PLAYLIST_SAVED);
		assertEquals("morning", saved.getStringExtra(EXTRA_FILENAME));
		assertTrue(host.app.getFileStreamPath("morning").exists());
		assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

		// The same save action without a filename extra must fail, with ERROR_SAVING as the status
		// extra of the error broadcast.
		host.start(intent(ACTION_SAVE));
		assertEquals("ERROR_SAVING", status(host.await(BROADCAST_ERROR)));
	}

	@Test
	public void loadReadsASavedPlaylistUnlessStaleOrMissing() throws Exception
	{
		host.listen(BROADCAST_PLAYLIST_SAVED,
				BROADCAST_PLAYLIST_LOADED,
				BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_ERROR);
		setCurrentPlaylist(playlist());
		host.start(save("morning"));
		host.await(BROADCAST_PLAYLIST_SAVED);
		// Clearing the in-memory playlist means the load below can only succeed by reading the
		// saved file.
		setCurrentPlaylist(null);

		host.start(createLoadIntent(host.app, "morning"));
		Intent loaded = host.await(BROADCAST_PLAYLIST_LOADED);
		assertEquals("morning", loaded.getStringExtra(EXTRA_FILENAME));
		assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist playlist = getCurrentPlaylist();
		assertEquals("Morning Quiet tracks calm Ana cover.png",
				playlist.name + " " + playlist.description + " " + playlist.category + " " + playlist.author + " " + playlist.coverImage);
		assertEquals(1, playlist.tracks.size());
		Playlist.Track track = playlist.tracks.get(0);
		assertEquals("one.mp3 One First song", track.file + " " + track.title + " " + track.description + " " + track.type);
		assertEquals(PlaylistStatus.FRESH, readStatus(host.app));

		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the next load is
		// reported as STALE instead of loaded.
		Thread.sleep(5);
		host.start(createLoadIntent(host.app, "morning")
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals("STALE", status(host.await(BROADCAST_PLAYLIST_NOT_LOADED)));

		// Drops the STALE broadcast already recorded under the same not-loaded action, so the next
		// await can only see the NOT_FOUND result.
		host.broadcasts.clear();
		host.start(createLoadIntent(host.app, "evening"));
		assertEquals("NOT_FOUND", status(host.await(BROADCAST_PLAYLIST_NOT_LOADED)));

		// An empty filename is treated as a load error rather than as a missing file.
		host.start(createLoadIntent(host.app, ""));
		assertEquals("ERROR_LOADING", status(host.await(BROADCAST_ERROR)));
	}

	@Test
	public void expandReplacesTheTracksWithTheArraysAndSaves() throws Exception
	{
		host.listen(BROADCAST_PLAYLIST_EXPANDED,
				BROADCAST_PLAYLIST_SAVED,
				BROADCAST_ERROR);
		setCurrentPlaylist(playlist());

		host.start(expandIntent().putExtra(EXTRA_FILENAME, "expanded")
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
		Intent expanded = host.await(BROADCAST_PLAYLIST_EXPANDED);
		assertEquals("p1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist playlist = getCurrentPlaylist();
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_track_titles);
		String[] descriptions = host.app.getResources().getStringArray(R.array.playlist_track_descriptions);
		String[] types = host.app.getResources().getStringArray(R.array.playlist_track_types);
		assertEquals(titles.length, playlist.tracks.size());
		for (int i = 0; i < titles.length; i++)
		{
			Playlist.Track track = playlist.tracks.get(i);
			assertEquals(titles[i] + descriptions[i] + types[i], track.title + track.description + track.type);
		}
		assertEquals("Morning Quiet tracks calm Ana cover.png",
				playlist.name + " " + playlist.description + " " + playlist.category + " " + playlist.author + " " + playlist.coverImage);
		// Expanding also hands the very same playlist object to AudioService.playlist, not a copy.
		assertSame(playlist, AudioService.playlist);
		host.await(BROADCAST_PLAYLIST_SAVED);
		assertTrue(host.app.getFileStreamPath("expanded").exists());

		// With no current playlist there is nothing to expand, so the manager reports
		// ERROR_EXPANDING.
		setCurrentPlaylist(null);
		host.start(expandIntent());
		assertEquals("ERROR_EXPANDING", status(host.await(BROADCAST_ERROR)));
	}

	@Test
	public void cancelStopsTheServiceAndAQueuedExpandAndStatusIsReadFromPreferences() throws Exception
	{
		host.listen(BROADCAST_PLAYLIST_EXPANDED,
				BROADCAST_ERROR);
		setCurrentPlaylist(playlist());
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
		PlaylistManager manager =
				host.start(intent(ACTION_CANCEL));
		// Cancel makes the service stop itself rather than being stopped from outside.
		assertTrue(shadowOf(manager).isStoppedBySelf());

		// After the cancel, the queued expand is reported as CANCELLED_EXPANDING. The save still
		// runs and fails because it has no filename, giving exactly two broadcasts.
		host.start(expandIntent());
		host.start(intent(ACTION_SAVE));
		// Waits until the last recorded broadcast is the save error, so both results are present
		// before the count is checked.
		host.await(() -> host.received(BROADCAST_ERROR) != null && "ERROR_SAVING".equals(
				status(host.broadcasts.get(host.broadcasts.size() - 1))));
		assertEquals(2, host.broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", status(host.broadcasts.get(0)));

		SharedPreferences preferences = host.app.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		// Each stored status maps to three query results. For example, EXPANDING makes all three
		// true, SAVING makes only isSavingOrExpanding true, and FRESH makes none true.
		String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
		String[] expected = {"true false false", "true true true", "false false true", "false false false"};
		for (int i = 0; i < statuses.length; i++)
		{
			preferences.edit().putString(PREF_STATUS, statuses[i]).commit();
			// The status string is the assertion message, so a failure names the row that broke.
			assertEquals(statuses[i], expected[i],
					isLoadingOrExpanding(host.app) + " "
					+ isExpanding(host.app) + " "
					+ isSavingOrExpanding(host.app));
		}
	}
}
