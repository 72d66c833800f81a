/*
 * Stands in for the Restlet library (org.restlet), which no registry here serves: only the members
 * the web application calls.
 */
package org.restlet.data;

import java.util.Date;

/** How a client should present an entity: as an attachment with a file name, date and size. */
public class Disposition {
    private String filename;
    private Date modificationDate;
    private long size = -1;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** The Content-Disposition header value. */
    public String toHeader() {
        return filename == null ? "attachment" : "attachment; filename=\"" + filename.replace("\"", "") + "\"";
    }
}
