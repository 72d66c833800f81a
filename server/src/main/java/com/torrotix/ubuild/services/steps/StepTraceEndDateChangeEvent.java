/*
 * Event type for a step trace's end date changing; listeners tell it apart only by its class.
 */
package com.torrotix.ubuild.services.steps;

import com.torrotix.ubuild.domain.jobtrace.StepTrace;

public class StepTraceEndDateChangeEvent extends StepTraceEvent {
    private static final long serialVersionUID = 1L;
    
    public StepTraceEndDateChangeEvent(StepTrace stepTrace) {
        super(stepTrace);
    }
}
