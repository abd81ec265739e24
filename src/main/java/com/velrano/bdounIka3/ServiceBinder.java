package com.velrano.bdounIka3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: they read the service back through {@link #reference}.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> reference;

    public ServiceBinder(S service) {
        this.reference = new WeakReference<S>(service);
    }
}
