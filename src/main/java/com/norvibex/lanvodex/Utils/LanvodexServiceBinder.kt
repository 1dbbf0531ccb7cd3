/*
 * Binder handed to clients of a bound service; it returns that service through a weak reference,
 * which yields null once the service is collected.
 */
package com.norvibex.lanvodex.Utils

import android.app.Service
import android.os.Binder
import java.lang.ref.WeakReference

class LanvodexServiceBinder(service: Service) : Binder() {
    var serviceWeakReference: WeakReference<Service>? = null

    init {
        serviceWeakReference = WeakReference(service);
    }

    public fun getService() : Service? {
        return serviceWeakReference?.get();
    }
}
