/*
 * Reads one cache file into a map, stores it with AudioCacheService.putCacheMap under the same
 * name and only then sends LOADED, so a receiver of LOADED can already fetch the map.
 */
package com.ixdato.ad3iya.mobkiya;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't. All carry FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker
{
    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");

        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            broadcast(intent, "LOADED");
        }
        catch (final FileNotFoundException ex)
        {
            // FileNotFoundException extends IOException, so this catch must come first to tell a
            // missing file apart from a read or parse failure.
            broadcast(intent, "FILE_NOT_FOUND");
        }
        catch (final IOException ex)
        {
            broadcast(intent, "ERROR");
        }
    }
}
