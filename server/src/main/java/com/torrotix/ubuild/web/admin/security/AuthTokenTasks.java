/*
 * Admin web handlers for listing, creating and removing auth tokens. Each handler first gets or
 * begins a conversation. createAuthToken flags the request and forwards to viewAuthTokens.
 * saveAuthToken validates the form, creates the token through AuthTokenService, then redirects to
 * the list or forwards back with errors. The two handlers that change data commit and close the
 * conversation before returning.
 */
package com.torrotix.ubuild.web.admin.security;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.authtoken.AuthTokenService;
import com.torrotix.ubuild.web.admin.SystemTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthTokenTasks
    extends SystemSecurityAdminSecured
    implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    public DynamicResponse viewAuthTokens(
            HttpServletRequest request,
            HttpServletResponse response) {
        getOrBeginConversation(request);
        return new ForwardResponse(jspUrl("viewAuthTokens"));
    }

    public DynamicResponse createAuthToken(
            HttpServletRequest request,
            HttpServletResponse response) {
        getOrBeginConversation(request);
        // A forward keeps request attributes, so the add_auth flag reaches whatever viewAuthTokens
        // renders.
        request.setAttribute("add_auth", "true");
        return new ForwardResponse(methodUrl("viewAuthTokens"));
    }
    
    public DynamicResponse removeAuthToken(
            HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException {
        DynamicResponse result = null;
        
        Conversation conv = getOrBeginConversation(request);
        
        String tokenId = Form.getString(request, "authTokenId");
        // A missing authTokenId removes nothing, but the handler still redirects to the list and
        // commits the conversation.
        if (tokenId != null) {
            AuthTokenService.getInstance().removeTokenById(tokenId);
        }
        result = new RedirectResponse(methodUrl("viewAuthTokens"));

        conv.commitAndClose();
        return result;
    }

    public DynamicResponse saveAuthToken(
            HttpServletRequest request,
            HttpServletResponse response) throws PersistenceException, ParseException {
        
        DynamicResponse result = null;
        
        Conversation conv = getOrBeginConversation(request);
        
        FormErrors errors = new FormErrors();
        UBuildUser user = null;
        String userName = Form.getString(request, "userName");
        // With no userName in the form, the token is issued to the user of the current unit of
        // work.
        if (userName == null) {
            user = UnitOfWork.getCurrent().getUser();
        } else {
            user = UBuildUserFactory.getInstance().restoreForName(userName);
        }
        // Either branch can leave user null, for example when restoreForName finds no user, so
        // both cases report the same field error.
        if (user == null) {
            errors.addFieldError("userName", TranslateMessage.translate("NameRequiredOrEmptyError"));
        }
        
        String description = Form.getString(request, "description");
        
        String expire = Form.getString(request, "duration");
        Long duration = null; 
        if (expire == null) {
            errors.addFieldError("duration", TranslateMessage.translate("ExperationRequiredError"));
        } else if ("-1".equals(expire)) { 
            duration = -1L;    // Never expires
        } else {
            // The duration is the number of milliseconds from now until the parsed date. A date
            // one hour ahead gives about 3600000, and a past date gives a negative value. A date
            // that fails to parse throws ParseException out of the method.
            duration = DateHelper.getInstance().getUserDateFormat().parse(expire).getTime() - System.currentTimeMillis();
        }
        
        
        if (errors.isEmpty()) {
            AuthTokenService.getInstance().createToken(user, duration, description);
            result = new RedirectResponse(methodUrl("viewAuthTokens"));
        }
        else {
            // This branch forwards instead of redirecting, so the errors attribute stays in the
            // request for the create form.
            result = new ForwardResponse(methodUrl("createAuthToken"))
                    .addAttr("errors", errors);
        }

        // Both branches commit and close the conversation, including the branch with errors.
        conv.commitAndClose();
        return result;

    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        return null;
    }

    @Override
    public String getConversationNotFoundUrl() {
        // The "conversation not found" target is taken from SystemTasks, so these pages share the
        // system admin's page.
        return new SystemTasks().getConversationNotFoundUrl();
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        // The false argument asks for the URL without the conversation id, so the breadcrumb link
        // starts a fresh visit.
        trail.add(new BreadCrumb(TranslateMessage.translate("AuthTokens"), methodUrl("viewAuthTokens", false)));
        return trail;
    }
}
