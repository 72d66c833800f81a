package com.torrotix.ureport;

import java.util.List;

public interface ReportFactory {
    /**
     * @return all saved reports, in name order
     */
    List<Report> getReports();

    /**
     * Stores a new or changed report.
     */
    void saveReport(Report report);

    void deleteReport(Report report);

    /**
     * @return the saved report of that name, or null
     */
    Report getReportByName(String name);
}
