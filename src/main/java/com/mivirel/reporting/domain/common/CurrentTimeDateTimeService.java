/*
 * Returns a new Date for the moment of each call, implementing DateTimeService, and logs that
 * value at info level before returning it.
 */
package com.mivirel.reporting.domain.common;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentTimeDateTimeService implements DateTimeService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CurrentTimeDateTimeService.class);

    @Override
    public Date getCurrentDateAndTime()
    {
        final Date currentDate = new Date();
        LOGGER.info("Returning current date and time: {}", currentDate);
        return currentDate;
    }
}
