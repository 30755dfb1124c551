/*
 * Judges reachability by interface state alone: any up, non-loopback interface counts, whether or
 * not it reaches a host.
 */
package com.ixdato.ad3iya.mobkiya;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable()
    {
        try
        {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (final SocketException ex)
        {
        }

        // Also reached when the query or isUp throws SocketException.
        return false;
    }
}
