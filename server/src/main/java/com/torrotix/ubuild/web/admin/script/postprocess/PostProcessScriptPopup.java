/*
 * Drives the popup for creating, editing and saving a post process script, keeping the script
 * being worked on in the conversation attribute "script". newPostProcessScript starts a
 * conversation holding an empty script and forwards to the edit route. The edit route marks the
 * request as "edit" mode and forwards to the view route, which renders the main JSP.
 * savePostProcessScript validates the form, stores and commits, then redirects to closePopup with
 * the script id. closePopup resolves the script again before the base popup renders the respond
 * JSP.
 */
package com.torrotix.ubuild.web.admin.script.postprocess;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.script.PostProcessScript;
import com.torrotix.ubuild.domain.script.PostProcessScriptFactory;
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

/**
 * Popup task dispatcher for post process scripts
 */
public class PostProcessScriptPopup extends PopupBase
        implements SecureTask, ConversationLifecycleSupport {
    
    /**
     * Builds the path of a JSP in the popup snippets "postprocess" folder from its base name,
     * adding the ".jsp" extension.
     */
    private static String jspUrl(String jsp) {
        return StringUtil.join(new String[] {
                "/WEB-INF/snippets/popup/", "postprocess", jsp + ".jsp" }, "/");
    }

    /**
     * @param method with conversation context
     * @return a url to this controller and the specified method
     */
    public static String methodUrl(String method) {
        // Defaults to carrying the conversation id, so the next request can find the same
        // conversation.
        return methodUrl(method, true);
    }
    
    /**
     * @param method with or without conversation context
     * @return a url to this controller and the specified method
     */
    public static String methodUrl(String method, boolean withConversation) {
        String result = ControllerServlet.classMethodUrl(
                PostProcessScriptPopup.class, method);
        Conversation conversation = Conversation.get();
        // The cid is added only when it is requested, a current conversation exists and that
        // conversation is not marked for close. "?" starts a query and "&" extends an existing
        // one, so a URL ending "...?a=1" becomes "...?a=1&cid=7" for cid 7.
        if (withConversation
                && conversation != null && !conversation.isMarkedForClose()) {
            // append cid
            result += result.indexOf("?") == -1 ? "?" : "&";
            result += "cid" + "=" + conversation.getCid();
        }
        return result;
    }

    /**
     * Resolves the script for this request from a "script_id" form value or the script already
     * held in the conversation. The script is reloaded and cached only when an id is given and
     * nothing is held, or the held script has a different id.
     */
    public static PostProcessScript getPostProcessScript(HttpServletRequest request)
            throws AttributeMissingException, DynamicResponseException {
        PostProcessScript result = null;
        Conversation conversation = getConversation(request);
        
        // Look for a script id.
        final Long id = Form.getId(request, "script_id");
        
        result = (PostProcessScript) conversation.getAttribute("script");
        // Without an id the held script is kept as is, which is how an unsaved script from
        // newPostProcessScript, having no id yet, survives between requests.
        if (id != null && (result == null || !id.equals(result.getId()))) {
            try {
                // restore script
                result = PostProcessScriptFactory.getInstance().restore(id);
            }
            catch (PersistenceException e) {
                // A restore failure is rethrown unchecked with a translated message, so it is not
                // reported as a missing script.
                throw new PersistenceRuntimeException(TranslateMessage.translate("PostProcessScriptRestoreError"), e);
            }
            
            // put the script in the conversation
            conversation.setAttribute("script", result);
        }
        
        // Neither an id nor a held script ends here.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ScriptIsMissing"));
        }
        
        return result;
    }

    @Override
    public void assertPermission() {
        // Every task here requires the system tab permission.
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    public DynamicResponse newPostProcessScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // A new conversation is begun, so the fresh empty script set next is the one the later
        // routes resolve.
        Conversation conversation = ConversationRegistry.begin(request);
        
        conversation.setAttribute("script", new PostProcessScript());
        
        return new ForwardResponse(methodUrl("editPostProcessScript"));
    }
    
    public DynamicResponse editPostProcessScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The mode is left on the request for the view route's JSP to read after the forward.
        request.setAttribute("mode", "edit");
        
        return new ForwardResponse(methodUrl("viewPostProcessScript"));
    }
    
    public DynamicResponse viewPostProcessScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // getPostProcessScript reads the conversation, so one must exist before it is called.
        getOrBeginConversation(request);
        
        // ensure that there is a PostProcessScript to view
        getPostProcessScript(request);

        return new ForwardResponse(jspUrl("script-main"));
    }
    
    public DynamicResponse savePostProcessScript(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Conversation conversation = getConversation(request);

        // Get the PostProcessScript.
        PostProcessScript script = getPostProcessScript(request);

        // Retrieve the form contents.
        FormErrors errors = new FormErrors();
        
        // The name is copied to the script even when missing; the recorded error then prevents the
        // store.
        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        script.setName(name);
        
        String description = Form.get(request, "description");
        script.setDescription(description);
        
        // The language is fixed rather than read from the form.
        String language = "javascript";
        script.setLanguage(language);
        
        String scriptString = Form.get(request, "script");
        script.setBody(scriptString);
        if (scriptString == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptBodySpecifiedError"));
        }
        // With the language fixed and non-null, this test reduces to a missing body. A missing
        // body therefore adds two messages on the "script" field.
        if (scriptString == null || language == null) {
            errors.addFieldError("script", TranslateMessage.translate("ScriptSpecifiedError"));
        }
        
        DynamicResponse result;
        if (errors.isEmpty() ) {
            // store PostProcessScript
            script.store();
            
            // The commit follows the store, and the redirect passes "script_id" so closePopup can
            // resolve the saved script by id.
            conversation.commit();
            result = new RedirectResponse(methodUrl("closePopup"))
                    .addParam("script_id", script.getId());
        }
        else {
            // display edit page with errors
            request.setAttribute("errors", errors);
            // On errors the request goes back through the edit route, which sets edit mode before
            // the view re-renders with the errors.
            result = new ForwardResponse(methodUrl("editPostProcessScript"));
        }
        
        return result;
    }
    
    
    @Override
    public DynamicResponse closePopup(HttpServletRequest request, HttpServletResponse response)
            throws Exception  {
        // Resolving the script first means a missing script fails here, before the base class
        // renders the response.
        getPostProcessScript(request);
        return super.closePopup(request, response); 
    }

    @Override
    protected String getRespondJspUrl() {
        // The respond JSP is the page the base popup renders when closing.
        return jspUrl("script-respond");
    }
}
