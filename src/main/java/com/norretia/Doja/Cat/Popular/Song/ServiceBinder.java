package com.norretia.Doja.Cat.Popular.Song;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so a held binder keeps no destroyed service alive; get() may return null.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
