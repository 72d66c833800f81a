package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Models a duration between two times, calculating needed info on demand.
 */
@BridgeMethodsAdded
public class Duration {

    /**
     * Units are milliseconds: HOUR is 3600000 and DAY is 86400000.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    
    
    public static String getString(Date start, Date end) {
        return new Duration(start, end).toString();
    }

    private final static DecimalFormat msFormat = new DecimalFormat("000");

    private final Date start;
    private final Date end;
    private final long duration;

    /**
     * create a Duration object
     * @param start begin time
     * @param end end time, the current time if null
     */
    public Duration(Date start, Date end) {
        if (start == null) {
            throw new IllegalArgumentException("Start date is null");
        }
        
        // Dates are cloned on the way in and out because Date is mutable. A caller changing its
        // Date later does not alter this duration.
        this.start = (Date) start.clone();
        this.end = (end != null) ? (Date) end.clone() : new Date();
        // Not made absolute: an end before start gives a negative duration, unlike the long
        // constructor.
        this.duration = (this.end.getTime() - this.start.getTime());
    }
    
    /**
     * create a Duration object
     * @param duration in milliseconds
     */
    public Duration(long duration) {
        // The sign is dropped, so -5000 and 5000 give the same duration. Start and end stay null
        // here.
        this.duration = Math.abs(duration);
        this.start = null;
        this.end = null;
    }
    
    public Duration(int duration) {
        this((long)duration);
    }
    
    /**
     * the begin time
     * @return starting Date
     */
    public Date getStart() {
        return start == null ? null : (Date) this.start.clone();
    }
    
    /**
     * the end time
     * @return ending Date
     */
    public Date getEnd() {
        return end == null ? null : (Date) this.end.clone();
    }
    
    /**
     * the duration between the two Date values in milis
     * @return the duration in milliseconds
     * 
     * @deprecated Changing name to 'Millis'
     */
    @Deprecated
    public long getMilis() {
        return getMillis();
    }

    /**
     * The duration between the two Date values in millis
     * @return The duration in milliseconds
     */
    public long getMillis() {
        return this.duration;
    }
    
    /**
     * printable version of the time format, HH:MM:SS
     */
    public String toString() {
        String result = null;

        // Hours are not wrapped into days, so 90000000 ms prints as 25:00:00. Each field is padded
        // to at least two digits.
        result = getHours() + ":";
        result += getMinutes() + ":";
        result += getSeconds();

        return result;
    }
    
    /**
     * Get a printable version of the least significant time unit
     * @return string representation
     */
    public String getLeastUnit() {
        return getLeastUnit(false, true);
    }
    
    /**
     * Get a printable version of the least significant time unit
     * @param abbreviated Abbreviated names for units
     * @param showMillis True if millis should be shown
     * @return The string representation of the duration
     */
    public String getLeastUnit(boolean abbreviated, boolean showMillis) {
        long tmpDuration = this.duration;
        StringBuilder sb = new StringBuilder();
        
        // Comparisons are strict, so exactly 86400000 ms prints as 24 hours rather than 1 day. For
        // example, 90061001 ms gives "1 days 1 hours 1 minutes 1.001 seconds " with a trailing
        // space.
        if (tmpDuration > DAY) {
            sb.append(tmpDuration / DAY);
            if (abbreviated) {
                sb.append(" d ");
            }
            else {
                sb.append(" days ");
            }

            tmpDuration = tmpDuration % DAY;
        }
        
        if (tmpDuration > HOUR) {
            sb.append(tmpDuration / HOUR);
            if (abbreviated) {
                sb.append(" h ");
            }
            else {
                sb.append(" hours ");
            }
            
            tmpDuration = tmpDuration % HOUR;
        }
        
        if (tmpDuration > MINUTE) {
            sb.append(tmpDuration / MINUTE);
            if (abbreviated) {
                sb.append(" m ");
            }
            else {
                sb.append(" minutes ");
            }
            
            tmpDuration = tmpDuration % MINUTE;
        }
        
        sb.append(tmpDuration / SECOND);
        tmpDuration = tmpDuration % SECOND;
                
        // append the milliseconds if requested
        if (showMillis) {
            sb.append(".");
            
            // DecimalFormat is not thread-safe and msFormat is shared by all instances, hence the
            // lock. The "000" pattern pads, so 5 ms prints as .005.
            synchronized (msFormat) {
                sb.append(msFormat.format(tmpDuration));
            }
        }
        
        if (abbreviated) {
            sb.append(" s ");
        }
        else {
            sb.append(" seconds ");
        }
        
        return sb.toString();
    }
    

    private String getHours() {
        String result = null;
 
        // Minutes and seconds below use the remainder, so each stays under 60.
        result = String.valueOf((duration / HOUR));
        if (result.length() == 1) {
            result = "0" + result;
        }

        return result;
    }

    private String getMinutes() {
        String result = null;

        result = String.valueOf(((duration % HOUR) / MINUTE));
        if (result.length() == 1) {
            result = "0" + result;
        }

        return result;
    }

    private String getSeconds() {
        String result = null;
        
        result = String.valueOf(((duration % MINUTE) / SECOND));
        if (result.length() == 1) {
            result = "0" + result;
        }

        return result;
    }
}
