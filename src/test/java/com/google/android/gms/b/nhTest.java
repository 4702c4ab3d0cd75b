/*
 * Exercises nh through its constructor, its a, b and c calls and its dump, with Robolectric
 * supplying the Android runtime. Every Call registers itself with the shared tracker as it is
 * made, and the shared binder records which death recipients are linked, so each test can check
 * tracker.a and binder.linked after acting. emptied counts how often the callback set by listen
 * runs.
 */
package com.google.android.gms.b;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.IBinder;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class nhTest {
    private final a_2.d<a_2.f> key = new a_2.d<>();
    private final LinkingBinder binder = new LinkingBinder();
    /**
     * The tracker's binder source always returns the one LinkingBinder, so links made in any test
     * land in binder.linked.
     */
    private final nh tracker = new nh(key, new a_2.f() {
        @Override
        public IBinder j() {
            return binder;
        }
    });
    private int emptied;

    /** A live binder that keeps the death recipients linked to it. */
    static class LinkingBinder extends Binder {
        /**
         * Each linked recipient is kept here, and unlinking reports whether it was present, so a
         * test can read the current links.
         */
        final List<DeathRecipient> linked = new ArrayList<>();

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            linked.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return linked.remove(recipient);
        }
    }

    /** A pending call that remembers the status it was failed with. */
    class Call extends mc.a_2<Status, a_2.f> {
        Status failure;

        /**
         * Registers with the shared tracker from the constructor, so making a Call is enough to
         * put it in the tracker.
         */
        Call(Integer resultId) {
            super(key, resultId);
            tracker.a(this);
        }

        @Override
        public void d(Status status) {
            // Only the first status is kept, so later calls of d cannot overwrite what the test
            // checks.
            if (failure == null) failure = status;
            super.d(status);
        }
    }

    /** What the tracker's dump prints. */
    private static String dump(nh tracker) {
        StringWriter out = new StringWriter();
        tracker.a(new PrintWriter(out, true));
        return out.toString();
    }

    private void listen() {
        tracker.a(new nh.c() {
            @Override
            public void a() {
                emptied++;
            }
        });
    }

    @Test
    public void listenerFiresWhenTheLastCallFinishes() {
        // The callback is expected only after the second of two calls gets its status, and c is
        // expected false once none remain.
        Call first = new Call(null);
        Call second = new Call(null);
        listen();
        assertTrue(tracker.c());
        first.d(new Status(0, "done"));
        assertEquals(0, emptied);
        second.d(new Status(0, "done"));
        assertEquals(1, emptied);
        assertFalse(tracker.c());
        assertEquals(" mUnconsumedApiCalls.size()=0" + System.lineSeparator(), dump(tracker));
    }

    @Test
    public void listenerFiresAtOnceWithNothingPending() {
        // With no call registered, the callback is expected to run at once.
        listen();
        assertEquals(1, emptied);
    }

    @Test
    public void releaseDropsFinishedCallsAndWatchesTheBindersOfCallsWithResultIds() {
        // Four calls: one left waiting, one given d without a status, one with result id 7 left
        // waiting, and one with id 8 given a null argument and then a status. After tracker.a, the
        // test expects only the waiting call without an id in tracker.a, a single link on the
        // binder, and that link gone once the id 7 call finishes.
        Call awaited = new Call(null);
        Call letGo = new Call(null);
        letGo.d();
        Call pendingWithId = new Call(7);
        Call readyWithId = new Call(8);
        readyWithId.a((nh.b) null);
        readyWithId.d(new Status(0, "done"));
        tracker.a();

        assertEquals(1, tracker.a.size());
        assertTrue(tracker.a.contains(awaited));
        assertEquals(1, binder.linked.size());
        pendingWithId.d(new Status(0, "done"));
        assertTrue(binder.linked.isEmpty());
    }

    @Test
    public void releaseCancelsACallWithResultIdWhoseBinderIsGone() {
        // A second tracker whose binder source returns null.
        nh withoutBinder = new nh(key, new a_2.f() {
            @Override
            public IBinder j() {
                return null;
            }
        });
        // A plain call with result id 5, registered by hand since it is not a Call.
        mc.a_2<Status, a_2.f> call = new mc.a_2<>(key, 5);
        withoutBinder.a(call);
        withoutBinder.a();

        // h and f are both expected true after the release, and the dump is expected to report no
        // calls left.
        assertTrue(call.h());
        assertTrue(call.f());
        assertEquals(" mUnconsumedApiCalls.size()=0" + System.lineSeparator(), dump(withoutBinder));
    }

    @Test
    public void lostConnectionFailsEveryPendingCallWithStatus8() {
        Call first = new Call(null);
        Call second = new Call(3);
        listen();
        // Both calls, one with a result id and one without, are expected to carry status 8 with
        // the lost-connection message. The callback is expected to have run once and tracker.a to
        // be empty.
        tracker.b();
        for (Call call : new Call[] {first, second}) {
            assertEquals(8, call.failure.getStatusCode());
            assertEquals("The connection to Google Play services was lost", call.failure.getStatusMessage());
        }
        assertEquals(1, emptied);
        assertTrue(tracker.a.isEmpty());
    }
}
