/*
 * Holds its service only weakly, so a binder that is still held does not keep the service alive;
 * once the service is collected, reference.get() returns null.
 */
package com.velnevio.musikindieindonesia;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed out by the app's bound services; clients read the service from reference.
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
