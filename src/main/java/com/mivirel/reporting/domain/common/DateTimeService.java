/*
 * Single-method contract for obtaining the current date and time.
 */
package com.mivirel.reporting.domain.common;

import java.util.Date;

public interface DateTimeService
{
    public Date getCurrentDateAndTime();
}
