/*
 * Handles playlist requests one at a time: LOAD reads a saved playlist and rejects one older than
 * a maximum age, EXPAND rebuilds the current playlist with tracks from string-array resources and
 * can then save it, and SAVE writes the current playlist. Every step records a PlaylistStatus in a
 * field and in shared preferences before sending a local broadcast, and failure broadcasts carry
 * that status. A successful load or expand replaces the static current playlist before its
 * broadcast and hands it to AudioService. CANCEL marks the running FileHandler or Expander, whose
 * state onHandleIntent checks once the step returns.
 */
package com.ixdato.ad3iya.mobkiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread, while onStartCommand runs on
 * the main thread. That is why ACTION_CANCEL is acted on in onStartCommand and the shared fields
 * below are volatile.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Every action, every broadcast and the preference file name are built from this prefix, so
	 * changing it changes all of them, including where the status is persisted.
	 */
	public static String getActionPrefix()
	{
		return "com.ixdato.ad3iya.mobkiya.Audioplayer_1602932070_16dfeab36c.PlaylistManager.";
	}



	/**
	 * Extras use a fixed prefix of their own rather than getActionPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixdato.ad3iya.mobkiya.PlaylistManager.extra.PLAYLIST_ID";

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return loadIntent;
	}

	/**
	 * Static fields initialise in textual order; createLoadIntent above reads ACTION_LOAD only
	 * when called, by which time all of these exist.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Preference file name is the action prefix without its trailing dot, e.g.
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	public static final String PREF_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service, which stops itself once its queue is empty.
	 * Other components read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Mirrors the last status written; broadcastError and the NOT_LOADED broadcast read this field
	 * rather than the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND this same instance
	 * handles is treated as cancelled; a new instance starts false.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load, expand or save and kept in fields so onStartCommand and onDestroy, on
	 * the main thread, can reach the one now running.
	 */
	private volatile Playlist.FileHandler fileHandler;
	private volatile Playlist.Expander expander;

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			// Checked first so that an absent key gives UNKNOWN without calling valueOf.
			if (prefs.contains(PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * The stored status persists in preferences, so these helpers report the last step of any
	 * instance of this service, not only a running one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so a receiver that calls readStatus() after any
				// broadcast sent below already sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * The field is set before the preference, so broadcastError sees the new status even if the
	 * preference write fails.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Fetched once per instance; every broadcast below goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Pending or running work is marked cancelled when the service is destroyed. The file
		// handler is left alone while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.state == Playlist.FileHandler.State.PENDING || fileHandler.state == Playlist.FileHandler.State.RUNNING))
			fileHandler.state = Playlist.FileHandler.State.CANCELLED;
		// Unlike the file handler, the expander is cancelled whatever the status.
		if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent skips the cancel check and goes straight to super.
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, which would only see this intent after
			// the current load or expand had returned.
			if (ACTION_CANCEL.equals(action))
			{
				// Also marks requests that have not started yet: LOAD and EXPAND check this flag.
				cancelled = true;
				if (fileHandler != null)
					fileHandler.state = Playlist.FileHandler.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf destroys this instance, and onDestroy repeats the cancellation for
				// anything still PENDING or RUNNING.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	public PlaylistManager()
	{
		// The name labels the worker thread.
		super(PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Written before reading, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a one-day limit. createLoadIntent passes 0 to turn the age
				// check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FILE_AGE_MILLIS);
				// A null or empty name never touches the file system and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after the load returns, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						// Overwrites whatever status loadPlaylist left, FRESH included.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (result != null)
					{
						if (result != null)
						{
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can fetch the playlist with
							// getCurrentPlaylist().
							currentPlaylist = result;
							finishedIntent.putExtra(EXTRA_FILENAME, filename);
                            // The loaded playlist's id, which is null when the file had none.
                            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							localBroadcastManager.sendBroadcast(finishedIntent);
						}
					}
					else
					{
						Intent cancelIntent = new Intent();
						cancelIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the handler was cancelled.
						cancelIntent.putExtra(EXTRA_STATUS, status.name());
						cancelIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(cancelIntent);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Persisted first, so isExpanding is true even when the checks below fail at once.
				setStatus(PlaylistStatus.EXPANDING);
				// Read once; the whole expansion works from this reference even if the static
				// field changes meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistReference = playlist != null ? playlist.id : null;
				// 0 is never a valid resource id, so a missing extra makes getStringArray throw
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name. A null name passes this test
                // but savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist result = null;
				// Checked once before the resources are read; a cancel after this point is caught
				// through the expander instead.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					String playlistId = null;
					if (playlist != null)
						playlistId = playlist.id;
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before tracks are added, so a CANCEL arriving during
						// addTracks reaches it.
						expander = new Playlist.Expander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.coverImage = playlist.coverImage;
							// The result holds only the tracks read from resources: the current
							// playlist lends its id, name, description, category, author and cover
							// image but none of its tracks.
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Expander.cancel sets CANCELLED in any state, so a cancel arriving after build
				// returned still ends here with CANCELLED_EXPANDING and the built playlist
				// dropped.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistReference);
					return;
				}

				if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist before currentPlaylist is replaced and before
					// the broadcast goes out.
					AudioService.onPlaylistExpanded(result);
					if (result != null)
					{
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// this version.
						currentPlaylist = result;
						finishedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						localBroadcastManager.sendBroadcast(finishedIntent);
					}

					// Runs after the EXPANDED broadcast, so receivers see EXPANDED before SAVING
					// and SAVED.
					if (save)
						savePlaylist(result, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistReference);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// No cancel check: a SAVE runs even after ACTION_CANCEL set the flag.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment. A null playlist or a missing
				// name ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		// A fresh handler for each load, stored in the field so a CANCEL can reach it during the
		// read.
		fileHandler = new Playlist.FileHandler();
		if (fileHandler != null)
		{
			try
			{
				// Time is taken before loading, so the time spent reading does not count toward
				// the file's age.
				final long timeNow = System.currentTimeMillis();
				fileHandler.load(PlaylistManager.this, filename);
				// A cancelled handler returns null without changing the status, which stays
				// LOADING until onHandleIntent writes CANCELLED_LOADING.
				if (fileHandler.isCancelled() || fileHandler.state == Playlist.FileHandler.State.FAILED)
				{
					// return null as result
					if (fileHandler.state == Playlist.FileHandler.State.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long ageOfFileInMillis = timeNow - fileHandler.timestamp;
					// A maxAgeMillis of 0 or less skips this check. A negative age, meaning a
					// timestamp in the future, is stale too. Example: with the one-day default of
					// 86,400,000 ms, a file 25 h old is 90,000,000 ms old, which is STALE.
					if (maxAgeMillis > 0 && (ageOfFileInMillis < 0 || ageOfFileInMillis > maxAgeMillis))
					{
						// do not treat file as fresh if it is older than max age
						setStatus(PlaylistStatus.STALE);
						// return null as result
					}
					else
					{
						// Copies the handler's result; reached only when load ended neither
						// cancelled nor FAILED, that is DONE.
						result = new Playlist(fileHandler, PlaylistManager.this);
						PlaylistManager.this.setStatus(PlaylistStatus.FRESH);
						// Handed to AudioService before onHandleIntent checks for cancellation, so
						// a load cancelled after this point has still passed its playlist on.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// return null as result
				PlaylistManager.this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// return null as result
				PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A success ends in SAVED plus a saved broadcast. A null playlist, an empty name or an
	 * IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, which makes onDestroy leave it
			// alone; save never checks the state, so a CANCEL that marks it changes nothing.
			fileHandler = new Playlist.FileHandler(playlist);
			if (fileHandler == null)
				return;
			try
			{
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached when the playlist is null, the name is null or empty, or the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Used for EXTRA_MAX_AGE_MILLISECS when the LOAD intent has no such extra.
	 */
	static final long DEFAULT_FILE_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

	private void broadcastPlaylistSaved(String filename)
	{
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(finishedIntent);
	}

	/**
	 * EXTRA_STATUS is read from the status field, so callers set the status first. A null filename
	 * or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(BROADCAST_ERROR);
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		finishedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			finishedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(finishedIntent);
	}

}
