/*
 * Builds the JavaScript navigation configuration served at /navigation by filling placeholders in
 * a template file read from disk. It collects every action the current user holds across all
 * security resource types and turns them into a permissions map. It gathers system settings and
 * minimum agent and relay versions into a configuration object. It then builds tab literals for
 * each tab action the user holds. The first granted tab in a fixed order becomes the default, with
 * a home tab as the fallback when none are granted.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.Features;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/navigation")
public class NavigationResource {
    /**
     * Produces application/javascript rather than JSON because the result is the template text
     * with object literals and JSON spliced in.
     */
    @GET
    @Produces({ "application/javascript" })
    public Response getNavigationConfig() throws JSONException, IOException {
        // Stays null until the first granted tab sets it. That null state is also how later tabs
        // know they need a leading comma separator.
        String defaultTab = null;
        StringBuilder tabs = new StringBuilder();
        JSONObject globalPermissions = new JSONObject();
        List<Action> userActions = new ArrayList<Action>();
        // Asks for the user's actions for every resource type and merges them into one flat list.
        // Both the permission map and every tab check use this list.
        for (SecurityResourceType resourceType : SecurityConfiguration.getResourceTypeFactory().getAllResourceTypes()) {
            userActions.addAll(SecuritySchemaHelper.getInstance().getActionsForResourceType(resourceType.getId()));
        }

        for (Action action : userActions) {
            // Action names become keys mapped to true, so a name held under several resource types
            // collapses to a single key.
            globalPermissions.put(action.getName(), true);
        }

        JSONObject systemConfiguration = new JSONObject();
        systemConfiguration.put("enableInactiveLinks", SystemConfiguration.getInstance().isEnableInactiveLinks());
        systemConfiguration.put("enablePromptOnUse", SystemConfiguration.getInstance().isEnablePromptOnUse());
        systemConfiguration.put("enableConfigurationDriftTab", SystemConfiguration.getInstance().isEnableConfigurationDriftTab());
        systemConfiguration.put("enableAllowFailure", SystemConfiguration.getInstance().isEnableAllowFailure());
        systemConfiguration.put("cleanupArchivePath", SystemConfiguration.getInstance().getArtifactCleanupArchivePath());
        systemConfiguration.put("requiresCommitComment", SystemConfiguration.getInstance().isRequireCommentProcessChanges());
        systemConfiguration.put("requireProcessPromotionApproval", SystemConfiguration.getInstance().isRequireProcessPromotionApproval());
        // Tells the client which path separator the server platform uses, for example when it
        // displays or edits server-side paths such as the cleanup archive path above.
        systemConfiguration.put("serverFileSeparator", File.separator);
        systemConfiguration.put("defaultSnapshotLockType", SystemConfiguration.getInstance().getDefaultSnapshotLockType());
        systemConfiguration.put("defaultAuthTokenRestriction", ServerConstants.SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID);

        String requiredVersionString = "";
        // Joins the version parts with dots, adding a dot only before every part after the first.
        // For example, parts 6, 2 and 1 give "6.2.1", and an empty array gives "".
        for (Integer versionPart : Agent.MINIMUM_REQUIRED_VERSION) {
        	if (requiredVersionString.length() > 0) {
        		requiredVersionString += ".";
        	}
        	
        	requiredVersionString += versionPart;
        }
        
        systemConfiguration.put("agentMinimumRequiredVersion", requiredVersionString);

        String recommendedVersionString = "";
        // Same dot-join as the required agent version, applied to the recommended agent version.
        for (Integer versionPart : Agent.MINIMUM_RECOMMENDED_VERSION) {
        	if (recommendedVersionString.length() > 0) {
        		recommendedVersionString += ".";
        	}
        	
        	recommendedVersionString += versionPart;
        }
        
        systemConfiguration.put("agentMinimumRecommendedVersion", recommendedVersionString);

        String requiredRelayVersionString = "";
        // Same dot-join, applied to the relay's required version.
        for (Integer versionPart : Relay.MINIMUM_REQUIRED_VERSION) {
        	if (requiredRelayVersionString.length() > 0) {
        		requiredRelayVersionString += ".";
        	}
        	
        	requiredRelayVersionString += versionPart;
        }
        
        systemConfiguration.put("relayMinimumRequiredVersion", requiredRelayVersionString);

        String recommendedRelayVersionString = "";
        // Same dot-join, applied to the relay's recommended version.
        for (Integer versionPart : Relay.MINIMUM_RECOMMENDED_VERSION) {
        	if (recommendedRelayVersionString.length() > 0) {
        		recommendedRelayVersionString += ".";
        	}
        	
        	recommendedRelayVersionString += versionPart;
        }
        
        systemConfiguration.put("relayMinimumRecommendedVersion", recommendedRelayVersionString);

        String externalHost = "";
        try {
			URL externalUrl = new URL(SystemConfiguration.getInstance().getExternalURL());
			externalHost = externalUrl.getHost();
		} 
        catch (MalformedURLException e) {
            // invalid external URL leaves the host empty
		}
        
        // Empty when the external URL could not be parsed.
        systemConfiguration.put("externalHost", externalHost);
        
        systemConfiguration.put("copyToCodestation", SystemConfiguration.getInstance().isCopyToCodestation());
        systemConfiguration.put("safeEditFeatureEnabled", Features.isSafeEditEnabled());

        // Tabs are tested in a fixed order, and that order sets both their position in the menu
        // and which tab is the default. The first granted tab becomes the default, and Dashboard
        // takes priority when it is granted.
        if (hasAction(userActions, "Dashboard Tab")) {
            if (defaultTab == null) {
                // The value includes its own double quotes because it is substituted verbatim into
                // JavaScript source as a string literal.
                defaultTab = "\"dashboard\"";
            }
            
            tabs.append("{ id: \"dashboard\", label: \"" + TranslateUtil.getInstance().getValue("Dashboard") + "\", hash: \"dashboard\" }");
        }
        
        if (hasAction(userActions, "Components Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"components\"";
            }
            else {
            	// A tab after the first is preceded by ", " so that the pieces form a valid list
            	// of object literals.
            	tabs.append(", ");
            }
            
            tabs.append("{ id: \"components\", label: \"" + TranslateUtil.getInstance().getValue("Components") + "\", hash: \"components\" }");
        }
        
        if (hasAction(userActions, "Applications Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"applications\"";
            }
            else {
            	tabs.append(", ");
            }
            
            tabs.append("{ id: \"applications\", label: \"" + TranslateUtil.getInstance().getValue("Applications") + "\", hash: \"applications\" }");
        }
        
        if (hasAction(userActions, "Configuration Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"configuration\"";
            }
            else {
            	tabs.append(", ");
            }
            
            tabs.append("{ id: \"configuration\", label: \"" + TranslateUtil.getInstance().getValue("Configuration") + "\", hash: \"configuration\" }");
        }
        
        if (hasAction(userActions, "Processes Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"processes\"";
            }
            else {
            	tabs.append(", ");
            }
            
            // Processes, Calendar and Work Items name a view module to load instead of a hash
            // route.
            tabs.append("{ id: \"processes\", label: \"" + TranslateUtil.getInstance().getValue("Processes") + "\", view: \"deploy/views/process/processList\" }");
        }
        
        if (hasAction(userActions, "Resources Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"resources\"";
            }
            else {
            	tabs.append(", ");
            }
            
            tabs.append("{ id: \"resources\", label: \"" + TranslateUtil.getInstance().getValue("Resources") + "\", hash: \"resources\" }");
        }
        
        if (hasAction(userActions, "Deployment Calendar Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"calendar\"";
            }
            else {
            	tabs.append(", ");
            }
            
            tabs.append("{ id: \"calendar\", label: \"" + TranslateUtil.getInstance().getValue("Calendar") + "\", view: \"deploy/views/calendar/calendar\" }");
        }

        if (hasAction(userActions, "Work Items Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"approvals\"";
            }
            else {
            	tabs.append(", ");
            }
            
            tabs.append("{ id: \"approvals\", label: \"" + TranslateUtil.getInstance().getValue("Work Items") + "\", view: \"deploy/views/approval/approvalList\" }");
        }

        if (hasAction(userActions, "Reports Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"reports\"";
            }
            else {
            	tabs.append(", ");
            }
            
            tabs.append("{ id: \"reports\", label: \"" + TranslateUtil.getInstance().getValue("Reports") + "\", hash: \"reports\" }");
        }
        
        if (hasAction(userActions, "Settings Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"settings\"";
            }
            else {
            	tabs.append(", ");
            }
            
            // Builds the same shape of literal as the other hash-routed tabs, split across several
            // append calls.
            tabs.append("{ ")
                    .append("id: \"settings\", ")
                    .append("label: \"" + TranslateUtil.getInstance().getValue("Settings") + "\", ")
                    .append("hash: \"settings\" ")
                  .append("}");
        }
        
        // if the current user may see no tab, show a simple home tab
        if (defaultTab == null || tabs.length() == 0) {
            // Replaces the default so the client always has at least one tab to land on.
            defaultTab = "\"noPermissions\"";
            tabs.append("{ ")
                    .append("id: \"noPermissions\", ")
                    .append("label: \"" + TranslateUtil.getInstance().getValue("Home") + "\", ")
                    .append("hash: \"noPermissions\" ")
                  .append("}");
        }
        
        // The relative path resolves against the server process's working directory, so the
        // template is found only when the server starts from the expected directory.
        final File configurationHeaderFile = new File("../conf/server/ds-navigation.config");

        // The template must contain the four @@...@@ markers. String.replace swaps every
        // occurrence of each one, and a marker that is missing leaves the template unchanged for
        // that value.
        String navConf = IO.readTextFile(configurationHeaderFile);
        navConf = navConf.replace("@@DEFAULT_TAB@@", defaultTab);
        navConf = navConf.replace("@@TABS@@", tabs.toString());
        navConf = navConf.replace("@@GLOBAL_PERMISSIONS@@", globalPermissions.toString());
        navConf = navConf.replace("@@SYSTEM_CONFIGURATION@@", systemConfiguration.toString());
        
        return Response.ok(navConf).build();
    }

    /**
     * Compares action names without regard to case and stops at the first match; an empty list
     * always gives false.
     */
    private boolean hasAction(List<Action> userActions, String actionName) {
        boolean hasAction = false;
        for (Action userAction : userActions) {
            if (userAction.getName().equalsIgnoreCase(actionName)) {
                hasAction = true;
                break;
            }
        }
        return hasAction;
    }
}
