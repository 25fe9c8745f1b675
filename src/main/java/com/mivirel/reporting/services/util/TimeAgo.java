/*
 * Turns a past date into English text relative to the current clock, picking the largest unit from
 * minutes to years and counting whole units by truncation. plural adds "s" unless the count is 1.
 */
package com.mivirel.reporting.services.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Relative time text such as "5 minutes ago" for dates shown in lists.
 */
public final class TimeAgo {

    private TimeAgo() {
    }

    public static String timeAgo(Date date) {
        // A future date gives a negative difference and reads "just now"; a null date throws
        // NullPointerException here.
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < TimeUnit.MINUTES.toMillis(1)) {
            return "just now";
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
        if (minutes < 60) {
            return plural(minutes, "minute");
        }
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        if (hours < 24) {
            return plural(hours, "hour");
        }
        long days = TimeUnit.MILLISECONDS.toDays(diff);
        if (days < 30) {
            return plural(days, "day");
        }
        if (days < 365) {
            // Months are 30-day blocks, so 59 days gives "1 month ago" and 364 days "12 months
            // ago".
            return plural(days / 30, "month");
        }
        return plural(days / 365, "year");
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }
}
