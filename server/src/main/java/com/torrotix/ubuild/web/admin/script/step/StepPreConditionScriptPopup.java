/*
 * Drives a popup for creating, editing and saving a step pre-condition script, with the script
 * being edited kept in the conversation attribute "script". A new script begins a conversation
 * holding a blank script and forwards through edit, which sets edit mode, to view, which renders
 * the script-main JSP. Saving copies the form values onto the script, validates them, then stores
 * and commits and redirects to closePopup with the script id, or forwards back to edit with the
 * errors. closePopup reloads the script before the inherited close step renders the script-respond
 * JSP, and every task needs the SYSTEM_TAB action.
 */
package com.torrotix.ubuild.web.admin.script.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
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

public class StepPreConditionScriptPopup extends PopupBase implements SecureTask, ConversationLifecycleSupport {
    /**
     * @param jsp .jsp filename (no path)
     * @return Full url to a jsp.
     */
    private static String jspUrl(String jsp) {
        // Joins the popup snippet folder, the "step" subfolder and the jsp name plus ".jsp" with
        // "/" as the separator.
        return(StringUtil.join(new String[] {
                "/WEB-INF/snippets/popup/", "step", jsp + ".jsp" }, "/"));
    }


    /**
     * @return URL for the specified method in StepPreConditionScriptPopup.
     */
    public static String methodUrl(String method) {
        // Defaults to carrying the conversation id so the next request rejoins the same
        // conversation.
        return methodUrl(method, true);
    }

    /**
     * @return URL for the specified method in StepPreConditionScriptPopup.
     */
    public static String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classMethodUrl(StepPreConditionScriptPopup.class, method);
        
        Conversation conversation = Conversation.get();
        // The cid is left off when there is no conversation or it is marked for close, so a
        // closing conversation is not rejoined.
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            // Uses "&" when the controller URL already has a query string, otherwise starts one
            // with "?".
            result += (result.indexOf("?") == -1 ? "?" : "&");
            result += "cid=" + conversation.getCid();
        }
        
        return(result);
    }

    
    
    /**
     * Get the specified step pre-condition script from the conversation/request. 
     */
    public static StepPreConditionScript getStepPreConditionScript(HttpServletRequest request) 
            throws AttributeMissingException,
            DynamicResponseException {
        StepPreConditionScript result = null;
        Conversation conversation = getConversation(request);
        
        Long id = Form.getId(request, "script_id");
        result = (StepPreConditionScript)conversation.getAttribute("script");
        // The cached script is kept when the request has no script_id or the id matches; a
        // different id, say 8 while script 5 is cached, restores script 8 and replaces the cache.
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                result = StepPreConditionScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // Wraps the checked persistence failure in an unchecked exception with a
                // translated message.
                throw new PersistenceRuntimeException(TranslateMessage.translate("StepPreConditionScriptRestoreError"), e);
            }
            // The restored value is cached even when null, and the null check below then throws.
            conversation.setAttribute("script", result);
        }
        
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ScriptIsMissing"));
        }
        
        return(result);
    }

    @Override
    public void assertPermission() {
        // Every task in this popup requires the SYSTEM_TAB action.
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    /**
     * Begin a new conversation and create a step pre-condition script. 
     */
    public DynamicResponse newStepPreConditionScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // A fresh conversation keeps the blank script apart from any other script being edited.
        Conversation conversation = ConversationRegistry.begin(request);
        
        conversation.setAttribute("script", new StepPreConditionScript());
        
        // Going through the edit task sets edit mode before the view renders.
        return new ForwardResponse(methodUrl("editStepPreConditionScript"));
    }
    
    /**
     * Edit the specified script. 
     */
    public DynamicResponse editStepPreConditionScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        // Edit and view share one view task; only this request attribute tells them apart.
        request.setAttribute("mode", "edit");
        return new ForwardResponse(methodUrl("viewStepPreConditionScript"));
    }

    /**
     * View the specified script. 
     */
    public DynamicResponse viewStepPreConditionScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Making sure a conversation exists lets a direct view link work, and loading the script
        // here fails before any JSP renders.
        getOrBeginConversation(request);
        getStepPreConditionScript(request);
        return new ForwardResponse(jspUrl("script-main"));
    }

    /**
     * Save the script. 
     */
    public DynamicResponse saveStepPreConditionScript(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        StepPreConditionScript script = getStepPreConditionScript(request);
        FormErrors errors = new FormErrors();
        DynamicResponse result;
        
        String name = Form.get(request, "name");
        // Values are set on the script before validation, so the conversation's script holds what
        // was submitted whether or not it passes.
        script.setName(name);
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else if (name.length() > 256) {
            errors.addFieldError("name", TranslateMessage.translate("NameLengthError"));
        }
        String description = Form.get(request, "description");
        script.setDescription(description);
        if (description != null && description.length() > 256) {
            errors.addFieldError("description", TranslateMessage.translate("DescriptionLengthError"));
        }
        
        // The language is always javascript; the form cannot choose it.
        script.setLanguage("javascript");
        
        String scriptString = Form.get(request, "script");
        script.setBody(scriptString);
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        
        if (errors.isEmpty()) {
            // The script is stored before the commit so it has an id for the redirect below.
            script.store();
            conversation.commit();
            
            // A redirect carrying script_id lets closePopup restore the saved script even if the
            // conversation no longer holds it.
            result = new RedirectResponse(methodUrl("closePopup")).addParam("script_id", script.getId());
        }
        else {
            request.setAttribute("errors", errors);
            // A forward rather than a redirect keeps the errors request attribute for the edit
            // view.
            result = new ForwardResponse(methodUrl("editStepPreConditionScript"));
        }

        return result;
    }
    
    /**
     * Close the popup once the script is loaded into the conversation.
     */
    @Override
    public DynamicResponse closePopup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Throws AttributeMissingException when no script can be found, before the popup closes.
        getStepPreConditionScript(request);
        return super.closePopup(request, response);
    }
    
    /**
     * @return the respond JSP URL. 
     */
    @Override
    protected String getRespondJspUrl() {
        // Names the JSP that the inherited popup close step renders.
        return(jspUrl("script-respond"));
    }
}
