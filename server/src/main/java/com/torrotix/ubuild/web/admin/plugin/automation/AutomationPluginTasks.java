/*
 * Web tasks let a system administrator list, view, create, save and delete the property sheets of
 * an automation plugin, and supply this section's breadcrumb trail. Each task first resolves the
 * plugin, and where needed the property sheet, from UUID request parameters through two private
 * helpers. These helpers also publish the objects as request attributes for the JSP pages. View
 * tasks forward to JSPs and delete redirects to the list. The AJAX save either cancels the current
 * unit of work and answers with JSON field errors, or commits it and answers with the view URL as
 * plain text.
 */
package com.torrotix.ubuild.web.admin.plugin.automation;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.AutomationPlugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.admin.SystemTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.JSONFormErrorsResponse;
import com.torrotix.ubuild.web.util.PropSheetFormHelper;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AutomationPluginTasks extends SystemAdminSecured
    implements SecureTask, Trailable {

    private static Logger log = Logger.getLogger(AutomationPluginTasks.class);
    
    /**
     * Reads the "pluginId" UUID and looks it up in the PluginFactory singleton. A missing id or an
     * unknown plugin throws AttributeMissingException only when required is true; otherwise null
     * is returned. The cast throws ClassCastException if the id names a plugin that is not an
     * AutomationPlugin.
     */
    private AutomationPlugin getPlugin(HttpServletRequest request, boolean required)
    throws AttributeMissingException {
        AutomationPlugin plugin = null;
        UUID pluginId = Form.getUUID(request, "pluginId");
        if (pluginId != null) {
            PluginFactory pluginFactory = PluginFactory.getInstance();
            plugin = (AutomationPlugin) pluginFactory.getPluginForId(pluginId);
            request.setAttribute("plugin", plugin);
        }
        if (plugin == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("PluginIsMissing")); //$NON-NLS-1$
        }
        return plugin;
    }
    
    /**
     * Same pattern as getPlugin, using "propSheetId" and the factory currently held by
     * PropSheetFactoryRegistry.
     */
    private PropSheet getPropSheet(HttpServletRequest request, boolean required)
            throws AttributeMissingException {
        PropSheet propSheet = null;
        UUID propSheetId = Form.getUUID(request, "propSheetId");
        if (propSheetId != null) {
            PropSheetFactory propSheetFactory = PropSheetFactoryRegistry.getFactory();
            propSheet = propSheetFactory.getPropSheetForId(propSheetId);
            request.setAttribute("propSheet", propSheet);
        }
        if (propSheet == null && required) {
            throw new AttributeMissingException(TranslateMessage.translate("PropertySheetIsMissing")); //$NON-NLS-1$
        }
        return propSheet;
    }

    /**
     * Shows a plugin list page for administrators, which includes the property
     * sheets for the plugin.
     * 
     * @param request
     * @param response
     * @returns ForwardResponse the plugin property sheet listing page
     */
    public DynamicResponse viewPluginList(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // With required set to true the plugin cannot be null here. The listed sheets come from
        // the plugin's automation property sheet definition.
        AutomationPlugin plugin = getPlugin(request, true);
        PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
        request.setAttribute("propSheetDef", propSheetDef);
        request.setAttribute("propSheetList", propSheetDef.getPropSheetList());

        return new ForwardResponse(jspUrl("viewPluginPropSheetList")); //$NON-NLS-1$
    }
    
    /**
     * Shows a plugin page for administrators.
     * 
     * @param request
     * @param response
     * @returns ForwardResponse the plugin property sheet page
     */
    public DynamicResponse viewPlugin(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Called only to check the pluginId and set the "plugin" attribute the page needs; the
        // result is not used.
        getPlugin(request, true);

        PropSheet propSheet = getPropSheet(request, true);
        // "propLookup" supplies the sheet's current values, and "propSheetDef" tells the page
        // which properties to render.
        request.setAttribute("propLookup", propSheet.getPropMap());
        request.setAttribute("propSheetDef", propSheet.getPropSheetDef());

        return new ForwardResponse(jspUrl("viewPluginPropSheet")); //$NON-NLS-1$
     }

    /**
     * Set up the page for a new plugin property sheet.
     * 
     * @param request
     * @param response
     * @return ForwardResponse the plugin page
     */
    public DynamicResponse newPlugin(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        AutomationPlugin plugin = getPlugin(request, true);
        // No "propSheet" attribute is set, so the shared page renders an empty form. When it is
        // submitted without a propSheetId, savePluginAjax creates a new sheet.
        request.setAttribute("propSheetDef", plugin.getAutomationPropSheetDef());

        return new ForwardResponse(jspUrl("viewPluginPropSheet")); //$NON-NLS-1$
     }

    /**
     * Deletes a property sheet for the specified plugin.
     * 
     * @param request
     * @param response
     * @returns DynamicResponse to redirect to the plugin properties listing page
     */
    public DynamicResponse deletePlugin(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // The plugin is needed only to build the redirect back to its list after the deletion.
        AutomationPlugin plugin = getPlugin(request, true);
        
        PropSheet propSheet = getPropSheet(request, true);
        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        factory.deletePropSheet(propSheet);

        return new RedirectResponse(methodUrl("viewPluginList")) //$NON-NLS-1$
            .addParam("pluginId", plugin.getId()); //$NON-NLS-1$
    }

    /**
     * Saves the property data for an automation plugin from an AJAX form.
     * 
     * @param request
     * @param response
     * @return DynamicResponse the URL of the view page, or the form errors as JSON
     * @throws Exception
     */
    @SuppressWarnings("nls")
    public DynamicResponse savePluginAjax(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // Errors are collected across every step and checked only at the end, so the name error
        // and all property errors return together.
        FormErrors errors = new FormErrors();
        String prefix = "property:";
        String name = Form.get(request, "name");
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }

        AutomationPlugin plugin = getPlugin(request, true);
        
        // Not required: an absent propSheetId means a new sheet is created from the plugin's
        // definition, while an existing sheet is updated in place.
        PropSheet propSheet = getPropSheet(request, false);
        if (propSheet == null) {
            PropSheetDef propSheetDef = plugin.getAutomationPropSheetDef();
            Map<String, String> propMap = PropSheetFormHelper.readPropertyValues(request, prefix, propSheetDef, null, errors);
            propSheet = PropSheetFactoryRegistry.getFactory().createPropSheet(null, propSheetDef, propMap);
        }
        else {
            PropSheetFormHelper.readPropertyValues(request, prefix, propSheet, errors);
        }
        // The name is set even when errors exist. The cancel below keeps these changes from being
        // committed.
        propSheet.setName(name);

        if (!errors.isEmpty()) {
            // Rolls back the current unit of work, so a sheet created or edited above is not
            // persisted when validation fails.
            UnitOfWork.getCurrent().cancel();
            return  new JSONFormErrorsResponse(errors);
        }
        else {
            UnitOfWork.getCurrent().commit();
            request.getSession().setAttribute("saveMessage", TranslateMessage.translate("SuccessfullySaved"));
            // The query separator depends on what methodUrl returns. For example, "/ctx" plus
            // "/a/viewPlugin" becomes "/ctx/a/viewPlugin?propSheetId=X&pluginId=Y". If methodUrl
            // already carries a query, "&" is used instead. pluginId always takes "&" because
            // propSheetId has already opened the query.
            String redirectUrl = request.getContextPath() + methodUrl("viewPlugin");
            if (redirectUrl.contains("?")) {
                redirectUrl += "&propSheetId=" + propSheet.getId();
            }
            else {
                redirectUrl += "?propSheetId=" + propSheet.getId();
            }
            redirectUrl += "&pluginId=" + plugin.getId();
            // The URL is returned as text instead of a redirect so the AJAX caller can navigate
            // itself. "saveMessage" is stored in the session so the next request can show it.
            return new ContentResponse("text/plain", redirectUrl);
        }
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.ubuild.web.util.SecureTask#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // Reuses the system tasks' page for a missing conversation.
        return new SystemTasks().getConversationNotFoundUrl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // Starts from the system trail and adds a crumb linking to the plugin's sheet list only
        // when a pluginId resolves.
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        try {
            AutomationPlugin plugin = getPlugin(request, false);
            if (plugin != null) {
                String pluginUrl = methodUrl("viewPluginList"); //$NON-NLS-1$
                // Applies the same "?" or "&" choice as savePluginAjax, depending on whether the
                // method URL already has a query.
                pluginUrl += (pluginUrl.contains("?") ? "&" : "?") + "pluginId=" + plugin.getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                trail.add(new BreadCrumb(plugin.getName(), pluginUrl));
            }

            // TODO: someday handle the property sheet here.
        }
        catch (Exception e) {
            // A failed lookup, such as a non-automation plugin id, is only logged. The trail built
            // so far is still returned so the page can render.
            log.error("Error getting plugin for breadcrumb creation", e);
        }

        return trail;
    }

    /**
     * {@inheritDoc}
     * @see com.torrotix.ubuild.web.admin.SystemAdminSecured#getSecuredPersistent(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request)
            throws Exception {
        // There is no persistent object to secure here.
        return null;
    }
}
