/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

/** A call's response: status and entity. */
public class Response {
    private Status status = Status.SUCCESS_OK;
    private Representation entity;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setStatus(Status status, String description) {
        this.status = new Status(status.getCode(), description);
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }
}
