/*
 * Runs e under Robolectric and moves time with ShadowSystemClock, so the age behind each
 * expectation is exact: 100 ms in the first test and 300 ms steps in the second.
 */
package com.google.android.gms.common.stats;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class eTest {

    @Test
    public void startsAreKeptUntilForgotten() {
        e tracker = new e();
        // The first a call for a key is expected to return null and a later one a value; b is
        // expected true once and then false.
        assertNull(tracker.a("one"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertNotNull(tracker.a("one"));
        assertTrue(tracker.b("one"));
        assertFalse(tracker.b("one"));
    }

    @Test
    public void atCapacityTheOldestArePrunedWithTheThresholdHalvedEachPass() {
        e tracker = new e(2, 1000);
        tracker.a("oldest");
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        tracker.a("newer");
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // ages 600 and 300: none past 1000, then "oldest" past 500
        tracker.a("newest");
        assertFalse(tracker.b("oldest"));
        assertTrue(tracker.b("newer"));
        assertTrue(tracker.b("newest"));
    }
}
