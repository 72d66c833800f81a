/*
 * Serializable hook a step calls with its final job status.
 */
package com.torrotix.ubuild.step;

import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.io.Serializable;

public interface StepExecutionCallback extends Serializable {
    
    void executionComplete(JobStatusEnum status);

}
