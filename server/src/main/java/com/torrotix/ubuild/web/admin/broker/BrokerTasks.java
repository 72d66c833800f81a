/*
 * Serves the message broker page of the system admin area: showing the broker, restarting it, and
 * listing untrusted agent certificates and trusting them under an alias. Actions that change state
 * need the SYSTEM_TAB permission and also an admin user. They report results through session
 * attributes and then redirect back to viewBroker. A certificate is chosen by the hashCode of a
 * StoredX509Cert in the service's current untrusted list. getCertForHash looks that value up again
 * on each request, so viewTrustCert and trustCert both work from a fresh list.
 */
package com.torrotix.ubuild.web.admin.broker;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.integration.origami.commons.util.ssl.StoredX509Cert;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.main.server.network.jms.BrokerInterface;
import com.torrotix.ubuild.main.server.network.jms.BrokerInterfaceFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.cert.management.CertManagementService;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.admin.SystemTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles broker system tasks
 * 
 */
public class BrokerTasks
extends SystemAdminSecured
implements SecureTask, Trailable {

    public void assertPermission() {
        super.assertPermission();
        // The base system-admin check runs before the SYSTEM_TAB check.
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createAdminBrokerCrumbTrail();
        
        return trail;
    }
    
    public DynamicResponse viewBroker(HttpServletRequest request,
             HttpServletResponse response) throws Exception {
        
        // The factory's result goes to the JSP as is, even when no broker is available.
        request.setAttribute("broker", BrokerInterfaceFactory.getBrokerInterface());
        
        return new ForwardResponse(jspUrl("viewBroker"));

    }
    
    public DynamicResponse viewAgentCertificateManagement(HttpServletRequest request, HttpServletResponse response) {
        CertManagementService certService = CertManagementService.getInstance();
        try {
            StoredX509Cert[] untrustedCerts = certService.getStoredUntrustedCerts();
            request.setAttribute("untrustedCerts", untrustedCerts);
        }
        catch (JMSException e) {
            // A JMS failure is passed to the JSP as an attribute instead of being thrown, so the
            // page still renders and can show the error.
            request.setAttribute("untrustedCertsException", e);
        }

        return new ForwardResponse(jspUrl("viewAgentCertificateManagement"));
    }
    
    /**
     * Restarts the broker
     */
    public DynamicResponse restartBroker(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // Restarting needs an admin user on top of the class-level permission check.
        if (UnitOfWork.getCurrent().getUser().isAdmin()) {
            BrokerInterface broker = BrokerInterfaceFactory.getBrokerInterface();
            
            if (broker != null) {
                try {
                    broker.restart();
                    
                    // Outcomes go into the session, not the request, because the redirect below
                    // starts a new request.
                    request.getSession().setAttribute("restartBrokerMsg", 
                            TranslateMessage.translate("BrokerRestartSuccessMessage"));
                }
                catch (Exception e) {
                    request.getSession().setAttribute("restartBrokerErr", e.getMessage());
                }
            }
            else {
                // A missing broker is reported under the message key rather than the error key.
                request.getSession().setAttribute("restartBrokerMsg", 
                        TranslateMessage.translate("BrokerNotFoundMessage"));
            }
        }
        else {
            request.getSession().setAttribute("restartBrokerErr", 
                    TranslateMessage.translate("BrokerUserAdminMessage"));
        }
        
        return new RedirectResponse(methodUrl("viewBroker"));
    }
    
    /**
     * Navigate to the trust cert page
     */
    public DynamicResponse viewTrustCert(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        DynamicResponse result = null;
        
        Integer hashCode = Form.getInteger(request, "hashCode");
        // A missing hashCode records an error, and the redirect decision below then sends the user
        // back to viewBroker.
        if (hashCode == null) {
            request.getSession().setAttribute("trustCertErr", 
                    TranslateMessage.translate("BrokerNoCertMessage"));
        }
        else {
            try {
                // Get the cert for the hash
                StoredX509Cert cert = getCertForHash(hashCode);
                
                if (cert == null) {
                    // An unknown hash is turned into an exception so it shares the catch path and
                    // is stored as a trustCertErr.
                    throw new Exception(
                            TranslateMessage.translate("BrokerCertNotFoundException"));
                }
                
                request.setAttribute("untrustedCert", cert);
            }
            catch (Exception e) {
                request.getSession().setAttribute("trustCertErr", e.toString());
            }
        }
        
        // The choice reads the session, so any trustCertErr already stored there also leads to the
        // redirect instead of the trust page.
        if (request.getSession().getAttribute("trustCertErr") == null) {
            result = new ForwardResponse(jspUrl("viewTrustCert"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewBroker"));
        }
        
        return result;
    }
    
    /**
     * Trust the cert
     */
    public DynamicResponse trustCert(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        DynamicResponse result = null;
        
        if (UnitOfWork.getCurrent().getUser().isAdmin()) {
            Integer hashCode = Form.getInteger(request, "hashCode");
            // Both inputs are checked before anything else runs; when both are missing, the alias
            // message overwrites the hash message.
            if (hashCode == null) {
                request.getSession().setAttribute("trustCertErr", 
                        TranslateMessage.translate("BrokerNoCertSelectedMessage"));
            }
            
            String alias = Form.get(request, "alias");
            if (StringUtil.isEmpty(alias)) {
                request.getSession().setAttribute("trustCertErr", 
                        TranslateMessage.translate("BrokerCertAliasMessage"));
            }
            
            // A null hashCode always sets trustCertErr, so getCertForHash is never called with a
            // null Integer to unbox.
            if (request.getSession().getAttribute("trustCertErr") == null) {
                try {
                    // Get the cert for the hash
                    StoredX509Cert cert = getCertForHash(hashCode);
                    
                    if (cert == null) {
                        throw new Exception(
                                TranslateMessage.translate("BrokerCertNotFoundException"));
                    }
                    
                    CertManagementService certService = CertManagementService.getInstance();
                    certService.trustCert(cert, alias);
    
                    request.getSession().setAttribute("trustCertMsg", 
                            TranslateMessage.translate("BrokerCertAddedMessage"));
                }
                catch (Exception e) {
                    request.getSession().setAttribute("trustCertErr", e.toString());
                }
            }
        }
        else {
            request.getSession().setAttribute("trustCertErr", 
                    TranslateMessage.translate("BrokerUserAdminTrustMessage"));
        }
        
        // Every outcome, success or error, redirects to viewBroker, with the result left in the
        // session.
        result = new RedirectTopResponse(methodUrl("viewBroker"));
        
        return result;
    }
    
    /**
     * Runs a linear search of the untrusted certificates fetched fresh from the service and
     * returns the first whose hashCode matches, or null when none does; a JMSException from the
     * fetch goes to the caller.
     */
    protected StoredX509Cert getCertForHash(int hashCode) throws JMSException {
        StoredX509Cert cert = null;
        
        CertManagementService certService = CertManagementService.getInstance();
        StoredX509Cert[] untrustedCerts = certService.getStoredUntrustedCerts();
        
        for (StoredX509Cert untrustedCert : untrustedCerts) {
            if (hashCode == untrustedCert.hashCode()) {
                cert = untrustedCert;
                break;
            }
        }
        
        return cert;
    }
    
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(
            HttpServletRequest request) throws Exception {
        return null;
    }
    
    public String getConversationNotFoundUrl() {
        // A throwaway SystemTasks instance is used only to build the URL of the system index page.
        return new SystemTasks().methodUrl("viewIndex");
    }
}
