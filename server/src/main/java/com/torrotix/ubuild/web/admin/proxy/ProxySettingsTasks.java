/*
 * Serves the admin pages that list, create, edit, delete and save proxies, each request handler
 * returning a forward or a redirect. viewProxySettings begins or joins a conversation and lists
 * every proxy the factory restores. The later handlers keep the chosen proxy and its list index in
 * that conversation under PROXY and PROXY_INDEX. getProxyIndex and getProxy resolve the current
 * proxy from the request's index or, failing that, from the conversation. newProxy stores an
 * unsaved proxy with index -1, and saveProxy validates the form before storing the proxy and
 * committing the conversation.
 */
package com.torrotix.ubuild.web.admin.proxy;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.proxy.Proxy;
import com.torrotix.ubuild.domain.proxy.ProxyFactory;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * proxy settings tasks
 */
public class ProxySettingsTasks
    extends SystemAdminSecured
    implements SecureTask, Trailable,
               ConversationLifecycleSupport {

    /**
     * Shared by all instances; every proxy list in this class comes from its restoreAll.
     */
    private static ProxyFactory factory = ProxyFactory.getInstance();

    /**
     * Request parameter names and conversation keys; PROXY and PROXY_INDEX hold the proxy being
     * worked on and its position in the restored list.
     */
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String PASSWORD = "password";
    public static final String PROXIES = "proxies";
    public static final String PROXY_INDEX = "proxyIndex";
    public static final String PROXY = "proxy";
    /**
     * These three name handler methods and are only passed to methodUrl.
     */
    public static final String EDIT_PROXY = "editProxy";
    public static final String VIEW_PROXY = "viewProxy";
    public static final String VIEW_PROXY_SETTINGS = "viewProxySettings";
    public static final String URL = "url";

    /**
     * Wraps the restored array as a fixed-size list, so any add or remove on it would throw.
     */
    private List<Proxy> getProxies() throws Exception {
        List<Proxy> result = null;

        result = Arrays.asList(factory.restoreAll());
        if (result == null) {
            result = new ArrayList<Proxy>();
        }

        return result;
    }

    /**
     * An index in the request wins and is saved in the conversation, so later requests without the
     * parameter reuse it; with neither source present an AttributeMissingException is thrown.
     */
    private Integer getProxyIndex(HttpServletRequest request) throws Exception {
        Integer result = null;
        Conversation conversation = getConversation(request);

        List<Proxy> proxies = getProxies();

        result = Form.getIndex(request, PROXY_INDEX);
        if (proxies != null && result != null) {
            conversation.setAttribute(PROXY_INDEX, result);
        }
        if (result == null) {
            result = (Integer) conversation.getAttribute(PROXY_INDEX);
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ProxyIndexMissingException"));
        }
        return result;
    }

    private Proxy getProxy(HttpServletRequest request) throws Exception {
        Proxy result = null;
        int index = getProxyIndex(request);
        Conversation conversation = getConversation(request);

        List<Proxy> proxies = getProxies();
        // An index inside the restored list reloads the conversation's proxy, e.g. with three
        // proxies index 1 loads the second. An index past the end throws, while a negative index,
        // such as the -1 set by newProxy, skips the lookup and keeps the proxy already in the
        // conversation.
        if (proxies != null && index >= 0 && index < proxies.size()) {
            conversation.setAttribute(PROXY, proxies.get(index));
        }
        else if (index >= 0) {
            throw new AttributeMissingException(TranslateMessage.translate("ProxyMissingException"));
        }

        // The returned proxy is read from the conversation, so index -1 with no proxy stored there
        // ends in the exception below.
        if (result == null) {
            result = (Proxy) conversation.getAttribute(PROXY);
        }

        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("ProxyMissingException"));
        }

        return result;
    }

    @Override
	public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Every proxy page uses the same system proxy settings breadcrumb trail.
        return BreadCrumbTrail.createSystemProxySettingsCrumbTrail();
    }

    public DynamicResponse viewProxySettings(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Only this handler calls getOrBeginConversation; all the other handlers call
        // getConversation.
        getOrBeginConversation(request);

        DynamicResponse result = null;
        List<Proxy> proxies = getProxies();

        // The JSP gets the full list, and positions in this list are the indexes later handlers
        // read as proxyIndex.
        result = new ForwardResponse(jspUrl("settings-edit")).addAttr(PROXIES, proxies);

        return result;
    }

    public DynamicResponse newProxy(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Conversation conversation = getConversation(request);

        // create a new proxy entry
        Proxy proxy = new Proxy();
        conversation.setAttribute(PROXY, proxy);
        // Index -1 makes getProxy keep this unsaved object instead of looking up a stored proxy.
        conversation.setAttribute(PROXY_INDEX, new Integer(-1));

        return new ForwardResponse(methodUrl(EDIT_PROXY));
    }

    public DynamicResponse editProxy(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        getConversation(request);

        // Reuses the viewProxy handler, adding mode=edit for the page.
        return new ForwardResponse(methodUrl(VIEW_PROXY)).addAttr("mode", "edit");
    }

    public DynamicResponse viewProxy(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Called for its checks: it throws when no proxy can be resolved and otherwise refreshes
        // the conversation's proxy.
        getProxy(request);

        DynamicResponse result = null;

        result = new ForwardResponse(jspUrl("viewProxy"));

        return result;
    }

    public DynamicResponse deleteProxy(HttpServletRequest request,
    		HttpServletResponse response) throws Exception {

    	Conversation conversation = getConversation(request);
    	Proxy proxy = getProxy(request);
        proxy.delete();

        // clean up the conversation
        conversation.removeAttribute(PROXY_INDEX);
        conversation.removeAttribute(PROXY);

        conversation.commit();

        DynamicResponse result = new RedirectResponse(methodUrl(VIEW_PROXY_SETTINGS));

        return result;
    }

    public DynamicResponse saveProxy(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        Conversation conversation = getConversation(request);

        FormErrors errors = new FormErrors();

        Proxy proxy = getProxy(request);

        // Name and host are required, and a missing one adds a field error and keeps the old
        // value; description is optional. Accepted values are set on the proxy as they pass, so
        // after a failed save it still holds them.
        String name = Form.get(request, "name");
        if (name != null) {
            proxy.setName(name);
        }
        else {
        	errors.addFieldError("name", TranslateMessage.translate("ProxyNameError"));
        }

        String description = Form.get(request, "description");
        if (description != null) {
        	proxy.setDescription(description);
        }

        String host = Form.get(request, HOST);
        if (host != null) {
        	proxy.setHost(host);
        }
        else {
        	errors.addFieldError(HOST, TranslateMessage.translate("ProxyHostError"));
        }

        String portStr = Form.get(request, PORT);
        if (portStr != null) {
        	int port = NumberUtils.toInt(portStr, -1);
        	// Only plain digits are accepted: "8080" passes, while "-1" and "80a" add a field
        	// error. A digit string beyond the int range, such as 99999999999, or a value above
        	// 65535 also adds a field error.
        	if (NumberUtils.isDigits(portStr) && port >= 0 && port <= 65535) {
        	    proxy.setPort(new Integer(port));
        	}
        	else {
        		errors.addFieldError(PORT, TranslateMessage.translate("ProxyPortNumberError"));
        	}
        }
        else {
        	// A missing port gets its own message, separate from the one for a malformed port.
        	errors.addFieldError(PORT, TranslateMessage.translate("ProxyPortError"));
        }

        String username = Form.get(request, "userName");
        // Set with no null check, so whatever Form.get returns is stored.
        proxy.setUsername(username);

        // The proxy's current password is handed to Form.getPassword along with the field name.
        String password = Form.getPassword(request, PASSWORD, proxy.getPassword());
        proxy.setPassword(password);

        // Username and password must be both blank or both filled: a username alone flags the
        // password field, and a password alone flags the userName field.
        if (StringUtils.isNotBlank(username) && StringUtils.isBlank(password)) {
            errors.addFieldError(PASSWORD, TranslateMessage.translate("UsernamePasswordError"));
        }
        if (StringUtils.isNotBlank(password) && StringUtils.isBlank(username)) {
            errors.addFieldError("userName", TranslateMessage.translate("UsernamePasswordError2"));
        }

        DynamicResponse result = null;

        // Only an error-free form is stored, committed and redirected to the list; otherwise the
        // errors go on the request and editProxy is shown again with the same conversation proxy.
        if (errors.isEmpty()) {

        	proxy.store();
            conversation.commit();

            result = new RedirectResponse(methodUrl(VIEW_PROXY_SETTINGS));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl(EDIT_PROXY));
        }

        return result;
    }

    public DynamicResponse cancelProxy(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Leaves PROXY and PROXY_INDEX in the conversation, unlike doneProxy, so a later request
        // can still resolve that proxy.
        getConversation(request);

        DynamicResponse result = new RedirectResponse(methodUrl(VIEW_PROXY_SETTINGS));

        return result;
    }

    public DynamicResponse doneProxy(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Unlike deleteProxy and saveProxy, this clears the keys without storing or committing
        // anything.
        Conversation conversation = getConversation(request);

        // done with conversation
        conversation.removeAttribute(PROXY);
        conversation.removeAttribute(PROXY_INDEX);

        DynamicResponse result = new RedirectResponse(methodUrl(VIEW_PROXY_SETTINGS));
        return result;
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
            HttpServletRequest request) throws Exception {
        // No persistent object is supplied for these pages.
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // Points to the proxy list handler, the same one that begins a conversation.
        return methodUrl(VIEW_PROXY_SETTINGS);
    }
}
