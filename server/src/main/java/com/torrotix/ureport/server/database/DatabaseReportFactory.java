/*
 * Loads, saves and deletes Report objects through Hibernate criteria on the session given by
 * UReportConfiguration's session lookup, asked anew on every call. No method here begins, commits
 * or flushes a transaction.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Report;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.UReportConfiguration;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Finds saved reports through the Hibernate session of the configured session lookup.
 */
public class DatabaseReportFactory implements ReportFactory {

    public Report getReportByName(String name) {
        // uniqueResult gives null when no report has the name, and throws when more than one does.
        return (Report) getSession()
                .createCriteria(Report.class)
                .add(Restrictions.eq("name", name))
                .uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public List<Report> getReports() {
        // Sorted ascending by the "name" property.
        return getSession().createCriteria(Report.class).addOrder(Order.asc("name")).list();
    }

    public void saveReport(Report report) {
        getSession().saveOrUpdate(report);
    }

    public void deleteReport(Report report) {
        getSession().delete(report);
    }

    private Session getSession() {
        return UReportConfiguration.getInstance().getSessionLookup().getSession();
    }
}
