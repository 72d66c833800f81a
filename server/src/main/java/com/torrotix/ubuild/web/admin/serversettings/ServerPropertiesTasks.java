/*
 * Handles the system-admin pages for viewing and editing server-wide named properties. Both
 * actions first restore the stored ServerSettings, or fall back to a new empty one, and expose it
 * to the JSP as the request attribute server_settings. viewProperties forwards to the view page.
 * saveProperties walks the form's indexed property fields, adds, updates or removes properties on
 * that settings object, commits the current unit of work and replies with the view page's URL as
 * plain text. The breadcrumb trail and the conversation-not-found URL also lead back to
 * viewProperties.
 */
package com.torrotix.ubuild.web.admin.serversettings;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.JSONFormErrorsResponse;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerPropertiesTasks extends SystemAdminSecured
                                   implements SecureTask, Trailable {

    /**
     * One factory is shared by all instances of this task, and restore is called on it for each
     * request.
     */
    private static ServerSettingsFactory factory = ServerSettingsFactory.getInstance();

    /**
     * Restore ServerSettings and place it in the request.
     * @param request the HTTP request
     * @return ServerSettings object
     */
    private ServerSettings getServerSettings(HttpServletRequest request)
    throws Exception {
        ServerSettings result = factory.restore();
        
        // When no settings have been stored yet, a fresh ServerSettings is used, so the view page
        // and the save loop always get a non-null object.
        if (result == null) {
            result = new ServerSettings();
        }
        // The attribute is set here so the JSP can read the settings even when the caller ignores
        // the return value, as viewProperties does.
        request.setAttribute("server_settings", result);
        
        return result;
    }

    /**
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Properties"), methodUrl("viewProperties")));
        return trail;
    }

    /**
     * View the server properties.
     * @param request HttpServletRequest request
     * @param response HttpServletResponse response
     * @return DynamicResponse the dynamic response result of this task
     */
    public DynamicResponse viewProperties(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        this.getServerSettings(request);

        return new ForwardResponse(jspUrl("viewProperties"));
    }

    public DynamicResponse saveProperties(HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        UnitOfWork uow = UnitOfWork.getCurrent();
        ServerSettings settings = this.getServerSettings(request);
        UnitOfWork settingsUow = settings.getUnitOfWork();
        // the comparison result is not acted on
        uow.equals(settingsUow);

        FormErrors errors = new FormErrors();

       
        // Each property row shares one suffix across its fields: for prop-name:3 the loop reads
        // prop-del:3, prop-value:3, prop-secure:3 and prop-desc:3. The label lets the delete
        // branch jump to the next row.
        params:
        for (String paramName : Form.getParameterNamesStartingWith(request,
                "prop-name:")) {
            String paramSuffix = 
                paramName.substring("prop-name:".length());
            
            String propName = Form.get(request, paramName);
            boolean deleteProp =
                Form.getBoolean(request, "prop-del:" + paramSuffix);
            String value = Form.get(request, "prop-value:" + paramSuffix);
            // A missing value field is stored as an empty string rather than null.
            if (value == null) {
                value = "";
            }

            
            Property prop = settings.getProperty(propName);
            // Delete is checked first, so a row marked for deletion ignores its value, description
            // and secure flag.
            if (deleteProp) {
                settings.removeProperty(propName);
                continue params;
            }
            
            // The secure flag is read only when a property is created; for an existing property
            // the prop-secure field is ignored and its stored flag stays.
            if (prop == null) {
                boolean secure =
                    Form.getBoolean(request, "prop-secure:" + paramSuffix);

                prop = new Property(propName);
                prop.setSecure(secure);
                settings.addProperty(prop);
            }
            else if (prop.isSecure() && "****".equals(value)) {
                value = prop.getValue();
            }
            
            prop.setDescription(Form.get(request, "prop-desc:" + paramSuffix));
            prop.setValue(value);
        }
        
        // The commit runs only after every row has been applied, so all changes from this request
        // are saved in one commit.
        if (errors.isEmpty()) {
            UnitOfWork.getCurrent().commit();

            // The flag is kept in the session so it outlives this request; the response body is
            // just the context path followed by the viewProperties method URL.
            request.getSession().setAttribute("saveServerPropsMessage", Boolean.TRUE);
            return new ContentResponse("text/plain", request.getContextPath()
                    + methodUrl("viewProperties"));
        }
        else {
            return new JSONFormErrorsResponse(errors);
        }
    }
    
    /**
     * @see com.torrotix.ubuild.web.admin.SystemAdminSecured#getSecuredPersistent(HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
    throws Exception {        
        return null;
    }

    /**
     * @see com.torrotix.ubuild.web.util.SecureTask#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // When the conversation cannot be found, the user is sent back to the properties view.
        return methodUrl("viewProperties");
    }

}
