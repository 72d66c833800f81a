/*
 * Holds the reporting library's shared settings in one process-wide instance created when the
 * class loads. Startup code calls the setters, and library code reads the factories and session
 * lookup through getInstance. Every getter returns null until its setter has run.
 */
package com.torrotix.ureport;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.security.UserLookup;
import com.torrotix.ureport.server.database.DatabaseType;

import javax.sql.DataSource;

import org.hibernate.cfg.Configuration;

/**
 * The reporting library's settings, set once at server start.
 */
public class UReportConfiguration {
    /**
     * Created eagerly, and the constructor is private, so getInstance returns this same object on
     * every call.
     */
    private static final UReportConfiguration instance = new UReportConfiguration();

    public static UReportConfiguration getInstance() {
        return instance;
    }

    /**
     * Adds the library's persistent classes (saved reports) to a Hibernate configuration.
     */
    public static void configurePersistentClasses(Configuration configuration) {
        // This must run on the Hibernate Configuration before its session factory is built, or
        // Report is not mapped to ur_report.
        configuration.addAnnotatedClass(Report.class);
    }

    /**
     * These settings are written at start and read from many threads; volatile makes each reader
     * see the latest reference written, without locking.
     */
    private volatile DataSource dataSource;
    private volatile DatabaseType databaseType;
    private volatile DimensionFactory dimensionFactory;
    private volatile FactTableFactory factTableFactory;
    private volatile ReportFactory reportFactory;
    private volatile String systemSecurityTeamId;
    private volatile UserLookup userLookup;
    private volatile SessionLookup sessionLookup;

    private UReportConfiguration() {
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public DimensionFactory getDimensionFactory() {
        return dimensionFactory;
    }

    public void setDimensionFactory(DimensionFactory dimensionFactory) {
        this.dimensionFactory = dimensionFactory;
    }

    public FactTableFactory getFactTableFactory() {
        return factTableFactory;
    }

    public void setFactTableFactory(FactTableFactory factTableFactory) {
        this.factTableFactory = factTableFactory;
    }

    public ReportFactory getReportFactory() {
        return reportFactory;
    }

    public void setReportFactory(ReportFactory reportFactory) {
        this.reportFactory = reportFactory;
    }

    /**
     * @param systemSecurityTeamId the security team that owns reports made by the system
     */
    public void setSystemSecurityTeamId(String systemSecurityTeamId) {
        this.systemSecurityTeamId = systemSecurityTeamId;
    }

    public void setUserLookup(UserLookup userLookup) {
        this.userLookup = userLookup;
    }

    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }

    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }
}
