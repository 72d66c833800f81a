/*
 * Web actions that list, create, view, edit, save, cancel and delete workflow case selectors
 * inside a conversation. getWorkflowCaseSelector is the shared lookup. It takes the selector
 * cached in the conversation under "workflowCaseSelector", replaces it when the request names a
 * different id, and throws when nothing is found. newWorkflowCaseSelector seeds the conversation
 * with an unsaved scripted selector. The edit, view, save and cancel actions then act on that
 * cached object until the conversation is cancelled, committed or closed.
 * deleteWorkflowCaseSelector refuses to delete a selector that any notification scheme still uses,
 * and reports the names of those schemes.
 */
package com.torrotix.ubuild.web.admin.notification.caseselector;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeFactory;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhen;
import com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelector;
import com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelectorFactory;
import com.torrotix.ubuild.domain.notification.WorkflowCaseSelector;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.scripting.notifications.events.NotificationEventEnum;
import com.torrotix.ubuild.web.admin.notification.NotificationAdminSecured;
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
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkflowCaseSelectorTasks extends NotificationAdminSecured
        implements SecureTask, Trailable, ConversationLifecycleSupport {
    /**
     * A single factory instance is shared by every instance of this class and is used for
     * restoring selectors by id.
     */
    private static final ScriptedWorkflowCaseSelectorFactory factory =
        ScriptedWorkflowCaseSelectorFactory.getInstance();

    public WorkflowCaseSelector getWorkflowCaseSelector(HttpServletRequest request)
        throws AttributeMissingException, DynamicResponseException {

        WorkflowCaseSelector result = null;

        Conversation conversation = this.getConversation(request);

        Long wcsId = Form.getId(request, "workflowCaseSelectorId");

        result = (WorkflowCaseSelector) conversation.getAttribute("workflowCaseSelector");
        // The selector is reloaded only when the request names an id that differs from the cached
        // one. For example, with selector 7 cached and workflowCaseSelectorId=9 in the request,
        // selector 9 is restored and replaces 7. Without an id, the cached object (possibly a new
        // one) is used.
        if ((wcsId != null) && ((result == null) || (!wcsId.equals(result.getId())))) {
            try {
                result = factory.restore(wcsId);
            }
            catch (PersistenceException pe) {
                // A restore failure is cached as null, so the check below raises
                // AttributeMissingException instead of propagating PersistenceException.
                result = null;
            }
            conversation.setAttribute("workflowCaseSelector", result);
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("WorkflowCaseSelectorMissing"));
        }

        return result;
    }

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        // The list crumb is always present, even when no selector can be resolved.
        trail.add(new BreadCrumb(TranslateMessage.translate("EventSelectors"), methodUrl("viewList")));

        try {
            WorkflowCaseSelector wcselector = getWorkflowCaseSelector(request);
            String wcsName = wcselector.getName();
            if (wcsName == null) {
                wcsName = TranslateMessage.translate("NewSelector");
            }
            String url = methodUrl("viewWorkflowCaseSelector");
            // An unsaved selector has no id, so its crumb links to the view without an id
            // parameter and relies on the conversation cache.
            if (wcselector.getId() != null) {
                url += "?workflowCaseSelectorId=" + wcselector.getId();
            }
            trail.add(new BreadCrumb(TranslateMessage.translate(wcsName), url));
        }
        catch (Exception e) {
            // trail can end without worrying
        }

        return trail;
    }

    public DynamicResponse viewList(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Opening the list finishes any conversation in progress, which drops a cached selector
        // from earlier editing.
        Conversation conversation = getOrBeginConversation(request);
        conversation.commitAndClose();

        return new ForwardResponse(jspUrl("viewList"));
    }

    public DynamicResponse newWorkflowCaseSelector(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Always begins a new conversation, so a fresh unsaved selector never mixes with one that
        // was being edited.
        Conversation conversation = ConversationRegistry.begin(request);
        conversation.setAttribute("workflowCaseSelector", new ScriptedWorkflowCaseSelector());
        return new ForwardResponse(methodUrl("editWorkflowCaseSelector"));
    }

    public DynamicResponse editWorkflowCaseSelector(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Editing reuses the view action with mode=edit, so the selector is resolved and cached
        // there.
        return new ForwardResponse(methodUrl("viewWorkflowCaseSelector")).addAttr("mode", "edit");
    }

    public DynamicResponse viewWorkflowCaseSelector(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);
        getWorkflowCaseSelector(request);

        return new ForwardResponse(jspUrl("viewWorkflowCaseSelector"));
    }

    public DynamicResponse cancelWorkflowCaseSelector(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);

        WorkflowCaseSelector wcs = getWorkflowCaseSelector(request);

        // The selector is read before the cancel because the redirect target depends on whether it
        // was ever saved. A new selector returns to the list; an existing one returns to its view.
        conversation.cancel();

        DynamicResponse result;
        if (wcs.isNew()) {
            result = new RedirectResponse(methodUrl("viewList"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewWorkflowCaseSelector"));
        }
        return result;
    }

    public DynamicResponse saveWorkflowCaseSelector(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);

        WorkflowCaseSelector wcs = getWorkflowCaseSelector(request);

        FormErrors errors = new FormErrors();

        // Form fields are applied only to scripted selectors. For any other type, the method
        // stores the object unchanged because no errors can be recorded.
        if (wcs instanceof ScriptedWorkflowCaseSelector) {
            ScriptedWorkflowCaseSelector swcs = (ScriptedWorkflowCaseSelector) wcs;

            String name = Form.get(request, "name");
            if (name != null) {
                ScriptedWorkflowCaseSelector conflict =
                    ScriptedWorkflowCaseSelectorFactory.getInstance().restoreForName(name);
                // If another selector already has this name, the name is not applied. Finding the
                // selector itself by its own name is not a conflict, so re-saving keeps the name.
                if ((conflict != null) && (!conflict.equals(swcs))) {
                    errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
                }
                else {
                    swcs.setName(name);
                }
            }
            else {
                errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
            }

            String description = Form.get(request, "description");
            // Description is optional; a missing value clears it.
            swcs.setDescription(description); // allow null value

            String script = Form.get(request, "script");
            if (script == null) {
                errors.addFieldError("script", TranslateMessage.translate("ScriptRequiredError"));
            }
            swcs.setScript(script);

            String eventType = Form.get(request, "eventType");
            if (eventType == null) {
                errors.addFieldError("eventType", TranslateMessage.translate("EventTypeRequiredError"));
            } else {
                // Enum.valueOf throws IllegalArgumentException for a name that does not match a
                // NotificationEventEnum constant. Such input is not turned into a field error.
                NotificationEventEnum eventTypeEnum = NotificationEventEnum.valueOf(eventType);
                swcs.setEventType(eventTypeEnum);
            }

        }

        // before we continue check for errors and return to edit page if necessary
        DynamicResponse result;
        if (errors.isEmpty()) {
            wcs.store();
            // The conversation is committed but kept open, so the redirect to the view still finds
            // the saved selector in the cache.
            conversation.commit();
            result = new RedirectResponse(methodUrl("viewWorkflowCaseSelector"));
        }
        else {
            request.setAttribute("errors", errors);
            // A forward, not a redirect, keeps the "errors" request attribute for the edit page.
            result = new ForwardResponse(methodUrl("editWorkflowCaseSelector"));
        }

        return result;
    }

    public DynamicResponse deleteWorkflowCaseSelector(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        Conversation conversation = getOrBeginConversation(request);

        WorkflowCaseSelector target = getWorkflowCaseSelector(request);

        // make sure no notification schemes reference this filter
        ArrayList<NotificationScheme> schemesUsingTarget = new ArrayList<NotificationScheme>();
        // Every scheme's who/when entries are scanned for an entry whose when-selector equals the
        // target. Any match blocks the delete.
        NotificationScheme[] allSchemeArray = NotificationSchemeFactory.getInstance().restoreAll();
        for (int i = 0; i < allSchemeArray.length; i++) {
            NotificationScheme scheme = allSchemeArray[i];
            NotificationSchemeWhoWhen[] whoWhenArray = scheme.getWhoWhenArray();
            for (int j = 0; j < whoWhenArray.length; j++) {
                if (target.equals(whoWhenArray[j].getWhenSelector())) {
                    schemesUsingTarget.add(scheme);
                }
            }
        }

        if (schemesUsingTarget.isEmpty()) {
            target.delete();
        }
        else {
            FormErrors errors = new FormErrors();

            StringBuffer usedByNames = new StringBuffer();
            // Scheme names are joined with ", ". For example, schemes "A" and "B" produce "A, B"
            // in WorkflowCaseSelectorDeleteError.
            for (int i = 0; i < schemesUsingTarget.size(); i++) {
                if (usedByNames.length() != 0) {
                    usedByNames.append(", ");
                }
                usedByNames.append(schemesUsingTarget.get(i).getName());
            }

            errors.addFieldError("selectors",
                TranslateMessage.translate("WorkflowCaseSelectorDeleteError", usedByNames.toString()));
            request.setAttribute("errors", errors);
        }

        // The conversation is committed and closed whether or not the delete happened.
        conversation.commitAndClose();

        if (!schemesUsingTarget.isEmpty()) {
            // A blocked delete forwards so the "errors" request attribute reaches the list page. A
            // successful delete redirects, because nothing has to survive the request.
            return new ForwardResponse(methodUrl("viewList"));
        }
        return new RedirectResponse(methodUrl("viewList"));
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
        throws Exception {
        return null;
    }

    /**
     * @see com.torrotix.ubuild.web.util.ConversationLifecycleSupport#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // If the conversation is not found, the user is sent to the selector list.
        return methodUrl("viewList");
    }

}
