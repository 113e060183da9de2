package com.wellatix.lagu.anak.TK;

/** A binder that gives a bound client a weak reference to the service. */
public class ServiceBinder<T> extends android.os.Binder {
    public final java.lang.ref.WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new java.lang.ref.WeakReference<>(service);
    }
}
