/*
 * Reads and writes the current job's workspace date, which is kept as a string job property under
 * PROPERTY_NAME. Setters format the Date with DATE_FORMAT, store it on the job trace and commit
 * any open unit of work. Getters read the string back and parse it with DateParser, returning null
 * when the property was never set. The variants without a job trace argument take it from the
 * current context and throw if there is none.
 */
package com.torrotix.ubuild.runtime.scripting.properties;

import com.torrotix.integration.origami.commons.util.Check;
import com.torrotix.commons.web.util.DateParser;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.JobTraceLookup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkspaceDate {

    public static final String PROPERTY_NAME = "workspace.date";
    
    /**
     * This pattern is used only for writing. Reading goes through DateParser, so a stored string
     * must be in a form DateParser accepts.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SZ";

    public static Date getDate() {
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        
        if (jobTrace == null) {
            throw new RuntimeException(
                    "No job in the current context to get the workspace "
                    + "date from.");
        }
        
        return getDate(jobTrace);
    }
    
    public static Date getDate(JobTrace jobTrace) {
        Check.nonNull(jobTrace, "job trace");
        
        Date workspaceDate = null;
        
        // A missing property gives null rather than an error, so callers must handle a job that
        // has no workspace date.
        String formattedDate = jobTrace.getProperty(PROPERTY_NAME);
        
        if (formattedDate != null) {
            workspaceDate = parseWorkspaceDate(formattedDate);
        }
        
        return workspaceDate;
    }
    
    public static Object get() {
        return getDate();
    }
    
    public static void setDate(Date date) {
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        
        if (jobTrace == null) {
            throw new RuntimeException("No job in the current context to set "
                    + "the workspace date on.");
        }
        
        setDate(date, jobTrace);
    }
    
    public static void setDate(Date date, JobTrace jobTrace) {
        Check.nonNull(date, "workspace date");
        Check.nonNull(jobTrace, "job trace");
        
        String formattedDate = formatWorkspaceDate(date);
        
        jobTrace.setProperty(PROPERTY_NAME, formattedDate);
        
        // The commit makes the new date persistent as soon as it is set. A PersistenceException
        // from the commit is rethrown unchecked, so the method needs no throws clause.
        if (UnitOfWork.hasCurrent()) {
            try {
                UnitOfWork.getCurrent().commit();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * Convert a workspace date to a string that can be used 
     * to match a workspace date.
     * @param workspaceDate to format
     * @return the string workspace date
     */
    public static String formatWorkspaceDate(Date workspaceDate) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared across
        // threads, which that class does not support.
        DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        
        String formattedDate = formatter.format(workspaceDate);
        
        return formattedDate;
    }

    /**
     * Parse a String workspace date into a Date object
     * @param formattedDate workspace date to parse
     * @return the Date object, or null if the provided 
     *  workspace date was null
     */
    public static Date parseWorkspaceDate(String formattedDate) {
        Date workspaceDate = null;
        
        if (formattedDate != null) {
            try {
                DateParser parser = new DateParser();
                workspaceDate = parser.parseDate(formattedDate);
            }
            catch (IllegalArgumentException e) {
                // A string that cannot be parsed comes out as an unchecked RuntimeException
                // wrapping the parser's error.
                throw new RuntimeException(e);
            }
        }
        
        return workspaceDate;
    }
    
    private WorkspaceDate() {
    }
}
