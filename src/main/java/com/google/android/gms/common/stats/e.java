package com.google.android.gms.common.stats;

import android.os.SystemClock;
import android.util.Log;

public class e {
   private final long a;
   private final int b;
   private final android.support.v4.util.SimpleArrayMap<String, Long> c;

   public e() {
      // Defaults are a 60000 ms age threshold and a capacity of 10.
      this.a = 60000L;
      this.b = 10;
      this.c = new android.support.v4.util.SimpleArrayMap<>(10);
   }

   public e(int maxCapacity, long durationThreshold) {
      this.a = durationThreshold;
      this.b = maxCapacity;
      this.c = new android.support.v4.util.SimpleArrayMap<>();
   }

   private void a(long threshold, long now) {
      for (int i = this.c.size() - 1; i >= 0; --i) {
         if (now - this.c.valueAt(i).longValue() > threshold) {
            this.c.removeAt(i);
         }
      }
   }

   public Long a(String connection) {
      long now = SystemClock.elapsedRealtime();
      long threshold = this.a;
      synchronized (this) {
         // At capacity, old entries are pruned with the threshold halved on each pass: 60000,
         // 30000, 15000 ms and so on. The logged value is the already halved one.
         while (this.c.size() >= this.b) {
            this.a(threshold, now);
            threshold /= 2L;
            Log.w("ConnectionTracker", new StringBuilder(94).append("The max capacity ").append(this.b).append(" is not enough. Current durationThreshold is: ").append(threshold).toString());
         }

         return this.c.put(connection, now);
      }
   }

   public boolean b(String connection) {
      synchronized (this) {
         return this.c.remove(connection) != null;
      }
   }
}
