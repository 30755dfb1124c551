/*
 * Holds a playlist's fields and tracks, with two helpers that produce Playlist objects:
 * FileHandler converts one to and from a single JSON object stamped with its save time, and
 * Expander assembles one from parallel arrays. Each helper keeps a volatile state that another
 * thread may set to CANCELLED; it checks that state between steps and stops early.
 */
package com.ixdato.ad3iya.mobkiya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	public static class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public String id;
	public String name;
	public String description;
	public String category;
	public String author;
	public String coverImage;
	public final List<Track> tracks = new ArrayList<Track>();

	private Playlist()
	{
	}

	/**
	 * The playlist that fileHandler has read.
	 */
	public Playlist(FileHandler fileHandler, Context context)
	{
		// Reads the handler's private playlist, so it needs a load that reached DONE; before that
		// the field is null and the copy throws NullPointerException.
		this(fileHandler.playlist);
	}

	private Playlist(Playlist other)
	{
		id = other.id;
		name = other.name;
		description = other.description;
		category = other.category;
		author = other.author;
		coverImage = other.coverImage;
		// Copies references; Track fields are final, so sharing them lets neither list change the
		// other's tracks.
		tracks.addAll(other.tracks);
	}

	/**
	 * Reads a playlist from, or writes one to, the app's private file of the given name, as JSON
	 * stamped with the time it was saved.
	 */
	public static class FileHandler
	{
		public enum State
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile because PlaylistManager sets CANCELLED from the main thread while load or save
		 * runs on its worker thread.
		 */
		public volatile State state = State.PENDING;
		public long timestamp;
		private Playlist playlist;

		public FileHandler()
		{
		}

		public FileHandler(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it can't be
		 * read; ends FAILED when the content is no playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A handler cancelled before it starts reads nothing and keeps state CANCELLED.
			if (isCancelled())
				return;
			state = State.RUNNING;
			final InputStream in = context.openFileInput(filename);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try
			{
				final byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked once per 8 KB chunk, so a read stops within one chunk of
				// a cancel.
				while ((count = in.read(buffer)) > 0 && !isCancelled())
					bytes.write(buffer, 0, count);
			}
			finally
			{
				in.close();
			}
			if (isCancelled())
				return;
			try
			{
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final Playlist result = new Playlist();
				// optString with a null fallback keeps absent fields null, which matches save
				// leaving null fields out.
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.author = json.optString("author", null);
				result.coverImage = json.optString("coverImage", null);
				// tracks and timestamp are required: missing either throws JSONException and ends
				// FAILED.
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					final JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				// Stored even if a cancel arrived during parsing; only the state then tells the
				// caller to discard it.
				playlist = result;
				if (!isCancelled())
					state = State.DONE;
			}
			catch (JSONException e)
			{
				// Overwrites CANCELLED too, so a cancel that races a parse error reads as FAILED.
				state = State.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = State.RUNNING;
			final JSONObject json = new JSONObject();
			try
			{
				// Android's JSONObject.put drops the key when the value is null, so null fields
				// are simply absent from the file.
				json.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
						.put("category", playlist.category).put("author", playlist.author)
						.put("coverImage", playlist.coverImage);
				final JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks)
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				// The write time, which PlaylistManager's age check later compares against.
				json.put("tracks", tracks).put("timestamp", System.currentTimeMillis());
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
			final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			state = State.DONE;
		}
	}

	/**
	 * Builds a playlist from an id, a name, its other fields and its tracks; build() gives null once
	 * it is cancelled.
	 */
	public static class Expander
	{
		public enum State
		{
			PENDING, RUNNING, DONE, CANCELLED
		}

		public volatile State state = State.PENDING;
		public String description;
		public String category;
		public String author;
		public String coverImage;
		private final Playlist playlist = new Playlist();

		public Expander(String id, String name)
		{
			playlist.id = id;
			playlist.name = name;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Loops over files.length, so the other three arrays need at least as many entries: files
		 * of 3 with titles of 2 throws ArrayIndexOutOfBoundsException at index 2.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (state == State.PENDING)
				state = State.RUNNING;
			// A cancel stops the loop between tracks, leaving a partial list that build then
			// refuses to return.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		public Playlist build()
		{
			if (isCancelled())
				return null;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.coverImage = coverImage;
			state = State.DONE;
			return playlist;
		}
	}
}
