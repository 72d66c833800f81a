/*
 * Serves the script administration pages for WorkDirScript objects: a list view, plus popups to
 * create, edit and show the usage of a script, and actions to copy and delete one. The script
 * being worked on lives in the conversation under "workDirScript". getWorkDirScript resolves it
 * from there or from the workDirScriptId parameter, and asserts SCRIPT_ADMINISTRATION permission
 * on each call, so every action that loads a script is checked. Popup save and cancel end with a
 * ClosePopupResponse, while copy and delete return to the list.
 */
package com.torrotix.ubuild.web.admin.workdir;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.web.admin.script.ScriptAdminSecured;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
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

public class WorkDirScriptTasks extends ScriptAdminSecured implements SecureTask, 
        Trailable, ConversationLifecycleSupport {

    /**
     * The conversation's script is used first and is replaced by a restore when workDirScriptId is
     * given and differs. The permission check comes last, so a missing script fails with
     * AttributeMissingException before any permission failure.
     */
    public WorkDirScript getWorkDirScript(HttpServletRequest request) 
            throws AttributeMissingException, DynamicResponseException {
        WorkDirScript result = null;
        Conversation conversation = getConversation(request);
        Long id = Form.getId(request, "workDirScriptId");
        result = (WorkDirScript) conversation.getAttribute("workDirScript");
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = WorkDirScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(TranslateMessage.translate("WorkDirScriptRestoringException"), e);
            }
            conversation.setAttribute("workDirScript", result);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ScriptIsMissing"));
        }
        
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
        
        return result;
    }

    /**
     * The trail is the same fixed script-list trail whatever the request holds.
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        return BreadCrumbTrail.createWorkDirScriptListCrumbTrail();
    }
    
    /**
     * Closes the current or newly begun conversation and shows the list; no script is loaded here.
     */
    public DynamicResponse viewList(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request).close();
        return new ForwardResponse(jspUrl("viewList"));
    }
    
    /**
     * Begins a new conversation holding a blank script, which viewWorkDirScriptPopup shows unless
     * a workDirScriptId names another.
     */
    public DynamicResponse newWorkDirScriptPopup(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = ConversationRegistry.begin(request);
        conversation.setAttribute("workDirScript", new WorkDirScript());
        return new ForwardResponse(methodUrl("viewWorkDirScriptPopup"));
    }

    public DynamicResponse viewWorkDirScriptPopup(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        getWorkDirScript(request);
        return new ForwardResponse(jspUrl("script-popup"));
    }
    
    public DynamicResponse viewWhereScriptIsUsedPopup(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        getWorkDirScript(request);
        return new ForwardResponse(jspUrl("script-used-locations-popup"));
    }
    
    public DynamicResponse cancelWorkDirScriptPopup(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Cancels the conversation's pending work and closes it, then closes the popup without
        // saving.
        getConversation(request).cancelAndClose();
        return new ClosePopupResponse();
    }

    /**
     * The copy's name comes from the CopyNoun message built with the original name. A duplication
     * failure raised as IllegalArgumentException becomes a "conflict" error on the forwarded list
     * page.
     */
    public DynamicResponse copyWorkDirScript(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        WorkDirScript script = getWorkDirScript(request);
        DynamicResponse dr;
        try {
            // create the duplicate workDirScript and store it 
            WorkDirScript dupe = script.duplicate(TranslateMessage.translate("CopyNoun", script.getName()));
            dupe.store();
            dr = new RedirectResponse(methodUrl("viewList"));
        }
        catch (IllegalArgumentException e) {
            // report the duplication failure on the list page
            FormErrors errors = new FormErrors();
            errors.addFieldError("conflict", e.getMessage());
            request.setAttribute("errors", errors);
            dr = new ForwardResponse(methodUrl("viewList"));
        }
        // Runs on both outcomes: the script is dropped from the conversation and its unit of work
        // committed, but the conversation itself is not closed here.
        conversation.removeAttribute("workDirScript");
        conversation.getUow().commit();
        return dr;
    }
    
    /**
     * Validates everything before touching the script. Name is required and must not belong to a
     * different script according to restoreForName, and script is required. Only when there are no
     * errors are the three fields set, so a failed save leaves the conversation's script unchanged
     * and re-shows the popup with the errors.
     */
    public DynamicResponse saveWorkDirScriptPopup(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        WorkDirScript script = getWorkDirScript(request);
        FormErrors errors = new FormErrors();

        WorkDirScript conflict = null;
        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            conflict = WorkDirScriptFactory.getInstance().restoreForName(name);
            if (conflict != null && !conflict.equals(script)) {
                errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError", name));
            }
        }
        
        String description = Form.get(request, "description");
        String scriptString = Form.get(request, "script");
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("PathMustBeSpecified"));
        }

        
        DynamicResponse result;
        if (errors.isEmpty()) {
            script.setName(name);
            script.setDescription(description);
            script.setPathScript(scriptString);
            
            // store() is called only for a script that is still new; an already persisted script
            // gets just the setters before commitAndClose.
            if (script.isNew()) {
                script.store();
            }
            conversation.commitAndClose();
            result = new ClosePopupResponse();
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("viewWorkDirScriptPopup"));
        }
        return result;
    }
    
    public DynamicResponse deleteWorkDirScript(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Built before the conversation begins; on failure the delete message is added to it as an
        // error parameter.
        RedirectResponse dr = new RedirectResponse(methodUrl("viewList", false));
        // The script must come from workDirScriptId unless this just-begun conversation already
        // holds one.
        Conversation conversation = ConversationRegistry.begin(request);
        try {
            getWorkDirScript(request).delete();
            conversation.commitAndClose();
        }
        catch (UnableToDeleteException e) {
            dr.addParam("error", e.getMessage());
        }
        // Runs after either a successful delete or an UnableToDeleteException, so the script is
        // removed from the conversation in both cases.
        conversation.removeAttribute("workDirScript");
        conversation.close();
        return dr;
    }
    

  /**
   * Returns null, so no persistent object is supplied to the base class for these actions.
   */
  @Override
  protected AbstractSecuredPersistent getSecuredPersistent(
      HttpServletRequest request) throws Exception {
    return null;
  }

  /**
   * The list view is the URL given for a conversation that cannot be found.
   */
  @Override
  public String getConversationNotFoundUrl() {
    return methodUrl("viewList");
  }

}
