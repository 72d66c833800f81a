/*
 * Serves the audit log screens of the system admin area: viewing the page, querying audit entries
 * with filters and paging, and downloading the same filtered entries as a CSV file. Access needs
 * the base system-admin check plus the AUDITING action. queryAudit and exportCSV build identical
 * queries from the user, object type and date range submitted on the form, newest entries first.
 * They differ in what they do with the result: queryAudit pages it and forwards it back to the
 * view, while exportCSV reads every matching row into one UTF-8 download.
 */
package com.torrotix.ubuild.web.admin.audit;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.CSVUtil;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.persistence.auditing.AuditHelper;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResult;
import com.torrotix.ubuild.persistence.auditing.AuditQueryResults;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.ContentDownloadResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.ureport.OrderDirection;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.criteria.CriteriaFactory;

import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles audit system tasks
 * 
 */
public class AuditTasks
extends SystemAdminSecured
implements SecureTask, Trailable {

    public static final String KEY_MISC_JOBS = "dash_key_misc_jobs";
    public static final String KEY_TASKS = "dash_key_tasks";
    public static final String KEY_STATUS_SUMMARIES = "dash_key_status_summaries";
    public static final String KEY_STATUSES = "dash_key_statuses";
    public static final String KEY_BUILD_LIFE_REQUEST_SUMMARIES = "dash_key_BLR_summaries";
    public static final String KEY_BUILD_LIFE_SUMMARIES = "dash_key_build_life_summaries";
    public static final String KEY_BUILD_LIFE_WORKFLOW_SUMMARIES = "dash_key_build_life_workflow_summaries";
    public static final String KEY_PROJECTS = "dash_key_projects";
    public static final String KEY_AUDIT_UOWS = "key_audit_uows";
    /**
     * Page size used only by queryAudit; exportCSV does not paginate.
     */
    public static final int AUDITS_PER_PAGE = 50;
    
    public void assertPermission() {
        // The inherited admin check runs first, so the AUDITING check applies only to users who
        // pass it.
        super.assertPermission();
        SystemFunction.assertPermission(UBuildAction.AUDITING);
    }
    
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        
        // The audit crumb links back to the viewAudit handler, not straight to its JSP.
        trail.add(new BreadCrumb(TranslateMessage.translate("Audit"), methodUrl("viewAudit")));
        return trail;
    }
    
    public DynamicResponse viewAudit(HttpServletRequest request,
             HttpServletResponse response) throws Exception {
        // get the users and pass them off to view the audit data
        request.setAttribute("userList", SecurityConfiguration.getUserFactory().getAllUsers());
        return new ForwardResponse(jspUrl("viewAudit"));
    }
    
    public DynamicResponse queryAudit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // get the parameters
        String configObjectType = Form.get(request, "configObjectType");
        String userId = Form.get(request, "userId");
        Date startDate = Form.getDate(request, "startTime", "yyyy-MM-dd");
        Date endDate = Form.getDate(request, "endTime", "yyyy-MM-dd");
        
        // The submitted page index is shifted up by one before it reaches setPagination, so a
        // missing page (default 0) asks for page 1 and a submitted 2 asks for page 3.
        int page = Form.getInteger(request, "page", 0) + 1;
        
        // set up the query
        AuditHelper auditHelper = new AuditHelper();
        Query query = auditHelper.createAuditQuery();
        
        // Each filter is added only when its parameter is present, so an empty form matches every
        // audit entry.
        if (userId != null) {
            query.addCriteria(CriteriaFactory.equals(query, "ACTION_USER.USER_ID", userId));
        }
        
        if (configObjectType != null) {
            query.addCriteria(CriteriaFactory.equals(query, 
                    "CONFIG_OBJECT.OBJECT_TYPE", configObjectType));
        }
        // The parsed Date only tells whether a start date was given; the criterion compares
        // against the raw request string instead.
        if (startDate != null) {
            String startDateString = Form.get(request, "startTime");
            query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "ACTION_DATE.DATE_VAL", startDateString));
        }
        if (endDate != null) {
            String endDateString = Form.get(request, "endTime");
            // The end bound is strict, so entries whose ACTION_DATE equals endTime are left out.
            query.addCriteria(CriteriaFactory.lessThan(query, "ACTION_DATE.DATE_VAL", endDateString));
        }
        
        // Sorting on date and then on time gives newest-first order within a day as well as across
        // days.
        query.orderBy("ACTION_DATE.DATE_VAL", OrderDirection.DESC);
        query.orderBy("ACTION_TIME.TIME_VAL", OrderDirection.DESC);
        
        query.setPagination(AUDITS_PER_PAGE, page);

        // run the query and populate the view
        AuditQueryResults queryResults = auditHelper.runQuery(query);
        request.setAttribute("queryResults", queryResults);
        
        // set up the form
        request.setAttribute("configObjectType", configObjectType);
        request.setAttribute("userId", userId);
        request.setAttribute("startTime", Form.getString(request, "startTime"));
        request.setAttribute("endTime", Form.getString(request, "endTime"));
        
        // Forwarding to the viewAudit handler URL keeps these request attributes for the forwarded
        // request.
        return new ForwardResponse(methodUrl("viewAudit"));
    }
    
    public DynamicResponse exportCSV(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String configObjectType = Form.get(request, "configObjectType");
        String userId = Form.get(request, "userId");
        Date startDate = Form.getDate(request, "startTime", "yyyy-MM-dd");
        Date endDate = Form.getDate(request, "endTime", "yyyy-MM-dd");
        // The file name grows as filters are applied: start only gives "Auditing_<start>_export",
        // both give "Auditing_<start>-<end>_export", and no dates give "Auditing_export", with
        // dashes removed from each date.
        String csvFileName = "Auditing_";
        
        AuditHelper auditHelper = new AuditHelper();
        Query query = auditHelper.createAuditQuery();
        
        if (userId != null) {
            query.addCriteria(CriteriaFactory.equals(query, "ACTION_USER.USER_ID", userId));
        }
        
        if (configObjectType != null) {
            query.addCriteria(CriteriaFactory.equals(query, 
                    "CONFIG_OBJECT.OBJECT_TYPE", configObjectType));
        }
        
        if (startDate != null) {
            String startDateString = Form.get(request, "startTime");
            query.addCriteria(CriteriaFactory.greaterThanOrEquals(query, "ACTION_DATE.DATE_VAL", startDateString));
            // The separator after the start date depends on whether an end date follows: a dash
            // joins the range, an underscore ends the date part.
            csvFileName += startDateString.replace("-", "") + ((endDate != null) ? "-" : "_");
        }
        
        if (endDate != null) {
            String endDateString = Form.get(request, "endTime");
            query.addCriteria(CriteriaFactory.lessThan(query, "ACTION_DATE.DATE_VAL", endDateString));
            csvFileName += endDateString.replace("-", "") + "_";
        }
        
        // Same newest-first order as queryAudit, but no pagination is set, so all matching rows
        // are exported.
        query.orderBy("ACTION_DATE.DATE_VAL", OrderDirection.DESC);
        query.orderBy("ACTION_TIME.TIME_VAL", OrderDirection.DESC);

        AuditQueryResults queryResults = auditHelper.runQuery(query);
        // Each row starts with its own newline, so the text has a header line and no trailing
        // newline.
        StringBuilder builder = new StringBuilder("Date,User,Action,Type,Name,Description");
        
        for (Iterator<AuditQueryResult> resultIter = queryResults.iterator(); resultIter.hasNext();) {
            AuditQueryResult queryResult = resultIter.next();
            
            builder.append("\n" + CSVUtil.escapeValue(queryResult.getDateTime()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getUserName()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getAction()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getObjectType()) + ",");
            builder.append(CSVUtil.escapeValue(queryResult.getObjectName()) + ",");

            String description = queryResult.getDescription();
            
            // For Edit entries the trimmed old and new values are appended to the description when
            // either is non-empty; for example old "1" and new "2" give "<description> - 1 >>> 2".
            if (queryResult.getAction().equals("Edit")) {
                String oldValue = StringUtils.trimToEmpty(queryResult.getOldValue());
                String newValue = StringUtils.trimToEmpty(queryResult.getNewValue());
                
                if (!oldValue.isEmpty() || !newValue.isEmpty()) {
                    description += " - " + oldValue + " >>> " + newValue;
                }
            }
            
            builder.append(CSVUtil.escapeValue(description));
        }

         
        csvFileName += "export";
        // The CSV text is encoded as UTF-8 bytes and sent as a file download.
        return new ContentDownloadResponse(csvFileName + ".csv", builder.toString().getBytes("UTF-8"));
    }
    
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        return null;
    }
    
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the main audit view.
        return methodUrl("viewAudit");
    }
}
