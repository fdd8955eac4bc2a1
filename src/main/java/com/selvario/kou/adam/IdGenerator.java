package com.selvario.kou.adam;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a fresh one per call so no intent replaces another. */
public class IdGenerator {
   private static final AtomicInteger lastId = new AtomicInteger();

   static int nextId() {
      // Starts at 1 and is unique only within one process run.
      return lastId.incrementAndGet();
   }
}
