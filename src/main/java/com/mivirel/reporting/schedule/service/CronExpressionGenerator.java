/*
 * Turns schedule settings into seven-field cron strings (seconds, minutes, hours, day of month,
 * month, day of week, year), with '?' in whichever day field is unused. The simple path returns
 * one expression, or null for recurrence types that get non-cron triggers. The advanced path
 * returns a list with one entry per day-field variant. Both paths first reject an end date that is
 * already past or precedes the start. They then read the start and end instants through one helper
 * that moves them into the caller's time zone, so hour, minute and day fields are taken in that
 * zone.
 */
package com.mivirel.reporting.schedule.service;

import com.google.common.base.Joiner;
import com.mivirel.reporting.schedule.enums.DayOfMonthType;
import com.mivirel.reporting.schedule.vo.AdvanceCronScheduler;
import com.mivirel.reporting.schedule.vo.CronScheduler;
import com.mivirel.reporting.schedule.vo.SimpleCronScheduler;

import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CronExpressionGenerator {
    private static final Logger logger =
            LoggerFactory.getLogger(CronExpressionGenerator.class);

    /**
     * getStartDate is always called and builds a Date from the start value, so a start value must
     * be present here. The time fields used by REPEAT and NEVER_REPEAT come from that start
     * instant as seen in timeZone.
     */
    public String generateExpression(SimpleCronScheduler expression, String timeZone) {
        String cronExp = null;
        logger.debug("Simple Cron Trigger");

        DateTime dTime = getStartDate(expression, timeZone);
        // isBefore compares instants, so moving both sides into timeZone does not change the
        // outcome. The check only runs when an end date was given, since the default end lies far
        // ahead.
        if (expression.getEndDate() != null && getEndDate(expression, timeZone).isBefore(extractDateTimeWithOffset(new Date(), timeZone))) {
            throw new IllegalStateException("End date should be grater than current date");
        }
        if (expression.getEndDate() != null && getEndDate(expression, timeZone).isBefore(getStartDate(expression, timeZone))) {
            throw new IllegalStateException("End date cannot be before start date");
        }

        StringBuilder builder = new StringBuilder();
        // CALENDAR, SIMPLE_REPEAT and INTERVAL_REPEAT give null because JobInfoBuilder builds
        // calendar or interval triggers for those types before it would call here.
        switch (expression.getRecurenceType()) {
            case REPEAT:
                builder = getSimpleCron(expression, dTime);
                break;
            case NEVER_REPEAT:
                // A one-off firing pinned to the start instant. For example, a start at 14:05 on
                // day 3 of month 7 in year Y gives "0 5 14 3 7 ? Y".
                builder.append("0 " + dTime.getMinuteOfHour() + " " + dTime.getHourOfDay() + " " +
                        dTime.getDayOfMonth() + " " + dTime.getMonthOfYear() + " ? " +
                        dTime.getYear());
                break;
            case CALENDAR:
                return null;
            case SIMPLE_REPEAT:
                return null;
            case INTERVAL_REPEAT:
                return null;
            default:
                return null;
        }
        cronExp = builder.toString();
        logger.debug("Simple cron generated {}", cronExp);
        return cronExp;
    }

    /**
     * Writes an "x/y" increment (start at repeatStartAt, then every repeatValue) into the field
     * that matches the repeat type. Coarser fields are fixed from the start instant and finer
     * fields are wildcarded. An unmatched repeat type leaves the builder empty, so the caller
     * returns an empty string.
     */
    private StringBuilder getSimpleCron(SimpleCronScheduler expression, DateTime dTime) {
        StringBuilder builder = new StringBuilder();
        switch (expression.getRepeatType()) {
            case MINUTES:
                // Example: repeatStartAt 5 and repeatValue 15 give "0 5/15 * * * ? *", which fires
                // at second 0 of minutes 5, 20, 35 and 50 of every hour.
                builder.append("0 " + expression.getRepeatStartAt() + "/" +
                        expression.getRepeatValue() + " * * * ? *");
                break;
            case HOURS:
                builder.append("0 " + dTime.getMinuteOfHour() + " " + expression.getRepeatStartAt() + "/" +
                        expression.getRepeatValue() + " * * ? *");
                break;
            case DAYS:
                builder.append("0 " + dTime.getMinuteOfHour() + " " + dTime.getHourOfDay() + " " + expression.getRepeatStartAt() + "/" +
                        expression.getRepeatValue() + " * ? *");
                break;
            case MONTHS:
                // When the last-day-of-month flag is set, the day field is 'L' instead of the
                // start day. For example, a start at 09:30 on day 15 with repeatStartAt 1 and
                // repeatValue 3 gives "0 30 9 15 1/3 ? *".
                builder.append("0 " + dTime.getMinuteOfHour() + " " + dTime.getHourOfDay() + " " +
                        (expression
                                .isLastDayOfMonth() ? "L" : dTime.getDayOfMonth()) + " " +
                        expression.getRepeatStartAt() + "/" + expression.getRepeatValue() + " ? *");
                break;
            case WEEKS:
                // Example: a start at 08:00 with repeatStartAt 2 and repeatValue 3 gives "0 0 8 ?
                // * 2/3 *", with day of month left as '?'.
                builder.append("0 " + dTime.getMinuteOfHour() + " " + dTime.getHourOfDay() + " ? * " +
                        expression.getRepeatStartAt() + "/" + expression.getRepeatValue() + " *");
                break;
            case YEARS:
                // The increment goes into the year field. For example, a start at 06:00 on day 1
                // of month 4 with repeatStartAt Y and repeatValue 2 fires on that day every second
                // year from Y.
                builder.append("0 " + dTime.getMinuteOfHour() + " " + dTime.getHourOfDay() + " " +
                        dTime.getDayOfMonth() + " " + dTime.getMonthOfYear() + " ? " +
                        expression.getRepeatStartAt() + "/" + expression.getRepeatValue());
                break;
            default:
                break;
        }
        return builder;
    }

    /**
     * Returns zero or more expressions that share the seconds, minutes, hours, months and
     * year-range fields. It adds one day-of-month expression when dates, last-day or all-dates is
     * set, plus day-of-week expressions when days are given. With neither, the list is empty. The
     * year range always reads the start date, so a start value is required.
     */
    public List<String> generateExpression(AdvanceCronScheduler advSch, String timeZone) {
        List<String> expList = new ArrayList<>();

        if (advSch.getEndDate() != null && getEndDate(advSch, timeZone).isBefore(extractDateTimeWithOffset(new Date(), timeZone))) {
            throw new IllegalStateException("End date should be grater than current date");
        }

        if (advSch.getEndDate() != null && getEndDate(advSch, timeZone).isBefore(getStartDate(advSch, timeZone))) {
            throw new IllegalStateException("End date cannot be before start date");
        }

        String seconds = getSeconds(advSch);

        String minutes = getMinutes(advSch);

        String hours = getHours(advSch);

        String dates = getDates(advSch);

        String months = getMonths(advSch);

        String yearRange = getYearRange(advSch, timeZone);

        // A day-of-month selection and a day-of-week selection cannot share one expression. Each
        // gets its own, with '?' in the other day field.
        if ((advSch.getDates() != null && advSch.getDates().length > 0) || advSch.isLastDayOfMonth() || advSch.isAllDates()) {
            expList.add(seconds + " " + minutes + " " + hours + " " + dates + " " + months + " ? " + yearRange);
        }
        if (advSch.getDays() != null && advSch.getDays().length > 0) {
            // getDayOfMonth is compared with equals, so it must be set whenever days are given. A
            // value that none of these branches covers adds no expression.
            if (advSch.getDayOfMonth().equals(DayOfMonthType.EVERY) && ArrayUtils.isNotEmpty(advSch.getDays())) {
                // EVERY needs only one expression. For example, days {2,4} give "... ? <months>
                // 2,4 <years>".
                String days = Joiner.on(",").join(advSch.getDays());
                expList.add(seconds + " " + minutes + " " + hours + " ? " + months + " " + days + " " + yearRange);
            } else if (advSch.getDayOfMonth().equals(DayOfMonthType.LAST) && ArrayUtils.isNotEmpty(advSch.getDays())) {
                // 'L' and '#n' each take a single weekday, so one expression is built per day. For
                // example, LAST with days {2,6} yields two expressions, one with "2L" and one with
                // "6L".
                for (int day : advSch.getDays()) {
                    expList.add(seconds + " " + minutes + " " + hours + " ? " + months + " " + day + "L " + yearRange);
                }
            } else if (advSch.getDayOfMonth().equals(DayOfMonthType.FIRST) && ArrayUtils.isNotEmpty(advSch.getDays())) {
                for (int day : advSch.getDays()) {
                    expList.add(seconds + " " + minutes + " " + hours + " ? " + months + " " + day + "#1" + " " + yearRange);
                }
            } else if (advSch.getDayOfMonth().equals(DayOfMonthType.SECOND) && ArrayUtils.isNotEmpty(advSch.getDays())) {
                for (int day : advSch.getDays()) {
                    expList.add(seconds + " " + minutes + " " + hours + " ? " + months + " " + day + "#2" + " " + yearRange);
                }
            } else if (advSch.getDayOfMonth().equals(DayOfMonthType.THIRD) && ArrayUtils.isNotEmpty(advSch.getDays())) {
                for (int day : advSch.getDays()) {
                    expList.add(seconds + " " + minutes + " " + hours + " ? " + months + " " + day + "#3" + " " + yearRange);
                }
            } else if (advSch.getDayOfMonth().equals(DayOfMonthType.FOURTH) && ArrayUtils.isNotEmpty(advSch.getDays())) {
                for (int day : advSch.getDays()) {
                    expList.add(seconds + " " + minutes + " " + hours + " ? " + months + " " + day + "#4" + " " + yearRange);
                }
            } else if (advSch.getDayOfMonth().equals(DayOfMonthType.FIFTH) && ArrayUtils.isNotEmpty(advSch.getDays())) {
                for (int day : advSch.getDays()) {
                    expList.add(seconds + " " + minutes + " " + hours + " ? " + months + " " + day + "#5" + " " + yearRange);
                }
            }
        }
        logger.debug("Advanced cron generated {}", expList);
        return expList;
    }

    /**
     * Without an end date, the far-ahead default end supplies the last year. Start and end in the
     * same year give just that year, otherwise the field is "startYear-endYear".
     */
    private String getYearRange(AdvanceCronScheduler advSch, String timeZone) {
        DateTime startDateTime = getStartDate(advSch, timeZone);
        DateTime endDateTime = getEndDate(advSch, timeZone);

        String yearRange = String.valueOf(endDateTime.getYear());
        if (startDateTime.getYear() < endDateTime.getYear()) {
            yearRange = String.valueOf(startDateTime.getYear()) + "-" + endDateTime.getYear();
        }
        logger.debug("yearRange : {}", yearRange);
        return yearRange;
    }

    /**
     * The all-months flag wins over a list. A null or empty list leaves '*'.
     */
    private String getMonths(AdvanceCronScheduler advSch) {
        String months = "*";
        if (advSch.isAllMonths() || advSch.getMonths() != null) {
            if (advSch.isAllMonths()) {
                months = "*";
            } else if (ArrayUtils.isNotEmpty(advSch.getMonths())) {
                months = Joiner.on(",").join(advSch.getMonths());
            }
        }
        logger.debug("months : {}", months);
        return months;
    }

    /**
     * Precedence is all dates, then last day, then the list. The "0" default only survives when no
     * day-of-month selection exists, and in that case generateExpression does not build the
     * day-of-month expression.
     */
    private String getDates(AdvanceCronScheduler advSch) {
        String dates = "0";
        if (advSch.isAllDates() || advSch.getDates() != null || advSch.isLastDayOfMonth()) {
            if (advSch.isAllDates()) {
                dates = "*";
            } else if (advSch.isLastDayOfMonth()) {
                dates = "L";
            } else if (ArrayUtils.isNotEmpty(advSch.getDates())) {
                dates = Joiner.on(",").join(advSch.getDates());
            }
        }
        logger.debug("dates : {}", dates);
        return dates;
    }

    /**
     * The all-hours flag wins over a list. Null or empty hours give "0", so the schedule runs in
     * hour 0.
     */
    private String getHours(AdvanceCronScheduler advSch) {
        String hours = "0";
        if (advSch.isAllHours() || advSch.getHours() != null) {
            if (advSch.isAllHours()) {
                hours = "*";
            } else if (ArrayUtils.isNotEmpty(advSch.getHours())) {
                hours = Joiner.on(",").join(advSch.getHours());
            }
        }
        logger.debug("hours : {}", hours);
        return hours;
    }

    /**
     * The all-minutes flag is only consulted when a minute array is present. With a null array the
     * field is "0" whatever the flag says.
     */
    private String getMinutes(AdvanceCronScheduler advSch) {
        String minutes = "0";
        if (advSch.getMinutes() != null) {
            if (advSch.isAllMinutes()) {
                minutes = "*";
            } else if (ArrayUtils.isNotEmpty(advSch.getMinutes())) {
                minutes = Joiner.on(",").join(advSch.getMinutes());
            }
        }
        logger.debug("minutes : {}", minutes);
        return minutes;
    }

    /**
     * Follows the same rule as minutes. A null array gives second 0, so by default the schedule
     * fires on the whole minute.
     */
    private String getSeconds(AdvanceCronScheduler advSch) {
        String seconds = "0";
        if (advSch.getSeconds() != null) {
            if (advSch.isAllSeconds()) {
                seconds = "*";
            } else if (ArrayUtils.isNotEmpty(advSch.getSeconds())) {
                seconds = Joiner.on(",").join(advSch.getSeconds());
            }
        }
        logger.debug("seconds : {}", seconds);
        return seconds;
    }

    /**
     * Reads the stored epoch milliseconds and moves them into timeZone. The value goes to the Date
     * constructor, so it must be non-null.
     */
    private DateTime getStartDate(CronScheduler advSch, String timeZone) {
        Date date = new Date(advSch.getStartDate());
        return extractDateTimeWithOffset(date, timeZone);
    }

    private DateTime getEndDate(CronScheduler advSch, String timeZone) {
        // The default end date is fixed at start of day in the JVM zone, not in timeZone, and is
        // then moved into timeZone like an explicit end.
        LocalDate defaultEndDate = Year.of(2099).atMonth(12).atDay(31);
        Date date = Date.from(defaultEndDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
        if (advSch.getEndDate() != null) {
            date = new Date(advSch.getEndDate());
        }
        return extractDateTimeWithOffset(date, timeZone);
    }

    /**
     * Keeps the same instant and only changes the zone used to read fields. A null or empty zone
     * keeps the JVM default, and an id that TimeZone does not recognise resolves to GMT.
     */
    private DateTime extractDateTimeWithOffset(Date date, String timeZone) {
        logger.debug("timeZone : {}", timeZone);
        DateTime dTime = new DateTime(date);
        logger.debug("Time before adjusting to client timezone {}", dTime);
        if (StringUtils.isNotEmpty(timeZone)) {
            dTime = new DateTime(date.getTime(), DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone)));
        }
        logger.debug("Time after adjusting to client timezone {}", dTime);
        return dTime;
    }
}
