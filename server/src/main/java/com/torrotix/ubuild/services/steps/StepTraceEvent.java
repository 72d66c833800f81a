/*
 * Base event for step trace changes: the trace travels as the event source, and the moment the
 * event object is built is kept as its date.
 */
package com.torrotix.ubuild.services.steps;

import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.services.event.SerializableSourceEventObject;

import java.util.Date;

public class StepTraceEvent extends SerializableSourceEventObject {
    private static final long serialVersionUID = 1L;
    private Date date = new Date();

    public StepTraceEvent(StepTrace stepTrace) {
        super(stepTrace);
    }

    public StepTrace getStepTrace() {
        return (StepTrace) getSource();
    }

    public Date getDate() {
        // Returns a copy so callers cannot change the stored timestamp.
        return (Date) date.clone();
    }
}
