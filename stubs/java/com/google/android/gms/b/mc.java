/*
 * Stands in for a Play services class and keeps only a pending call that records its listener,
 * first result, cancellation and release.
 */
package com.google.android.gms.b;

import com.google.android.gms.common.api.Status;

/**
 * Replacement for the Play services API call types (shrunk name mc), with only the pending call
 * a_2 and the members nh calls.
 */
public class mc {

    /**
     * A pending API call for the client under key b(). Once it has a result (f()), it tells its
     * listener, which nh uses to stop tracking it.
     */
    public static class a_2<R extends com.google.android.gms.common.api.g, A extends com.google.android.gms.common.api.a_2.c> {
        private final com.google.android.gms.common.api.a_2.d<A> clientKey;
        private final Integer resultId;
        private nh.b listener;
        private com.google.android.gms.common.api.g result;
        private boolean canceled;
        private boolean released;

        public a_2(com.google.android.gms.common.api.a_2.d<A> clientKey, Integer resultId) {
            this.clientKey = clientKey;
            this.resultId = resultId;
        }

        /** The id its result is kept under, or null when the caller waits for it directly. */
        public Integer a() {
            return resultId;
        }

        /** Sets who is told when the call finishes; null tells no one. */
        public void a(nh.b listener) {
            this.listener = listener;
        }

        public com.google.android.gms.common.api.a_2.d<A> b() {
            return clientKey;
        }

        /** The caller lets go of the call: nobody waits for its result any more. */
        public void d() {
            released = true;
        }

        /** Fails the call with the status, unless it already has a result. */
        public void d(Status status) {
            finish(status);
        }

        /** Ready: the call has its result. */
        public boolean f() {
            return result != null;
        }

        /** Cancels the call: it finishes with status 16 unless it already has a result. */
        public void g() {
            canceled = true;
            finish(new Status(16, "Canceled"));
        }

        /** True when the call may be forgotten: it is ready, cancelled or let go of. */
        public boolean h() {
            return f() || canceled || released;
        }

        private void finish(com.google.android.gms.common.api.g outcome) {
            if (result != null) return;
            result = outcome;
            if (listener != null) listener.a(this);
        }
    }
}
