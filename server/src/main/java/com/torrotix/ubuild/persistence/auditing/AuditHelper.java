/*
 * Reaches the auditing fact table through the reporting configuration and uses it to build
 * queries, wrap their results, and insert batches of audit values. Each call looks the table up
 * again, so nothing is cached.
 */
package com.torrotix.ubuild.persistence.auditing;

import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.ValuesList;

import org.apache.log4j.Logger;

public class AuditHelper {
    public static final Logger log = Logger.getLogger(AuditHelper.class);
    public AuditHelper() {
        // nothing to do
    }

	public FactTable getAuditFactTable() {
		UReportConfiguration uReportConfig = UReportConfiguration.getInstance();
		FactTableFactory factTableFactory = uReportConfig.getFactTableFactory();
        return factTableFactory.getFactTable(AuditConstants.AUDIT_FACT_TABLE_NAME);
	}
    
	public Query createAuditQuery() {
        return getAuditFactTable().createQuery();
	}
	
	public AuditQueryResults runQuery(Query query) {
		// Running the query and wrapping each row in an AuditQueryResult happen together here.
		return new AuditQueryResults(query.run());
	}
	
    public void insertAuditRecords(ValuesList auditRecordList) {
        FactTable factTable = getAuditFactTable();
        // A missing table or a failed insert is logged and swallowed, so the caller is not told
        // whether the records were stored.
        if (factTable == null) {
            log.error("No auditing table found for storing reporting data");
        }
        else {
            try {
                factTable.createFacts(auditRecordList);
            }
            catch (Exception e) {
                log.error("Error inserting auditing data", e);
            }
        }
    }
}
