/*
 * Exposes CLI-facing REST endpoints under /systemConfiguration for reading and writing individual
 * system properties and the wider system configuration. Each endpoint checks a named permission
 * through SecuritySchemaHelper. The property endpoints then work directly on the system prop sheet
 * from the system property factory, while the configuration endpoints hand the work to
 * SystemConfigurationResource. Two static JSON templates document the accepted input fields and
 * are referenced by name from the @Template annotations. Property results are turned into JSON by
 * PropValueResource.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.rest.system.SystemConfigurationResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST interface for the CLI: system properties and system configuration settings
 * 
 */
@Path("/systemConfiguration")
@Summary("Resources for changing system properties and for updating "
            + "system configuration settings.")
public class SystemConfigurationCLIResource {
    /**
     * Returns a new instance on every call rather than a shared one; the class has no instance
     * fields, so callers see no difference between instances.
     */
    public static SystemConfigurationCLIResource getInstance() {
        return new SystemConfigurationCLIResource();
    }
    
    
    /**
     * SETUP ----------------------------------------------------------------------------------
     */

    public static final JSONObject SYSTEM_CONFIGURATION_TEMPLATE;
    public static final JSONObject SET_SYSTEM_PROP_JSON_TEMPLATE;
    
    static {
        // JSONObject.put declares JSONException, so the whole build must sit in a try. Rethrowing
        // as RuntimeException makes class initialization fail outright instead of leaving the
        // final fields unassigned.
        try {
            // The keys are the field names documented for setSystemConfiguration input. The values
            // are only help text: nothing in this class uses them as defaults or checks input
            // against them, including the ranges they mention.
            SYSTEM_CONFIGURATION_TEMPLATE = new JSONObject()
                    .put("artifactAgent", "Specify a default agent for component version imports.")
                    .put("cleanupArchivePath", "The path for archived component " + "versions")
                    .put("cleanupCountToKeep", "The number of component versions " + "to keep")
                    .put("cleanupDaysToKeep", "The number of days component versions are kept")
                    .put("cleanupHourOfDay", "The time when versions are cleaned; the " 
                            + "value must be an integer from 0 (midnight) to 23 (11 pm)")
                    .put("defaultLocale", "The default locale to use for the system " + 
                            "(determines language and date formats.)")
                    .put("deployMailHost", "The host name of the mail server that is " +
                            "used for notifications")
                    .put("deployMailPassword", "The user password for sending email " + 
                            "notifications")
                    .put("deployMailPort", "The SMTP port that is used by the notifications " + 
                            "mail server")
                    .put("deployMailSecure", "Specifies whether the SMTP connection " + 
                            "is secure")
                    .put("deployMailSender", "The sender address for email notifications")
                    .put("deployMailUsername", "The user name for sending email " + 
                            "notifications")
                    .put("enableInactiveLinks", "Specify true to show links to " + 
                            "inactive objects")
                    .put("enablePromptOnUse", "Controls whether user-entered values can " +
                            "be specified at process run time")
                    .put("enableAllowFailure", "Controls whether the 'allow failure' option " +
                            "can be used on the steps in a workflow.")
                    .put("enableUIDebugging", "Changes how the UI resources are loaded so it is easier to " +
                            "debug problems in the UI if set. Enabling reduces UI performance.")
                    .put("externalURL", "The URL that agents use to connect to the server")
                    .put("externalUserURL", "The URL that users enter to connect "
                            + "to the server")
                    .put("failProcessesWithUnresolvedProperties", "Determines whether or not a process " + 
                    		"will fail when it encounters a property that cannot be resolved.")
                    .put("envCompPropsOverrideEnvProps", "Determines whether or not environment component " + 
                            "properties will override environment properties.")
                    .put("integrationTag", "Specify an agent tag to use any agent "
                            + "with the given tag for version imports.")
                    .put("minimumPasswordLength", "Determines the minimum length " + 
                            "for passwords")
                    .put("repoAutoIntegrationPeriod", "The number of seconds " + 
                            "between the times that the server polls components for " +
                            "new versions")
                    .put("requireCommentForProcessChanges", "When enabled, the user "
                                + "must provide a comment when saving changes to any process design.")
                    .put("requireComplexPasswords", "If selected, passwords must " +
                            "contain at least two of the four character classes and " + 
                            "must be at least as long as the specified minimum length")
                    .put("rclServerUrl", "The host name and port of the license " + 
                            "server")
                    .put("skipCollectPropertiesForExistingAgents", "Controls "
                            + "whether or not agent properties will be updated when an "
                            + "existing agent reconnects to the server.")
                    .put("agentAutoLicense", "Specify true to automatically assign "
                            + "licenses to agents")
                    .put("validateAgentIp", "Controls validation of agent IPs and "
                            + "hostnames. The first time the agent connects, its IP "
                            + "and hostname will be saved. In subsequent connections, if "
                            + "either has changed, the agent will be prevented from coming "
                            + "online.")
                    .put("winRSAgent", "The agent to use for running agent installation "
                            + "processes on Windows machines. The agent must be installed "
                            + "on a Windows machine.")
                    .put("historyCleanupDaysToKeep", "The number of days application process " +
                            "history is to be kept. -1 will disable application process history "+
                            "cleanup.")
                    .put("historyCleanupDuration", "The maxiumum number of hours per day the " +
                            "history cleanup process can take; the value must be an integer from 1 "+
                            "to 23.")
                    .put("historyCleanupHour", "The time when application process history is cleaned; " +
                            "the value must be an integer from 0 (midnight) to 23 (11pm).")
                    .put("historyCleanupMinute", "The minute when process history is cleaned; the " +
                            "value must be an integer from 0 to 59.")
                    .put("historyCleanupEnabled", "The system will not delete any process " +
                            "history unless this is enabled.")
                    .put("auditLogReadEntriesEnabled", "Controls whether READ "
                                    + "events are captured in the audit log.")
                    .put("auditLogCleanupEnabled", "Whether the audit logs will be "
                                    + "deleted after a given number of days.")
                    .put("auditLogCleanupHour", "The hour when audit logs are "
                                    + "cleaned; the value must be an integer from 0 (midnight) "
                                    + "to 23 (11pm).")
                    .put("auditLogCleanupMinute", "The minute when audit logs are "
                                    + "cleaned; the value must be an integer from 0 to 59.")
                    .put("auditLogRetentionLength", "The number of days to retain "
                                    + "audit log entries.")
                    .put("use.default.atr.if.not.specified", "Use the Default Auth Token Restriction " +
                            "for plugin steps that do not have an auth token restriction set. " +
                            "If false this will not restrict auth token usage at all. Any new version " +
                            "will have an auth token restriction.");

            // Only "name" is enforced by setSystemProperty. A missing "value" is stored as an
            // empty string, and a missing "isSecure" keeps the property's current secure flag, or
            // false for a new property.
            SET_SYSTEM_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the property")
                    .put("value", "Value of the property (optional)")
                    .put("isSecure", "Whether the property is secure; the default is "
                                + "the current state of the property, or false if the "
                                + "property is not yet specified (optional)");
        }
        catch (JSONException e) {
            // should not happen
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * BEHAVIOR -------------------------------------------------------------------------------
     */
    
    @PUT
    @Path("/propValue")
    @Produces("application/json")
    @Summary("Set a system property")
    @Description("System properties behave like global variables for the server.")
    @Template("SET_SYSTEM_PROP_JSON_TEMPLATE")
    public JSONObject setSystemProperty(String input) throws Exception {
        // Empty bodies are rejected before parsing. Text that is not valid JSON then fails in the
        // JSONObject constructor with a JSONException.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        // "name" is the only required key. "value" and "isSecure" may come back null, and the
        // steps below give each a fallback.
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // The permission check runs after input parsing, so a malformed body is rejected whatever
        // the caller's rights are. The prop sheet is not touched until the check passes.
        SecuritySchemaHelper.getInstance().assertAction("Manage System Properties");
        
        PropSheet propSheet = getSystemPropertyFactory().getSystemPropSheet();
        // The old secure flag is read before setPropValue runs, so that an omitted isSecure can
        // carry the previous state over to the returned object. It stays false when the property
        // does not exist yet.
        boolean wasSecure = false;
        PropValue propValueObject = propSheet.getPropValueObject(propName);
        if (propValueObject != null) {
            wasSecure = propValueObject.isSecure();
        }
        // An omitted value does not leave the property unchanged. For example, {"name":"p"} on an
        // existing property p sets its value to "".
        if (propValue == null) {
            propValue = "";
        }
        propValueObject = propSheet.setPropValue(propName, propValue);
        // An explicit isSecure wins; otherwise the earlier flag is kept. Example: p is secure and
        // the input is {"name":"p","value":"v"}, so isSecure is null, wasSecure is true, and p
        // stays secure. Sending "isSecure":false would clear the flag.
        propValueObject.setSecure((isSecure != null) ? isSecure : wasSecure);
        
        // Returns the updated property in the BASIC JSON form, not the raw input.
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }
    
    
    /**
     * Reading uses the "Settings Tab" permission, which is different from the "Manage System
     * Properties" permission needed to write.
     */
    @GET
    @Path("/getProperty")
    @Produces("application/json")
    @Summary("Get the value of a system property")
    public String getSystemProperty(
            @Required
            @Description("Name of the property")
            @QueryParam("name") String propName) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        PropValue propValue = sysPropSheet.getPropValueObject(propName);
        
        // An unknown name is reported as HTTP 404 with a plain-text message that names the
        // property, not as an empty or null result.
        if (propValue == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).
                    entity("Property, '" + propName + "', not found").build());
        }
        // The value is returned through getSafeValue rather than a raw accessor, and it is
        // returned as a bare string, not wrapped in a JSON object.
        return propValue.getSafeValue();
    }
    
    
    @GET
    @Path("/getProperties")
    @Produces("application/json")
    @Summary("List system properties")
    @Description("This command returns a JSONArray representation of the " + 
            "system properties, which behave like global variables for the server.")
    public JSONArray getSystemProperties() throws Exception {
        // Same permission as getSystemProperty; both read endpoints share the "Settings Tab"
        // check.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        
        List<PropValue> propValues = sysPropSheet.getPropValueList();
        
        // Every property on the system sheet is converted in one call, so the array has one entry
        // per PropValue in the sheet's list.
        return PropValueResource.getInstance().toJSON(propValues);
    }
    
    
    @PUT
    @Template("SYSTEM_CONFIGURATION_TEMPLATE")
    @Summary("Update the system configuration")
    @Description("Use this command to set any of the properties on the System Settings " + 
            "page of the server. The JSON template for this command lists all of the " + 
            "properties that you can change, but you can omit properties that you are " + 
            "not changing.")
    public void setSystemConfiguration(String input) throws Exception {
        // The permission is checked here. The raw body is then passed on unparsed, so parsing and
        // validation of the configuration fields happen inside saveSystemConfiguration.
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");
        SystemConfigurationResource.getInstance().saveSystemConfiguration(input);
    }
    
    
    /**
     * Like setSystemConfiguration, this is mapped to the class path itself, here for GET. Reading
     * needs "View Basic System Settings", which differs from the permission needed to edit.
     */
    @GET
    @Summary("List system configuration properties")
    @Description("These properties are available on the System Settings page of the server.")
    @Produces("application/json")
    public JSONObject getSystemConfiguration() throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");
        
        return SystemConfigurationResource.getInstance().getSystemConfiguration();
    }
    
    
    /**
     * HELPERS --------------------------------------------------------------------------------
     */
    
    private SystemPropertyFactory getSystemPropertyFactory() {
        // The factory is looked up on every call instead of being cached in a field, which fits
        // the class having no instance state.
        return FactoryLookup.getSystemPropertyFactory();
    }
}
