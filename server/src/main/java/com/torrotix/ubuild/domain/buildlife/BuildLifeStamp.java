/*
 * A stamp value recorded with the time it was set and an origin describing who or what set it,
 * held as a dependent persistent object. The first constructor validates its input and uses the
 * current time; the restore constructor takes all three values as given without validation. Dates
 * are copied on the way in through setStampDate and on the way out, so the stored time cannot be
 * changed through a shared reference.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import java.util.Date;

public class BuildLifeStamp extends AbstractPersistentDependent {
    private static final long serialVersionUID = 4272406632845321197L;
    
    protected String stampValue;
    protected Date stampDate;
    protected BuildLifeStampOrigin origin;
    
    /**
     * Constructor.
     * @param stampValue String stamp value, can not be null or empty.
     * @param origin BuildLifeStampOrigin, stamp can not be null. 
     */
    protected BuildLifeStamp(String stampValue, BuildLifeStampOrigin origin) {
        // Values StringUtil.isEmpty reports as empty are rejected here and a null origin next;
        // both throw IllegalArgumentException before any field is set.
        if (StringUtil.isEmpty(stampValue)) {
            throw new IllegalArgumentException(
                "Build life stamp can not be created with a empty stamp value.");
        }
        if (origin == null) {
            throw new IllegalArgumentException(
                "Build life stamp can not be created without a stamp origin.");
        }
        this.stampValue = stampValue;
        this.stampDate = new Date();
        this.origin = origin;
    }
    
    /** Constructor to restore data from storage. */
    protected BuildLifeStamp(String stampValue, Date stampDate, BuildLifeStampOrigin origin) {
        this.stampValue = stampValue;
        setStampDate(stampDate);
        this.origin = origin;
    }
    
    public String getStampValue() {
        return stampValue;
    }
    
    public Date getStampDate() {
        return this.stampDate == null ? null : (Date) this.stampDate.clone();
    }
    
    protected void setStampDate(Date stampDate) {
        this.stampDate = stampDate == null ? null : (Date) stampDate.clone();
    }
    
    public BuildLifeStampOrigin getOrigin() {
        return origin;
    }
}
