/*
 * Formats an amount of seconds as colon-separated hours, minutes and seconds, leaving out leading
 * hours and minutes that are zero. A long 3725 gives "1:02:05", 65 gives "1:05", and 5 gives "5".
 * Numbers use the default locale's format. Parsing is not supported.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

@BridgeMethodsAdded
public class DurationFormat extends NumberFormat {
    
    private static final long serialVersionUID = 1L;

    /**
     * The unit is one second, so amounts here are seconds, not milliseconds.
     */
    public static final long SECOND = 1;
    public static final long MINUTE = SECOND * 60;
    public static final long HOUR = MINUTE * 60;
    
    /**
     * @see java.text.NumberFormat#format(double, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(double amt, StringBuffer addTo, FieldPosition fieldPosition) {
        double tmpAmt = amt;
        
        // The cast applies to tmpAmt before the division, so whole hours come from the truncated
        // amount, while the fraction stays in tmpAmt.
        long hours = (long) tmpAmt / HOUR;
        tmpAmt -= hours * HOUR;
        
        long minutes = (long) tmpAmt / MINUTE;
        tmpAmt -= minutes * MINUTE;
        
        double seconds = tmpAmt;
        
        // now format up to fill our duration
        NumberFormat fmt = NumberFormat.getInstance();
        // Once a higher unit is printed, the lower units print even when zero: 3605 gives
        // "1:00:05".
        boolean padd = false;
        
        if (hours > 0) {
            addTo.append(fmt.format(hours) + ":");
            padd = true;
            // The two-digit minimum affects only the fields formatted after this point.
            fmt.setMinimumIntegerDigits(2);
        }
        
        if (minutes > 0 || padd) {
            addTo.append(fmt.format(minutes) + ":");
            padd = true;
            fmt.setMinimumIntegerDigits(2);
        }
        
        // Seconds keep their fraction: 3725.5 gives "1:02:05.5".
        addTo.append(fmt.format(seconds));
        
        return addTo;
    }

    /**
     * @see java.text.NumberFormat#format(long, java.lang.StringBuffer, java.text.FieldPosition)
     */
    @Override
    public StringBuffer format(long amt, StringBuffer addTo, FieldPosition fieldPosition) {
        long tmpAmt = amt;
        
        long hours = tmpAmt / HOUR;
        // Example: 3725 gives hours 1 and a remainder of 125, then minutes 2 and seconds 5.
        tmpAmt %= HOUR;
        
        long minutes = tmpAmt / MINUTE;
        tmpAmt %= MINUTE;
        
        long seconds = tmpAmt;
        
        // now format up to fill our duration
        NumberFormat fmt = NumberFormat.getInstance();
        boolean padd = false;
        
        if (hours > 0) {
            addTo.append(fmt.format(hours) + ":");
            padd = true;
            fmt.setMinimumIntegerDigits(2);
        }
        
        if (minutes > 0 || padd) {
            addTo.append(fmt.format(minutes) + ":");
            padd = true;
            fmt.setMinimumIntegerDigits(2);
        }
        
        addTo.append(fmt.format(seconds));
        
        return addTo;
    }

    /**
     * @see java.text.Format#parse(java.lang.String, java.text.ParsePosition)
     */
    @Override
    public Number parse(String source, ParsePosition position) {
        throw new UnsupportedOperationException("Duration Format does not support parsing");
    }

}
