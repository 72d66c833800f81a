/*
 * Stand-in for the maker's licence metric library (package com.ibm.license.metric), which no public
 * registry serves. It writes each metric as one line of text to rotating files.
 */
package com.ibm.license.metric;

import java.util.Date;

/**
 * One measured value at one time.
 */
public class Metric {
    final String type;
    final int value;
    final Date time;

    public Metric(String type, int value, Date time) {
        this.type = type;
        this.value = value;
        this.time = new Date(time.getTime());
    }
}
