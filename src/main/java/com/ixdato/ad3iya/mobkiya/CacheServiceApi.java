/*
 * Most methods match AudioCacheMap's per-key getters and setters by name and signature, so a
 * client works on one map's items through this interface.
 */
package com.ixdato.ad3iya.mobkiya;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService.
 */
public interface CacheServiceApi
{
    interface StatusListener
    {
        /**
         * AudioCacheMap calls this from setItemStatus and updateItem after storing the new status,
         * on whichever thread made the change.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    String getAudioCacheDir();

    void setStatusListener(StatusListener listener);

    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean checked);

    void setItemProgress(String key, int progress);

    void updateItem(String key, int progress, CacheItem.Status status);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isLoaded(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
