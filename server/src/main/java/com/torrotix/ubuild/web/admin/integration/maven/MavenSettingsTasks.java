/*
 * Handles admin web requests for Maven settings: listing repositories, saving the server-wide
 * dependency trigger type, and creating, viewing, editing, deleting and saving a single
 * repository. The repository being worked on is held in the conversation under REPO, and
 * getRepository fills that from the "repoId" parameter or from an earlier newRepository call. The
 * edit flow chains forwards: newRepository forwards to editRepository, which sets edit mode and
 * forwards to viewRepository, which leaves the conversation open only in edit mode so that
 * saveRepository can find it. Changes reach storage when the conversation's unit of work is
 * committed, and a failed validation forwards back to editRepository with the errors attached.
 */
package com.torrotix.ubuild.web.admin.integration.maven;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.maven.repository.MavenRepository;
import com.torrotix.ubuild.domain.maven.repository.MavenRepositoryFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.proxy.Proxy;
import com.torrotix.ubuild.domain.proxy.ProxyFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.web.admin.integration.SystemIntegrationAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MavenSettingsTasks extends SystemIntegrationAdminSecured
implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    private static final Logger log = Logger.getLogger(MavenSettingsTasks.class);

    /**
     * Factories are shared by all instances and fetched once, when the class loads.
     */
    private static MavenRepositoryFactory factory = MavenRepositoryFactory.getInstance();
    private static ProxyFactory proxyFactory = ProxyFactory.getInstance();

    /**
     * Names of request parameters and view attributes shared with the pages; URL, USERNAME,
     * PASSWORD, PROXY_ID and VERIFY_HASHES are the form fields that saveRepository reads.
     */
    public static final String MAVEN_REPOSITORIES = "repositories";
    public static final String REPO = "repo";
    public static final String URL = "url";
    public static final String PROXIES = "proxies";
    public static final String PROXY_ID = "proxyId";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String VERIFY_HASHES = "verifyHashes";

    /**
     * Handler method names, passed to methodUrl to build forward and redirect targets.
     */
    public static final String VIEW_REPOSITORY = "viewRepository";
    public static final String EDIT_REPOSITORY = "editRepository";

    public static final String VIEW_MAVEN_SETTINGS = "viewMavenSettings";

    /**
     * Arrays.asList wraps the restored array in a fixed-size list, so callers can read it but
     * cannot add or remove entries.
     */
    private List<MavenRepository> getMavenRepositories() throws PersistenceException {
        List<MavenRepository> result = Arrays.asList(factory.restoreAll());
        return result;
    }

    private List<Proxy> getProxies() throws Exception {
        List<Proxy> result = Arrays.asList(proxyFactory.restoreAll());
        return result;
    }

    /**
     * Returns the repository cached in the conversation and reloads it only when a repoId
     * parameter names a different one. For example, with repository 5 cached, repoId 7 restores
     * repository 7 and replaces the cache, while repoId 5 reuses the cached object along with its
     * unsaved edits. Throws AttributeMissingException when neither the cache nor the parameter
     * gives a repository.
     */
    private MavenRepository getRepository(HttpServletRequest request) throws Exception {
        Conversation conversation = getConversation(request);

        MavenRepository result = (MavenRepository) conversation.getAttribute(REPO);

        Long repoId = Form.getId(request, "repoId");
        if (repoId != null) {
            // Comparing ids keeps edits made earlier in this conversation instead of overwriting
            // them with a fresh load.
            if (result == null || !repoId.equals(result.getId())) {
                result = factory.restore(repoId);
                conversation.setAttribute(REPO, result);
            }
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("RepositoryIsMissing"));
        }

        return result;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();

        trail.add(new BreadCrumb("Maven", methodUrl(VIEW_MAVEN_SETTINGS, false)));

        return trail;
    }

    /**
     * Ends any conversation left open by an earlier edit before listing the repositories.
     */
    public DynamicResponse viewMavenSettings(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request).close();

        List<MavenRepository> repositories = getMavenRepositories();

        return new ForwardResponse(jspUrl("settings-edit"))
                .addAttr(MAVEN_REPOSITORIES, repositories);
    }

    /**
     * The "mode" attribute survives the forward because a forward shares the same request, so
     * viewMavenSettings renders the same page with this attribute set.
     */
    public DynamicResponse editMavenSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl(VIEW_MAVEN_SETTINGS));
    }

    /**
     * No store call is made on the settings object; the conversation's unit of work is committed
     * after the change and then the conversation is closed.
     */
    public DynamicResponse saveMavenSettings(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        // Save Maven dependency trigger type
        int mavenDepTriggerType = Form.getInteger(request, "mavenDepTriggerType");
        ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        settings.setMavenDependencyTriggerType(mavenDepTriggerType);
        
        conversation.getUow().commit();
        conversation.close();

        // Redirecting after the post means that reloading the page does not submit the form again.
        return new RedirectResponse(methodUrl(VIEW_MAVEN_SETTINGS));
    }
    
    /**
     * The conversation must exist before getRepository is called, because getRepository caches the
     * restored repository in it; commitAndClose then persists the delete.
     */
    public DynamicResponse deleteRepository(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        MavenRepository mavenRepository = getRepository(request);
        mavenRepository.delete();

        conversation.commitAndClose();

        return new RedirectResponse(methodUrl(VIEW_MAVEN_SETTINGS, false));
    }

    /**
     * Ends the conversation without committing and returns to the settings list, using the same
     * response type that saveRepository uses on success.
     */
    public DynamicResponse doneRepository(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        conversation.close();
        return new RedirectTopResponse(methodUrl(VIEW_MAVEN_SETTINGS, false));
    }

    /**
     * A new, unsaved repository is cached under REPO, so getRepository returns it in the forwarded
     * calls as long as no repoId is sent.
     */
    public DynamicResponse newRepository(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        conversation.setAttribute(REPO, new MavenRepository());

        return new ForwardResponse(methodUrl(EDIT_REPOSITORY));
    }

    /**
     * Sets edit mode before forwarding so that viewRepository keeps the conversation open for the
     * later save.
     */
    public DynamicResponse editRepository(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);

        setEditMode(request);

        return new ForwardResponse(methodUrl(VIEW_REPOSITORY));
    }

    /**
     * getRepository is called only for its effects: it loads and caches the repository, or throws
     * when none is available. The proxy list is supplied to the page for selection.
     */
    public DynamicResponse viewRepository(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conv = getOrBeginConversation(request);

        getRepository(request);

        // A read-only view leaves no conversation open, while edit mode keeps it for
        // saveRepository.
        if (!isEditMode(request)) {
            conv.close();
        }

        return new ForwardResponse(jspUrl("viewRepository"))
            .addAttr(PROXIES, getProxies());
    }
    
    /**
     * isNew chooses the target: a repository that was never saved returns to the settings list,
     * and an existing one redirects to its read-only view by repoId.
     */
    public DynamicResponse cancelRepository(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        getConversation(request).close();
        
        MavenRepository mavenRepository = getRepository(request);
                
        DynamicResponse result;
        
        if (mavenRepository.isNew()) {
            result = new RedirectTopResponse(methodUrl(VIEW_MAVEN_SETTINGS, false));
        }
        else {
            result = new RedirectResponse(methodUrl(VIEW_REPOSITORY, false))
                .addParam("repoId", mavenRepository.getId());
        }
        
        return result;
    }

    /**
     * Every field is checked before anything is decided, so all errors are collected together, and
     * valid fields are copied onto the repository even when other fields fail. The method uses
     * getConversation rather than getOrBeginConversation, so it depends on the conversation left
     * open by the edit flow.
     */
    public DynamicResponse saveRepository(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);

        FormErrors errors = new FormErrors();

        MavenRepository mavenRepository = getRepository(request);

        String name = Form.get(request, "name");
        // The name must be 1 to 64 characters. A 70-character name adds MavenNameLengthError with
        // "70" as its argument and keeps the previous name.
        if (name != null && !name.isEmpty()) {
            if (name.length() > 64) {
                String length = new Integer(name.length()).toString();
                errors.addFieldError("name", TranslateMessage.translate("MavenNameLengthError", length));
            }
            else {
                mavenRepository.setName(name);
            }
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("MavenNameEmptyError"));
        }
        
        String description = Form.get(request, "description");
        // The description is optional and may be empty, but an absent parameter leaves the current
        // description untouched; the limit is 255 characters.
        if (description != null) {
            if (description.length() > 255) {
                String length = new Integer(description.length()).toString();
                errors.addFieldError("description", TranslateMessage.translate("MavenDescriptionLengthError", length));
            }
            else {
                mavenRepository.setDescription(description);
            }
        }

        String url = Form.get(request, URL);
        // The URL is required and may be at most 255 characters, the same limit as the
        // description.
        if (url != null && !url.isEmpty()) {
            if (url.length() > 255) {
                String length = new Integer(url.length()).toString();
                errors.addFieldError("url", TranslateMessage.translate("MavenURLLengthError", length));
            }
            else {
                mavenRepository.setUrl(url);
            }
        }
        else {
            errors.addFieldError("url", TranslateMessage.translate("MavenURLEmptyError"));
        }
        
        // The username is set unconditionally, so an absent field replaces the stored value with
        // whatever Form.get returns.
        String username = Form.get(request, USERNAME);
        mavenRepository.setUsername(username);
        
        // The current password is passed to Form.getPassword along with the field name, and its
        // return value replaces the stored password.
        String password = Form.getPassword(request, PASSWORD, mavenRepository.getPassword());
        mavenRepository.setPassword(password);

        // No proxy id clears the proxy. An id that fails to restore becomes a field error and
        // leaves the previous proxy in place.
        Long proxyId = Form.getId(request, PROXY_ID);
        if (proxyId != null) {
            try {
                Proxy proxy = proxyFactory.restore(proxyId);
                mavenRepository.setProxy(proxy);
            }
            catch (Exception e) {
                errors.addFieldError("proxyId", TranslateMessage.translate("MavenProxyNotFoundError"));
            }
        }
        else {
            mavenRepository.setProxy(null);
        }
        
        boolean verifyHashes = Form.getBoolean(request, VERIFY_HASHES);
        mavenRepository.setVerifyHashes(verifyHashes);

        log.debug("Saving Maven Repo: " + mavenRepository.toString() + ", "
                + mavenRepository.getName() + ", " + mavenRepository.getUrl());
        
        DynamicResponse result;
        
        // On success the repository is stored and the unit of work committed. On failure the
        // errors travel as a request attribute to editRepository, which keeps edit mode and the
        // open conversation.
        if (errors.isEmpty()) { 
            mavenRepository.store();

            conversation.getUow().commit();
            conversation.close();
            
            result = new RedirectTopResponse(methodUrl(VIEW_MAVEN_SETTINGS, false));
        }
        else {
            request.setAttribute("errors", errors);

            result = new ForwardResponse(methodUrl(EDIT_REPOSITORY));
        }
        
        return result;
    }

    /**
     * Returns null, so no persistent object is supplied to the secured base class for these tasks.
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
            HttpServletRequest request) throws Exception {
        return null;
    }

    /**
     * A request whose conversation cannot be found is sent to the settings page.
     */
    @Override
    public String getConversationNotFoundUrl() {
        return methodUrl(VIEW_MAVEN_SETTINGS);
    }
}
