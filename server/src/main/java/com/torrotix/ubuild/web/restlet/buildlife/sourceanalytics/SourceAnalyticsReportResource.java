/*
 * REST resource for full source-analytics reports. POST is limited to admins and users for which
 * isUBuild() is true. It parses the XML body with SourceAnalyticsContentHandler, then stores the
 * rows: an empty report populates the SOURCE_ANALYTIC_REPORT_DIM dimension with its one row, while
 * any other report creates one SOURCE_ANALYTIC fact per finding. The current unit of work is then
 * committed. GET loads the build life named in the request and returns the first report with the
 * requested name as XML, or a 404 error document when none exists; failures in either method give
 * status 500.
 */
package com.torrotix.ubuild.web.restlet.buildlife.sourceanalytics;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReport;
import com.torrotix.ubuild.reporting.analytic.SourceAnalyticReporting;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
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

public class SourceAnalyticsReportResource
extends UBuildServerResource {
    
    private static final Logger log = Logger.getLogger(SourceAnalyticsReportResource.class);
    
    /**
     * posts a new source analytics report.
     * @param input Representation
     * @return Representation
     * @throws Exception
     */
    @Post
    public Representation postReport(Representation input) throws Exception {
        Representation result;

        try {
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // Both checks must fail to reject, so either admin rights or isUBuild() lets the
            // upload through.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate(
                    "SourceAnalyticsUserPermissionsOnBuildLifeException"));
            }
            
            SourceAnalyticsContentHandler handler = new SourceAnalyticsContentHandler();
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
            saxRep.parse(handler);
    
            ValuesList analyticsValuesList = handler.getValuesList();

            // if the report was empty, get the dimension, and use the
            // dimension to create new rows.

            // otherwise get the fact table and create new fact from the values list.
            if (handler.isReportEmpty()) {
                // An empty report's single row has no "REPORT." prefix on its keys, and it goes to
                // the report dimension, since there are no findings to make facts from.
                DimensionFactory dimensionFactory = UReportConfiguration.getInstance().getDimensionFactory();
                Dimension dimension = dimensionFactory.getDimension("SOURCE_ANALYTIC_REPORT_DIM");
                dimension.populateDimensions(analyticsValuesList);
            }
            else {
                FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
                // Each Values in the list becomes one fact, one per finding element.
                FactTable factTable = factTableFactory.getFactTable("SOURCE_ANALYTIC");
                factTable.createFacts(analyticsValuesList);
            }

            // Commit is reached only when every earlier step succeeds; any exception skips it.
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
     * Responds to a GET request for a source analytics report.
     * @return Representation
     */
    @Get
    public Representation getReport() {
        String buildLifeId = getRequestAttribute("buildLifeId");
        String reportName = getRequestAttribute("reportName");
    
        Representation result;
    
        try {
            // A missing or non-numeric buildLifeId attribute throws NumberFormatException, which
            // the catch below answers with 500.
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            SourceAnalyticReporting reporting = new SourceAnalyticReporting();
            List<SourceAnalyticReport> reports = reporting
                .getReportOnBuildLife(buildLife, reportName);
            if (!reports.isEmpty()) {
                // Only the first matching report is returned when several share the name on this
                // build life.
                SourceAnalyticReport report = reports.get(0);
    
                result = new SourceAnalyticsSaxRepresentation(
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
