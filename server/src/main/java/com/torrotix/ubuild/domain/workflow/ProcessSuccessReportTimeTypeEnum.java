/*
 * Enumerates four time-range kinds: all history, days, weeks or months.
 */
package com.torrotix.ubuild.domain.workflow;

public enum ProcessSuccessReportTimeTypeEnum {


    ALL_HISTORY,
    DAYS,
    WEEKS,
    MONTHS
}
