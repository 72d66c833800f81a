package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.UReportConfiguration;

import org.hibernate.criterion.Restrictions;

/**
 * Finds saved reports through the Hibernate session of the configured session lookup.
 */
public class DatabaseReportFactory implements ReportFactory {

    public Report getReportByName(String name) {
        return (Report) UReportConfiguration.getInstance().getSessionLookup().getSession()
                .createCriteria(Report.class)
                .add(Restrictions.eq("name", name))
                .uniqueResult();
    }
}
