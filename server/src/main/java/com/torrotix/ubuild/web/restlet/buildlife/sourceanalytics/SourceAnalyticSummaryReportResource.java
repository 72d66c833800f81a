/*
 * REST resource for source-analytics summary reports. POST is limited to admins and users for
 * which isUBuild() is true. It parses the XML body with SourceAnalyticSummaryContentHandler,
 * stores every resulting row as a fact in the SOURCE_ANALYTIC_SUMMARY fact table and commits the
 * current unit of work. GET loads the build life named in the request, looks up summary reports by
 * name and returns the first match as XML, or a 404 error document when none exists. Any failure
 * in either method is logged and answered with status 500 and the exception message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticSummaryReport;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.ValuesList;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SourceAnalyticSummaryReportResource
extends UBuildServerResource {
    
    private static final Logger log = Logger.getLogger(SourceAnalyticSummaryReportResource.class);
    
    /**
     * posts a new source analytic summary report.
     * @param input Representation
     * @return Representation
     * @throws Exception
     */
    @Post
    public Representation postReport(Representation input) throws Exception {
        Representation result;

        try {
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // Both checks must fail to reject, so a user passes by being either an admin or a user
            // with isUBuild() true.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate(
                    "SourceAnalyticsUserPermissionsOnBuildLifeException"));
            }
            
            SourceAnalyticSummaryContentHandler handler = new SourceAnalyticSummaryContentHandler();
            SaxRepresentation saxRep = new SaxRepresentation(input);
            // Entity references are left unexpanded, and the resolver returns an empty input for
            // any external entity, so no external file or URL is read during the parse.
            saxRep.setExpandingEntityRefs(false);
            saxRep.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Parsing drives the handler callbacks; a SAXException or a runtime error from the
            // handler jumps to the catch block before anything is stored.
            saxRep.parse(handler);
    
            ValuesList analyticsValuesList = handler.getValuesList();

            FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
            // Each Values in the list becomes one fact in this table, one per finding element.
            FactTable factTable = factTableFactory.getFactTable("SOURCE_ANALYTIC_SUMMARY");
            factTable.createFacts(analyticsValuesList);

            // Commit is reached only when permission, parse and fact creation all succeed; any
            // exception skips it.
            UnitOfWork.getCurrent().commit();

            result = new StringRepresentation(
                TranslateMessage.translate("ReportUploadedSuccessfully"));
        }
        catch (Exception e) {
            // The caller gets status 500 with the exception message as reason, plus a translated
            // text body that repeats the message.
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(org.restlet.data.Status.SERVER_ERROR_INTERNAL,
                    e.getMessage());
            result = new StringRepresentation(
                TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));
        }
        return result;
    }
    
    /**
     * Responds to a GET request for a source analytic summary report.
     * @return Representation
     */
    @Get
    public Representation getReport() {
        String buildLifeId = getRequestAttribute("buildLifeId");
        String reportName = getRequestAttribute("reportName");
    
        Representation result;
    
        try {
            SourceAnalyticReporting reporting = new SourceAnalyticReporting();
            // A missing or non-numeric buildLifeId attribute throws NumberFormatException and is
            // answered with 500 by the catch below.
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            List<SourceAnalyticSummaryReport> reports = reporting
                .getSummaryReportOnBuildLife(buildLife, reportName);
            if (!reports.isEmpty()) {
                // Only the first matching report is returned when several share the name on this
                // build life.
                SourceAnalyticSummaryReport report = reports.get(0);
                result = new SourceAnalyticSummarySaxRepresentation(
                    report);
            }
            else {
                // The 404 body's message gets the report name and build life id joined by "|",
                // e.g. "pmd|42".
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    
                result = new ExceptionSaxRepresentation(
                    new Exception(
                        TranslateMessage.translate("SourceAnalyticsReportNotFoundOnBuildLifeException",
                            reportName + "|" + buildLifeId)));
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL,
                    e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }
    
        return result;
    }

}
