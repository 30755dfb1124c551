/*
 * Wraps a service object in a Binder, so a client in the same process that binds can cast it and
 * call the service directly.
 */
package com.ixdato.ad3iya.mobkiya;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a client in this process gets the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    public final T getService()
    {
        return service;
    }
}
