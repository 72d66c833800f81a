package com.torrotix.ubuild.domain.currentactivity;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.security.UBuildUser;

/**
 * A named, user-owned set of filter criteria plus an optional grouping. Setters mark it dirty only
 * when a value actually changes.
 */
public class CurrentActivityFilter extends AbstractPersistent {
    // **********************************************************************
    // Class Data
    // **********************************************************************
    
    private static final long serialVersionUID = 1L;
    
    
    // **********************************************************************
    // Instance data
    // **********************************************************************
    
    protected Handle userHandle;
    /**
     * Transient: after deserialization only userHandle remains, and getUser dereferences it again
     * on demand.
     */
    protected transient UBuildUser user;
    protected String name;
    protected CurrentActivityGroupBy groupBy;
    
    protected PersistentArrayList<CurrentActivityFilterCriteria> criteriaList = 
        new PersistentArrayList<CurrentActivityFilterCriteria>();
    
    
    // **********************************************************************
    // Constructors
    // **********************************************************************

    public CurrentActivityFilter(UBuildUser user) {
        setUser(user);
    }
    
    /**
     * Used when restoring; false marks an existing row. The DAO then fills the fields directly
     * without marking the filter dirty.
     */
    protected CurrentActivityFilter(boolean isNew) {
        setNew(isNew);
    }
    
    
    // **********************************************************************
    // Public methods
    // **********************************************************************

    /**
     * Returns the user.  Fetches the User from the database if it has yet to be set locally. 
     * @return the target user.
     */
    public UBuildUser getUser() {
        // Lazy load. With no handle this returns whatever user is set, which is null for a
        // restored filter with no USER_ID.
        if ((userHandle != null) && (user == null)) {
            user = (UBuildUser) userHandle.dereference();
        }
        return user;
    }

    /**
     * Sets the user.
     * @param user the user to set on this filter
     */
    protected void setUser(UBuildUser user) {
        userHandle = Handle.valueOf(user);
        this.user = user;
    }
    
    /**
     * Gets the name of the filter
     * @return the name.
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Sets the name.
     * @param name the value to use.
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.name = name;
            setDirty();
        }
    }

    /**
     * Gets the grouping of the filter
     * @return the groupBy.
     */
    public CurrentActivityGroupBy getGroupBy() {
        return groupBy;
    }
    
    /**
     * Sets the groupBy.
     * @param groupBy the value to use.
     */
    public void setGroupBy(CurrentActivityGroupBy groupBy) {
        if (!ObjectUtil.isEqual(this.groupBy, groupBy)) {
            this.groupBy = groupBy;
            setDirty();
        }
    }
    
    /**
     * Adds the FilterCriteria to the filter
     * @param criteria the criteria to add.
     */
    public void addFilterCriteria(CurrentActivityFilterCriteria criteria) {
        // A criteria owned by a different filter is rejected. One already owned by this filter is
        // accepted again, so adding the same object twice lists it twice.
        if (criteria.getOwner() != null && !criteria.getOwner().equals(this)) {
            throw new IllegalArgumentException("Can not set a peristent dependent " 
                    + "filter criteria of a filter on a different filter. Create a new filter criteria object.");
        }
        criteriaList.add(criteria);
        criteria.setOwner(this);
        setDirty();
    }
    
    /**
     * Removes the criteria from the filter
     * @param criteria the criteria to remove.
     */
    public void removeFilterCriteria(CurrentActivityFilterCriteria criteria) {
        // Dirty only if the criteria was actually in the list.
        if (criteriaList.remove(criteria)) {
            setDirty();
        }
    }
    
    public void clearFilterCriteria() {
        // Clearing an already empty list leaves the filter clean.
        if (!criteriaList.isEmpty()) {
            setDirty();
            criteriaList.clear();
        }
    }
    
    /**
     * This order is the order in which the summary query appends and binds its clauses.
     */
    public CurrentActivityFilterCriteria[] getFilterCriteria() {
        return criteriaList.toArray(
                new CurrentActivityFilterCriteria[criteriaList.size()]);
    }
}
