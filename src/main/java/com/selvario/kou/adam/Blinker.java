package com.selvario.kou.adam;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, from start() until stop(). */
public class Blinker {

   private static final long INTERVAL = 500L;

   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable tick;
   /**
    * Reposts itself after each tick, so ticks keep coming every INTERVAL until stop() removes it.
    */
   private final Runnable loop = new Runnable() {
      @Override
      public void run() {
         tick.run();
         handler.postDelayed(this, INTERVAL);
      }
   };

   public Blinker(Runnable tick) {
      this.tick = tick;
   }

   public void start() {
      // Removing first keeps a repeated start() from running two loops; the first tick comes one
      // interval after start().
      handler.removeCallbacks(loop);
      handler.postDelayed(loop, INTERVAL);
   }

   public void stop() {
      handler.removeCallbacks(loop);
   }
}
