package com.torrotix.ubuild.web.admin.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.jobconfig.JobConfigFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.project.ProjectFactory;
import com.torrotix.ubuild.domain.project.template.ProjectTemplate;
import com.torrotix.ubuild.domain.project.template.ProjectTemplateFactory;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinition;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionFactory;
import com.torrotix.ubuild.domain.workflow.WorkflowFactory;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateFactory;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.ProcessResultException;
import com.torrotix.ubuild.exception.Severity;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.ContentDownloadResponse;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Controller for handling import/export functions.
 */
public class ImportExportTasks extends ProjectAdminSecured
    implements SecureTask, Trailable {
    //////////////////////////////////////////////////////////
    // Class Data
    //

    private static Logger log = Logger.getLogger(ImportExportTasks.class);

    public static final String XML_ATTRIBUTE = "xml"; //$NON-NLS-1$

    public static final String ERROR = "importErrorMessage"; //$NON-NLS-1$
    
    /**
     * Name of the text field with pasted XML; also read as a plain request parameter before
     * multipart parsing.
     */
    public static final String XML_PARAMETER = "xmlTemplate"; //$NON-NLS-1$
    
    /**
     * Name of the multipart file field with an uploaded XML file. Both field names are matched
     * case-insensitively on import.
     */
    public static final String XML_FILE_PARAMETER = "xmlFileTemplate"; //$NON-NLS-1$


    //////////////////////////////////////////////////////////
    // Property Access Methods
    //

    /*
     * Object Access Methods
     */

    public Project getProject(HttpServletRequest request) throws PersistenceException {
        // Each accessor reads an id from its own request parameter and restores the object through
        // that type's factory.
        Long projectId = Form.getId(request, "projectId");  //$NON-NLS-1$
        return ProjectFactory.getInstance().restore(projectId);
    }

    public ProjectTemplate getProjectTemplate(HttpServletRequest request)
        throws PersistenceException {
        Long templateId = Form.getId(request, "projectTemplateId");  //$NON-NLS-1$
        return ProjectTemplateFactory.getInstance().restore(templateId);        
    }

    public WorkflowTemplate getProcessTemplate(HttpServletRequest request)
        throws PersistenceException {
        Long templateId = Form.getId(request, "workflowTemplateId");  //$NON-NLS-1$
        return WorkflowTemplateFactory.getInstance().restore(templateId);        
    }
    
    public SourceConfigTemplate getSourceTemplate(HttpServletRequest request)
        throws PersistenceException {
        Long templateId = Form.getId(request, "sourceConfigTemplateId");  //$NON-NLS-1$
        return SourceConfigTemplateFactory.getInstance().restore(templateId);        
    }
    
    public Workflow getWorkflow(HttpServletRequest request) 
        throws PersistenceException {
        Long id = Form.getId(request, "workflowId"); //$NON-NLS-1$
        return WorkflowFactory.getInstance().restore(id);
    }
    
    public WorkflowDefinition getWorkflowDefinition(HttpServletRequest request) 
        throws PersistenceException {
        Long id = Form.getId(request, "workflowDefId"); //$NON-NLS-1$
        return WorkflowDefinitionFactory.getInstance().restore(id);
    }
    
    public JobConfig getJobConfig(HttpServletRequest request) 
        throws PersistenceException {
        Long id = Form.getId(request, "jobConfigId"); //$NON-NLS-1$
        return JobConfigFactory.getInstance().restore(id);
    }


    //////////////////////////////////////////////////////////
    // Tasks
    //

    /**
     * Displays a page for importing dependencies.
     * 
     * @param request
     * @param response
     * @return DynamicResponse we forward to the importDependencyForm
     */
    public DynamicResponse viewImportDependencyForm(HttpServletRequest request,
            HttpServletResponse response) {
        return new ForwardResponse(jspUrl("importDependencyForm")); //$NON-NLS-1$
    }

    /**
     * Displays a page for importing objects not related to a project
     * 
     * @param request
     * @param response
     * @return DynamicResponse we forward to the importForm
     */
    public DynamicResponse viewImportForm(HttpServletRequest request,
            HttpServletResponse response) {
        return new ForwardResponse(jspUrl("importForm")); //$NON-NLS-1$
    }
    
    /**
     * Serialize the project and return the XML as string.
     *  
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportProject(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Project project = getProject(request);
        
        // The second argument names the root element of the exported document.
        Document doc = XMLImporterExporter.exportXML(project, "project");
        
        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        // Every export except job configs adds a comment naming this server's base URI.
        Comment exportedBy = doc.createComment(
                TranslateMessage.translate("ExportedBy", getWebAppBaseURI(request).toString()));
        // Inserted before the first child element so the comment opens the root's content. If
        // getFirstChildElement returns null, DOM insertBefore appends it as the last child
        // instead.
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));
        
        String xmlString = DOMUtils.documentToString(doc);
        
        // The content type declares UTF-8, the same encoding the file variants use for their
        // bytes.
        return new ContentResponse("application/xml;charset=UTF-8", xmlString);
    }

    /**
     * Serialize the project and send the file to the response. We name the file
     * after the project with a .xml extension.
     * 
     * @param request
     * @param response
     * @return DynamicResponse the XML file download
     * @throws Exception
     */
    public DynamicResponse exportProject2File(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Project project = getProject(request);
        
        Document doc = XMLImporterExporter.exportXML(project, "project");
        
        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(
                TranslateMessage.translate("ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));
        
        String xmlString = DOMUtils.documentToString(doc);
        
        // The download is named after the project as stored plus ".xml"; bytes are encoded as
        // UTF-8 explicitly, not with the platform default.
        return new ContentDownloadResponse(
                project.getName() + ".xml", xmlString.getBytes("UTF-8"));
    }

    /**
     * Serialize the project template and return the XML as string.
     * 
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception
     */
    public DynamicResponse exportProjectTemplate(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ProjectTemplate template = getProjectTemplate(request);

        Document doc = XMLImporterExporter.exportXML(template,
                "project-template");

        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(TranslateMessage.translate(
                "ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));

        String xmlString = DOMUtils.documentToString(doc);

        return new ContentResponse("application/xml;charset=UTF-8", xmlString);
    }

    /**
     * Serialize the project template and send the file to the response. We name
     * the file after the project template with a .xml extension.
     * 
     * @param request
     * @param response
     * @return DynamicResponse the XML file download
     * @throws Exception
     */
    public DynamicResponse exportProjectTemplate2File(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ProjectTemplate template = getProjectTemplate(request);

        Document doc = XMLImporterExporter.exportXML(template,
                "project-template");

        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(TranslateMessage.translate(
                "ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));

        String xmlString = DOMUtils.documentToString(doc);

        return new ContentDownloadResponse(template.getName() + ".xml",
                xmlString.getBytes("UTF-8"));
    }
    
    /**
     * Serialize the workflow into XML.
     * 
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportWorkflow(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Workflow workflow = getWorkflow(request);
        Document doc = XMLImporterExporter.
                exportXML(workflow, "workflow");
        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(
                TranslateMessage.translate("ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));

        String xmlString = DOMUtils.documentToString(doc);

        return new ContentResponse("application/xml;charset=UTF-8", xmlString);
    }
    
    /**
     * Serialize the workflow to a file.
     * @param request
     * @param response
     * 
     * @return DynamicResponse XML file
     * @throws Exception
     */
    public DynamicResponse exportWorkflowToFile(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Workflow workflow = getWorkflow(request);

        Document doc = XMLImporterExporter.
                exportXML(workflow, "workflow");
        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(
                TranslateMessage.translate("ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));

        String xmlString = DOMUtils.documentToString(doc);

        return new ContentDownloadResponse(
                workflow.getName() + ".xml", xmlString.getBytes("UTF-8"));
        
    }
    
    /**
     * Serialize the workflow definition into XML.
     *  
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportWorkflowDefinition(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        WorkflowDefinition workflowDef = getWorkflowDefinition(request);
        Document doc = XMLImporterExporter.
                exportXML(workflowDef, "library-workflow");
        
        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(
                TranslateMessage.translate("ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));
        
        String xmlString = DOMUtils.documentToString(doc);
        
        return new ContentResponse("application/xml;charset=UTF-8", xmlString);
    }
    
    /**
     * Serialize the workflow definition into XML file.
     *  
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportWorkflowDefinitionToFile(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        WorkflowDefinition workflowDef = getWorkflowDefinition(request);
        Document doc = XMLImporterExporter.
                exportXML(workflowDef, "library-workflow");
        
        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(
                TranslateMessage.translate("ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));
        
        String xmlString = DOMUtils.documentToString(doc);
        
        return new ContentDownloadResponse(
                workflowDef.getName() + ".xml", xmlString.getBytes("UTF-8"));
    }
    
    /**
     * Serialize the process template into XML to a file
     *  
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportProcessTemplate2File(
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        WorkflowTemplate template = getProcessTemplate(request);

        Document doc = XMLImporterExporter.exportXML(template,
                "workflow-template");

        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(TranslateMessage.translate(
                "ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));

        String xmlString = DOMUtils.documentToString(doc);

        return new ContentDownloadResponse(template.getName() + ".xml",
                xmlString.getBytes("UTF-8"));
    }

    /**
     * Serialize the source template into XML to a file
     *  
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportSourceTemplate2File(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        SourceConfigTemplate template = getSourceTemplate(request);

        Document doc = XMLImporterExporter.exportXML(template,
                "source-template");

        // todo: move the export comment into the exporter
        Element root = doc.getDocumentElement();
        Comment exportedBy = doc.createComment(TranslateMessage.translate(
                "ExportedBy", getWebAppBaseURI(request).toString()));
        root.insertBefore(exportedBy, DOMUtils.getFirstChildElement(root));

        String xmlString = DOMUtils.documentToString(doc);

        return new ContentDownloadResponse(template.getName() + ".xml",
                xmlString.getBytes("UTF-8"));
    }
    
    /**
     * Serialize the library job into XML.
     * 
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportJobConfig(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        JobConfig jobConfig = getJobConfig(request);
        // Unlike the other exports, job config output carries no ExportedBy comment.
        Document doc = XMLImporterExporter.exportXML(jobConfig, "library-job");
        
        String xmlString = DOMUtils.documentToString(doc);
        
        return new ContentResponse("application/xml;charset=UTF-8", xmlString);
    }
    
    /**
     * Serialize the JobConfig into XML to a file
     *  
     * @param request
     * @param response
     * @return DynamicResponse XML
     * @throws Exception 
     */
    public DynamicResponse exportJobConfig2File(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        JobConfig jobConfig = getJobConfig(request);
        Document doc = XMLImporterExporter.exportXML(jobConfig, "library-job");
        
        String xmlString = DOMUtils.documentToString(doc);
        
        return new ContentDownloadResponse(
                jobConfig.getName() + ".xml", xmlString.getBytes("UTF-8"));
    }


    /**
     * Parses the XML from the request and tries to import it. If the import
     * succeeds without any results, the popup is closed. Else return back to
     * the import page with the results of the import.
     * 
     * @param request
     * @param response
     * @return DynamicResponse
     * @throws Exception
     */
    public DynamicResponse doImport(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DynamicResponse dr;
        try {
            // Null when neither the plain parameter nor any multipart field has content; the form
            // is then shown again with no messages. A request that is not multipart makes parsing
            // throw, which the catch below handles.
            String xmlStr = readXmlForImport(request);

            if (xmlStr == null) {
                dr=  new ForwardResponse(jspUrl("importForm"));
            } else {
                // trim to remove leading and trailing whitespace before
                // the document is parsed
                xmlStr = xmlStr.trim();
                Document xmlDoc = DOMUtils.loadDocument(xmlStr);
                XMLImportContext context = XMLImporterExporter.importXML(xmlDoc);
                context.getImportedObjects();
    
                ProcessResultException pre = context.getResultException();
                // Any error cancels the whole unit of work, so a partly imported document leaves
                // nothing behind. Results go in a request attribute for the redisplayed form.
                if (pre.hasError()) {
                    UnitOfWork.getCurrent().cancel();
                    log.error("Error importing project", pre);
                    request.setAttribute("exception", pre);
                    dr=  new ForwardResponse(jspUrl("importForm"));
                } else if (!pre.hasError() && pre.hasResults()) {
                    UnitOfWork.getCurrent().commit();
                    log.error("Importing project warning", pre);
                    request.getSession().setAttribute("exception", pre);
                    dr=  new ForwardResponse(jspUrl("importForm"));
                } else {
                    // A clean import is committed and the popup closed; the empty result is still
                    // put in the session.
                    UnitOfWork.getCurrent().commit();
                    request.getSession().setAttribute("exception", pre);
                    dr=  new ClosePopupResponse();
                }
            }

        } catch (Exception e) {
            // Parse, upload and import failures all end here. The work is cancelled and the
            // message wrapped as one ERROR result, so the form shows it like an import error.
            UnitOfWork.getCurrent().cancel();
            log.error("Error importing project", e);

            ProcessResultException processResultException = new ProcessResultException();
            processResultException.addProcessResult(e.getMessage(),
                    Severity.ERROR, e);
            request.setAttribute("exception", processResultException);
            dr =  new ForwardResponse(jspUrl("importForm"));
        }
        
        return dr;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        return BreadCrumbTrail.createImportExportCrumbTrail();
    }

    /**
     * Returns the message of the innermost cause, or of e when it has no cause. The deepest
     * message wins even when null: for e("a") caused by c("b") caused by d(null) the result is
     * null.
     */
    private String findRootCauseMessage(Exception e) {
        String message = e.getMessage();

        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            message = cause.getMessage();
        }
        return message;
    }

    /**
     * Reads the XML to import. The plain XML_PARAMETER value is the fallback; a non-empty
     * multipart file field XML_FILE_PARAMETER or text field XML_PARAMETER replaces it.
     * parseRequest throws FileUploadException when the request is not multipart.
     */
    @SuppressWarnings("deprecation")
    private String readXmlForImport(HttpServletRequest request)
            throws FileUploadException {
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Part headers, including field and file names, are decoded as UTF-8.
        upload.setHeaderEncoding("UTF-8");

        String xml = request.getParameter(XML_PARAMETER);

        List<FileItem> fileItems = upload.parseRequest(request);

        try {
            for (FileItem fileItem : fileItems) {
                String fieldName = fileItem.getFieldName();
                // the first non-empty uploaded file or text field wins
                if (!fileItem.isFormField()
                        && fieldName.equalsIgnoreCase(XML_FILE_PARAMETER)) {
                    // Uploaded files are always decoded as UTF-8, whatever charset the part
                    // declares.
                    String fileItemContent = fileItem.getString("UTF-8");
                    if (fileItemContent.length() > 0) {
                        xml = fileItemContent;
                        break;
                    }
                } else if (fileItem.isFormField()
                        && fieldName.equalsIgnoreCase(XML_PARAMETER)) {
                    // Pasted text is decoded as UTF-8, like uploaded files.
                    String fileItemContent = fileItem.getString("UTF-8");
                    if (fileItemContent.length() > 0) {
                        xml = fileItemContent;
                        break;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Only getString("UTF-8") throws this; xml then keeps the value found so far.
            e.printStackTrace();
        } finally {
            // Removes any temporary files the disk factory wrote, even after a break or an
            // exception.
            for (FileItem fileItem : fileItems) {
                fileItem.delete();
            }
        }
        return xml;
    }
    
    /**
     * Get the base URI of this webapp.  
     * @return URI the URI
     * @throws URISyntaxException
     */
    protected URI getWebAppBaseURI(HttpServletRequest request) throws URISyntaxException {
        StringBuilder url = new StringBuilder();
        url.append(request.getScheme());
        url.append("://");
        url.append(request.getServerName());
        url.append(":");
        url.append(request.getServerPort());
        url.append(request.getContextPath());
        
        // normalize() collapses "." and ".." segments. A server name that is not a valid host
        // makes the constructor throw URISyntaxException.
        return new URI(url.toString()).normalize();
    }
}
