package com.torrotix.ubuild.web.rest.reports;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A util class that provides Date conversion for user-provided end/start dates
 */
public class ReportUtils {

    /**
     * Converts a Date string in the format of yyyy-MM-dd to a Calendar.
     * A null string yields the current time.
     * 
     * @param dateStr
     *            Date string to convert
     * @return a Calendar
     * @throws ParseException
     */
    public Calendar StringToCalendar(String dateStr) throws ParseException {
        // The date must be in the following format: yyyy-MM-dd
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Starts at the current time, so a null string returns now instead of failing.
        Calendar dateCal = Calendar.getInstance();
        if (dateStr != null) {
            // The parsed date is midnight at the start of that day in the default time zone. A
            // lenient parse rolls out-of-range months into the next year.
            Date end = dateFormatter.parse(dateStr);
            dateCal.setTime(end);
        }
        return dateCal;
    }
}
