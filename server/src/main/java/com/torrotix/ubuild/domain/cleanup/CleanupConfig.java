package com.torrotix.ubuild.domain.cleanup;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.status.Status;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Domain object for cleanup settings.
 */
public final class CleanupConfig
extends AbstractPersistent
implements Named {
    /**
     * svuid.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * <code>CLEANUP_INACTIVATE</code>: An inactivated build can be reactivated.
     * <code>CleanupType</code>.
     */
    public static final StatusCleanupType CLEANUP_INACTIVATE = 
        new StatusCleanupType("Inactivate", 0, 100);
    
    /**
     * <code>CLEANUP_DELETE</code>: A deleted build cannot be restored.
     * <code>CleanupType</code>.
     */
    public static final StatusCleanupType CLEANUP_DELETE =
        new StatusCleanupType("Delete", 1, 1000);
    
    /**
     * <code>CLEANUP_ARCHIVE</code>: Archives the build.
     * <code>CleanupType</code>.
     */
    public static final StatusCleanupType CLEANUP_ARCHIVE =
        new StatusCleanupType("Archive", 2, 10);
    
    /**
     * <code>CLEANUP_DEACTIVATE_AND_DELETE_LOGS</code>: Deactivates the build
     * and deletes its log files.
     * <code>CleanupType</code>.
     */
    public static final StatusCleanupType CLEANUP_DEACTIVATE_AND_DELETE_LOGS =
        new StatusCleanupType("Deactivate and Delete Logs", 3, 500);
    
    /**
     * Gets a <code>StatusCleanupType[]</code> with all of cleanup types.
     * @return A <code>StatusCleanupType[]</code> containing all possible
     * cleanup types.
     */
    public static StatusCleanupType[] getCleanupTypeArray() {
        // Ordered by descending weight: Delete 1000, Deactivate and Delete Logs 500, Inactivate
        // 100, Archive 10. Keep this order when adding a type, and give each new type a distinct
        // id and weight.
        return new StatusCleanupType[] {
            CLEANUP_DELETE,
            CLEANUP_DEACTIVATE_AND_DELETE_LOGS,
            CLEANUP_INACTIVATE,
            CLEANUP_ARCHIVE, };
    }
    
    /**
     * Gets the <code>CleanupType</code> corresponding to the specified name.
     * @param name The name of the <code>CleanupType</code> to return.
     * @return The <code>CleanupType</code> matching the specified name. If no 
     * such constant exists, then <code>null</code> is returned.
     */
    public static StatusCleanupType getCleanupTypeForName(String name) {
        // The constant's name is the receiver, so a null name matches nothing and falls through to
        // null. Matching is exact and case-sensitive.
        if (CLEANUP_DELETE.getName().equals(name)) {
            return CLEANUP_DELETE;
        }
        else if (CLEANUP_INACTIVATE.getName().equals(name)) {
            return CLEANUP_INACTIVATE;
        }
        else if (CLEANUP_ARCHIVE.getName().equals(name)) {
            return CLEANUP_ARCHIVE;
        }
        else if (CLEANUP_DEACTIVATE_AND_DELETE_LOGS.getName().equals(name)) {
            return CLEANUP_DEACTIVATE_AND_DELETE_LOGS;
        }
        else {
            // An unknown name yields null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }
    
    /**
     * Gets the <code>CleanupType</code> corresponding to the specified id.
     * @param id The id of the <code>CleanupType</code> to return.
     * @return The <code>CleanupType</code> matching the specified id. If no 
     * such constant exists, then <code>null</code> is returned.
     */
    public static StatusCleanupType getCleanupTypeForId(int id) {
        // Ids 0 to 3 are each used once. An id outside that set returns null.
        if (CLEANUP_DELETE.getId() == id) {
            return CLEANUP_DELETE;
        }
        else if (CLEANUP_INACTIVATE.getId() == id) {
            return CLEANUP_INACTIVATE;
        }
        else if (CLEANUP_ARCHIVE.getId() == id) {
            return CLEANUP_ARCHIVE;
        }
        else if (CLEANUP_DEACTIVATE_AND_DELETE_LOGS.getId() == id) {
            return CLEANUP_DEACTIVATE_AND_DELETE_LOGS;
        }
        else {
            return null;
        }
    }
    
    /**
     * Simple class to define what action to perform when cleaning up.
     */
    public static class StatusCleanupType 
    implements Serializable {
        /**
         * svuid.
         */
        private static final long serialVersionUID = 1L;
        /** 
         * The name of this <code>CleanupType</code>. 
         */
        private String name;
        /**
         * The id of this <code>CleanupType</code>. 
         */
        private int id;
        /**
         * Weight to be used to determine which cleanup action has more power.
         */
        private int weight;
        
        /**
         * Initializing constructor.
         * @param name The name of the <code>CleanupType</code>.
         * @param id The id of the <code>CleanupType</code>.
         * @param weight The weight of the <code>CleanupType</code>.
         */
        private StatusCleanupType(String name, int id, int weight) {
            this.name = name;
            this.id = id;
            this.weight = weight;
        }
        
        /**
         * Gets the name of a <code>CleanupType</code>.
         * @return A <code>String</code> containing the name of the 
         * <code>CleanupType</code>.
         */
        public String getName() {
            return name;
        }
        
        /**
         * Gets the id of a <code>CleanupType</code>.
         * @return The id of the <code>CleanupType</code> represented by an int.
         */
        public int getId() {
            return id;
        }
        
        /**
         * Tests if this <code>CleanupType</code> represents less power than the
         * one specified in the parameter.
         * @param cleanupType The type to compare against.
         * @return <code>true</code> if this type has a lower weight than the parameter;
         * <code>false</code> otherwise.
         */
        public boolean isLessThan(StatusCleanupType cleanupType) {
            // Compares weight only. For example, Archive (10) is less than Inactivate (100). A
            // null argument throws NullPointerException.
            return weight < cleanupType.weight;
        }
        
        /**
         * Tests if this <code>CleanupType</code> represents more power than the
         * one specified in the parameter.
         * @param cleanupType The type to compare against.
         * @return <code>true</code> if this type has a higher weight than the parameter;
         * <code>false</code> otherwise.
         */
        public boolean isGreaterThan(StatusCleanupType cleanupType) {
            // Delete (1000) is greater than every other type. Equal weights are neither less nor
            // greater.
            return weight > cleanupType.weight;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Consistent with equals, which compares id only. Name and weight play no part in
            // identity.
            return id;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object object) {
            // Equality is by id alone, so a deserialized copy equals the matching constant. Code
            // should compare with equals or in(), not ==.
            if (object instanceof StatusCleanupType) {
                StatusCleanupType cleanupType = (StatusCleanupType) object;
                return this.id == cleanupType.id;
            }
            else {
                return false;
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return getName();
        }
        
        /**
         * Checks if this cleanup action is in the array defined 
         * as the parameter. 
         * @param types Array of types to test.
         * @return <code>true</code> if this type can be found in the parameter;
         * <code>false</code> otherwise.
         */
        public boolean in(StatusCleanupType ...types) {
            // A null varargs array counts as no match rather than an error.
            if (types == null) {
                return false;
            }
            
            // Null elements are skipped harmlessly, because equals returns false for null through
            // the instanceof test.
            for (StatusCleanupType type : types) {
                if (this.equals(type)) {
                    return true;
                }
            }
            
            return false;
        }
        
    }
        
    /** Helper class for setting up cleanup settings per status. */
    protected static class StatusSettings
    extends AbstractPersistentDependent {
        /**
         * Serial version UID.
         */
        private static final long serialVersionUID = -3703312553617769748L;
        /** How long to keep each status by the date it finished. */
        private Integer expirationDays = null;
        /** The count of most recent builds of each status to keep regardless of their date. */
        private Integer protectMostRecent = null;
        /** The cleanup action to perform for the status. */
        private StatusCleanupType cleanupType = CLEANUP_INACTIVATE;
        
        /** Default constructor. */
        public StatusSettings() {
            
        }   // end constructor
        
        /** Helper constructor. */
        protected StatusSettings(Integer expirationDays, Integer protectMostRecent, StatusCleanupType cleanupType) {
            // The null values for days and count are kept as given and mean "not set". The getters
            // report these as Integer.MAX_VALUE.
            this.expirationDays = expirationDays;
            this.protectMostRecent = protectMostRecent;
            // A null type keeps the Inactivate default. setCleanupType does not have this guard.
            if (cleanupType != null) {
                this.cleanupType = cleanupType;
            }
        }   // end constructor
        
        /**
         * @return Returns the expiration days or <code>Integer.MAX_VALUE</code> 
         * if none is specified.
         */
        public Integer getExpirationDays() {
            // An unset value reads as Integer.MAX_VALUE, so callers never see null from this
            // getter.
            return (expirationDays == null) ? Integer.MAX_VALUE : expirationDays;
        }   // end method getExpirationDays()
        
        /** Sets the expiration days. Null to clear the current setting. */
        public void setExpirationDays(Integer expirationDays) {
            if (!ObjectUtil.isEqual(this.expirationDays, expirationDays)) {
                // The owner is marked dirty only when the value actually changes.
                // ObjectUtil.isEqual handles a null on either side.
                setDirty();
                this.expirationDays = expirationDays;
            }
        }   // end method setExpirationDays()
        
        /**
         * @return Returns the protect most recent count or <code>Integer.MAX_VALUE</code> 
         * if none is specified.
         */
        public Integer getProtectMostRecent() {
            // An unset count reads as Integer.MAX_VALUE.
            return (protectMostRecent == null) ? Integer.MAX_VALUE : protectMostRecent;
        }   // end method getProtectMostRecent()
        
        /** Sets the protect most recent count. Null to clear the current setting. */
        public void setProtectMostRecent(Integer protectMostRecent) {
            if (!ObjectUtil.isEqual(this.protectMostRecent, protectMostRecent)) {
                setDirty();
                this.protectMostRecent = protectMostRecent;
            }
        }   // end method setProtectMostRecent()
        
        /**
         * @return Returns the cleanup type.
         */
        public StatusCleanupType getCleanupType() {
            return cleanupType;
        }   // end method getCleanupType()

        public void setCleanupType(StatusCleanupType cleanupType) {
            // Unlike the helper constructor, this stores null as given. A removed type therefore
            // reads back as null, not as Inactivate.
            if (!ObjectUtil.isEqual(this.cleanupType, cleanupType)) {
                setDirty();
                this.cleanupType = cleanupType;
            }
        }   // end method setCleanupType()
        
        /** Duplicates the content. */
        public StatusSettings duplicate() {
            // Builds a copy with the raw fields, so unset values stay null and are not turned into
            // Integer.MAX_VALUE. The copy is created without an owner.
            return new StatusSettings(expirationDays, protectMostRecent, cleanupType);
        }   // end method duplicate()
    }   // end class StatusSettings
    
    /** The name of this cleanup. */
    protected String name = null;
    
    /** The default base {@link StatusSettings}. */
    protected StatusSettings baseSettings = new StatusSettings();
    
    /** The default deactive {@link BuildStatus} {@link StatusSettings}. */
    protected StatusSettings deactiveSettings = new StatusSettings();
    
    /** Map of status {@link Handle}s to {@link StatusSettings}. */
    protected Map<Handle, StatusSettings> statusHandle2settings = new HashMap<Handle, StatusSettings>();
    
    /** Number of days to keep miscellaneous job history. */
    protected int miscJobExpire = Integer.MAX_VALUE;
    
    /** Number of days to keep build requests.  */
    protected int buildRequestExpire = Integer.MAX_VALUE;
    
    /**
     * Default constructor.
     */
    public CleanupConfig() {
        // A plain instance. duplicate() uses this constructor to produce its unmanaged copy.
        super();
    }   // end constructor
    
    /** 
     * Factory constructor.
     * @param isNew Whether or not this is a new instance.
     */
    CleanupConfig(boolean isNew) {
        // Package-private constructor for the factory and persistence layer. isNew is passed to
        // AbstractPersistent.
        super(isNew);
    }   // end constructor

    /**
     * @return Returns the name.
     */
    @Override
    public String getName() {
        return name;
    }   // end method getName()
    
    /** 
     * Sets the name.
     * @param name The name to set.
     */
    @Override
    public void setName(String name) {
        // Null-safe comparison. Setting the same name, including null to null, does not mark the
        // config dirty.
        if (this.name == null ? 
                name != null : !this.name.equals(name)) {
            setDirty();
            this.name = name;
        }
    }   // end method setName()

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        // A null name produces "Run automated null" through string concatenation. This text is
        // also stored as the description column.
        return "Run automated " + getName();
    }   // end method getDescription()
    
    /**
     * Sets the expiration for a given status. These values are considered in 
     * the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param status The status for the expiration.
     * @param expiration The expiration to set in days.
     */
    public void setStatusExpiration(Status status, int expiration) {
        // A status with no settings yet gets a new entry created and stored here.
        StatusSettings ss = getSettingsForStatus(status);
        ss.setExpirationDays(expiration);
        // The config is marked dirty on every call, even when the stored value is unchanged.
        setDirty();
    }   // end method setStatusExpiration()
    
    
    /**
     * Removes any set expiration for a given status.
     * @param status The status for the expiration.
     */
    public void removeStatusExpiration(Status status) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setExpirationDays(null);
        setDirty();
    }   // end method removeStatusExpiration()
    
    
    /**
     * Gets the expiration for a given status.
     * @param status The status for the expiration.
     * @return The expiration for the given status in days.
     */
    public int getStatusExpiration(Status status) {
        // The Integer.MAX_VALUE default matches the value getExpirationDays reports when the
        // expiration is unset.
        int result = Integer.MAX_VALUE;
        
        // Even a read inserts an empty StatusSettings for a status that has none, which grows the
        // map.
        StatusSettings ss = getSettingsForStatus(status);
        Integer expirationInt = ss.getExpirationDays();
        if (expirationInt != null) {
            result = expirationInt;
        }

        return result;
    }   // end method getStatusExpiration()
    
    
    /**
     * Sets the minimum number of recent statuses to keep for a given status. These 
     * values are considered in the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param status The status of interest.
     * @param minKeep The minimum to keep in number of builds.
     */
    public void setStatusMinKeep(Status status, int minKeep) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setProtectMostRecent(minKeep);
        setDirty();
    }   // end method setStatusMinKeep()
    
    
    /**
     * Removes any set minimum number of recent statuses to keep for a given status.
     * @param status The status of interest.
     */
    public void removeStatusMinKeep(Status status) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setProtectMostRecent(null);
        setDirty();
    }   // end method removeStatusMinKeep()
    
    
    /**
     * Gets the minimum number of recent statuses (by date) to keep from a given status.
     * @param status The status of interest.
     * @return The minimum to keep in number of builds.
     */
    public int getStatusMinKeep(Status status) {
        int result = Integer.MAX_VALUE; 

        // As with expiration, reading the count creates settings for an unseen status.
        StatusSettings ss = getSettingsForStatus(status);
        Integer minKeepInt = ss.getProtectMostRecent();
        if (minKeepInt != null) {
            result = minKeepInt;
        }
        
        return result;
    }   // end method getStatusMinKeep()
    
    /**
     * Sets the cleanup type for a given status. These values are considered in 
     * the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param status The status for the cleanup type.
     * @param cleanupType The cleanup type to set.
     */
    public void setStatusCleanupType(Status status, StatusCleanupType cleanupType) {
        StatusSettings ss = getSettingsForStatus(status);
        ss.setCleanupType(cleanupType);
        setDirty();
    }   // end method setStatusCleanupType()
    
    /**
     * Removes any set cleanup type for a given status.
     * @param status The status for the cleanup type.
     */
    public void removeStatusCleanupType(Status status) {
        StatusSettings ss = getSettingsForStatus(status);
        // Stores null rather than the Inactivate default, so getStatusCleanupType returns null for
        // this status afterwards.
        ss.setCleanupType(null);
        setDirty();
    }   // end method removeStatusCleanupType()
    
    /**
     * Gets the cleanup type for a given status. These values are 
     * considered in the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param status The status for the cleanup type.
     * @return cleanupType The cleanup type.
     */
    public StatusCleanupType getStatusCleanupType(Status status) {
        // May return null after removeStatusCleanupType. Otherwise it returns Inactivate until a
        // type is set.
        StatusSettings ss = getSettingsForStatus(status);
        return ss.getCleanupType();
    }   // end method getStatusCleanupType()
    
    /**
     * Sets the expiration for the base status. These values are considered 
     * in the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param expiration The expiration to set in days.
     */
    public void setBaseExpiration(int expiration) {
        // Base and deactive settings live in their own fields, not in the per-status map, so they
        // are never created lazily.
        baseSettings.setExpirationDays(expiration);
        setDirty();
    }   // end method setBaseExpiration()
    
    
    /**
     * @return Returns the expiration for the base status.
     */
    public int getBaseExpiration() {
        int result = Integer.MAX_VALUE;
        
        Integer expirationInt = baseSettings.getExpirationDays();
        if (expirationInt != null) {
            result = expirationInt;
        }

        return result;
    }   // end method getBaseExpiration()
    
    
    /**
     * Sets the minimum number of most recent builds to keep from being cleaned up for the
     * base status. These values are considered in the triggering of the cleanup 
     * {@link BuiltInQuartzRunner}.
     * @param minKeep The minimum to keep in number of builds.
     */
    public void setBaseMinKeep(int minKeep) {
        baseSettings.setProtectMostRecent(minKeep);
        setDirty();
    }   // end method setBaseMinKeep()
    
    
    /**
     * Gets the minimum number of most recent build to keep from being cleaned up for the
     * base status.
     * @return The minimum to keep in number of builds.
     */
    public int getBaseMinKeep() {
        int result = Integer.MAX_VALUE; 

        Integer minKeepInt = baseSettings.getProtectMostRecent();
        if (minKeepInt != null) {
            result = minKeepInt;
        }
        
        return result;
    }   // end method getBaseMinKeep()
    
    /**
     * Sets the cleanup type for the base status. These values are considered in 
     * the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param cleanupType The cleanup type to set.
     */
    public void setBaseCleanupType(StatusCleanupType cleanupType) {
        // Unlike the per-status variant, this accepts null, and getBaseCleanupType then returns
        // null.
        baseSettings.setCleanupType(cleanupType);
        setDirty();
    }   // end method setBaseCleanupType()
    
    /**
     * Gets the cleanup type for the base status. These values are 
     * considered in the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @return cleanupType The cleanup type.
     */
    public StatusCleanupType getBaseCleanupType() {
        return baseSettings.getCleanupType();
    }   // end method getBaseCleanupType()
    
    /**
     * Sets the expiration for the deactive {@link BuildStatus}. These values 
     * are considered in the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param expiration The expiration to set in days.
     */
    public void setDeactiveExpiration(int expiration) {
        deactiveSettings.setExpirationDays(expiration);
        setDirty();
    }   // end method setDeactiveExpiration()
    
    
    /**
     * @return Returns the expiration for the deactive {@link BuildStatus}.
     */
    public int getDeactiveExpiration() {
        int result = Integer.MAX_VALUE;
        
        Integer expirationInt = deactiveSettings.getExpirationDays();
        if (expirationInt != null) {
            result = expirationInt;
        }

        return result;
    }   // end method getDeactiveExpiration()
    
    
    /**
     * Sets the minimum number of most recent builds to keep from being cleaned up for the
     * deactive statuses. These values are considered in the triggering of the cleanup 
     * {@link BuiltInQuartzRunner}.
     * @param minKeep The minimum to keep in number of builds.
     */
    public void setDeactiveMinKeep(int minKeep) {
        deactiveSettings.setProtectMostRecent(minKeep);
        setDirty();
    }   // end method setDeactiveMinKeep()
    
    
    /**
     * Gets the minimum number of most recent build to keep from being cleaned up for the
     * deactive statuses.
     * @return The minimum to keep in number of builds.
     */
    public int getDeactiveMinKeep() {
        int result = Integer.MAX_VALUE; 

        Integer minKeepInt = deactiveSettings.getProtectMostRecent();
        if (minKeepInt != null) {
            result = minKeepInt;
        }
        
        return result;
    }   // end method getDeactiveMinKeep()
    
    /**
     * Sets the cleanup type for a deactive status. These values are considered in 
     * the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @param cleanupType The cleanup type to set.
     */
    public void setDeactiveCleanupType(StatusCleanupType cleanupType) {
        deactiveSettings.setCleanupType(cleanupType);
        setDirty();
    }   // end method setDeactiveCleanupType()
    
    /**
     * Gets the cleanup type for a deactive status. These values are 
     * considered in the triggering of the cleanup {@link BuiltInQuartzRunner}.
     * @return The cleanup type.
     */
    public StatusCleanupType getDeactiveCleanupType() {
        return deactiveSettings.getCleanupType();
    }   // end method getDeactiveCleanupType()
    
    /**
     * Set expiration for miscellaneous jobs.
     * @param miscJobExpire Number of days to keep miscellaneous job history.
     */
    public void setMiscExpire(int miscJobExpire) {
        // Plain int comparison. Integer.MAX_VALUE is the default.
        if (miscJobExpire != this.miscJobExpire) {
            setDirty();
            this.miscJobExpire = miscJobExpire;
        }
    }   // end method setMiscExpire()
    
    /**
     * Get expiration for miscellaneous jobs.
     * @return miscJobExpire Number of days to keep miscellaneous job history.
     */
    public int getMiscExpire() {
        return miscJobExpire;
    }   // end method getMiscExpire()
    
    /**
     * Set expiration for build requests.
     * @param buildRequestExpire Number of days to keep build requests.
     */
    public void setBuildRequestExpire(int buildRequestExpire) {
        if (buildRequestExpire != this.buildRequestExpire) {
            setDirty();
            this.buildRequestExpire = buildRequestExpire;
        }
    }   // end method setBuildRequestExpire()
    
    /**
     * Get expiration for build requests.
     * @return buildRequestExpire Number of days to keep build requests.
     */
    public int getBuildRequestExpire() {
        return buildRequestExpire;
    }   // end method getBuildRequestExpire()
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String s = new String("CleanupConfig [");
        s += "\n]";
        return s;
    }   // end method toString()

    /**
     * Creates an unmanaged instance duplicating the settings in this config.
     */
    public CleanupConfig duplicate() {
        // The new config starts with a default name. The base and deactive settings, the per-status
        // map and the two expire values are copied below.
        CleanupConfig dupe = new CleanupConfig();
        dupe.baseSettings = baseSettings.duplicate();
        dupe.deactiveSettings = deactiveSettings.duplicate();

        // Handle keys are shared between original and copy. Each value is duplicated, so later
        // edits to one config's StatusSettings do not affect the other.
        Iterator<Map.Entry<Handle, StatusSettings>> itr = statusHandle2settings.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Handle, StatusSettings> entry = itr.next();
            StatusSettings ss = entry.getValue();

            dupe.statusHandle2settings.put(entry.getKey(), ss.duplicate());
        }

        // On the fresh copy, these setters mark it dirty only when the value differs from the
        // Integer.MAX_VALUE default.
        dupe.setMiscExpire(getMiscExpire());
        dupe.setBuildRequestExpire(getBuildRequestExpire());

        return dupe;
    }   // end method duplicate()

    
    /** Helper method to get the {@link StatusSettings} for a given status. */
    private synchronized StatusSettings getSettingsForStatus(Status status) {
        // Fails fast with a message rather than letting Handle.valueOf receive null.
        if (status == null) {
            throw new NullPointerException("Status must be specified");
        }

        return getSettingsForStatus(Handle.valueOf(status));
    }   // end method getSettingsForStatus()
    
    
    /** Helper method to get the {@link StatusSettings} for a given status. */
    private synchronized StatusSettings getSettingsForStatus(Handle statusHandle) {
        // Synchronized so that two threads asking for the same new status share one StatusSettings
        // instead of each storing its own.
        StatusSettings result = statusHandle2settings.get(statusHandle);
        if (result == null) {
            result = new StatusSettings();
            // The owner is set before the map insert, so every stored entry is linked to this
            // config.
            result.setOwner(this);
            statusHandle2settings.put(statusHandle, result);
        }   // end if there are not any settings yet
        
        return result;
    }   // end method getSettingsForStatus()
}   // end class CleanupConfig
