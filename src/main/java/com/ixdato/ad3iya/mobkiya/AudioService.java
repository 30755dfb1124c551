/*
 * Holds whichever playlist PlaylistManager last loaded or expanded; volatile because those writes
 * come from PlaylistManager's worker thread.
 */
package com.ixdato.ad3iya.mobkiya;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager hands it.
 */
public class AudioService
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
