/*
 * Serves the admin pages that list, show, delete, upload and download server plugins. The list,
 * view and delete-confirmation handlers put data in request attributes and forward to JSPs, while
 * getPlugin turns the "pluginId" form value into a Plugin and caches it in the conversation under
 * "plugin". A multipart upload and a fetch from a store URL both hand their stream to the
 * protected loadPlugin, which copies it to a temporary zip, gives it to the PluginLoader, and
 * reports the outcome through session attributes before redirecting to the list. The session flags
 * "plugin_new" and "pluginConfirmation" link loadPlugin and viewPluginList so the success message
 * shows on one list view. The download checks the stored zip's SHA-256 digest against the plugin's
 * recorded hash, then streams the zip's entries in its own ObjectOutputStream framing.
 */
package com.torrotix.ubuild.web.admin.plugin;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.PluginLoader;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.integration.origami.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.shell.StreamPump;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.plugin.PluginWrapper;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplate;
import com.torrotix.ubuild.domain.source.template.SourceConfigTemplateFactory;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigFactory;
import com.torrotix.ubuild.plugin.PluginUtils;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Controller that handles tasks associated with plugin administration.
 */
public class PluginTasks
extends SystemAdminSecured
implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    /**
     * Request parameter names read by downloadPluginFiles to choose which stored plugin zip to
     * send.
     */
    private static final String PLUGIN_VERSION_PARAM = "PLUGIN_VERSION";
    private static final String PLUGIN_ID_PARAM = "PLUGIN_ID";
    
    private static final Logger log = Logger.getLogger(PluginTasks.class);
    
    /**
     * Orders steps by the name of their job config, then by sequence within that job, so
     * deletePlugin can list the affected steps grouped by job.
     */
    private static class StepComparator implements Comparator<StepConfig> {
        private final Persistent.NameComparator nameComparator;
        
        public
        StepComparator() {
            this.nameComparator = new Persistent.NameComparator();
        }
        
        public int
        compare(StepConfig s1, StepConfig s2) {
            int result = 0;
            
            JobConfig j1 = s1.getJobConfig();
            JobConfig j2 = s2.getJobConfig();
            
            // Equal job names fall through to the sequence check, so steps in same-named jobs are
            // ordered by their seq.
            result = this.nameComparator.compare(j1, j2);
            if (result == 0) {
                // The difference of the sequence numbers gives the order: seq 3 against seq 5
                // yields -2, so s1 comes first.
                result = s1.getSeq() - s2.getSeq();
            }
            
            return result;
        }
    }
    
    
    /**
     * Constructor.
     */
    public
    PluginTasks() {
    }
    
    
    /**
     * Always starts with the system trail plus a "Plugins" crumb, and adds a crumb for the current
     * plugin only when one can be resolved.
     */
    public BreadCrumbTrail
    getTrail(HttpServletRequest req) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        
        trail.add(new BreadCrumb(
                TranslateMessage.translate("Plugins"),
                methodUrl("viewPluginList", false)));
        
        // getPlugin throws when no plugin is known; any exception is swallowed so the trail still
        // renders with just the list crumb.
        try {
            Plugin plugin = getPlugin(req);
            
            if (plugin != null) {
                String name = plugin.getName();
                // Builds the viewPlugin link as "<viewPlugin url>?pluginId=<id>", the same form
                // key that getPlugin reads.
                String url = methodUrl("viewPlugin", false)
                                + "?"
                                + "pluginId"
                                + "="
                                + plugin.getId();
                
                trail.add(new BreadCrumb(name, url));
            }
        } catch (Exception ignored) { }
        
        return trail;
    }
    
    
    public DynamicResponse
    viewPluginList(
            HttpServletRequest req,
            HttpServletResponse res)
    throws Exception {
        // Any conversation still open from an earlier page is committed and closed, so the list
        // starts without conversation state.
        Conversation conversation = getOrBeginConversation(req);
        conversation.commitAndClose();
        
        List<Plugin> typeList = PluginFactory.getInstance().getAllPlugins();
        List<PluginWrapper> wrapperList = new ArrayList<PluginWrapper>();

        // Each plugin is wrapped in a PluginWrapper for the JSP; the order follows what
        // PluginFactory returns.
        for (Plugin plugin : typeList) {
            PluginWrapper pluginWrapper = new PluginWrapper(plugin);
            wrapperList.add(pluginWrapper);
        }
        
        req.setAttribute("pluginList", wrapperList);
        
        // A missing flag means no upload happened, and the session is left alone.
        Boolean isNewPlugin = (Boolean) req.getSession().getAttribute("plugin_new");

        // loadPlugin sets the flag to TRUE; the first list view after an upload switches it to
        // false and keeps the confirmation, and the next list view sees false and removes it, so
        // the message appears once.
        if (isNewPlugin != null && !isNewPlugin) {
            //HACK!: If we have reloaded the plugin list
            //but it's not a new plugin list,
            //assume we have already displayed the confirmation,
            //so let's not continually display it
            req.getSession().removeAttribute("pluginConfirmation");
        }
        else if (isNewPlugin != null && isNewPlugin) {
            //We've got a new plugin list.
            //Make sure to display the confirmation next time
            req.getSession().setAttribute("plugin_new", false);
        }
        
        return new ForwardResponse(jspUrl("viewPluginList"));
    }
    
    
    public DynamicResponse
    viewPlugin(
            HttpServletRequest req,
            HttpServletResponse res)
    throws Exception {
        // getPlugin is called so that a missing or unknown plugin ends the request with its
        // AttributeMissingException, and so that the plugin is cached in the conversation.
        Conversation conversation = getOrBeginConversation(req);
        
        Plugin plugin = getPlugin(req);
        
        return new ForwardResponse(jspUrl("viewPlugin"));
    }
    
    
    public DynamicResponse
    deletePlugin(
            HttpServletRequest req,
            HttpServletResponse res)
    throws Exception {
        Conversation conversation =
                getOrBeginConversation(req);
        
        // Gathers everything that uses the plugin so the confirmation page can show what the
        // delete affects.
        Plugin plugin = getPlugin(req);
        PluginCommandStepConfig[] stepArray =
        	StepConfigFactory.getInstance().restoreAllForPlugin(plugin);

        List<PluginCommandStepConfig> stepList =
        	new ArrayList<PluginCommandStepConfig>();
        // Copied into a list because Collections.sort needs one; the array order from the factory
        // is not kept.
        for (PluginCommandStepConfig step : stepArray) {
            stepList.add(step);
        }
        
        // Sort the list
        Collections.sort(stepList, new StepComparator());
        
        req.setAttribute("stepList", stepList);
        
        // Only source plugins have source config templates and repositories, so those attributes
        // are absent for other plugin types.
        if (plugin instanceof SourcePlugin) {
        	SourcePlugin sourcePlugin = (SourcePlugin)plugin;
        	
        	SourceConfigTemplate[] sourceConfigs =
        		SourceConfigTemplateFactory.getInstance().restoreAllForPlugin(sourcePlugin);
        	Repository[] repositories = RepositoryFactory.getInstance().restoreAllForPlugin(sourcePlugin);
        	
        	req.setAttribute("sourceConfigs", sourceConfigs);
            req.setAttribute("repositories", repositories);
        }
        
        req.setAttribute("plugin", plugin);
        
        // The page reads only request attributes, so the conversation is cancelled; the confirm
        // request begins its own.
        conversation.cancelAndClose();
        
        return new ForwardResponse(jspUrl("deletePlugin"));
    }
    
    
    public DynamicResponse
    confirmDeletePlugin(
            HttpServletRequest req,
            HttpServletResponse res)
    throws Exception {
        // A fresh conversation is begun, and the cached "plugin" attribute is dropped after lookup
        // so the deleted plugin cannot be served from the cache later.
        Conversation conversation = ConversationRegistry.begin(req);
        
        Plugin plugin = getPlugin(req);
        conversation.removeAttribute("plugin");
        
        try {
            // The database delete is committed through both the unit of work and the conversation
            // before the file is touched.
            PluginFactory.getInstance().deletePlugin(plugin);
            
            conversation.getUow().commit();
            conversation.commitAndClose();
            
            // delete the plugin file from the plugin dir
            PluginUtils pluginUtils = PluginUtils.getInstance();
            
            File pluginFile = new File(
                    pluginUtils.getPluginDir(),
                    pluginUtils.getPluginFileName(plugin));
            
            // A file that is already gone counts as deleted; only an existing file that cannot be
            // removed raises UnableToDeleteException, which the catch below handles.
            if (pluginFile.exists() && !pluginFile.delete()) {
            	String message =
            		TranslateMessage.translate("PluginDeleteError", pluginFile.getPath());
                log.error(message);
                throw new UnableToDeleteException(message);
            }
            
            return new RedirectResponse(methodUrl("viewPluginList", false));
        }
        catch (Exception e) {
            // Any failure cancels the conversation and forwards back to the delete page with the
            // message, or the exception's toString when it has none, as the "error" request
            // attribute.
            log.error(e.getMessage());
            
            conversation.cancelAndClose();
            
            String message = e.getMessage();
            
            req.setAttribute("error", message != null ? message : e.toString());
            
            return new ForwardResponse(
                    methodUrl("deletePlugin", false));
        }
    }
    
    
    public DynamicResponse
    loadPlugin(
            HttpServletRequest req,
            HttpServletResponse res)
    throws IOException, Exception {
        Conversation conversation = ConversationRegistry.begin(req);
        
        // Upload items are disk-backed, so large plugin zips are not held only in memory.
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        
        List<FileItem> fileItems = upload.parseRequest(req);
        FileItem uploadFile = null;
        
        try {
            // Takes the first non-form field whose name is "file" in any letter case; any others
            // are ignored.
            for (FileItem item : fileItems) {
                String fieldName = item.getFieldName();
                
                if (!item.isFormField() && fieldName.equalsIgnoreCase("file")) {
                    uploadFile = item;
                    break;
                }
            }
            
            if (uploadFile != null) {
                // loadPlugin copies the whole stream to its own temp file before returning, so the
                // finally below can delete the upload items safely.
                return loadPlugin(req, uploadFile.getInputStream(), conversation);
            }
            else {
                // With no file part, the error goes into the session, since it must survive the
                // redirect to the list.
                conversation.cancelAndClose();
                
                req.getSession().setAttribute("error",
                        TranslateMessage.translate("FileRequiredError"));
                
                return new RedirectResponse(methodUrl("viewPluginList"));
            }
        }
        finally {
            // Each parsed item's temporary storage is released whether loading succeeded, failed
            // or threw.
            for (FileItem fileItem : fileItems) {
                fileItem.delete();
            }
        }
    }
    
    
    /**
     * Loads the selected plugin from the plugin store and installs it.
     */
    public DynamicResponse
    loadPluginFromPluginStore(HttpServletRequest req, HttpServletResponse res)
            throws IOException, Exception {
        
        Conversation conversation = ConversationRegistry.begin(req);
        
        // The "pluginURL" form value is opened directly as a URL; a malformed value makes new URL
        // throw.
        String path = Form.getString(req, "pluginURL");
        
        URL url = new URL(path);
        
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        int responseCode = connection.getResponseCode();
        
        // Any status other than 200 stops the install and stores the numeric code as the session
        // "error", for example 404.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            conversation.cancelAndClose();
            
            req.getSession().setAttribute("error", responseCode);
            
            return new RedirectResponse(methodUrl("viewPluginList"));
        }
        else {
            return loadPlugin(req, connection.getInputStream(), conversation);
        }
    }
    
    
    protected DynamicResponse
    loadPlugin(
            HttpServletRequest req,
            InputStream content,
            Conversation conversation)
    throws IOException, Exception {
        
        String error = null;
        DynamicResponse result = null;
        
        // The stream is first saved to a uniquely named temp file because the PluginLoader takes a
        // File.
        File tempPluginFile = File.createTempFile("plugin-", ".zip");

        try {
            // The temp file is exposed to the conversation while the load runs.
            conversation.setAttribute("pluginFile", tempPluginFile);
            
            IO.copy(content, tempPluginFile);
            
            try {
                PluginLoader loader =
                        ServiceRegistry.getInstance().
                        getInstance(PluginLoader.class);
                
                // The loader comes from the service registry, and its loadPlugin is the step that
                // can reject a bad zip.
                Plugin plugin = loader.loadPlugin(tempPluginFile);
                
                // Translation files are copied only after the load succeeds, so a rejected zip
                // leaves none behind.
                PluginUtils.getInstance().copyPluginTranslationFiles(plugin);
                
                // The conversation is committed before the confirmation is set; an exception from
                // the commit is caught below and turned into the error message.
                conversation.commitAndClose();
                
                String confirmation =
                		TranslateMessage.translate("PluginSuccessMessage", plugin.getName());
                req.getSession().setAttribute("pluginConfirmation", confirmation);
                
                //HACK! and i'm pretty sure this is 100% definitely a hack.
                req.getSession().setAttribute("plugin_new", Boolean.TRUE);
                
                result = new RedirectResponse(methodUrl("viewPluginList"));
            }
            catch (Exception e) {
                // Errors from loading are turned into a message rather than rethrown; errors from
                // IO.copy are not caught here and propagate after the finally.
                log.error(e, e);
                
                String msg = e.getMessage();
                
                error = (msg != null) ? msg : e.toString();
            }
        }
        finally {
            // The temp file is deleted on every path, success or failure; a failed delete is only
            // logged and does not change the response.
            if (tempPluginFile.exists() && !tempPluginFile.delete()) {
                log.error("Failed to delete plugin file "
                        + tempPluginFile.getPath() + "");
            }
        }
        
        // Failure cancels the conversation and redirects to the list with the error in the
        // session, the same target as success.
        if (error != null) {
            conversation.cancelAndClose();
            
            req.getSession().setAttribute("error", error);
            result = new RedirectResponse(methodUrl("viewPluginList"));
        }
        
        return result;
    }
    
    /**
     * Sends the plugin's files to the user.  
     * 
     * If the plugin fails the digest check it sends '500' error back up to the
     * user.
     */
    public DynamicResponse
    downloadPluginFiles(HttpServletRequest req, HttpServletResponse res)
    throws
        IOException, ZipException, PersistenceException,
        URISyntaxException {
        
        // The conversation is begun and closed at once, since the download keeps no conversation
        // state.
        final Conversation conv = ConversationRegistry.begin(req);
        conv.close();

        final String pluginId = Form.get(req, PLUGIN_ID_PARAM);
        final Long version = Form.getLong(req, PLUGIN_VERSION_PARAM);
        
        Plugin plugin =
            PluginFactory.getInstance().
                getPluginVersion(pluginId, version);
        
        // The zip name comes from the plugin id and the requested version, so each version maps to
        // its own file in the plugin dir.
        String pluginFileName = PluginUtils
                .getInstance()
                .getPluginFileName(
                        plugin.getPluginId(),
                        version);
        
        File pluginZip =
            new File(
                PluginUtils.getInstance().getPluginDir(),
                pluginFileName);
        
        final String actualPluginDigest;
        try {
            // SHA-256 is required on every Java platform, so NoSuchAlgorithmException is wrapped
            // as unchecked instead of declared.
            actualPluginDigest =
                DigestUtil.getBase64Digest(pluginZip, "SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        
        // Check that the plugin that we are retrieving has a valid digest
        if (!plugin.getPluginHash().equals(actualPluginDigest)) {
            // The log and error message carry both digests as "actual|expected".
            final String input =
                new StringBuilder(actualPluginDigest)
                    .append("|")
                    .append(plugin.getPluginHash())
                    .toString();
            
            final String message =
            	TranslateMessage.translate("PluginCorruptError", input);
            log.error(message);
            
            // An error status can only be sent while the response is uncommitted; otherwise the
            // mismatch is only logged.
            if (!res.isCommitted()) {
                // send 500 internal server error to the client
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        message);
                // send header to change content type with error message
                res.setContentType("text/plain");
            }
        }
        else {
            // Frame format: a long entry count, then for each entry a UTF name, a long size, a
            // boolean directory flag and the raw bytes; the reader has to use the size to find
            // where each entry's bytes end.
            final ZipFile zip = new ZipFile(pluginZip);
            try {
                final List<? extends ZipEntry> entries =
                    Collections.list(zip.entries());
                
                final ObjectOutputStream out =
                    new ObjectOutputStream(res.getOutputStream());
                
                // The count covers every entry, directories included, so the reader knows how many
                // frames follow.
                out.writeLong(entries.size());
                
                for (final ZipEntry entry : entries) {
                    final String fileName = entry.getName();
                    // ZipEntry.getSize returns -1 when the zip does not record the size, and that
                    // value is written unchanged.
                    final long fileLength = entry.getSize();
                    final boolean isDirectory = entry.isDirectory();
                    final InputStream fileBytes = zip.getInputStream(entry);
                    
                    out.writeUTF(fileName);
                    out.writeLong(fileLength);
                    out.writeBoolean(isDirectory);
                    
                    // The entry's uncompressed bytes are pumped straight after its header; a
                    // directory entry adds no bytes.
                    new StreamPump(fileBytes, out).pump();
                }
                
                // call flush the object stream based on the object's
                // documentation
                out.flush();
                // Flushing first pushes out the stream's buffered data before the response stream
                // is closed.
                out.close();
            }
            finally {
                // The zip is closed in the finally so a write error to the client does not leave
                // it open.
                IO.close(zip);
            }
        }
        
        // Returns null rather than a forward or redirect, because the body or the error status has
        // already been written to res.
        return null;
    }
    
    /**
     * Returns the plugin associated with the request's form.
     */
    protected Plugin
    getPlugin(HttpServletRequest request) throws Exception {
        // Resolution order: a "pluginId" form value that differs from the cached plugin's id loads
        // that plugin and replaces the cache; with no id the cached plugin is used. Example:
        // cached X and pluginId=Y gives Y; cached X and no pluginId gives X.
        Plugin result = null;
        
        Conversation conversation = getConversation(request);
        UUID id = Form.getUUID(request, "pluginId");
        
        result = (Plugin) conversation.getAttribute("plugin");
        
        if ((id != null) && ((result == null) || !id.equals(result.getId()))) {
            result = PluginFactory.getInstance().getPluginForId(id);
            conversation.setAttribute("plugin", result);
        }
        
        // Neither an id nor a cached plugin, or an id the factory cannot find, ends in
        // AttributeMissingException.
        if (result == null) {
            throw new AttributeMissingException(
            		TranslateMessage.translate("PluginIsMissing"));
        }
        
        return result;
    }
    
    
    /**
     * @see com.torrotix.ubuild.web.admin.SystemAdminSecured#getSecuredPersistent(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent
    getSecuredPersistent(HttpServletRequest request)
    throws Exception {
        return null;
    }
    
    @Override
    public String
    getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the plugin list.
        return methodUrl("viewPluginList");
    }
}
