/*
 * REST resource for the coverage reports of a build life. POST accepts coverage XML from admin or
 * uBuild users, parses it with TestCoverageContentHandler, and writes one fact per coverage group
 * to the CODE_COVERAGE_GROUP fact table before committing the current unit of work. GET restores
 * the build life named in the request, returns the report whose name matches as XML, and returns
 * 404 when none does. Failures in either method become a 500 status carrying the exception
 * message.
 */
package com.torrotix.ubuild.web.restlet.buildlife.testcoverage;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.reporting.coverage.CoverageReport;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.ValuesList;

import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class TestCoverageResource
extends UBuildServerResource {
	/**********************************************************
	 * Constants
	 **********************************************************/
    private static Logger log = Logger.getLogger(TestCoverageResource.class);
    
    @Post
    public Representation postReport(Representation input) throws Exception {
        try {
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // The permission check is inside the try, so a refused user also gets a 500 status
            // with the translated message.
            if (!(user.isAdmin() || user.isUBuild())) {
                throw new Exception(TranslateMessage.translate("TestCoverageUserBuildLifePermissionsException"));
            }
            TestCoverageContentHandler handler = new TestCoverageContentHandler();            
            SaxRepresentation saxRep = new SaxRepresentation(input);
            // Entity references in the uploaded XML are not expanded while parsing.
            saxRep.setExpandingEntityRefs(false);
            saxRep.parse(handler);
            
            // Write values to fact tables
            ValuesList analyticsValuesList = handler.getValuesList();
            
            FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
            FactTable factTable = factTableFactory.getFactTable("CODE_COVERAGE_GROUP");
            // Each group row becomes one fact in the CODE_COVERAGE_GROUP table.
            factTable.createFacts(analyticsValuesList);
            
            handler.clearState();
            
            // Reached only if the checks, parsing and fact creation all succeed; on any exception
            // the catch returns without committing here.
            UnitOfWork.getCurrent().commit();
            return new StringRepresentation(TranslateMessage.translate("TestCoverageReportUploadedSuccessfully"));
        } catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            e.printStackTrace();
            return new StringRepresentation(TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));
        }
    }
    
    @Get
    public Representation getReport() {
        // Both values come from request attributes; an id that is not numeric fails in
        // Long.valueOf and is reported through the catch as 500.
        String buildLifeId = getRequestAttribute("buildLifeId");
        String reportName = getRequestAttribute("reportName");
        BuildLife buildLife = null;
        
        try {
            buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            
            List<CoverageReport> reports = buildLife.getCoverageReportList();
            for (CoverageReport report : reports) {
                // Names are compared exactly and case-sensitively; the first match in list order
                // is returned.
                if (report.getName().equals(reportName)) {
                    return new TestCoverageSaxRepresentation(report);
                }
            }
            
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            // The two message arguments are joined with "|", e.g. "unit|42".
            return new ExceptionSaxRepresentation(new Exception(TranslateMessage.translate("TestCoverageReportNotFoundOnBuildLifeException", reportName + "|" + buildLifeId)));
        } catch (Exception e) {
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            return new ExceptionSaxRepresentation(e);
        }
    }
}
