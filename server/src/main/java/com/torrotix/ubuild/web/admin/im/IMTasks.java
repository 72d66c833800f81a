/*
 * Web actions that view, edit, save, cancel, test and toggle the XMPP instant-messaging settings
 * inside a conversation. Each action except cancel starts or reuses a conversation.
 * getXmppSettings keeps one settings object in the conversation under xmpp_im_settings, restoring
 * it from the factory or creating an empty one on first use. It also refreshes the connection
 * status and error attributes on each call. Edits change that shared object, and saveXmppIM stores
 * it and commits only when no field error was found, while cancel discards the conversation.
 * Whether that attribute is present also decides which breadcrumb trail is used.
 */
package com.torrotix.ubuild.web.admin.im;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.singleton.im.xmpp.XmppSettings;
import com.torrotix.ubuild.domain.singleton.im.xmpp.XmppSettingsFactory;
import com.torrotix.ubuild.services.im.xmpp.XmppImService;
import com.torrotix.ubuild.web.admin.SystemTasks;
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

/**
 * Web tasks that support configuring IM accounts and settings
 */
public class IMTasks extends NotificationAdminSecured
        implements SecureTask, Trailable, ConversationLifecycleSupport {

    /**
     * One factory instance is shared by every IMTasks object and is used only to restore the
     * stored settings.
     */
    private static XmppSettingsFactory xmppSettingsFactory
            = XmppSettingsFactory.getInstance();

    /**
     * saveXmppIM compares the submitted password with this same text, and a match leaves the
     * stored password unchanged.
     */
    public static final String DUMMY_PASSWORD = "****";

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail result = null;

        // The XMPP trail is chosen only while the conversation holds the settings object. A
        // missing conversation, a missing attribute or any exception falls through to the plain
        // system trail below.
        try {
            Conversation conversation = getConversation(request);
            if (conversation != null
                    && conversation.getAttribute("xmpp_im_settings") != null) {

                result = BreadCrumbTrail.createSystemXmppIMSettingsCrumbTrail();
            }
        }
        catch (Exception e) {
            // ignored intentionally
        }

        if (result == null) {
            result = BreadCrumbTrail.createSystemCrumbTrail();
        }

        return result;
    }

    /**
     * @return view of XMPP settings
     */
    public DynamicResponse viewXmppIMSettings(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // The conversation must exist before getXmppSettings runs, because that method reads it
        // without creating one.
        getOrBeginConversation(request);

        getXmppSettings(request);

        DynamicResponse result = new ForwardResponse(jspUrl("viewXmpp"));

        return result;
    }

    /**
     * @return edit view of XMPP settings
     */
    public DynamicResponse editXmppIM(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        getOrBeginConversation(request);

        getXmppSettings(request);

        // This is the same page as the read-only view, switched to edit mode by the mode
        // attribute.
        DynamicResponse result = new ForwardResponse(jspUrl("viewXmpp")).addAttr("mode", "edit");

        return result;
    }

    public DynamicResponse saveXmppIM(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        DynamicResponse result = null;

        Conversation conversation = getOrBeginConversation(request);
        // Each field below is written into the conversation's settings object even when it fails
        // validation. After an error that object holds the submitted values, but nothing is
        // stored.
        XmppSettings xmppSettings = getXmppSettings(request);
        FormErrors errors = new FormErrors();

        String xmppName = request.getParameter("xmppName");
        // StringUtils.isEmpty treats a missing parameter (null) and an empty string alike, and a
        // whitespace-only value passes.
        if (StringUtils.isEmpty(xmppName)) {
            errors.addFieldError("xmppName",
                    TranslateMessage.translate("IMXMPPNameError"));
        }
        xmppSettings.setName(xmppName);

        String xmppHost = request.getParameter("xmppHost");
        if (StringUtils.isEmpty(xmppHost)) {
            errors.addFieldError("xmppHost",
                    TranslateMessage.translate("IMXMPPHostError"));
        }
        xmppSettings.setHost(xmppHost);

        String xmppDomain = request.getParameter("xmppDomain");
        if (StringUtils.isEmpty(xmppDomain)) {
            errors.addFieldError("xmppDomain",
                    TranslateMessage.translate("IMXMPPDomainError"));
        }
        xmppSettings.setDomain(xmppDomain);

        String xmppPort = request.getParameter("xmppPort");
        // The port is set only when it parses. For empty or non-numeric input such as 52x2, the
        // previous port is kept and an error is recorded. Digits beyond the int range also throw
        // NumberFormatException and get the integer error.
        int port = 0;
        if (StringUtils.isEmpty(xmppPort)) {
            errors.addFieldError("xmppPort",
                    TranslateMessage.translate("IMXMPPPortError"));
        }
        else {
            try {
                port = Integer.parseInt(xmppPort);
                xmppSettings.setPort(port);
            }
            catch (NumberFormatException nfe) {
                errors.addFieldError("xmppPort",
                        TranslateMessage.translate("IMXMPPPortIntError"));
            }
        }

        String xmppUserName = request.getParameter("xmppUserName");
        if (StringUtils.isEmpty(xmppUserName)) {
            errors.addFieldError("xmppUserName",
                    TranslateMessage.translate("IMXMPPUsernameError"));
        }
        else {
            // Unlike name, host and domain, an empty user name is not written, so the previous
            // value stays in place.
            xmppSettings.setUserName(xmppUserName);
        }

        String xmppPassword = request.getParameter("xmppPassword");
        // A password equal to the mask keeps the old one. Any other value, including a missing
        // parameter, replaces it.
        if (!"****".equals(xmppPassword)) {
            xmppSettings.setPassword(xmppPassword);
        }

        // Storing and committing happen only when no field error was added, and the response is
        // then a redirect to the settings view.
        if (errors.isEmpty()) {
            xmppSettings.store();
            conversation.commitAndClose();

            // redirect
            result = new RedirectResponse(methodUrl("viewXmppIMSettings"));
        }
        else {
            // send back to edit view with errors
            request.setAttribute("errors", errors);
            // The errors travel as a request attribute, so this is a forward rather than a
            // redirect. The conversation is left open with the edited values.
            result = new ForwardResponse(methodUrl("editXmppIM"));
        }

        return result;
    }

    public DynamicResponse cancelXmppIM(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // getConversation is used rather than getOrBeginConversation, so cancelling never opens a
        // new conversation only to close it.
        Conversation conversation = getConversation(request);

        if (conversation != null) {
            conversation.cancelAndClose();
        }

        // redirect
        DynamicResponse result = new RedirectResponse(methodUrl("viewXmppIMSettings"));

        return result;
    }

    public DynamicResponse testXmppIM(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        FormErrors errors = new FormErrors();

        Conversation conversation = getOrBeginConversation(request);

        // Field errors serve as the message channel here, and both success and failure are
        // reported against testXmppUserId.
        String testUserId = Form.get(request, "testXmppUserId");

        // A null, empty or blank id sends nothing and reports the translated user error.
        if (testUserId != null && testUserId.trim().length() > 0) {
            try {
                XmppImService.getInstance().sendMessage(testUserId,
                        TranslateMessage.translate("IMTestMessage"));
                errors.addFieldError("testXmppUserId",
                    TranslateMessage.translate("IMTestSuccess"));
            }
            catch (Exception e) {
                // The exception message from the send is shown as it is.
                errors.addFieldError("testXmppUserId", e.getMessage());
            }
        }
        else {
            errors.addFieldError("testXmppUserId",
                TranslateMessage.translate("IMTestUserError"));
        }
        request.setAttribute("errors", errors);

        // Neither commitAndClose nor cancelAndClose is called. The conversation is only closed
        // before forwarding to the settings view with the result message.
        conversation.close();

        DynamicResponse result = new ForwardResponse(methodUrl("viewXmppIMSettings"));

        return result;
    }

    public DynamicResponse enableXmppIM(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        Conversation conversation = getOrBeginConversation(request);

        XmppSettings settings = getXmppSettings(request);
        // Flips the used flag on each call, true to false or false to true, and stores at once
        // without checking the other fields.
        settings.setUsed(!settings.getUsed());
        settings.store();
        conversation.commitAndClose();

        // redirect
        DynamicResponse result = new RedirectResponse(methodUrl("viewXmppIMSettings"));

        return result;
    }

    /**
     * Factory method for providing a managed XMPP Settings singleton for UI
     *  actions
     * @param request the current request
     * @return the managed XMPP Settings singleton (empty or restored)
     * @throws Exception on errors restoring persistent XMPP Settings
     * information
     */
    private XmppSettings getXmppSettings(HttpServletRequest request)
            throws Exception
    {
        XmppSettings result = null;

        // Only an existing conversation is read. Every caller in this class begins or reuses one
        // first, because a null here would fail at getAttribute.
        Conversation conversation = getConversation(request);

        // retrieve the canonical configuration instance from the conversation
        result = (XmppSettings) conversation
                .getAttribute("xmpp_im_settings");

        // if no instance could be found in the conversation, restore from
        // persistent storage
        if (result == null) {
            // Restore runs only when the conversation has no settings yet. Later calls in the same
            // conversation get the same object, including any unsaved edits made to it.
            result = xmppSettingsFactory.restore();

            // if still nothing in storage, then go with an empty configuration
            // instance
            if (result == null) {
                result = new XmppSettings();
            }

            // put the canonical instance into the conversation
            conversation.setAttribute("xmpp_im_settings", result);
        }

        // also expose the XMPP IM service connection state
        String connectionStatus = "";
        String connectionError = "";

        // The status is recomputed on every call, even when the settings came from the
        // conversation, so each view gets the current connection state.
        XmppImService xmppService = XmppImService.getInstance();
        if (xmppService.isConnected()) {
            connectionStatus = TranslateMessage.translate("Connected");
            connectionError = "";
        }
        else {
            connectionStatus = TranslateMessage.translate("NotConnected");
            // The last error is exposed only while disconnected. A null error becomes an empty
            // string, as in the connected case.
            connectionError = xmppService.getLastConnectionError();
            if (connectionError==null) {
                connectionError = "";
            }
        }

        conversation.setAttribute("im_connection_status", connectionStatus);
        conversation.setAttribute("im_connection_error", connectionError);

        return result;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception
    {
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // Delegates to a new SystemTasks, so a conversation that cannot be found here leads to the
        // same URL as in the system tasks.
        return new SystemTasks().getConversationNotFoundUrl();
    }
}
