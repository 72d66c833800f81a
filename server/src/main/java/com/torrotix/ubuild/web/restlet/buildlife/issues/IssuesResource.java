/*
 * Stores and serves the issues of one build life. POST accepts an issues XML document from an
 * admin or uBuild user and parses it with IssuesContentHandler. It writes the issue rows to the
 * CHANGE_SET_ISSUE_FACT table and the property rows to the ISSUE_PROPERTY table, commits the
 * current UnitOfWork and replies with translated text. GET restores the build life and returns its
 * stored issues through IssuesSaxRepresentation, dated with the build life's actual workspace
 * date. Both turn any failure into a 500 status; POST replies with a text message, GET with an
 * ExceptionSaxRepresentation.
 */
package com.torrotix.ubuild.web.restlet.buildlife.issues;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.issue.Issue;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class IssuesResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(IssuesResource.class);

    //
    // Rest API methods
    //
    
    @Post
    public Representation postIssues(Representation input) throws Exception {
        Representation result;
        try {
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // The permission check runs before anything is restored or parsed.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate("IssuesUserPermissionsException"));
            }
            
            //restore the buildlife
            String buildLifeId = getRequestAttribute("buildLifeId");
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            
            //parse the representation
            IssuesContentHandler handler = new IssuesContentHandler(buildLife);
            SaxRepresentation saxRep = new SaxRepresentation(input);
            // Secure processing is turned on and entity references are left unexpanded for the
            // parse of the uploaded body.
            saxRep.setSecureProcessing(true);
            saxRep.setExpandingEntityRefs(false);
            // A parse failure, such as a missing attribute or an unknown change set, stops here
            // before any facts are written.
            saxRep.parse(handler);
            
            //write out changes
            FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
            ValuesList issuesList = handler.getIssuesList();
            ValuesList propertyValuesList = handler.getPropertyValuesList();
            // Each list is written only when non-empty, so a document whose issues have no
            // properties touches only the issue table.
            if (issuesList != null && !issuesList.isEmpty()) {
                FactTable changeSetIssuesFactTable = factTableFactory.getFactTable("CHANGE_SET_ISSUE_FACT");
                if (changeSetIssuesFactTable == null) {
                    // Throwing here, even after issue facts were created, skips the commit below.
                    throw new RuntimeException(TranslateMessage.translate("IssuesFactTableNotFoundException", 
                            "CHANGE_SET_ISSUE_FACT"));
                }
                // Only logs; it does not alter the list.
                debug_printValuesList(issuesList);
                changeSetIssuesFactTable.createFacts(issuesList);
            }
            
            if (propertyValuesList != null && !propertyValuesList.isEmpty()) {
                FactTable propertyFactTable = factTableFactory.getFactTable("ISSUE_PROPERTY");
                if (propertyFactTable == null) {
                    throw new RuntimeException(TranslateMessage.translate("IssuesFactTableNotFoundException", 
                            "ISSUE_PROPERTY"));
                }
                debug_printValuesList(propertyValuesList);
                propertyFactTable.createFacts(propertyValuesList);
            }
            
            //commit changes
            UnitOfWork.getCurrent().commit();
            
            //clear the handler state
            handler.clearState();

            result = new StringRepresentation(TranslateMessage.translate("IssuesUploadedSuccessfully"));
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            // The error reply is plain text rather than XML, unlike getIssues.
            result = new StringRepresentation(
                TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));
        }
        return result;
    }

    @Get
    public Representation getIssues() {
        String buildLifeId = getRequestAttribute("buildLifeId");
        Representation result;

        try {
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            List<Issue> issues = buildLife.getIssueList();
            // The list is copied into an array for the representation, which writes it later.
            result = new IssuesSaxRepresentation(
                issues.toArray(new Issue[0]), buildLife.getActualWorkspaceDate());
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }
        return result;
    }

    //
    // Miscellaneous Methods
    //

    private void debug_printValuesList(ValuesList valuesList) {
        if (valuesList == null || valuesList.isEmpty()) {
            log.warn("No Reporting Values submitted.");
        }
        
        if (log.isDebugEnabled()) {
            if (valuesList != null) {
                log.debug("");
                log.debug("Printing out valuesList:");
                int i = 0;
                for (Values v : valuesList) {
                    if (v != null) {
                        i++;
                        log.debug("    Values[" + i + "]");
                        for (Map.Entry<String, String> e : v.entrySet()) {
                            if (e != null) {
                                if (e.getKey() == null) {
                                    log.debug("Key was null.");
                                }
                                log.debug("        " + e.getKey() + ": " + e.getValue());
                            }
                            else {
                                log.debug("Map entry was null.");
                            }
                        }
                    }
                    else {
                        log.debug("Value was null!");
                    }
                }
                log.debug("");
            }
        }
    }
}
