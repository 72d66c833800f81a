/*
 * Controller actions for the configurable dashboards, which are views made of columns that hold
 * plugin-backed widgets. getView, getColumn and getWidget resolve the current object from an id
 * parameter, reuse a matching object already stored in the request, and write the result back to
 * the request, so later steps in the same request and any forwarded action see it. The create and
 * select actions forward to newDashboardWidget with the dashboard set as an attribute, which lets
 * its getView call succeed without a dashboardId parameter. Edits run in the current UnitOfWork
 * and are either committed or cancelled before the response is returned.
 */
package com.torrotix.ubuild.web.dashboard;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.DashboardPlugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ubuild.domain.dashboard.DashboardColumn;
import com.torrotix.ubuild.domain.dashboard.DashboardColumnFactory;
import com.torrotix.ubuild.domain.dashboard.DashboardView;
import com.torrotix.ubuild.domain.dashboard.DashboardViewFactory;
import com.torrotix.ubuild.domain.dashboard.DashboardWidget;
import com.torrotix.ubuild.domain.dashboard.DashboardWidgetFactory;
import com.torrotix.ubuild.domain.dashboard.PluginDashboardWidget;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.ContentResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.project.ProjectTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.JSONFormErrorsResponse;
import com.torrotix.ubuild.web.util.PropSheetFormHelper;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NewDashboardTasks extends BaseTasks implements Trailable {
    
    final private static Logger log = Logger.getLogger(ProjectTasks.class);

    /**
     * The three factories are held as fields so the second constructor can supply alternatives;
     * every lookup in this class goes through them.
     */
    private final DashboardColumnFactory columnFactory;
    private final DashboardViewFactory viewFactory;
    private final DashboardWidgetFactory widgetFactory;
    
    /**
     * The no-argument constructor uses each factory's shared getInstance.
     */
    public NewDashboardTasks() {
        this(DashboardColumnFactory.getInstance(), DashboardViewFactory.getInstance(), 
                DashboardWidgetFactory.getInstance());
    }
    
    public NewDashboardTasks(
            DashboardColumnFactory columnFactory,
            DashboardViewFactory viewFactory, 
            DashboardWidgetFactory widgetFactory) {
        this.columnFactory = columnFactory;
        this.viewFactory = viewFactory;
        this.widgetFactory = widgetFactory;
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // A new trail is built on every call and is not cached in the request, unlike
        // DashboardTasks.
        BreadCrumbTrail trail = new BreadCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Dashboard"), methodUrl("viewDashboard")));
        return trail;
    }
    
    public DashboardView getView(HttpServletRequest request, boolean required)
            throws AttributeMissingException {
        DashboardView result = null;
        // Lookup order: if the request already holds a view with the same id as the dashboardId
        // parameter, it is reused; for example, with dashboardId=7 and view 7 stored, no restore
        // happens, but with view 3 stored, view 7 is restored. With no parameter, whatever the
        // attribute holds is returned.
        Long viewId = Form.getId(request, "dashboardId");
        result = (DashboardView) request.getAttribute("dashboard");
        if ((viewId != null) && 
                ((result == null) || 
                        (!viewId.equals(result.getId())))) {
            // slow path: have to find the dashboard
            try {
                result = this.viewFactory.restore(viewId);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the Dashboard", e);
            }
        }

        // With required set, a null result becomes an AttributeMissingException; otherwise null is
        // returned.
        if ((result == null) && required) {
            throw new AttributeMissingException(TranslateMessage.translate("DashboardIsMissingException"));
        }

        // The result is always written back, even when it is null, so a later call in the same
        // request finds it without another restore.
        request.setAttribute("dashboard", result);
        return result;
    }
    
    public DashboardColumn getColumn(HttpServletRequest request, boolean required)
            throws AttributeMissingException {
        DashboardColumn result = null;
        Long columnId = Form.getId(request, "columnId");
        result = (DashboardColumn) request.getAttribute("dashboardColumn");
        if ((columnId != null) && 
                ((result == null) || 
                        (!columnId.equals(result.getId())))) {
            // slow path: have to find the dashboard column
            try {
                result = this.columnFactory.restore(columnId);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the Dashboard", e);
            }
        }

        if ((result == null) && required) {
            throw new AttributeMissingException(TranslateMessage.translate("DashboardColumnIsMissingException"));
        }

        request.setAttribute("dashboardColumn", result);
        return result;
    }
    
    public DashboardWidget getWidget(HttpServletRequest request, boolean required)
            throws AttributeMissingException {
        DashboardWidget result = null;
        Long dashboardWidgetId = Form.getId(request, "dashboardWidgetId");
        result = (DashboardWidget) request.getAttribute("dashboardWidget");
        if ((dashboardWidgetId != null) && 
                ((result == null) || 
                        (!dashboardWidgetId.equals(result.getId())))) {
            // slow path: have to find the dashboard Widget
            try {
                result = this.widgetFactory.restore(dashboardWidgetId);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore the Dashboard Widget", e);
            }
        }

        if ((result == null) && required) {
            throw new AttributeMissingException(TranslateMessage.translate("DashboardWidgetIsMissingException"));
        }

        request.setAttribute("dashboardWidget", result);
        return result;
    }
    
   /**
    * Method that returns the Dashboard view.
    * If no dashboard has been selected, the default one is shown.
    * @param request
    * @param response
    * @return forwards the request to the JSP to render the Dashboard
    */
    public DynamicResponse viewDashboard(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // A missing or unknown dashboardId is not an error here: the view from restoreDefault is
        // shown instead.
        DashboardView dashboard = getView(request, false);
        if (dashboard == null) {
            dashboard = this.viewFactory.restoreDefault();
        }

        request.setAttribute("dashboards", this.viewFactory.restoreAll());
        request.setAttribute("dashboard", dashboard);

        return new ForwardResponse(jspUrl("viewDashboard"));
    }
    
   /**
    * Method that returns the Edit Dashboard view.
    * @param request
    * @param response
    * @return forwards the request to the JSP to render the Edit Dashboard
    */
    public DynamicResponse editView(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Unlike viewDashboard, there is no default view, so a missing dashboard raises
        // AttributeMissingException.
        DashboardView dashboard = getView(request, true);

        request.setAttribute("dashboards", this.viewFactory.restoreAll());
        request.setAttribute("dashboard", dashboard);
        request.setAttribute("dashboardPlugins", PluginFactory.getInstance().getAllDashboardPlugins());

        return new ForwardResponse(jspUrl("editDashboard"));
    }
    
   /**
    * Method that saves the name and properties of a dashboard widget
    */
    public DynamicResponse saveDashboardWidget(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The widget must be a PluginDashboardWidget; the cast fails for any other kind of widget.
        PluginDashboardWidget widget = (PluginDashboardWidget) getWidget(request, true);
        
        DashboardPlugin plugin = widget.getPlugin();
        
        PropSheetDef propSheetDef = plugin.getDashboardPropSheetDef();
        PropSheet propSheet = widget.getPropSheet();
        
        // A blank name and property errors are gathered into one FormErrors, so the client
        // receives every problem at once.
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        
        if (StringUtils.isBlank(name)) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        // the posted settings, not the stored ones, are what is validated
        Map<String, String> propValues =
                PropSheetFormHelper.readPropertyValues(request, "property:", propSheetDef, null, errors);
        // The posted values are written into the widget's live prop sheet before they are
        // validated; when validation fails, the cancel below discards those changes.
        propSheet.setPropValues(propValues);
        PropSheetFormHelper.validatePropSheet(propSheet, "property:", errors);
        
        // The name is changed and saved only when there are no errors; property values have
        // already been applied to the sheet at this point.
        if (errors.isEmpty()) {
            // update the name
            widget.setName(name);
            
            UnitOfWork.getCurrent().commit();
        }
        else {
            UnitOfWork.getCurrent().cancel();
            
            // Validation errors go back as a JSON errors response instead of a page, so the caller
            // is expected to be a script-driven form.
            return new JSONFormErrorsResponse(errors);
        }
        
        return new ContentResponse("text/json", "{ 'message': '" +
                TranslateMessage.translate("WidgetSaved") + "' }");
    }
    
    /**
     * Method that removes a widget from its dashboard column and deletes it
     */
     public DynamicResponse deleteDashboardWidget(HttpServletRequest request, HttpServletResponse response)
             throws Exception {
         // Both columnId and dashboardWidgetId are required; a missing one throws before anything
         // is changed.
         DashboardColumn column = getColumn(request, true);
         PluginDashboardWidget widget = (PluginDashboardWidget) getWidget(request, true);
         
         // The widget is removed from its column by its stored index and then deleted, and both
         // changes are committed together by the single commit below.
         column.removeWidget(widget.getIndex());
         widget.delete();

         UnitOfWork.getCurrent().commit();

         // take us back to the dashboard edit page
         return new RedirectResponse(methodUrl("editView"))
                 .addParam("dashboardId", column.getView().getId());
     }
     
    /**
     * Method that forwards to the new dashboard widget form for the selected plugin
     */
     public DynamicResponse selectNewDashboardWidgetPlugin(HttpServletRequest request, HttpServletResponse response)
             throws Exception {
         DashboardColumn column = getColumn(request, true);
         DashboardView dashboard = column.getView();

         FormErrors errors = new FormErrors();
         
         // There are two failure cases: no pluginId at all, or an id that PluginFactory does not
         // know. Each records its own error on the same field.
         UUID pluginId = Form.getUUID(request, "pluginId");

         DashboardPlugin plugin = null;
         if (pluginId == null) {
             errors.addFieldError("pluginId", 
                     TranslateMessage.translate("PluginRequiredError"));
         }
         else {
             plugin = (DashboardPlugin) PluginFactory.getInstance().getPluginForId(pluginId);
             if (plugin == null) {
                 errors.addFieldError("pluginId", 
                         TranslateMessage.translate("PluginNotFoundError"));
             }
         }

         // On success only "plugin" is set and on failure only "errors", so the widget form can
         // tell the two cases apart by which attribute is present.
         if (errors.isEmpty()) {
             request.setAttribute("plugin", plugin);
         }
         else {
             request.setAttribute("errors", errors);
         }
         
         // newDashboardWidget calls getView with required set; without this attribute, and with no
         // dashboardId parameter, that call would throw.
         request.setAttribute("dashboard", dashboard);
         return new ForwardResponse(methodUrl("newDashboardWidget"));
     }
    
    /**
     * Method that creates a new dashboard widget in a dashboard column
     */
     public DynamicResponse createDashboardWidget(HttpServletRequest request, HttpServletResponse response)
             throws Exception {
         DashboardColumn column = getColumn(request, true);
         DashboardView dashboard = column.getView();
         
         FormErrors errors = new FormErrors();
         
         String name = Form.get(request, "name");
         UUID pluginId = Form.getUUID(request, "pluginId");

         DashboardPlugin plugin = null;
         Map<String, String> properties = null;
         
         // All checks run before any decision is made; property values are read only when the
         // plugin resolves, because its prop sheet definition is needed to parse them.
         if (StringUtils.isBlank(name)) {
             errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
         }
         if (pluginId == null) {
             errors.addFieldError("pluginId", TranslateMessage.translate("PluginRequiredError"));
         }
         else {
             plugin = (DashboardPlugin) PluginFactory.getInstance().getPluginForId(pluginId);
             if (plugin != null) {
                 PropSheetDef propSheetDef = plugin.getDashboardPropSheetDef();
                 properties = PropSheetFormHelper.readPropertyValues(request, "property:", propSheetDef, null, errors);
             }
             else {
                 errors.addFieldError("pluginId", TranslateMessage.translate("PluginNotFoundError"));
             }
         }
         
         if (errors.isEmpty()) {
             // The new widget's index is the column's current size, which places it last; for
             // example, a column holding 3 widgets gives the new one index 3.
             PluginDashboardWidget widget = new PluginDashboardWidget(column, column.size(), name, plugin, properties);
             widget.store();

             UnitOfWork.getCurrent().commit();

             // take us back to the dashboard edit page
             return new RedirectResponse(methodUrl("editView"))
                     .addParam("dashboardId", dashboard.getId());
         }
         else {
             // The unit of work is cancelled before the form is shown again, so nothing from the
             // failed attempt is persisted.
             UnitOfWork.getCurrent().cancel();

             // These attributes are set as in selectNewDashboardWidgetPlugin, so the forwarded
             // form can find the dashboard and show the errors.
             request.setAttribute("dashboard", dashboard);
             request.setAttribute("errors", errors);
             return new ForwardResponse(methodUrl("newDashboardWidget"));
         }
     }
    
    /**
     * Method that forwards to the new dashboard widget view
     */
     public DynamicResponse newDashboardWidget(HttpServletRequest request, HttpServletResponse response)
             throws Exception {
         DashboardView dashboard = getView(request, true);
         request.setAttribute("dashboard", dashboard);

         // Every dashboard plugin is offered, so the form can list the choices for a new widget.
         request.setAttribute("dashboardPlugins", PluginFactory.getInstance().getAllDashboardPlugins());
         
         return new ForwardResponse(jspUrl("newDashboardWidget"));
     }
    
    /**
     * Get the default url
     */
    @Override
    public String getConversationNotFoundUrl() {
        // Used when a conversation cannot be found; the user is sent to the dashboard page.
        return methodUrl("viewDashboard");
    }

     /**
     * Method that causes the plugin to show its dashboard page
     */
     public DynamicResponse viewPluginContent(HttpServletRequest request, HttpServletResponse response)
             throws Exception {
         PluginDashboardWidget widget = (PluginDashboardWidget) getWidget(request, true);
         
         // When no widgetPagePath is given, the widget's "index.jsp" page is requested.
         String widgetPagePath = Form.getOrDefault(request, "widgetPagePath", "index.jsp");
         
         String url = widget.getWidgetUrl(widgetPagePath);
         
         // The plugin page gets a DashboardDataBinding for this request, so it can reach the
         // current user and the project ids.
         request.setAttribute("dashboardHelper", new DashboardDataBinding(request));

         return new ForwardResponse(url);
     }

}
