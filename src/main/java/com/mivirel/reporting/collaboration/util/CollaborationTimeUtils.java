package com.mivirel.reporting.collaboration.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Utility to calculate time.
 * 
 */
public abstract class CollaborationTimeUtils {

  private CollaborationTimeUtils() {}

  public static final String UTC = "GMT";

  /**
   * Get current UTC date
   *
   * @return current date and time in UTC
   */
  public static LocalDateTime getUTCDate() {
    // Wall-clock time in UTC with the zone dropped; callers must treat it as UTC.
    LocalDateTime utc = LocalDateTime.now(ZoneId.of("UTC"));
    return utc;
  }


  /**
   * Convert time between sourceZone to targetZone
   * 
   * @param dateTime
   * @param sourceZone
   * @param targetZone
   * @return time in long
   */
  public static Long convertTimeBetweenTimeZones(LocalDateTime dateTime, ZoneId sourceZone,
      ZoneId targetZone) {
    ZonedDateTime utcTime = dateTime.atZone(sourceZone);
    ZonedDateTime currentETime = utcTime.withZoneSameInstant(targetZone);
    // The result depends only on sourceZone: 10:00 at UTC+2 gives the millis of 08:00 UTC for any
    // targetZone.
    return currentETime.toInstant().toEpochMilli();
  }



}
