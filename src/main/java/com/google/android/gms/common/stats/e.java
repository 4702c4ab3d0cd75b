/*
 * Remembers when each named connection started, up to a capacity. a stores the current elapsed
 * time for a name and returns the previous start for that name, or null. b forgets a name and
 * returns whether it was there.
 */
package com.google.android.gms.common.stats;

import android.os.SystemClock;
import android.util.Log;

public class e {
   private final long durationThreshold;
   private final int maxCapacity;
   private final android.support.v4.util.SimpleArrayMap<String, Long> startTimes;

   public e() {
      this.durationThreshold = 60000L;
      this.maxCapacity = 10;
      this.startTimes = new android.support.v4.util.SimpleArrayMap<>(10);
   }

   public e(int maxCapacity, long durationThreshold) {
      this.durationThreshold = durationThreshold;
      this.maxCapacity = maxCapacity;
      this.startTimes = new android.support.v4.util.SimpleArrayMap<>();
   }

   private void pruneOlderThan(long threshold, long now) {
      for (int i = this.startTimes.size() - 1; i >= 0; --i) {
         if (now - this.startTimes.valueAt(i) > threshold) {
            this.startTimes.removeAt(i);
         }
      }
   }

   public Long a(String connection) {
      long now = SystemClock.elapsedRealtime();
      long threshold = this.durationThreshold;
      synchronized (this) {
         // When the map is full, entries older than the threshold are dropped and the threshold
         // halves until room appears. With capacity 10 and 60000 ms, an entry aged 45 s survives
         // the first pass but goes on the second, at 30000 ms.
         while (this.startTimes.size() >= this.maxCapacity) {
            this.pruneOlderThan(threshold, now);
            threshold /= 2L;
            Log.w("ConnectionTracker", "The max capacity " + this.maxCapacity + " is not enough. Current durationThreshold is: " + threshold);
         }

         return this.startTimes.put(connection, now);
      }
   }

   public boolean b(String connection) {
      synchronized (this) {
         return this.startTimes.remove(connection) != null;
      }
   }
}
