package com.priratra.djtiktok.offline;

import android.os.Binder;

/**
 * Binder of a local service: hands the service itself back to the client that bound it.
 */
public class ServiceBinder<T> extends Binder {

    // bound service
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    // get bound service
    public T getService() {
        return service;
    }
}
