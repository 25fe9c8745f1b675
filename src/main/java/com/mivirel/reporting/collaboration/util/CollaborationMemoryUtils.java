/*
 * Sums the collection counts and collection times of every garbage collector the JVM reports, and
 * returns both totals as one line of text.
 */
package com.mivirel.reporting.collaboration.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

public abstract class CollaborationMemoryUtils {

  private CollaborationMemoryUtils() {}

  /**
   * Build a report of the Garbage Collection Stats
   * 
   * @return memory report
   */
  public static String printGCStats() {
    long totalGarbageCollections = 0;
    long garbageCollectionTime = 0;
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      long count = gc.getCollectionCount();
      // A collector reports -1 when its count or time is undefined, so negative values are skipped
      // rather than lowering the totals.
      if (count >= 0) {
        totalGarbageCollections += count;
      }
      long time = gc.getCollectionTime();
      if (time >= 0) {
        garbageCollectionTime += time;
      }
    }

    return "Garbage Collections: " + totalGarbageCollections + "Garbage Collection Time (ms): "
        + garbageCollectionTime;
  }

}
