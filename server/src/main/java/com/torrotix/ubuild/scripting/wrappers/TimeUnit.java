/*
 * Exposes java.util.Calendar field constants through getters; each returns a field number, not an
 * amount of time.
 */
package com.torrotix.ubuild.scripting.wrappers;

import java.util.Calendar;

public class TimeUnit {

    public int getMILLISECOND() {
        return Calendar.MILLISECOND;
    }
    
    public int getSECOND() {
        return Calendar.SECOND;
    }
    
    public int getMINUTE() {
        return Calendar.MINUTE;
    }
    
    /**
     * Calendar.HOUR is the hour-of-morning-or-afternoon field, not HOUR_OF_DAY.
     */
    public int getHOUR() {
        return Calendar.HOUR;
    }
    
    public int getDAY() {
        return Calendar.DAY_OF_MONTH;
    }
    
    public int getMONTH() {
        return Calendar.MONTH;
    }
    
    public int getYEAR() {
        return Calendar.YEAR;
    }
}
