/*
 * Mutable set of options for starting a workflow: whether it may be rescheduled and after how many
 * minutes, and whether the start is a recovery or a restart. Defaults are all false, with a
 * 10-minute offset. Workflow recovery sets recover and reschedulable and lowers the offset to 2.
 */
package com.torrotix.ubuild.services.workflow;

public class WorkflowExecutionParameters {
    
    private boolean reschedulable;
    private int rescheduleMinutesOffset;
    private boolean recover;
    private boolean restart;
    
    public WorkflowExecutionParameters() {
        reschedulable = false;
        rescheduleMinutesOffset = 10;
        recover = false;
        restart = false;
    }

    public boolean isReschedulable() {
        return reschedulable;
    }

    public void setReschedulable(boolean reschedulable) {
        this.reschedulable = reschedulable;
    }
    
    public int getRescheduleMinutesOffset() {
        return rescheduleMinutesOffset;
    }
    
    /**
     * No validation: zero or negative minutes are stored as given.
     */
    public void setRescheduleMinutesOffset(int rescheduleMinutesOffset) {
        this.rescheduleMinutesOffset = rescheduleMinutesOffset;
    }

    public boolean isRecover() {
        return recover;
    }

    public void setRecover(boolean recover) {
        this.recover = recover;
    }

    public boolean isRestart() {
        return restart;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }
}
