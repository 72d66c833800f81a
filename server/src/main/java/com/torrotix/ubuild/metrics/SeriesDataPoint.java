/*
 * Serializable point in a named or unnamed series, holding a numeric value and a day; the Date is
 * cloned on the way in and out.
 */
package com.torrotix.ubuild.metrics;

import java.io.Serializable;
import java.util.Date;

public class SeriesDataPoint implements Serializable {

    private static final long serialVersionUID = -8240120177711334499L;

    private String seriesName = null;
    private Long value = null;
    private Date date = null;

    /**
     * Resolves to the (String, long, Date) constructor with a null series name, since that is the
     * only three-argument one; Long.valueOf here is unboxed again by that call.
     */
    public SeriesDataPoint(long value, Date day) {
        this(null, Long.valueOf(value), day);
    }
    
    /**
     * value is stored as given, so it may be null.
     */
    public SeriesDataPoint(Long value, Date day) {
        this.value = value;
        this.date = day == null ? null : (Date) day.clone();
    }
    
    public SeriesDataPoint(String seriesName, long value, Date day) {
        this.value = value;
        this.date = day == null ? null : (Date) day.clone();
        this.seriesName = seriesName;
    }

    public Long getValue() {
        return value;
    }

    public Date getDay() {
        return date == null ? null : (Date) date.clone();
    }

    public String getSeriesName() {
        return seriesName;
    }
}
