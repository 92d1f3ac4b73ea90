/*
 * Lets Telecom create phon8 connections: Phon8CallBridge turns incoming and outgoing requests into
 * connections, with the outgoing path also receiving this service, and a failed outgoing request
 * is only logged.
 */
package uk.co.pelnevan.phone;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

/**
 * Telecom connection service; incoming and outgoing requests are handed
 * to [Phon8CallBridge].
 */
public class Phon8ConnectionService extends ConnectionService {

    // The most recently created service instance.
    static volatile Phon8ConnectionService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Volatile so other threads see the latest instance; nothing in this class clears it when
        // the service is destroyed.
        instance = this;
    }

    @Override
    public Connection onCreateIncomingConnection(
            final PhoneAccountHandle accountHandle,
            final ConnectionRequest request
    ) {
        return Phon8CallBridge.createConnection(request);
    }

    @Override
    public Connection onCreateOutgoingConnection(
            final PhoneAccountHandle accountHandle,
            final ConnectionRequest request
    ) {
        return Phon8CallBridge.createOutgoingConnection(this, request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(
            final PhoneAccountHandle accountHandle,
            final ConnectionRequest request
    ) {
        Log.w("Phon8ConnectionService", "telecom could not place the outgoing call");
    }
}
