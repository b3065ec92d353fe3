/*
 * Gets the advertising id by binding to the Google Play services advertising-id service and making
 * one raw Binder call. getAdvertisingIdInfo checks that the package exists, binds, and waits up to
 * 10 seconds on a one-slot queue for the service's binder. It then writes the interface token,
 * transacts, and reads the id string from the reply. Once the wait begins, both parcels are
 * recycled and the service is unbound whether the call succeeds or not.
 */
package com.greedygame.android.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service. It blocks, so it is
 * called off the main thread; it throws where the device has no such service.
 */
public class AdvertisingIdClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;

    public static final class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Throws NameNotFoundException when Play services is not installed, before any binding is
        // tried.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        // With capacity 1, offer drops any further binder if the connection is reported again.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION).setPackage(GMS_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Advertising id service not available");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Connection callbacks arrive on the main thread, so on the main thread this would
            // wait the full 10 seconds and then throw.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) throw new IllegalStateException("Advertising id service did not connect");
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // Rethrows an exception that the service wrote into the reply, before the id is read.
            reply.readException();
            return new AdInfo(reply.readString());
        } finally {
            data.recycle();
            reply.recycle();
            context.unbindService(connection);
        }
    }
}
