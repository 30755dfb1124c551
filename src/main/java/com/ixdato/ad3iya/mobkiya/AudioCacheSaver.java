/*
 * Persists the map AudioCacheService holds under FILENAME; a name with no registered map and a
 * failed write both end in ERROR, and the return after SAVED is what keeps ERROR from following
 * it.
 */
package com.ixdato.ad3iya.mobkiya;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheWorker
{
    public AudioCacheSaver()
    {
        // true: each start also posts a foreground notification.
        super(AudioCacheSaver.class.getSimpleName(), true);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if (map != null)
        {
            try
            {
                map.save(this, filename);
                broadcast(intent, "SAVED");
                return;
            }
            catch (final IOException ex)
            {
            }
        }

        broadcast(intent, "ERROR");
    }
}
