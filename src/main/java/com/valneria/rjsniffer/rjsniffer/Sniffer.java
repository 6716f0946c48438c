/*
 * Bound Android service that returns one binder, built in the constructor, to every client, and
 * publishes a list of root-related path markers.
 */
package com.valneria.rjsniffer.rjsniffer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Sniffer extends Service {

    public final static  String[] ROOT_MARKERS = {
            "magisk",
            "core/mirror",
            "core/img"
    };

    public final IsolatedServiceBinder binder;


    public Sniffer() {
        binder = new IsolatedServiceBinder();
        // Registering the binder as its own interface under this descriptor lets in-process
        // callers get it back through queryLocalInterface.
        binder.attachInterface(binder, "com.valneria.rjsniffer.rjsniffer.IIsolatedService");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

}
