package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Collects audit records for a unit of work and stores them in the auditing fact table.
 */
public class AuditUnitOfWork
        implements Serializable {
    //******************************************************************************************
    // STATIC VARIABLES
    //******************************************************************************************
    /** Automatically generated serial version ID */
    private static final long serialVersionUID = 1L;

    /** Singleton log object */
    private static final Logger log = Logger.getLogger(AuditUnitOfWork.class);

    //******************************************************************************************
    // INSTANCE VARIABLES
    //******************************************************************************************
    /** An automatically generated ID that is set after being written to the database */
    protected Long id = null;

    /** The name of the user that is associated with this unit of work. */
    protected String userName = null;

    /** The time that the unit of work was created */
    protected Date time = null;

    /**
     * Pending audit rows; emptied by every store() call.
     */
    protected ValuesList valuesList = new ValuesList();

    //******************************************************************************************
    // CONSTRUCTORS
    //******************************************************************************************
    public AuditUnitOfWork(UBuildUser user) {
        // With no user, userName stays null.
        if (user != null) {
            this.userName = user.getName();
        }

        this.time = new Date();
    }

    //******************************************************************************************
    // PUBLIC METHODS
    //******************************************************************************************
    /**
     * @return An automatically generated ID that is set after being written to the database.
     */
    public Long getId() {
        return id;
    }

    /**
     * @return The time that the unit of work was created.
     */
    public Date getTime() {
        // Clones so callers cannot change the stored time through the returned Date.
        return (time == null) ? null : (Date) (time.clone());
    }

    /**
     * Sets the time
     * @param time  The time to set.
     */
    public void setTime(Date time) {
        this.time = (time == null) ? null : (Date) (time.clone());
    }

    /**
     * @return The name of the user that is associated with this unit of work.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set's the user's name.
     * @param userName The name of the user.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void addAuditRecord(Values values) {
        this.valuesList.add(values);
    }

    public ValuesList getAuditRecords() {
        // Returns a new list object so callers do not hold the pending list itself.
        return new ValuesList(valuesList);
    }

    /**
     * Any failure is logged and swallowed; the pending rows are dropped either way.
     */
    public void store() {
        try {
            UReportConfiguration uReportConfig = UReportConfiguration.getInstance();
            FactTableFactory factTableFactory = uReportConfig.getFactTableFactory();
            // Looks up the fact table by this fixed name, which may return null.
            FactTable factTable = factTableFactory.getFactTable(AuditConstants.AUDIT_FACT_TABLE_NAME);

            if (factTable == null) {
                log.error("No auditing table found for storing reporting data");
            }
            else {
                try {
                    factTable.createFacts(valuesList);
                }
                catch (Exception e) {
                    log.error("Error inserting auditing data", e);
                }
            }
        }
        finally {
            // Runs even when the lookup throws, so rows are never sent twice and never kept after
            // a failed store.
            valuesList.clear();
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        
        // Exact class match, so a subclass instance never equals this class.
        if ((o == null) || (!getClass().equals(o.getClass()))) {
            // we either have a null-reference or we have a class mismatch
            result = false;
        }
        else {
            // Before an ID is set only the same instance is equal; after saving, any instance with
            // the same ID is.
            if (id == null) {
                // if this object hasn't been saved yet (no ID), then use object identity.
                result = super.equals(o);
            }
            else {
                // equality criteria:
                //   * Same class
                //   * ID's are equal.
                AuditUnitOfWork compare = (AuditUnitOfWork)o;
                result = id.equals(compare.id);
            }
        }
        return result;
    }

    /**
     * This method must be implemented because {@link #equals(Object)} is implemented.
     */
    @Override
    public int hashCode() {
        // The hash changes once an ID is assigned, so do not keep an unsaved instance in a
        // hash-based set or map across saving.
        if (id == null) {
            // if there is no ID yet, return the result of hashCode() on super (object identity)
            return super.hashCode();
        }

        // The hash code algorithm is this:
        //   take hash code of the ID
        //   XOR it with the hash code of this class
        return id.hashCode() ^ getClass().hashCode();
    }

    public void auditNewObjects(List<Persistent> newObjectList) {
        for (Persistent persistent : newObjectList) {
            if (isAudited(persistent)) {
                // TODO: determine the type
                // TODO: create an audit record
                // TODO: convert to use SQL updates

            }
        }
    }

    public void auditUpdatedObjects(List<Persistent> updatedObjectList,
            Map<Object, Object[]> originalStateMap) {
        // TODO walk over each object and check to see if there is a change and then
        // provide a text delta form.
    }

    public void auditDeletedObjects(List<Persistent> deletedObjectList) {
        // TODO: convert to use SQL delete
    }

    /* condition for auditing */
    private boolean isAudited(Persistent persistent) {
        // TODO: move functionality into the various objects
        return false;
    }
}
