/*
 * Runs the popup for creating or editing a WorkDirScript, keeping the script in the conversation
 * under the "workDirScript" attribute. newWorkDirScript begins a conversation holding a blank
 * script and forwards to editWorkDirScript, which sets edit mode and forwards on to
 * viewWorkDirScript, where the script-main JSP is rendered. saveWorkDirScript validates the form,
 * stores the script and redirects to closePopup with the script's id. closePopup then defers to
 * PopupBase, using script-respond as the respond JSP. URLs built here carry the conversation id
 * while the conversation is open, so follow-up requests find the same script.
 */
package com.torrotix.ubuild.web.admin.workdir;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.workdir.WorkDirScriptFactory;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.PopupBase;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkDirScriptPopup extends PopupBase implements SecureTask, ConversationLifecycleSupport {
    
    /**
     * Maps a JSP name under the popup workdir snippets folder, e.g. "script-main" to
     * /WEB-INF/snippets/popup/workdir/script-main.jsp.
     */
    private static String jspUrl(String jsp) {
        return "/WEB-INF/snippets/popup/workdir/" + jsp + ".jsp";
    }

    public static String methodUrl(String method) {
        return methodUrl(method, true);
    }
    
    /**
     * Appends the current conversation's cid only when withConversation is true and that
     * conversation exists and is not marked for close. With cid 42 the result is the class method
     * URL plus "?cid=42"; after a close it is the bare URL.
     */
    public static String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classMethodUrl(WorkDirScriptPopup.class, method);
        Conversation conversation = Conversation.get();
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            result += "?cid=" + conversation.getCid();
        }
        return result;
    }
    
    /**
     * The conversation's script is used unless workDirScriptId names a different one, which is
     * then restored and stored back in the conversation. A restore failure is rethrown as a
     * PersistenceRuntimeException, and having no script at all throws AttributeMissingException.
     */
    public static WorkDirScript getWorkDirScript(HttpServletRequest request) 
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
        return result;
    }
    
    @Override
    public void assertPermission() {
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    public DynamicResponse newWorkDirScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = ConversationRegistry.begin(request);
        conversation.setAttribute("workDirScript", new WorkDirScript());
        return new ForwardResponse(methodUrl("editWorkDirScript"));
    }

    public DynamicResponse editWorkDirScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Mode is set as a request attribute before forwarding, so the JSP reached through
        // viewWorkDirScript sees mode=edit.
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewWorkDirScript"));
    }

    public DynamicResponse viewWorkDirScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        getOrBeginConversation(request);
        getWorkDirScript(request);
        return new ForwardResponse(jspUrl("script-main"));
    }

    /**
     * Unlike a pure validation pass, this sets each field on the script even when it is null.
     * After a failed save, the script therefore holds the submitted values. Only name and script
     * are required, and description may be null.
     */
    public DynamicResponse saveWorkDirScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        WorkDirScript script = getWorkDirScript(request);
        FormErrors errors = new FormErrors();

        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        script.setName(name);
        
        String description = Form.get(request, "description");
        script.setDescription(description);
        
        String scriptString = Form.get(request, "script");
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("PathMustBeSpecified"));
        }
        script.setPathScript(scriptString);
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            script.store();
            // The redirect is built after commit. methodUrl adds the cid only while the
            // conversation is not marked for close, and closePopup needs that conversation to find
            // the script again.
            conversation.commit();
            result = new RedirectResponse(methodUrl("closePopup")).addParam("script_id", script.getId());
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editWorkDirScript"));
        }
        return result;
    }
    
    @Override
    public DynamicResponse closePopup(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Fails with AttributeMissingException if the conversation no longer holds a script,
        // before the base popup response is produced.
        getWorkDirScript(request);
        return super.closePopup(request, response);
    }

    @Override
    protected String getRespondJspUrl() {
        return jspUrl("script-respond");
    }
}
