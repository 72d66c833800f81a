/*
 * Script view of a status: the success, failure and archived flags pass through, and is(name)
 * tests its name.
 */
package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.status.Status;

public class StatusWrapper extends WrapperBase {

    private final Status status;
    
    public StatusWrapper(Status status) {
        super(status);
        this.status = status;
    }
    
    public boolean isSuccess() {
        return status.isSuccess();
    }
    
    public boolean isFailure() {
        return status.isFailure();
    }
    
    public boolean isArchived() {
        return status.isArchived();
    }
    
    /**
     * The comparison is exact and case-sensitive, and a null argument yields false.
     */
    public boolean is(String name) {
        return status.getName().equals(name);
    }
}
