/*
 * Handles the web actions for a single Codestation build life: creating, copying, editing,
 * deleting, changing its status history, managing its properties, and uploading, viewing,
 * downloading or removing artifact files. Every action keeps its working state in a Conversation
 * rather than in fields. The build life in use sits under "codestationBuildLife", the copy source
 * under "origBuildLife", and the property being edited under CS_BUILD_LIFE_PROP. Most actions load
 * that state through getConversation, getCodestationBuildLife and getPropertySpec. They then
 * forward or redirect to other actions through instanceMethodUrl, which carries the conversation
 * id. Display actions chain toward viewCodestationBuildLife, which renders a JSP whose tab depends
 * on the "view" attribute.
 */
package com.torrotix.ubuild.web.codestation2.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeStatus;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.AuthorizationException;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.codestation2.CodestationTasks;
import com.torrotix.ubuild.web.codestation2.CodestationUIHelper;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.FileDownloadResponse;
import com.torrotix.ubuild.web.controller.FileViewResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.JsonResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.ZippedFileDownloadResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance fields, so every request action works only on the request, the conversation
 * and the persistent objects it restores.
 */
public class CodestationBuildLifeTasks 
    implements Trailable, ConversationLifecycleSupport {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(CodestationBuildLifeTasks.class);
    
    /**
     * Request parameter read by getPropertySpec through Form.getIndex to pick a property by its
     * position in the build life's property array.
     */
    public static final String CS_BUILD_LIFE_PROP_SEQ = "csBuildLifePropSeq";
    /**
     * Conversation key for the property currently being viewed or edited. newProperty and
     * getPropertySpec set it. doneProperty, saveProperty and removeProperty clear it, and so does
     * viewCodestationBuildLife when the properties tab is not shown.
     */
    public static final String CS_BUILD_LIFE_PROP = "csBuildLifeProp";
    
    /**
     * Returns the instance URL for the specified method, including a conversation id if one is open.
     */
    public static String methodUrl(String method) {
        // Delegates with withConversation set to true, so the conversation id is appended whenever
        // one is usable.
        return methodUrl(method, true);
    }
    
    /**
     * Returns the instance URL for the specified method.
     * @param method
     * @param withConversation flag to indicate whether to include a conversation
     */
    public static String methodUrl(String method, boolean withConversation) {
        // Uses the class literal rather than getClass(), so from a static context it always yields
        // this class's controller URL.
        String result = ControllerServlet.classUrl(CodestationBuildLifeTasks.class)
            + "/" + method;
            
        Conversation conversation = Conversation.get();
        // The cid is appended only when it is requested, a conversation is bound and that
        // conversation is not marked for close. For example, methodUrl("viewList") gives classUrl
        // + "/viewList?cid=" + cid, but gives no cid once commitAndClose has marked the
        // conversation.
        if (withConversation && (conversation != null) && (!conversation.isMarkedForClose())) {
            result += "?cid=" + conversation.getCid();
        }
        
        return result;
    }
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * Gets the bread crumb trail for this class.
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Starts from the standard Codestation crumbs, then adds a project crumb and a build life
        // crumb. Each crumb links with an explicit id and without a cid.
        BreadCrumbTrail trail = BreadCrumbTrail.createCodestationCrumbTrail();
        
        String name = null;
        try {
            // Passes false so that a missing build life produces the "NewBuildLife" crumb instead
            // of an AttributeMissingException.
            CodestationBuildLife bl = getCodestationBuildLife(request, false);
            if (bl != null) {
                CodestationProject project = (CodestationProject) bl.getCodestationProject();
                trail.add(new BreadCrumb(
                    project.getName(), 
                    new CodestationTasks().methodUrl("viewCodestationProject", false) 
                        + "?" + "codestationProjectId"
                        + "=" + project.getId()));
                
                name = bl.getStamp();
                // A build life that has not yet been saved has no stamp, so a translated
                // placeholder name is shown instead.
                if (name == null) {
                    name = TranslateMessage.translate("NewBuildLife");
                }
                trail.add(new BreadCrumb(
                    name, 
                    methodUrl("viewCodestationBuildLife", false)
                        + "?" + "codestationBuildLifeId"
                        + "=" + bl.getId()));
            }
            else {
                trail.add(new BreadCrumb(TranslateMessage.translate("NewBuildLife"), null));
            }
        }
        catch (Exception e) {
            // nothing to do
        }
        
        // Any exception raised while building the trail, such as the DynamicResponseException
        // thrown when no conversation is open, is swallowed. The trail then holds only the crumbs
        // added before the failure.
        return trail;
    }
    
    /**
     * Closes the current convo and goes back to the main list page
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse viewList(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Commits the conversation's pending work and closes it before forwarding to the project
        // list. A conversation is begun first if none exists, so the close always has a target.
        getOrBeginConversation(request).commitAndClose();
        return new ForwardResponse(new CodestationTasks().methodUrl("viewList"));
    }
    
    /**
     * Begin convo for creating a new build life based on an exiting build life object.
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
     public DynamicResponse copyBuildLife(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Always starts a fresh conversation, even if one is already open. The copy is built later
        // by saveCodestationBuildLife from the "origBuildLife" attribute set here.
        Conversation conv = ConversationRegistry.begin(request);
        
        Long origBLid = Form.getId(request, "codestationBuildLifeIdcopySource");
        // Restores the source build life from the id in the "codestationBuildLifeIdcopySource"
        // parameter.
        CodestationBuildLife sourceBuildLife =
            CodestationBuildLifeFactory.getInstance().restore(origBLid);
        conv.setAttribute("origBuildLife", sourceBuildLife);
        // Stores the source's project for the newCodestationBuildLife step that this action
        // forwards to.
        conv.setAttribute("codestationProject", sourceBuildLife.getProject());
        
        return new ForwardResponse(instanceMethodUrl("newCodestationBuildLife"));
    }
    
    /**
     * Start editing a new build life
     */
    public DynamicResponse newCodestationBuildLife(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Reuses the conversation opened by copyBuildLife when it is present, so "origBuildLife"
        // stays available to the later save.
        Conversation conversation = getOrBeginConversation(request);

        CodestationProject project = getCodestationProject(request);
        UBuildUser user = LoginTasks.getCurrentUser(request);
        // The new build life is only held in the conversation here. Nothing is persisted until
        // saveCodestationBuildLife calls store and commits.
        CodestationBuildLife codestationBuildLife = 
            new CodestationBuildLife(project, user);
        
        conversation.setAttribute("codestationBuildLife", codestationBuildLife);
        
        return new ForwardResponse(instanceMethodUrl("editCodestationBuildLife"));
    }
    
    /**
     * Start editing an existing build life
     */
    public DynamicResponse editCodestationBuildLife(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Called only for its check: without an open conversation it throws a
        // DynamicResponseException that forwards to viewList.
        getConversation(request);
        
        // Request attribute that tells viewCodestationBuildLife's JSP to render the editable form.
        request.setAttribute("mode", "edit");
        
        return new ForwardResponse(instanceMethodUrl("viewCodestationBuildLife"));
    }
    
    /**
     * Viewing a build life
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse viewCodestationBuildLife(
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // The view action may start a conversation, unlike the edit and save actions, which
        // require one to be open already.
        Conversation conversation = getOrBeginConversation(request);
        
        setCommonAttributes(request);
        // Required: loads the build life named by the request id, or reuses the one cached in the
        // conversation, and throws if neither exists.
        getCodestationBuildLife(request, true);
        
        String view = (String) request.getAttribute("view");
        // The properties tab is reached through viewPropertyList, which sets view to "properties".
        // Any other tab drops the property being edited, so returning to the properties tab later
        // shows no stale editing row.
        if (!StringUtils.equals("properties", view)) {
            // make sure any editing rows aren't shown in the properties panel
            conversation.setAttribute(CS_BUILD_LIFE_PROP, null);
        }

        return new ForwardResponse(jspUrl("viewCodestationBuildLife"));
    }
    
    /**
     * Cancel editing a build life
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse cancelCodestationBuildLife(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        
        // The build life is read before the conversation is cancelled so that its id and project
        // are still available to build the redirect.
        CodestationBuildLife codestationBuildLife = getCodestationBuildLife(request, true);
        conversation.cancel();
        
        DynamicResponse result;
        // An unsaved build life has no page of its own, so cancelling returns to its project. A
        // stored one returns to its own view page.
        if (codestationBuildLife.isNew() || (codestationBuildLife.getId() == null)) {
            // Cancel edit
            conversation.removeAttribute("codestationBuildLife");
            
            result =
                new RedirectResponse(
                    new CodestationTasks().methodUrl("viewCodestationProject", false))
                    .addParam("codestationProjectId",
                        codestationBuildLife.getCodestationProject().getId());
        }
        else {
            result = new RedirectResponse(instanceMethodUrl("viewCodestationBuildLife"))
                .addParam("codestationBuildLifeId", codestationBuildLife.getId());
        }
        
        return result;
    }
    
    /**
     * Validates the stamp and description, then stores either the edited build life or a duplicate
     * of the copy source, and commits the conversation's unit of work. On any validation error it
     * forwards back to the edit form with the errors and stores nothing.
     */
    public DynamicResponse saveCodestationBuildLife(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        
        CodestationBuildLife codestationBuildLife = getCodestationBuildLife(request, true);
        CodestationBuildLife conflict = null;
        
        CodestationProject project = codestationBuildLife.getProject();
        DynamicResponse result;
        FormErrors errors = new FormErrors();
        
        String stamp = Form.get(request, "stamp");
        // A missing stamp skips the conflict lookup, so conflict stays null and only the
        // "StampIsMissing" error is recorded.
        if (stamp == null) {
            errors.addFieldError("stamp", TranslateMessage.translate("StampIsMissing"));
        }
        else {
            // Finds the most recent build life in the same project that already carries this
            // stamp.
            conflict = CodestationBuildLifeFactory.getInstance()
                .restoreMostRecentForProjectAndStampValue(project, stamp);
        }
        // A match that equals the build life being saved is not a conflict, so re-saving a build
        // life with its own stamp passes.
        if ((conflict != null) && (!conflict.equals(codestationBuildLife))) {
            errors.addFieldError("stamp", 
                TranslateMessage.translate("StampAlreadyInUseException", stamp));
        }
        
        String description = Form.get(request, "description");
        if (description != null) {
            // Descriptions longer than 255 characters are rejected, so 255 passes and 256 fails. A
            // null description skips this check.
            if (description.length() > 255) {
                errors.addFieldError("description",
                        TranslateMessage.translate("DescriptionLengthError"));
            }
        }
        
        if (errors.isEmpty()) {
            // Present only when the flow began in copyBuildLife.
            CodestationBuildLife sourceBuildLife = (CodestationBuildLife) conversation
                .getAttribute("origBuildLife");
            
            if (sourceBuildLife != null) {
                // In copy mode the blank build life created by newCodestationBuildLife is replaced
                // by a duplicate of the source that carries the new stamp. The redirect below
                // therefore uses the duplicate's id.
                codestationBuildLife = sourceBuildLife.duplicate(stamp);
                
                // remove the original build life
                conversation.removeAttribute("origBuildLife");
            }
            else {
                codestationBuildLife.setStamp(stamp);
            }
            codestationBuildLife.setDescription(description);
            codestationBuildLife.store();
            
            // Commits the unit of work without closing the conversation, so the redirect URL still
            // carries the cid.
            conversation.getUow().commit();
            
            result = new RedirectResponse(
                instanceMethodUrl("viewCodestationBuildLife"))
                .addParam("codestationBuildLifeId", codestationBuildLife.getId());
        }
        else {
            request.setAttribute("errors", errors);
            
            // Forwards rather than redirects, so the "errors" request attribute survives into the
            // edit view.
            result = new ForwardResponse(instanceMethodUrl("editCodestationBuildLife"));
        }
        return result;
    }
    
    /**
     * Delete a build life
     */
    public DynamicResponse deleteCodestationBuildLife(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        DynamicResponse dr = null;
        
        // Begins a new conversation instead of reusing one, so the delete and its commit happen in
        // their own unit of work.
        Conversation conversation = ConversationRegistry.begin(request);
        CodestationBuildLife codestationBuildLife =
            getCodestationBuildLife(request, true);
        
        try {
            // Deletion is committed and the conversation closed only if delete raises no
            // UnableToDeleteException.
            codestationBuildLife.delete();
            conversation.commitAndClose();
            dr = new RedirectResponse(
                    new CodestationTasks().methodUrl("viewCodestationProject"))
                    .addParam("codestationProjectId",
                            codestationBuildLife.getCodestationProject().getId());
        }
        catch (UnableToDeleteException e) {
            // The delete failure message becomes a field error shown on the project page.
            FormErrors errors = new FormErrors();
            errors.addFieldError("codestationBuildLifeId", e.getMessage());
            
            request.setAttribute("errors", errors);
            
            // Puts the project into the conversation so that the forwarded project view has it,
            // because the build life no longer selects it for that page.
            conversation.setAttribute("codestationProject", codestationBuildLife.getCodestationProject());
            
            dr = new ForwardResponse(new CodestationTasks().methodUrl("viewCodestationProject"));
        }
        
        return dr;
    }
    
    /**
     * Called from history tab 
     */
    public DynamicResponse viewStatusHistory(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        // Ensures a build life is loaded before the view forward, and fails early when none is
        // given.
        getCodestationBuildLife(request, true);
        
        // Chains through viewCodestationBuildLife with view set to "statusHistory" to select the
        // history tab.
        return new ForwardResponse(instanceMethodUrl("viewCodestationBuildLife"))
            .addAttr("view", "statusHistory");
    }
    
    /**
     * Called to set flag for a new Status to be added
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse addAdditionalStatus(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        getCodestationBuildLife(request, true);
        
        // Adds the "addStatus" flag and forwards to viewStatusHistory, which forwards on to the
        // main view, so the flag reaches the JSP.
        return new ForwardResponse(instanceMethodUrl("viewStatusHistory"))
            .addAttr("addStatus", "true");
    }
    
    /**
     * Add a new status to a Build Life
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse addStatus(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        CodestationBuildLife codestationBuildLife = getCodestationBuildLife(request, true);
        
        DynamicResponse result;
        FormErrors errors = new FormErrors();
        
        // A missing id and an id that restores to nothing both end up with status null and the
        // same "StatusRequiredError".
        Long statusId = Form.getId(request, "statusId");
        Status status = null;
        
        if (statusId != null) {
            status = StatusFactory.getInstance().restore(statusId);
        }
        if (status == null) {
            errors.addFieldError("statusId", TranslateMessage.translate("StatusRequiredError"));
        }
        
        if (errors.isEmpty()) {
            // The current user is recorded with the new status, then the build life is stored and
            // the conversation committed without closing.
            codestationBuildLife.addStatus(status, LoginTasks.getCurrentUser(request));
            codestationBuildLife.store();
            conversation.commit();
            
            // Redirects after the change so a browser refresh does not add the status a second
            // time.
            result = new RedirectResponse(instanceMethodUrl("viewStatusHistory"))
                .addParam("codestationBuildLifeId", codestationBuildLife.getId());
        }
        else {
            request.setAttribute("errors", errors);
            
            result = new ForwardResponse(instanceMethodUrl("viewStatusHistory"));
        }
        return result;
    }
    
    
    /**
     * Remove a status from a Build Life
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse removeStatus(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        CodestationBuildLife codestationBuildLife = getCodestationBuildLife(request, true);
        
        DynamicResponse result;
        FormErrors errors = new FormErrors();
        
        // statusSeq is a position in getStatusArray, not a status id.
        Integer statusSeq = Form.getInteger(request, "statusSeq");
        CodestationBuildLifeStatus status = null;
        
        if (statusSeq != null) {
            CodestationBuildLifeStatus[] statusArray = codestationBuildLife.getStatusArray();
            // Out-of-range positions are treated as no selection. With three statuses, for
            // example, 0 to 2 are accepted, while 3 or -1 leave status null and produce an error.
            if ((0 <= statusSeq) && (statusSeq < statusArray.length)) {
                status = statusArray[statusSeq];
            }
        }
        if (status == null) {
            errors.addFieldError("statusSeq", TranslateMessage.translate("StatusRequiredError"));
        }
        
        if (errors.isEmpty()) {
            // Removes the selected entry, then stores the build life and commits the conversation
            // without closing.
            codestationBuildLife.removeStatus(status);
            codestationBuildLife.store();
            conversation.commit();
            
            result = new RedirectResponse(instanceMethodUrl("viewStatusHistory"))
                .addParam("codestationBuildLifeId", codestationBuildLife.getId());
        }
        else {
            request.setAttribute("errors", errors);
            
            result = new ForwardResponse(instanceMethodUrl("viewStatusHistory"));
        }
        return result;
    }
    
    /**
     * Called from the artifacts tab to view the artifacts of the build life
     */
    public DynamicResponse viewArtifacts(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        getCodestationBuildLife(request, true);
        
        // Selects the artifacts tab of the main build life view.
        return new ForwardResponse(instanceMethodUrl("viewCodestationBuildLife")).addAttr("view", "artifacts");
    }
    
    
    /**
     * Returns one page of entries from an artifact set as JSON, for the artifacts tab to load
     * asynchronously.
     */
    public DynamicResponse generateArtifactList(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        // These headers stop browsers and proxies from caching the JSON, so every page request
        // reaches the server.
        response.setHeader("Cache-Control","no-store, no-cache, must-revalidate, max-age=0");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0"); 
        response.setHeader("Pragma","no-cache");
        
        // startIndex and results define the page window that is passed straight to
        // CodestationUIHelper.getArtifactEntries.
        int startIndex = Form.getInteger(request, "startIndex");
        int results = Form.getInteger(request, "results");
        String artifactSet = Form.get(request, "setName");
        
        // ensure a well formed relative folder name
        String pathPrefix = artifactSet;
        // Normalizes the set name into a relative folder with a trailing slash. For example,
        // "\dist\lib" becomes "/dist/lib", then "/dist/lib/", then "dist/lib/". An empty name
        // becomes "/" and then "", which is the repository root.
        pathPrefix = pathPrefix.replace('\\', '/');
        if (!pathPrefix.endsWith("/")) {
            pathPrefix = pathPrefix + "/";
        }
        while (pathPrefix.startsWith("/")) {
            pathPrefix = pathPrefix.substring(1);
        }

        CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        // Entries are listed from the build life's own repository, so each build life only shows
        // its own artifacts.
        Repository repository = buildLife.getCodestationRepository();
        
        Map<String, Object> result = CodestationUIHelper.getArtifactEntries(repository, pathPrefix, startIndex, results);
        
        return new JsonResponse(result);
    }


    /**
     * Called from the artifacts tab to view a file
     * @return the artifact file
     */
    public DynamicResponse viewFile(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Loads the build life before the permission check so that the check can use its project.
        CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        String artifactSet = Form.get(request, "codestationArtifactSet");
        String filePath = Form.get(request, "filePath");
        String alias = Form.get(request, "aliasFileName");
        
        // Requires download permission on the project before any file is opened, even for inline
        // viewing.
        assertArtifactDownload(buildLife);
        
        CodestationFileAccess codestation = new CodestationFileAccess();
        PathEntry entry = codestation.getPathEntry(buildLife, artifactSet,  filePath);
        // An unknown path raises an exception whose translated message receives
        // "filePath|artifactSet" as its argument.
        if (entry == null) {
            throw new Exception(TranslateMessage.translate("ArtifactNotFoundInArtifactSetException", 
                filePath + "|" + artifactSet));
        }
        File file = codestation.getFile(entry);
        // The stream is handed to FileViewResponse, which sends the file to be viewed rather than
        // saved. The optional alias is passed along as the file name to present.
        InputStream input = new FileInputStream(file);
        
        return new FileViewResponse(entry.getName(), entry.getLength(), input, alias);
    }
    
    /**
     * Allow downloading of a file
     * @param request
     * @param response
     * @return
     * @throws any exception
     */
    public DynamicResponse downloadFile(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        String artifactSet = Form.get(request, "codestationArtifactSet");
        String filePath = Form.get(request, "filePath");
        String alias = Form.get(request, "aliasFileName");
        
        assertArtifactDownload(buildLife);
        
        CodestationFileAccess codestation = new CodestationFileAccess();
        // Resolves the file exactly as viewFile does. The only difference is that
        // FileDownloadResponse is returned, so the browser saves the file.
        PathEntry entry = codestation.getPathEntry(buildLife, artifactSet,  filePath);
        if (entry == null) {
            throw new Exception(TranslateMessage.translate("ArtifactNotFoundInArtifactSetException", 
                filePath + "|" + artifactSet));
        }
        File file = codestation.getFile(entry);
        InputStream input = new FileInputStream(file);
        
        return new FileDownloadResponse(entry.getName(), entry.getLength(), input, alias);
    }
    
    /**
     * Streams every file in an artifact set as one zip archive, after the same download permission
     * check used for single files.
     */
    public DynamicResponse downloadAllFiles(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        String artifactSet = Form.get(request, "codestationArtifactSet");

        assertArtifactDownload(buildLife);
        
        CodestationFileAccess codestation = new CodestationFileAccess();
        // The set's path prefix is passed to ZippedFileDownloadResponse as the base directory,
        // together with the set's change set and the shared FileStore from the service registry.
        String baseDirectory = codestation.getPathPrefixForArtifactSet(artifactSet);
        ChangeSet changeSet = codestation.getChangeSet(buildLife, artifactSet);
        FileStore fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
        return new ZippedFileDownloadResponse(fileStore, changeSet, baseDirectory, artifactSet);
    }
    
    /**
     * Throws an AuthorizationException unless the current authority holds CODESTATION_DOWNLOAD on
     * the build life's project. Callers depend on the exception to stop before any file is read.
     */
    protected void assertArtifactDownload(CodestationBuildLife buildLife)
            throws PersistenceException, AuthorizationException {
        CodestationProject project = buildLife.getProject();
        Authority authority = Authority.getInstance();
        if (!authority.hasPermission(project, UBuildAction.CODESTATION_DOWNLOAD)) {
            throw new AuthorizationException(
                TranslateMessage.translate("ArtifactsPermissionsException"));
        }
    }

    /**
     * Called from the artifacts page to prepare for uploading multiple items in an archive
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse addManyFiles(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Only checks that a build life is selected, then flags the artifacts view to show the
        // archive upload form.
        getCodestationBuildLife(request, true);
        
        request.setAttribute("addManyFiles", "true");
        return new ForwardResponse(instanceMethodUrl("viewArtifacts"));
    }
    
    /**
     * Upload a zip of files (ala Ant) to a CS artifact set
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse uploadManyFiles(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Reads a multipart form holding a zip file, an artifact set name and an optional
        // sub-directory, then adds each file from the zip to the set. A failure partway through
        // removes the files already added and rethrows the error.
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        CodestationBuildLife bl = getCodestationBuildLife(request, true);
        
        String artifactSet = null;
        String subDir = null;
        File uploadFile = null;
        
        FileItemFactory factory = new DiskFileItemFactory();

        ServletFileUpload upload = new ServletFileUpload(factory);

        @SuppressWarnings("unchecked")
        List<FileItem> fileItems = upload.parseRequest(request);

        try {
            for (FileItem fi : fileItems) {
                String fieldName = fi.getFieldName();
                // Copies the uploaded zip into a temporary file, because ZipFile needs a file on
                // disk to read its entries.
                if (!fi.isFormField() && fieldName.equalsIgnoreCase("file")) {
                    uploadFile = File.createTempFile("upload-", ".zip");
                    IO.copy(fi.getInputStream(), uploadFile);
                } 
                else if (fieldName.equalsIgnoreCase("codestationArtifactSet")) {
                    artifactSet = fi.getString();
                }
                else if (fieldName.equals("subdir")) {
                    // The sub-directory is trimmed and given a trailing platform separator, so
                    // "lib" becomes "lib" + File.separator. An empty value is left as it is.
                    subDir = fi.getString().trim();
                    if (subDir.length() > 0) {
                        if (!subDir.endsWith(File.separator)) {
                            subDir = subDir + File.separator;
                        }
                        
                        File baseDirectory = new File(subDir);
                        // Only relative paths without a ".." segment are accepted. Both "/opt" and
                        // "a/../b" fail this check.
                        if (baseDirectory.isAbsolute() || hasParentSegment(subDir)) {
                            errors.addFieldError("subdir",
                                TranslateMessage.translate("SubdirectoryRelativePathError"));
                        }
                    }
                }
            }
            
            // An error here and an error from the sub-directory check both route to the else
            // branch, which forwards back to the upload form with the errors.
            if (uploadFile == null) {
                errors.addFieldError("file", "a file must be selected");
            }
            if (artifactSet == null) {
                errors.addFieldError("codestationArtifactSet", 
                    TranslateMessage.translate("ArtifactSetRequiredError"));
            }
            
            if (errors.isEmpty()) {
                // Opens the copied archive. The inner finally block closes it whether the loop
                // completes or fails.
                ZipFile zipFile = new ZipFile(uploadFile);
                List<String> successfullyAddedFiles = new ArrayList<String>();
                try {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        
                        // Directory entries are skipped, because only files are added and their
                        // paths already carry the folders.
                        if (!zipEntry.isDirectory()) {
                            // Any entry whose name contains a ".." segment aborts the whole upload
                            // through the rollback path below.
                            if (hasParentSegment(zipEntry.getName())) {
                                throw new Exception("Invalid entry name in archive: "
                                    + zipEntry.getName());
                            }
                            // The sub-directory prefix, which already ends in a separator, is
                            // joined directly to the entry's path inside the zip.
                            String fileName = subDir + zipEntry.getName();
                            CodestationFileAccess codestation = new CodestationFileAccess();
                            
                            // Each file gets its own acquirer with a fresh random UUID to identify
                            // the client for Codestation locking.
                            CodestationClientAcquirer acquirer = new CodestationClientAcquirer(UUID.randomUUID());
                            InputStream zipEntryInput = zipFile.getInputStream(zipEntry);
                            try {
                                codestation.addFile(acquirer, bl, artifactSet, fileName, zipEntryInput);
                            }
                            finally {
                                // The entry stream is closed even when addFile fails, before
                                // control moves to the rollback handler.
                                zipEntryInput.close();
                            }
                            // A file is recorded only after addFile returns, so the rollback
                            // deletes only files that were actually added.
                            successfullyAddedFiles.add(fileName);
                        }
                    }
                }
                catch (Exception e) {
                    // roll back the files already added from the archive
                    for (int i = 0; i < successfullyAddedFiles.size(); i++) {
                        // Each rollback delete is tried on its own. A failing delete is logged and
                        // skipped so that the remaining files still get removed.
                        try {
                            CodestationFileAccess codestation = new CodestationFileAccess();
                            CodestationClientAcquirer acquirer = new CodestationClientAcquirer(UUID.randomUUID());
                            
                            codestation.deleteFile(acquirer, bl, artifactSet, successfullyAddedFiles.get(i));
                        }
                        catch (Exception ex) {
                            log.warn("Unable to delete artifact set file: " 
                                + successfullyAddedFiles.get(i));
                        }
                    }
                    // Rethrows the original failure after the rollback, so the caller sees the
                    // error and no redirect is returned.
                    throw e;
                }
                finally {
                    zipFile.close();
                }
                
                result = new RedirectResponse(instanceMethodUrl("viewArtifacts"))
                    .addParam("codestationBuildLifeId", bl.getId());
            }
            else {
                result = new ForwardResponse(instanceMethodUrl("addManyFiles"))
                    .addAttr("errors", errors);
            }
        }
        finally {
            if (uploadFile != null) {
                // Removes the temporary zip copy whether the upload succeeded or failed.
                IO.delete(uploadFile);
            }

            for (FileItem fileItem : fileItems) {
                fileItem.delete();
            }
        }
        
        return result;
    }
    
    /**
     * Called from the artifacts page to prepare for uploading a file
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse addFile(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Only checks that a build life is selected, then flags the artifacts view to show the
        // single-file upload form.
        getCodestationBuildLife(request, true);
        
        request.setAttribute("addFile", "true");
        return new ForwardResponse(instanceMethodUrl("viewArtifacts"));
    }
    
    /**
     * Upload a file to a CS artifact set
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse uploadFile(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Reads a multipart form with one file, an artifact set name and an optional
        // sub-directory, and adds the file to the set under the chosen path.
        DynamicResponse result = null;
        
        FormErrors errors = new FormErrors();
        CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        
        String artifactSet = null;
        String subDir = null;
        FileItem uploadFile = null;
        
        FileItemFactory factory = new DiskFileItemFactory();

        ServletFileUpload upload = new ServletFileUpload(factory);

        @SuppressWarnings("unchecked")
        List<FileItem> fileItems = upload.parseRequest(request);

        try {
            for (FileItem fi : fileItems) {
                String fieldName = fi.getFieldName();
                if (!fi.isFormField() && fieldName.equalsIgnoreCase("file")) {
                    // Keeps the FileItem itself instead of copying it to disk. Its stream is read
                    // directly by addFile below, before the finally block deletes the items.
                    uploadFile = fi;
                } 
                else if (fieldName.equalsIgnoreCase("codestationArtifactSet")) {
                    artifactSet = fi.getString();
                }
                else if (fieldName.equals("subdir")) {
                    subDir = fi.getString();
                    // Unlike the archive upload, this path is not trimmed and absolute paths are
                    // not checked. Only a ".." segment produces an error here.
                    if (hasParentSegment(subDir)) {
                        errors.addFieldError("subdir",
                            TranslateMessage.translate("SubdirectoryRelativePathError"));
                    }
                }
            }
            
            if (uploadFile == null) {
                errors.addFieldError("file", TranslateMessage.translate("FileRequiredError"));
            }
            if (artifactSet == null) {
                errors.addFieldError("codestationArtifactSet", 
                    TranslateMessage.translate("ArtifactSetRequiredError"));
            }
            
            if (errors.isEmpty()) {
                String uploadFileName = uploadFile.getName();
                
                // strip any Windows directory part the client sent with the file name
                int lastWinSep = uploadFileName.lastIndexOf("\\");
                // Keeps only the text after the last backslash of the client-supplied name. For
                // example, "C:\dist\app.war" becomes "app.war", while "app.war" is unchanged.
                if (lastWinSep >= 0 && lastWinSep < uploadFileName.length()) {
                    uploadFileName = uploadFileName.substring(lastWinSep + 1);
                }
                
                // An empty or missing sub-directory stores the file at the set's root. Otherwise
                // the two parts are joined with "/", so "lib" and "a.jar" give "lib/a.jar".
                String filePath = StringUtil.isEmpty(subDir) ? uploadFileName 
                    : subDir + "/" + uploadFileName;
                CodestationFileAccess codestation = new CodestationFileAccess();
                
                CodestationClientAcquirer acquirer = new CodestationClientAcquirer(UUID.randomUUID());
                codestation.addFile(acquirer, buildLife, artifactSet, filePath, 
                    uploadFile.getInputStream());
                
                result = new RedirectResponse(instanceMethodUrl("viewArtifacts"))
                    .addParam("codestationBuildLifeId", buildLife.getId());
            }
            else {
                // Forwards with the errors so the addFile action shows the upload form again.
                result = new ForwardResponse(instanceMethodUrl("addFile"))
                    .addAttr("errors", errors);
            }
        }
        finally {
            for (FileItem fileItem : fileItems) {
                fileItem.delete();
            }
        }
        
        return result;
    }
    
    /**
     * Remove/delete a file from an artifact set in CS
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse removeFile(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Requires an open conversation before deleting. The artifact set and path come straight
        // from the request parameters.
        getConversation(request);
        CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        String artifactSet = Form.get(request, "codestationArtifactSet");
        String filePath = Form.get(request, "filePath");
        
        CodestationFileAccess codestation = new CodestationFileAccess();
        
        // A fresh random acquirer identifies this delete to Codestation locking, just as it does
        // for uploads.
        CodestationClientAcquirer acquirer = new CodestationClientAcquirer(UUID.randomUUID());
        codestation.deleteFile(acquirer, buildLife, artifactSet, filePath);
        
        return new RedirectResponse(instanceMethodUrl("viewArtifacts"))
            .addParam("codestationBuildLifeId", buildLife.getId());
    }
    
    /**
     * Viewing property list
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse viewPropertyList(
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        getCodestationBuildLife(request, true);
        
        // Selects the properties tab. viewCodestationBuildLife keeps CS_BUILD_LIFE_PROP only for
        // this value of view.
        return new ForwardResponse(instanceMethodUrl("viewCodestationBuildLife"))
            .addAttr("view", "properties");
    }
    
    /**
     * Stop editing a property
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse doneProperty(
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        final Conversation conversation = getConversation(request);
        // Dropping the attribute ends property editing, so the list forwarded to next shows no
        // editing row.
        conversation.removeAttribute(CS_BUILD_LIFE_PROP);
        
        return new ForwardResponse(instanceMethodUrl("viewPropertyList"));
    }
    
    /**
     * Add a new property
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse newProperty(
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        final Conversation conversation = getConversation(request);
        
        getCodestationBuildLife(request, true);
        // Places a blank property in the conversation. editProperty then forwards to viewProperty,
        // whose getPropertySpec finds this property because the request carries no index.
        conversation.setAttribute(CS_BUILD_LIFE_PROP, new Property());
        
        return new ForwardResponse(instanceMethodUrl("editProperty"));
    }
    
    /**
     * Edit a property
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse editProperty(
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Sets the mode so the properties JSP renders the property under CS_BUILD_LIFE_PROP as an
        // editable row.
        request.setAttribute("mode", "prop-edit");
        
        return new ForwardResponse(instanceMethodUrl("viewProperty"));
    }
    
    /**
     * View details for a property
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse viewProperty(
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // get property in edit mode/view mode or get a new one
        getPropertySpec(request);
        
        // getPropertySpec has already stored the chosen property in the conversation, so the list
        // view shows it as the selected row.
        return new ForwardResponse(instanceMethodUrl("viewPropertyList"));
    }
    
    /**
     * Saving changes to a property
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse saveProperty(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Validates the name and value, applies the form fields to the property from
        // getPropertySpec, and stores the build life. Any validation error forwards back to
        // editProperty. The property's description, and its value when one is given, are still set
        // on it, but the build life is not stored.
        final Conversation conversation = getConversation(request);
        DynamicResponse result;
        setCommonAttributes(request);
        
        final CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        Property property = getPropertySpec(request);
        
        FormErrors errors = new FormErrors();

        // get and validate name
        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", 
                TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            // The build life was loaded as required above, so this second lookup returns the same
            // object from the conversation.
            CodestationBuildLife codestationBuildLife = getCodestationBuildLife(request, false);
            
            // Make sure there aren't any other properties with this name.
            Property[] projectPropNames = codestationBuildLife.getPropertyArray();

            boolean nameExists = false;
            // A name clash counts only when another property has this name and the edited property
            // is not already named that way. Renaming "a" to "b" while a property "b" exists
            // fails, but saving "a" unchanged passes.
            for (Property prop : projectPropNames) {
                if (name.equals(prop.getName())) {
                    if (!name.equals(property.getName())) {
                        errors.addFieldError("name",
                                TranslateMessage.translate("PropertyWithNameAlreadyError"));
                        nameExists = true;
                    }
                }
            }
            
            // if not errors, continue
            if (!nameExists) {
                // get previous property and check to see if it should be replaced
                Property previousProp = buildLife.getProperty(name);
                // alter persistent properties if we are adding a new property or changing the name
                // of an existing one
                if (previousProp != null && !property.equals(previousProp)) {
                    // This branch is reached only when the edited property already carries the
                    // name and a different property object has it too. The other object is removed
                    // so that addProperty below leaves one entry under the name.
                    buildLife.removeProperty(previousProp);
                }
                else {
                    // Covers a new property, a rename to an unused name, and an unchanged name.
                    // The name is applied only after the duplicate check above has passed.
                    property.setName(name);
                }
            }
            
        }

        // get description
        String description = Form.get(request, "description");
        // The description is set even when it is null, which clears any earlier description.
        property.setDescription(description);

        // get default value
        String value = Form.get(request, "value");
        // A missing value is an error, but an empty string is accepted.
        if (value == null) {
            errors.addFieldError("value", 
                TranslateMessage.translate("PropertyValueRequiredError"));
        }
        else {
            property.setValue(value);
        }
        
        // check for errors and respond accordingly
        if (errors.isEmpty()) {
            // addProperty runs for new and existing properties alike, then the build life is
            // stored and the conversation committed without closing.
            buildLife.addProperty(property);
            buildLife.store();
            
            // Clears the editing property so the redirected list shows no row in edit mode.
            conversation.setAttribute(CS_BUILD_LIFE_PROP, null);
            
            conversation.commit();
            result = new RedirectResponse(instanceMethodUrl("viewPropertyList"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(instanceMethodUrl("editProperty"));
        }
        
        return result;
    }
    
    /**
     * Called from property details page to cancel editing property values
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse cancelProperty(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Resolves the property again without saving anything, and makes no change to the build
        // life. It then redirects to the property list.
        DynamicResponse result = null;
        setCommonAttributes(request);
        
        getPropertySpec(request);
        
        result = new RedirectResponse(instanceMethodUrl("viewPropertyList"));
        
        return result;
    }
    
    /**
     * Remove an existing property
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public DynamicResponse removeProperty(
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // Removes the property chosen by index or by the conversation attribute, stores and
        // commits, and only then clears the editing attribute.
        final Conversation conversation = getConversation(request);
        
        setCommonAttributes(request);
        
        final CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        Property property = getPropertySpec(request);
        
        buildLife.removeProperty(property);
        buildLife.store();
        
        conversation.commit();
        
        conversation.removeAttribute(CS_BUILD_LIFE_PROP);
        
        return new RedirectResponse(instanceMethodUrl("viewPropertyList"));
    }
    
    /**
     * Called from the History - Use tab
     */
    public DynamicResponse viewUse(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        
        getCodestationBuildLife(request, true);
        
        // Selects the usage history tab of the main build life view.
        return new ForwardResponse(instanceMethodUrl("viewCodestationBuildLife")).addAttr("view", "use");
    }
    
    /**
     * Reports whether a path contains a ".." segment. It splits on runs of "/" or "\" and compares
     * each trimmed segment. For example, "a/../b" and "a\ ..\b" return true, "a/..b" and "..."
     * return false, and null returns false.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]+")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gives the JSP the task class names it builds links from, and marks the dashboard tab as
     * selected.
     */
    protected void setCommonAttributes(HttpServletRequest request) {
        request.setAttribute("taskClass", CodestationTasks.class.getName());
        request.setAttribute("buildLifeTaskClass", getClass().getName());
        request.setAttribute("selectedTab", "dashboard");
    }
    
    protected String jspUrl(String jsp) {
        // For example, jspUrl("viewCodestationBuildLife") gives the class's JSP folder +
        // "/viewCodestationBuildLife.jsp".
        return ControllerServlet.classJspUrl(CodestationBuildLifeTasks.class) 
            + "/" + jsp + ".jsp";
    }
    
    /**
     * Returns the instance URL for the specified method, including a conversation id.
     * @param method
     */
    protected String instanceMethodUrl(String method) {
        return instanceMethodUrl(method, true);
    }
    
    /**
     * Returns the instance URL for the specified method.
     * @param method
     * @param withConversation flag to indicate whether to include a conversation
     */
    protected String instanceMethodUrl(String method, boolean withConversation) {
        // Uses getClass(), so the URL follows the runtime class. The cid rules are the same as in
        // the static methodUrl.
        String result = ControllerServlet.classUrl(getClass()) + "/" + method;
        
        Conversation conversation = Conversation.get();
        if (withConversation && (conversation != null) && (!conversation.isMarkedForClose())) {
            result += "?cid=" + conversation.getCid();
        }
        
        return result;
    }
    
    /**
     * Gets an open conversation.
     * Prepares a redirect to viewList if there is no open conversation
     * @param request
     * @return open <code>Conversation</code>
     * @throws DynamicResponseException if there is no open conversation
     */
    protected Conversation getConversation(HttpServletRequest request)
            throws DynamicResponseException {
        // Finds the conversation named by the request, but never creates one.
        Conversation result = ConversationRegistry.get(request);
        
        if (result == null) {
            // The fallback forward leaves out the cid, because no usable conversation exists to
            // name.
            DynamicResponse response = new ForwardResponse(instanceMethodUrl("viewList", false));
            throw new DynamicResponseException(response);
        }
            
        return result;
    }
    
    /**
     * Gets an open conversation.
     * If there is no open conversation, then a new one is opened.
     * @param request
     * @return open <code>Conversation</code>
     */
    protected Conversation getOrBeginConversation(HttpServletRequest request) {
        Conversation result = ConversationRegistry.get(request);
        
        if (result == null) {
            // Opens a new conversation only when the request names none, so repeated calls within
            // one request share the same conversation.
            result = ConversationRegistry.begin(request);
        }
            
        return result;
    }
    
    protected CodestationProject getCodestationProject(HttpServletRequest request)
     throws AttributeMissingException, DynamicResponseException {
     // Delegates to CodestationTasks and requires the project to be present.
     return new CodestationTasks().getCodestationProject(request, true);
    }
    
    /**
     * Gets an open conversation and the <code>BuildLife</code> within it if there is any.
     * @param request
     * @param required flag to indicate whether a <code>BuildLife</code> is required
     * @return open <code>BuildLife</code> or <code>null</code> if there is not one
     * @throws AttributeMissingException if required, no open build life is specified
     * @throws DynamicResponseException if there is no open conversation
     */
    protected CodestationBuildLife getCodestationBuildLife(HttpServletRequest request, boolean required)
            throws AttributeMissingException, DynamicResponseException {
        // Requires an open conversation first, so a request without one throws a
        // DynamicResponseException before any id is read.
        CodestationBuildLife result = null;
        
        Conversation conversation = getConversation(request);
        
        Long id = Form.getId(request, "codestationBuildLifeId");
        result = (CodestationBuildLife) conversation.getAttribute("codestationBuildLife");
        
        // The request id wins over the cached build life. A cached id of 5 with a request id of 7
        // restores 7 and replaces the cached one. When the request carries no id, the cached
        // object is used unchanged.
        if ((id != null) && ((result == null) || (!id.equals(result.getId())))) {
            try {
                result = CodestationBuildLifeFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // The checked PersistenceException is wrapped in an unchecked exception with a
                // translated message, so this method does not declare it.
                throw new PersistenceRuntimeException(TranslateMessage
                    .translate("CodeStationBuildLifeRestorationException"), e);
            }
            // Caching the restored object lets later requests in the same conversation omit the
            // id.
            conversation.setAttribute("codestationBuildLife", result);
        }
        
        // A missing build life is an error only when required. The bread crumb trail passes false
        // so that it can handle null itself.
        if ((result == null) && (required)) {
            throw new AttributeMissingException(TranslateMessage
                .translate("CodeStationBuildLifeRequiredException"));
        }
            
        return result;
    }
    
    /**
     * Gets the property being viewed or edited and keeps it in the conversation.
     * @param request
     * @return
     * @throws Exception
     */
    protected Property getPropertySpec(HttpServletRequest request) throws Exception {
        // Chooses the property to view or edit: the one at the request's index when given and in
        // range, otherwise the one already held under CS_BUILD_LIFE_PROP.
        Property result = null;
        
        Conversation conversation = getConversation(request);
        CodestationBuildLife buildLife = getCodestationBuildLife(request, true);
        
        // The index refers to the current order of getPropertyArray. It is not a persistent id.
        Integer propSeq = Form.getIndex(request, CS_BUILD_LIFE_PROP_SEQ);
        result = (Property) conversation.getAttribute(CS_BUILD_LIFE_PROP);
        
        if (propSeq != null) {
            Property[] propertyArray = buildLife.getPropertyArray();
            // An index past the end is ignored. With three properties, index 2 picks the third,
            // while index 3 falls back to the property held in the conversation.
            if (propSeq < propertyArray.length) {
                result = propertyArray[propSeq];
            }
        }
        
        if (result == null) {
            // Throws when neither an index nor the conversation supplies a property.
            throw new AttributeMissingException(TranslateMessage.translate("PropertyIsMissing"));
        }
        
        // Storing the property back makes it the editing property for the following requests in
        // this conversation.
        conversation.setAttribute(CS_BUILD_LIFE_PROP, result);
        
        return result;
    }
    
}
