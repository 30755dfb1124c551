/*
 * Mutable per-key record that AudioCacheMap stores and saves; a new item has an empty path, is not
 * downloaded, is READY and has progress 0.
 */
package com.ixdato.ad3iya.mobkiya;

/**
 * One cached audio file: where it is stored, whether it is on disk, its status and its progress.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    /**
     * Set true on download and false after a delete.
     */
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
