/*
 * Keeps per-URI download state for one cache file in an LruCache whose size counts items, since
 * sizeOf is not overridden. Setters create an item on first use through item(); getters hand back
 * a throwaway empty item and never insert. Evicting a downloaded item starts a FileDeleteTask.
 * save and load move the whole map to and from a JSON array, least recently used first, so recency
 * order survives the round trip.
 */
package com.ixdato.ad3iya.mobkiya;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.LruCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The items of one cache file, keyed by source URI. It holds at most the size it is built with:
 * past that the least recently used item is dropped and, when it was downloaded, its file is
 * deleted and the result reported to deleteListener.
 */
public class AudioCacheMap extends LruCache<String, CacheItem>
{
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A single shared map of the default size with no delete listener; anything put into it is
     * seen by every user of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    public DeleteListener deleteListener;
    /**
     * Neither constructor nor load sets this, so a new map reports status changes to nobody until
     * it is assigned.
     */
    public CacheServiceApi.StatusListener statusListener;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener)
    {
        super(maxSize);
        this.deleteListener = deleteListener;
    }

    @Override
    protected void entryRemoved(final boolean evicted, final String key, final CacheItem oldValue, final CacheItem newValue)
    {
        // Only evictions count: replacing an item with put or removing it also calls this method,
        // but with evicted false, and leaves the file alone. An item never downloaded has no file
        // to delete.
        if (evicted && oldValue.downloaded)
        {
            final String path = oldValue.path;

            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onResult(final boolean success)
                {
                    if (deleteListener != null)
                    {
                        deleteListener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The folder for the audio files of every map, under the shared Music directory.
     */
    public final String getCacheDir()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                        "AudioCache").getPath();
    }

    public final String createFilePath(final String key)
    {
        // The file name is the key's last path segment, so a key whose path ends in /a/song.mp3
        // gives song.mp3 in getCacheDir(); two keys ending in the same segment share one file.
        return new File(getCacheDir(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    private CacheItem item(final String key)
    {
        // get also marks the key most recently used, so every setter moves its item to the safe
        // end of the eviction order.
        CacheItem item = get(key);

        if (item == null)
        {
            item = new CacheItem();
            // A new key counts toward maxSize, so this put can evict the least recently used item
            // and delete its file.
            put(key, item);
        }

        return item;
    }

    public final CacheItem getItem(final String key)
    {
        final CacheItem item = get(key);

        // A missing key yields a new default item that is not stored, so changing it does not
        // alter the map.
        return item != null ? item : CacheItem.empty();
    }

    public final boolean isLoaded(final String key)
    {
        return get(key) != null;
    }

    public final boolean isDownloaded(final String key)
    {
        return getItem(key).downloaded;
    }

    public final String getFilePath(final String key)
    {
        return getItem(key).path;
    }

    public final String getFileName(final String key)
    {
        return new File(getFilePath(key)).getName();
    }

    public final void setItemPath(final String key, final String path)
    {
        item(key).path = path;
    }

    public final void setItemFlag(final String key, final boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public final void setItemProgress(final String key, final int progress)
    {
        item(key).progress = progress;
    }

    public final void setItemStatus(final String key, final CacheItem.Status status)
    {
        item(key).status = status;
        onStatusChanged(key, status);
    }

    public final void updateItem(final String key, final int progress, final CacheItem.Status status)
    {
        final CacheItem item = item(key);

        item.progress = progress;
        item.status = status;
        onStatusChanged(key, status);
    }

    private void onStatusChanged(final String key, final CacheItem.Status status)
    {
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Copies all of other's items in; other's item wins for a key both hold.
     */
    public final void mergeFrom(final AudioCacheMap other)
    {
        // other's snapshot is ordered least recently used first, so its items keep their relative
        // order here and its newest ends up newest; past maxSize they push out this map's oldest
        // items, deleting downloaded files. The item objects themselves are shared between both
        // maps.
        for (final Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
        {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes key, path, downloaded flag and status of each item, least recently used first, to
     * the app's private file of that name.
     */
    final void save(final Context context, final String filename) throws IOException
    {
        final JSONArray items = new JSONArray();

        try
        {
            for (final Map.Entry<String, CacheItem> entry : snapshot().entrySet())
            {
                final CacheItem item = entry.getValue();

                // progress is not written, so a loaded item starts again at 0.
                items.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).
                    put("downloaded", item.downloaded).put("status", item.status.name()));
            }
        }
        catch (final JSONException ex)
        {
            throw new IOException(ex);
        }

        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try
        {
            out.write(items.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads what save wrote into a new map of the default size. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(final Context context, final String filename) throws IOException
    {
        // Listeners are not carried over: the loaded map has no delete or status listener until
        // one is set.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        final InputStream in = context.openFileInput(filename);

        try
        {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, count);
            }

            final JSONArray items = new JSONArray(bytes.toString("UTF-8"));

            for (int i = 0; i < items.length(); i++)
            {
                final JSONObject json = items.getJSONObject(i);
                final CacheItem item = new CacheItem();

                item.path = json.getString("path");
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant; the catch below turns it, like a JSON error, into IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                // Put in file order, least recently used first, which restores recency. A file
                // holding more items than the default size evicts its first items on the way, and
                // an evicted downloaded item has its file deleted.
                map.put(json.getString("key"), item);
            }
        }
        catch (final JSONException | IllegalArgumentException ex)
        {
            throw new IOException(ex);
        }
        finally
        {
            in.close();
        }

        return map;
    }
}
