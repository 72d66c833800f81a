package com.torrotix.ubuild.domain.source;

import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.status.Status;

import java.util.Date;

/**
 * Interface for configurations that represent getting changes from source
 */
public interface GetChangelogStepConfig {

    /**
     * The start of the changelog can be given as a fixed date or in the script, status, stamp
     * pattern and status script forms below, each with its own setter.
     */
    void setStartDate(Date startDate);
    
    /**
     * Returns the fixed start date, as distinct from the start date script.
     */
    Date getStartDate();
    
    /**
     * Sets the start date script.
     *
     * @param startDateScript The startDateScript to set
     */
    void setStartDateScript(String startDateScript);

    /**
     * Gets the start date script.
     *
     * @return Returns the startDateScript
     */
    String getStartDateScript();

    /**
     * Sets the start status.
     * 
     * @param startStatus The startStatus to set
     */
    void setStartStatus(Handle startStatus);
    
    /**
     * Sets the start status.
     * 
     * @param startStatus The startStatus to set
     */
    void setStartStatus(Status startStatus);

    /**
     * Gets the start status.
     * 
     * @return Returns the startStatus
     */
    Status getStartStatus();

    /**
     * Gets the start label stamp pattern.
     * 
     * @return Returns the startStampPattern
     */
    String getStartStampPattern();
    
    /**
     * Sets the start label stamp pattern.
     * 
     * @param startStampPattern The startStampPattern to set
     */
    void setStartStampPattern(String startStampPattern);

    /**
     * Sets the start status script.
     * 
     * @param startStatusScript The startStatusScript to set
     */
    void setStartStatusScript(String startStatusScript);

    /**
     * Gets the start status script.
     * 
     * @return Returns the startStatusScript
     */
    String getStartStatusScript();
    
    /**
     * @return whether the get changes step will persist all changes
     */
    boolean isPersistingChanges();
    
    /**
     * Counterpart of isPersistingChanges; it sets whether the get changes step persists all
     * changes.
     */
    void setPersistingChanges(boolean value);

}
