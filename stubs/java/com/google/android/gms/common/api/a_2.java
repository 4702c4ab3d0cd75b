/*
 * Keeps only empty client and key types and one binder getter.
 */
package com.google.android.gms.common.api;

import android.os.IBinder;

/**
 * Replacement for the Play services API type (shrunk name a_2), with the three nested types nh
 * names: c, a client; d, the key a client is found under; f, a connected client with its binder.
 */
public final class a_2 {
    private a_2() {}

    public interface c {
    }

    public static final class d<C extends c> {
    }

    public interface f extends c {
        /** The binder of the client's remote service, or null when not connected. */
        IBinder j();
    }
}
