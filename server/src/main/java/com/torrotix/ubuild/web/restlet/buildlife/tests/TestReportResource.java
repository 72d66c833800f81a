/*
 * Serves the test report endpoint of a build life: a POST parses an uploaded test-report XML into
 * rows and stores them, and a GET sends back one stored report as XML. postReport restores the
 * build life named in the request and goes on only for users for whom isAdmin or isUBuild holds.
 * It then parses the body with TestReportContentHandler and writes either one report row to a
 * dimension or one row per test to a fact table before committing the unit of work. Both methods
 * turn any exception into a server-error status with a message body.
 */
package com.torrotix.ubuild.web.restlet.buildlife.tests;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.test.TestReport;
import com.torrotix.ubuild.reporting.test.TestReporting;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.ValuesList;

import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TestReportResource extends UBuildServerResource {
    private static Logger log = Logger.getLogger(TestReportResource.class);


    @Post
    public Representation postReport(Representation input) throws Exception {
        final String buildLifeId = getRequestAttribute("buildLifeId");
        BuildLife buildLife = null;
        try {
            // A non-numeric ID makes Long.valueOf throw, which the catch below answers with a
            // server error.
            buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));

            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // Refusal is thrown as an exception and so ends in the catch below with a server-error
            // status and its message.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate(
                        "TestCoverageUserBuildLifePermissionsException"));
            }

            final TestReportContentHandler handler = new TestReportContentHandler(buildLife);
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // External entities and external DTDs are turned off, so the parser reads only the
            // uploaded body and fetches nothing it names.
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(input.getStream()));

            // Runs only after a parse that completed; the rows and the flag are read next.
            handler.clearState();

            ValuesList testValuesList = handler.getValuesList();

            // An upload with no tests yields one report row, stored in TEST_REPORT_DIM; otherwise
            // each test row becomes a fact in TEST_INSTANCE.
            if (handler.isReportEmpty()) {
                DimensionFactory dimensionFactory = UReportConfiguration.getInstance().getDimensionFactory();
                final Dimension dimension = dimensionFactory.getDimension("TEST_REPORT_DIM");

                dimension.populateDimensions(testValuesList);
            }
            else {
                FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
                final FactTable factTable = factTableFactory.getFactTable("TEST_INSTANCE");

                factTable.createFacts(testValuesList);
            }

            // Reached only when parsing and storing both succeeded; the catch path returns without
            // committing.
            UnitOfWork.getCurrent().commit();
            return new StringRepresentation(TranslateMessage.translate("TestReportUploadedSuccessfully"));
        }
        catch (Exception e) {
            log.error("Error uploading test report", e);
            // The exception message serves both as the status reason and, translated, in the body.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            return new StringRepresentation(TranslateMessage.translate("ErrorOccurredWithMessage",
                    e.getMessage()));
        }
    }


    @Get
    public Representation getReport() {
        String buildLifeId = getRequestAttribute("buildLifeId");
        String reportName = getRequestAttribute("reportName");
        BuildLife buildLife = null;
        
        try {
            buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            
            // Several reports may match the name; only the first is returned.
            List<TestReport> reports = new TestReporting().getReportOnBuildLife(buildLife, reportName);
            
            if (!reports.isEmpty()) {
                return new TestReportSaxRepresentation(reports.get(0));
            }
            else {
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                // The message argument joins report name and build life ID, e.g. "unit|42".
                return new ExceptionSaxRepresentation(new Exception(TranslateMessage.translate(
                        "TestReportNotFoundOnBuildLifeException", reportName + "|" + buildLifeId)));
            }
        }
        catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            // Errors are sent as XML, the same media family as a found report.
            return new ExceptionSaxRepresentation(e);
        }
    }

}
