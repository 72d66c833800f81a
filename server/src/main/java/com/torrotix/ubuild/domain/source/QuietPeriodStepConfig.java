package com.torrotix.ubuild.domain.source;

/**
 * Start and end are held as long values, unlike the Date used in GetChangelogStepConfig.
 */
public interface QuietPeriodStepConfig {

    /**
     * @return the startDate
     */
    public long getStartDate();

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(long startDate);

    /**
     * @return the endDate
     */
    public long getEndDate();

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(long endDate);
    
}
