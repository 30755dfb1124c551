/*
 * Uses the map AudioCacheService holds for the file when there is one and otherwise reads the
 * file; either way the item is changed and the file rewritten, so the update lasts even though a
 * map read here is never registered.
 */
package com.ixdato.ad3iya.mobkiya;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that finished under a cache file other than the active one: KEY is marked
 * downloaded at PATH in that file's map, the file is written, and SAVED (or ERROR) is broadcast
 * with the request's extras.
 */
public class AudioCacheUpdater extends CacheWorker
{
    public AudioCacheUpdater()
    {
        super(AudioCacheUpdater.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Any other action is dropped with no broadcast.
        if (!"com.ixdato.ad3iya.mobkiya.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        final String filename = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.KEY");

        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null)
            {
                // A missing file throws FileNotFoundException, which the IOException catch turns
                // into ERROR.
                map = AudioCacheMap.load(this, filename);
            }

            map.setItemPath(key, intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.PATH"));
            map.setItemFlag(key, true);
            // A map read from the file has no statusListener, so this notifies no one; a
            // registered map's listener hears DOWNLOADED.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            broadcast(intent, "SAVED");
        }
        catch (final IOException ex)
        {
            broadcast(intent, "ERROR");
        }
    }
}
