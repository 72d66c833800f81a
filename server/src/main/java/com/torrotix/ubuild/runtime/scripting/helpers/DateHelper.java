/*
 * Builds date parsers and formatters from the current user's preferences: a short date pattern, a
 * 24-hour flag and a time zone. Each call looks the user up again through UBuildUserFactory and
 * creates a new formatter. Nothing is cached in the singleton, so a formatter reflects the
 * preferences at the moment it was made. Without a user or a stored pattern, the methods fall back
 * to locale default styles or fixed patterns, 12-hour time and the JVM default zone. The static
 * toDate and toString use only a pattern the caller supplies.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateHelper {
    private static final DateHelper instance = new DateHelper();
    
    public static Date toDate(String date, String format) {
        Date result = null;
        try {
            // An unparseable string yields null rather than an exception, so callers must check
            // the result.
            result = new SimpleDateFormat(format).parse(date);
        }
        catch (ParseException pe) {
            // always ignore
        }
        return result;
    }
    
    public static String toString(Date date, String format) {
        DateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }
    
    public static DateHelper getInstance() {
        return instance;
    }
    
    private DateHelper() {
    }
    
    public DateFormat getShortDateTimeFormat() {
        // Locale default, kept only when the user has no short date pattern.
        DateFormat shortDateFormat =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        
        // construct the format
        String shortDateFormatString = getShortDateFormatString();
        if (shortDateFormatString != null) {
            // For example, a stored pattern of MM/dd/yy with 12-hour time becomes MM/dd/yy hh:mm
            // a.
            shortDateFormatString += getUse24HourTime() ?
                " HH:mm" :
                " hh:mm a";
                
           shortDateFormat = new SimpleDateFormat(shortDateFormatString);
        }
        
        // The zone is applied to both the fallback and the custom formatter.
        shortDateFormat.setTimeZone(getTimezone());
        
        return shortDateFormat;
    }

    public String getLongDateTimeFormatString() {
        String timePortion =
            (getUse24HourTime() ?
                    "HH:mm:ss" :
                    "h:mm:ss a") +
                " z";
        
        String dateFormatString;
        String shortDateFormatString = getShortDateFormatString();
        
        if (shortDateFormatString != null) {
            // Widens the first run of two or more y to four and turns slashes into dashes, so
            // MM/dd/yy becomes MM-dd-yyyy. With 24-hour time the whole pattern is then MM-dd-yyyy
            // HH:mm:ss z.
            dateFormatString = shortDateFormatString.replaceFirst("y{2,}", "yyyy")
                    .replace('/', '-');
        }
        else {
            // Without a stored pattern, the full result in 12-hour mode is yyyy-MM-dd h:mm:ss a z.
            dateFormatString = "yyyy-MM-dd";
        }
        
        return dateFormatString + " " + timePortion;
    }
    
    public DateFormat getLongDateTimeFormat() {
        String format = getLongDateTimeFormatString();
        
        DateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(getTimezone());
        return formatter;
    }
    
    /**
     * This method returns a date formatter for date and time based on the
     * preferences of the current user.
     * @return the date format
     */
    public DateFormat getUserDateFormat() {
        DateFormat formater;
        String shortDateFormatString = getShortDateFormatString();
        if (shortDateFormatString != null) {
            String time = getUse24HourTime() ? "HH:mm" : "hh:mm a";
            formater = new SimpleDateFormat(shortDateFormatString + " " + time);
        }
        else {
            // Fallback uses the locale's default date and time styles.
            formater = DateFormat.getDateTimeInstance();
        }
        
        formater.setTimeZone(getTimezone());
        return formater;
    }
    
    /**
     * This method returns the date format based on the current user's preference.
     * @return the date format
     */
    public DateFormat getShortDateFormat() {
        DateFormat result = DateFormat.getDateInstance(DateFormat.SHORT);
        String format = getShortDateFormatString();
        
        if (format != null) {
            result = new SimpleDateFormat(format);
        }
        
        result.setTimeZone(getTimezone());
        return result;
    }

    public TimeZone getTimezone() {
        TimeZone preferedTimezone;
        try {
            preferedTimezone = UBuildUserFactory.getTimeZone();
        }
        catch (PersistenceException e) {
            // Persistence failures are rethrown unchecked so that the formatter getters keep plain
            // signatures.
            throw new PersistenceRuntimeException(e);
        }
        if (preferedTimezone == null) {
            // A null zone from the factory falls back to the JVM default.
            preferedTimezone = TimeZone.getDefault();
        }
        
        return preferedTimezone;
    }
    
    protected boolean getUse24HourTime() {
        // get the user's date/time preferences
        UBuildUser user = getUser();
        if (user != null) {
            Boolean use24HourTime = user.getUse24HourTime();
            if (use24HourTime != null) {
                return use24HourTime.booleanValue();
            }
        }
        
        // A missing user or an unset preference means 12-hour time.
        return false;
    }
    
    protected String getShortDateFormatString() {
        UBuildUser user = getUser();
        if (user != null) {
            return user.getShortDateFormat();
        }
        
        // Null tells every caller to use its fallback format.
        return null;
    }
    
    protected UBuildUser getUser() {
        try {
            // May be null; both preference getters handle that case.
            UBuildUser user = UBuildUserFactory.getCurrent();
            return user;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
}
