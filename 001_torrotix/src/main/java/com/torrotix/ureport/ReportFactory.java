package com.torrotix.ureport;

public interface ReportFactory {
    /**
     * @return the saved report of that name, or null
     */
    Report getReportByName(String name);
}
