/*
 * Lets a client in the same process reach the service object directly; getService returns the
 * instance given at construction.
 */
package com.nortaza.saedqamedy;

import android.os.Binder;

/**
 * What a bound service's onBind returns: it hands the service itself to a client in the same
 * process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
