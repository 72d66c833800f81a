/*
 * Web actions for viewing and editing the single mail server configuration while it is held in a
 * conversation. getMailServer loads the configuration once per conversation, from the factory or
 * as a blank object when nothing is stored, and caches it under "mail_server". Because of that
 * cache, view, edit, cancel and save all work on the same object. saveMailServer copies the form
 * fields onto the cached object, then either forwards back to the edit page with field errors or
 * stores the object and commits and closes the conversation. cancelMailServer closes the
 * conversation and redirects to the view.
 */
package com.torrotix.ubuild.web.admin.mailserver;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.singleton.mailserver.MailServer;
import com.torrotix.ubuild.domain.singleton.mailserver.MailServerFactory;
import com.torrotix.ubuild.web.admin.notification.NotificationAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class MailServerTasks extends NotificationAdminSecured
        implements SecureTask, Trailable, ConversationLifecycleSupport {

    /**
     * One factory instance is shared by every instance of this class, because the field is static.
     */
    private static MailServerFactory factory = MailServerFactory.getInstance();

    /**
     * When the submitted password equals this value, saveMailServer leaves the password already on
     * the mail server untouched.
     */
    public static final String DUMMY_PASSWORD = "****";

    /**
     * Retrieve the mail server object.
     */
    private MailServer getMailServer(HttpServletRequest request) throws Exception {
        MailServer result = null;

        Conversation conversation = this.getConversation(request);

        // A cached object is reused, so edits from an earlier request in the same conversation are
        // kept. Only the first call restores from the factory and caches the result.
        result = (MailServer) conversation.getAttribute("mail_server");
        if (result == null) {
            result = factory.restore();
            if (result == null) {
                result = new MailServer();
            }
            conversation.setAttribute("mail_server", result);
        }

        return result;
    }

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        return BreadCrumbTrail.createSystemMailServerCrumbTrail();
    }

    public DynamicResponse viewMailServer(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Makes sure a conversation exists and the mail server is cached in it before the edit JSP
        // is rendered.
        getOrBeginConversation(request);
        getMailServer(request);

        DynamicResponse result =
            new ForwardResponse("/WEB-INF/jsps/admin/mail-server/server-edit.jsp");
        return result;
    }

    public DynamicResponse editMailServer(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        this.getOrBeginConversation(request);
        // Editing reuses the view action and only adds mode=edit, so both go through the same
        // conversation setup.
        return new ForwardResponse(methodUrl("viewMailServer")).addAttr("mode", "edit");
    }

    public DynamicResponse cancelMailServer(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);

        getMailServer(request);

        conversation.close();

        DynamicResponse result = new RedirectResponse(methodUrl("viewMailServer"));
        return result;
    }

    public DynamicResponse saveMailServer(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DynamicResponse result = null;

        Conversation conversation = getOrBeginConversation(request);

        MailServer mailServer = getMailServer(request);

        FormErrors errors = new FormErrors();

        String name = request.getParameter("name");
        // The value is copied onto the object even when it is invalid, so the cached object holds
        // exactly what was submitted when the edit page is shown again.
        if (StringUtils.isEmpty(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsEmptyError"));
        }
        mailServer.setName(name);

        String host = request.getParameter("host");
        if (StringUtils.isEmpty(host)) {
            errors.addFieldError("host", TranslateMessage.translate("MailHostError"));
        }
        mailServer.setHost(host);

        String portString = request.getParameter("port");
        // The default of 25 is only a local starting value. setPort runs only after a successful
        // parse, so input such as "abc" adds MailPortInvalidError with "abc" and leaves the
        // object's previous port in place.
        int port = 25;
        if (StringUtils.isEmpty(portString)) {
            errors.addFieldError("port", TranslateMessage.translate("MailPortError"));
        }
        else {
            try {
                port = Integer.parseInt(portString);
                mailServer.setPort(port);
            }
            catch (NumberFormatException nfe) {
                errors.addFieldError("port", TranslateMessage.translate("MailPortInvalidError", portString));
            }
        }

        String sender = request.getParameter("sender");
        if (StringUtils.isEmpty(sender)) {
            errors.addFieldError("sender", TranslateMessage.translate("MailSenderError"));
        }
        mailServer.setSender(sender);

        String userName = request.getParameter("userName");
        mailServer.setUserName(userName);

        String password = request.getParameter("password");
        // There are three cases. "****" leaves the password unchanged. Blank or whitespace-only
        // input such as "  " becomes null and clears it. Any other value, including a missing
        // parameter (null), replaces it.
        if (!DUMMY_PASSWORD.equals(password)) {
            if (password != null && password.trim().length() == 0) {
                password = null;
            }
            mailServer.setPassword(password);
        }

        boolean useTls = Form.getBoolean(request, "use-tls");
        mailServer.setUseTls(useTls);

        // On errors the conversation stays open, so the edit page shows the cached object with the
        // submitted values and the errors.
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editMailServer"));
        }
        else {
            // The object is stored before the conversation is committed and closed, so the next
            // view starts from the saved state.
            mailServer.store();

            request.removeAttribute("mail_server");

            conversation.commitAndClose();

            result = new ForwardResponse(methodUrl("viewMailServer"));
        }

        return result;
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
        // If the conversation is not found, the user is sent back to the mail server view.
        return methodUrl("viewMailServer");
    }
}
