/*
 * Lists and receives published reports for one build life. A GET restores the build life from the
 * buildLifeId attribute and streams its report summaries as XML. A POST, allowed only for admins
 * and the ubuild user, reads a multipart upload. The form fields reportName, pathSeparator and
 * jobId set up the target, and each file part is written under the publish directory that
 * PublishPathHelper derives from the job trace and report name. Errors become a 500 status with an
 * XML error body.
 */
package com.torrotix.ubuild.web.restlet.buildlife.reports;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.JobTraceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.paths.PublishPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.helpers.PathHelper;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.servlet.internal.ServletUtils;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class BuildLifePublishedReportsResource extends UBuildServerResource {

    private final static Logger log = Logger.getLogger(BuildLifePublishedReportsResource.class);

    
    /**
     * Lists the reports published for this build life.
     */
    @Get
    public Representation getPublishedReports() {
        Representation result = null;
    	String buildLifeId = getRequestAttribute("buildLifeId");
    	BuildLife buildlife = null;
        
        try {
            buildlife = lookupBuildLife(buildLifeId);
            // The summaries are gathered only when this representation is written, not here.
            result = new BuildLifePublishedReportsSaxRepresentation(buildlife);
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }

        return result;
    }
    
   @Post
    public Representation postPublishedReports(Representation entity) {
    	
        Representation result = null;
    	String buildLifeId = getRequestAttribute("buildLifeId");
    	BuildLife buildLife = null;
        
        try {
            // authorization - only admins or ubuild can upload reports
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // Permission is checked before the build life is looked up or any upload is read.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate("TestCoverageUserBuildLifePermissionsException"));
            }
        	buildLife = lookupBuildLife(buildLifeId);
            result = handleEntity(entity, buildLife);
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new ExceptionSaxRepresentation(e);
        }

        return result;
    }
    
    /**
     * Saves each file part of a multipart request and returns a success message; a null entity or
     * a non-multipart request throws instead. Field values are kept in locals as the parts are
     * read in order, so the fields a file part needs must come before it in the request.
     */
    private Representation handleEntity(Representation entity, BuildLife buildLife) throws Exception {
        if (entity != null) {
            HttpServletRequest request = ServletUtils.getRequest(getRequest());
            ServletContext servCtx = (ServletContext) getContext().getServerDispatcher().getContext()
                .getAttributes().get("org.restlet.ext.servlet.ServletContext");
            
            if (ServletFileUpload.isMultipartContent(request)) {
                String reportName = null;
                String pathSeparator = null;
                JobTrace jobTrace = null;
                
                String artifactPubDirPath = null;
                File artifactPubDir = null;
                
                RequestContext context = new ServletRequestContext(request);
                DiskFileItemFactory factory = new DiskFileItemFactory();
                
                FileUpload fUpload = new ServletFileUpload(factory);
                // A DiskFileItemFactory with default settings decides whether each part stays in
                // memory or goes to a temporary file; the finally block below deletes that
                // storage.
                List<FileItem> items = fUpload.parseRequest(context);
                // An empty upload is only logged: the loop does nothing and the success message is
                // still returned.
                if (items.isEmpty()) {
                    log.debug("Nothing to be iterated over.");
                }
                try {
                    for (FileItem item : items) {
        
                        if (item.isFormField()) {
                            
                            if ("reportName".equalsIgnoreCase(item.getFieldName())) {
                                // Field values are URL-decoded as UTF-8 after reading. The report
                                // name is also passed through PathHelper.makeSafe because it
                                // becomes part of the publish path.
                                reportName = URLDecoder.decode(item.getString("UTF-8"), "UTF-8");
                                reportName = PathHelper.makeSafe(reportName);
                            } else if ("pathSeparator".equalsIgnoreCase(item.getFieldName())) {
                                pathSeparator = URLDecoder.decode(item.getString("UTF-8"), "UTF-8");
                            } else if ("jobId".equalsIgnoreCase(item.getFieldName())) {
                                // A non-numeric jobId throws NumberFormatException, and an id with
                                // no job trace throws IllegalArgumentException; both end as a 500
                                // reply.
                                Long jobId = Long.valueOf(URLDecoder.decode(item.getString("UTF-8"), "UTF-8"));
                                jobTrace = JobTraceFactory.getBaseInstance().restore(jobId);
                                if (jobTrace == null)
                                    throw new IllegalArgumentException(
                                            TranslateMessage.translate("JobTraceIdNotFoundException", String.valueOf(jobId)));
                            }
                        } else {
                            // A file part that arrives before all three fields have been seen, for
                            // example before jobId, aborts the whole upload. Files already written
                            // by earlier parts stay on disk.
                            if (StringUtil.isEmpty(reportName) || StringUtil.isEmpty(pathSeparator)
                                || jobTrace == null) {
                                throw new FileUploadException(
                                        TranslateMessage.translate("ReportInializeBeforeUploadException"));
                            }
                            
                            // Get the directory for the report
                            if (artifactPubDirPath == null) {
                                // The directory is resolved and created only once, on the first
                                // file part, so later reportName or jobId fields in the same
                                // request do not move it.
                                artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(jobTrace, reportName);
                                artifactPubDir = new File(ParameterResolver.resolve(artifactPubDirPath));
                                IO.mkdirs(artifactPubDir);
                            }
                            
                            String uploadedFilePath = item.getName();
                            // The client's separator is turned into the server's. For example,
                            // with pathSeparator \\ the name sub\\index.html becomes
                            // sub/index.html on a Unix server.
                            uploadedFilePath = uploadedFilePath.replace(pathSeparator, File.separator);
                            
                            // Get the resulting file
                            File artifactFile = new File(artifactPubDir, uploadedFilePath);
                            // Reject file names that would escape the report directory
                            if (!artifactFile.getCanonicalPath().startsWith(
                                    artifactPubDir.getCanonicalPath() + File.separator)) {
                                // For example, a name of ../other/x.html, or one resolving to the
                                // report directory itself, fails this prefix test because its
                                // canonical path does not begin with the directory's path plus a
                                // separator.
                                throw new FileUploadException("Invalid file name: " + uploadedFilePath);
                            }
                            log.debug("Uploading report '" + reportName  + "' with file '" + artifactFile.getAbsolutePath()+ "'");
                            // Create the folders
                            artifactFile.getParentFile().mkdirs();

                            item.write(artifactFile);
                        }
        
                    }
                }
                finally {
                    // Deletes the temporary storage of every parsed part, whether the loop
                    // finished or threw.
                    for (FileItem item : items)
                        item.delete();
                }
                
                Representation repr = new StringRepresentation(
                 TranslateMessage.translate("FilesUploadedSuccessfully"));

                return repr;
            }
            else {
                throw new Exception(
            		TranslateMessage.translate("MediaTypeMultipartException"));
            }
        }
        else {
            // A missing entity is reported as a NullPointerException with a translated message,
            // which postPublishedReports turns into the XML error body.
            throw new NullPointerException(
            		TranslateMessage.translate("RepresentationEntityNullException"));
        }
    }

    /**
     * Parses the id with Long.valueOf, so a null or non-numeric id throws NumberFormatException.
     * Whatever the factory returns is passed on unchanged.
     */
    protected BuildLife lookupBuildLife(String buildLifeIdStr) throws PersistenceException {
    	Long buildLifeId = Long.valueOf(buildLifeIdStr);
    	
    	BuildLife buildLife = BuildLifeFactory.getInstance().restore(buildLifeId);
    	return buildLife;
    }
}
