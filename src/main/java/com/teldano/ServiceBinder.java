/*
 * Generic, so a client casts the IBinder once and gets a typed service; a local binder like this
 * works only inside the same process.
 */
package com.teldano;

import android.app.Service;
import android.os.Binder;

/**
 * A local binder that hands the bound service itself to its clients.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
