/*
 * Runs the admin pages for lockable resources: listing, creating, editing, saving, deleting and
 * force-releasing them. The resource being worked on is cached in the conversation under
 * "lockRes", and handlers that need it go through getLock, which restores it by the request's
 * lockResId when that id differs from the cached one. newLock caches a fresh resource; editLock
 * and editLockFromWorkflowTemplate set edit mode and forward through viewLock to the JSP; a
 * successful save, a cancel or a delete removes "lockRes" and ends the conversation.
 * editLockFromWorkflowTemplate also stores a template id that saveLock uses to pick its redirect.
 */
package com.torrotix.ubuild.web.admin.lock;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.locking.Lock;
import com.torrotix.commons.locking.LockManager;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.services.lock.LockManagerService;
import com.torrotix.ubuild.web.admin.project.ProjectAdminSecured;
import com.torrotix.ubuild.web.admin.project.workflow.template.WorkflowTemplateTasks;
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
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LockableResourceTasks extends ProjectAdminSecured
implements SecureTask, Trailable, ConversationLifecycleSupport {
    private static final Logger log = Logger.getLogger(LockableResourceTasks.class);
    private static final LockableResourceFactory lockFactory = LockableResourceFactory.getInstance();

    /**
     * Retrieves the resource from the conversation scope. First, looks to see if
     * one already exists in the conversation scope. Second, looks for an id on
     * the request to restore. If the request contains an id for a different
     * resource, it replaces the existing resource with the resource requested by the
     * new id.
     *
     * @param request
     * @return the lockable resource found
     * @throws AttributeMissingException
     * @throws DynamicResponseException
     */
    public LockableResource getLock(HttpServletRequest request)
    throws AttributeMissingException, DynamicResponseException {
        LockableResource result = null;
        Conversation conversation = getConversation(request);
        Long lockId = Form.getId(request, "lockResId");
        result = (LockableResource)conversation.getAttribute("lockRes");
        // A restore happens only when the request names an id that differs from the cached
        // resource: cached 5 with lockResId 7 loads and caches 7, while lockResId 5 or none reuses
        // the cached object with any unsaved edits.
        if (lockId != null && (result == null || !lockId.equals(result.getId()))) {
            try {
                result = lockFactory.restore(lockId);
                conversation.setAttribute("lockRes", result);
            }
            catch(PersistenceException ignored) {
                result = null;
            }
            // If restore throws, result is cleared so that a resource with a different id is
            // never returned.
        }

        // Reached when there is neither a cached resource nor a restorable id, so callers always
        // get a non-null result.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("LockIsMissing"));
        }

        return result;
    }

    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // create a crumb trail starting with system link
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("LockableResources"), methodUrl("viewLockList", false)));

        return trail;
    }

    @SuppressWarnings("unused")
    public DynamicResponse viewLockList(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request).commitAndClose();

        return new ForwardResponse(jspUrl("viewLockResList"));
    }

    public DynamicResponse newLock(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // The new resource has no id, so getLock keeps returning it as long as the following
        // requests carry no lockResId.
        Conversation conversation = ConversationRegistry.begin(request);

        LockableResource lock = new LockableResource();
        conversation.setAttribute("lockRes", lock);
        return new ForwardResponse(methodUrl("editLock"));
    }

    public DynamicResponse editLockFromWorkflowTemplate(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        // saveLock reads the template id kept in the conversation to redirect back to that workflow
        // template instead of the list.
        getOrBeginConversation(request).setAttribute("redirectToWorkflow",
                Form.getId(request, "workflowTemplateId"));
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewLock"));
    }

    public DynamicResponse editLock(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewLock"));
    }

    public DynamicResponse viewLock(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);

        // Called only so a missing resource throws AttributeMissingException before the JSP, and
        // so a resource named by lockResId gets cached.
        getLock(request);

        return new ForwardResponse(jspUrl("editLock"));
    }

    public DynamicResponse cancelLock(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        Conversation conversation = getConversation(request);
        DynamicResponse result;

        // Fails early when no resource is available; the returned value is not used.
        getLock(request);

        conversation.cancel();
        conversation.removeAttribute("lockRes");

        result = new RedirectTopResponse(methodUrl("viewLockList"));

        return result;
    }

    public DynamicResponse saveLock(HttpServletRequest request, HttpServletResponse response)
    throws Exception  {
        Conversation conversation = getConversation(request);

        LockableResource lock = getLock(request);
        FormErrors errors = new FormErrors();

        // Name
        String name = Form.get(request, "name");
        // The name is trimmed before the check, so a value of only spaces counts as missing, and
        // the trimmed value is what gets stored.
        if (name != null) {
            name = name.trim();
        }
        if (name == null || name.length() == 0) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }

        // Description
        String description = Form.get(request, "description");

        // Max lock holders
        Integer maxLockHolders = Form.getInteger(request, "maxLockHolders");
        // At least one holder is required: missing, 0 or -2 is rejected, 1 or more accepted. Both
        // checks run first, so name and holder errors are reported together.
        if (maxLockHolders == null || maxLockHolders.intValue() <= 0) {
            errors.addFieldError("maxLockHolders", TranslateMessage.translate("LockInvalidHoldersError"));
        }

        DynamicResponse result;
        if (errors.isEmpty()) {
            lock.setName(name);
            lock.setDescription(description);
            lock.setMaxLockHolders(maxLockHolders);
            lock.store();

            conversation.removeAttribute("lockRes");
            // The template id is read before it is removed because it decides the redirect below.
            Long redirect = (Long) conversation.getAttribute("redirectToWorkflow");
            conversation.removeAttribute("redirectToWorkflow");
            conversation.commitAndClose();
            if (redirect != null) {
                result = new RedirectTopResponse(new WorkflowTemplateTasks().methodUrl("viewWorkflowTemplate", false))
                    .addParam("workflowTemplateId", redirect);
            }
            else {
                result = new RedirectTopResponse(methodUrl("viewLockList"));
            }
        }
        else {
            // The conversation stays open with the resource cached and unchanged, and a forward
            // keeps the errors request attribute for the form.
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editLock"));
        }

        return result;
    }

    public DynamicResponse deleteLock(HttpServletRequest request, HttpServletResponse response)
    throws Exception  {
        Conversation conversation = ConversationRegistry.begin(request);

        LockableResource lockRes = getLock(request);

        // Dropped before deleting, so the cached resource is gone whether the delete succeeds or
        // fails.
        conversation.removeAttribute("lockRes");

        DynamicResponse dr;

        try {
            lockRes.delete();
            conversation.commitAndClose();
            dr = new RedirectResponse(methodUrl("viewLockList"));
        }
        catch (UnableToDeleteException e) {
            log.debug(e, e);
            conversation.cancel();
            // The resource name and exception message are joined with "|" into the single argument
            // of the UnableToDeleteMessage translation.
            String input = lockRes.getName() + "|" + e.getMessage();
            request.setAttribute("error", TranslateMessage.translate("UnableToDeleteMessage", input));
            dr = new ForwardResponse(methodUrl("viewLockList"));
        }

        return dr;
    }

    @SuppressWarnings("unused")
    public DynamicResponse resetLock(HttpServletRequest request, HttpServletResponse response)
    throws Exception  {
        Conversation conversation = ConversationRegistry.begin(request);
        LockManager lm = LockManagerService.getLockManager();

        // Releases every lock the lock manager reports for this resource; getLock runs first, so a
        // missing resource throws before any lock is released.
        for (Lock lock : lm.getAllLocksForResource(getLock(request))) {
            lock.release();
        }

        // end the conversation
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewLockList"));
    }
}
