/*
 * Lets a client bound to a service in the same process reach the service object through
 * serviceReference.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself, weakly held.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Weak, so the binder keeps no destroyed service alive; get() may return null.
		serviceReference = new WeakReference<>(service);
	}
}
