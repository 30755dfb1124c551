/*
 * Subclasses implement onHandleIntent and report through broadcast; the constructor flag decides
 * whether every start also posts a foreground notification.
 */
package com.ixdato.ad3iya.mobkiya;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheService's worker services share: each handles one request at a time off the main
 * thread and answers with local broadcasts named after the service.
 */
abstract class CacheWorker extends IntentService
{
    /**
     * True for a worker that is started with startForegroundService.
     */
    private final boolean foreground;

    CacheWorker(final String name, final boolean foreground)
    {
        super(name);
        this.foreground = foreground;
    }

    /**
     * A service started with startForegroundService must go foreground at once, on the channel
     * that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (foreground)
        {
            // Built on every start, not once, so each start call meets the foreground requirement
            // on its own.
            final Notification notification = new NotificationCompat.Builder(this, "audio_cache").
                setSmallIcon(android.R.drawable.ic_menu_save).setCategory(Notification.CATEGORY_SERVICE).
                build();

            startForeground(R.id.audio_cache_notification, notification);
        }

        // super queues the intent for onHandleIntent on the worker thread and returns the restart
        // policy.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends "<class name>.broadcast.<name>" carrying all of the request's extras.
     */
    final void broadcast(final Intent request, final String name)
    {
        // getClass() is the concrete worker, so AudioCacheLoader's LOADED becomes
        // "com.ixdato.ad3iya.mobkiya.AudioCacheLoader.broadcast.LOADED".
        final Intent bcast = new Intent(getClass().getName() + ".broadcast." + name);

        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so a receiver can match a reply to its request by FILENAME,
        // KEY or any other extra it sent.
        bcast.putExtras(request);
        // Local: only receivers registered in this process see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
