/*
 * Wraps a service so its onBind can return it, and a client in the same process calls it directly
 * through getService.
 */
package com.daldavan.vitaalvia;

import android.os.Binder;

/**
 * Hands a service back to a client bound in the same process.
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
