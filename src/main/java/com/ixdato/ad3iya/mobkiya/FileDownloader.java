/*
 * Streams one HTTP response to a file after checking status and content type, so a rejected
 * response never creates a file. Every broadcast copies the request's extras, and this method adds
 * progress and error fields to that same intent.
 */
package com.ixdato.ad3iya.mobkiya;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each
 * carrying the request's extras back.
 */
public class FileDownloader extends CacheWorker
{
    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final File file = new File(intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.TO_PATH"));
        // Null means no type is refused.
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
            "com.ixdato.ad3iya.mobkiya.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;

        // Sent before connecting, so even a request that fails at once is seen as DOWNLOADING
        // first.
        broadcast(intent, "DOWNLOADING");

        try
        {
            connection = (HttpURLConnection)new URL(
                intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                                          intent.getStringExtra("com.ixdato.ad3iya.mobkiya.extra.ACCEPT_HEADER"));

            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();

            // 4xx and 5xx end here with a message such as "404 Not Found"; no output file has been
            // opened yet.
            if (code >= 400)
            {
                error(intent, code + " " + connection.getResponseMessage());
                return;
            }

            // Only the media type is compared: "audio/mpeg; charset=x" is checked as "audio/mpeg",
            // and List.contains makes the match case-sensitive.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
            {
                error(intent, contentType);
                return;
            }

            // -1 when the server sends no length; receivers then get TOTAL_BYTES of -1.
            final long total = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);

            try
            {
                final byte[] buffer = new byte[16384];
                long current = 0;
                int count;

                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    current += count;
                    // Written into the request intent itself, so later broadcasts, DOWNLOADED and
                    // ERROR included, carry the last counts; a 1 MB body read in full 16 KB chunks
                    // gives 64 PROGRESS broadcasts.
                    intent.putExtra("com.ixdato.ad3iya.mobkiya.extra.PROGRESS_BYTES", current);
                    intent.putExtra("com.ixdato.ad3iya.mobkiya.extra.TOTAL_BYTES", total);
                    broadcast(intent, "PROGRESS");
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            // Sent only after both streams closed without an exception.
            broadcast(intent, "DOWNLOADED");
        }
        catch (final IOException ex)
        {
            // Runs for every IOException, even one raised before the output stream was opened, and
            // removes any file at TO_PATH.
            file.delete();
            error(intent, ex.toString());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void error(final Intent intent, final String message)
    {
        intent.putExtra("com.ixdato.ad3iya.mobkiya.extra.ERROR_MESSAGE", message);
        broadcast(intent, "ERROR");
    }
}
