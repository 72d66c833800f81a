/*
 * Serves a JSON list of banner messages at /state/globalMessages by running checks in turn: the
 * message of the day, calendar service health, license state, undismissed license log entries, the
 * artifact import setting and process metadata indexing that is still running. Each check that
 * fires appends one JSONObject to a shared result array, so the array order follows the order of
 * the checks. An entry carries either free text in message or a client-side messageId, plus a
 * priority. Dismissible entries also carry a dismissId, which the client stores against the user
 * when they dismiss it.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotificationService;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/state")
public class ApplicationStateResource {
    /**
     * Returns a new instance on every call rather than a shared one, so the class holds no state
     * between calls.
     */
    public static ApplicationStateResource getInstance() {
        return new ApplicationStateResource();
    }
    
    /**
     * Returns an empty JSON object; nothing is added before it is returned.
     */
    @GET
    @Produces({ "application/json" })
    public JSONObject getApplicationState() throws JSONException {
        JSONObject stateResult = new JSONObject();
        
        return stateResult;
    }
    
    /**
     * Get a list of any global messages to the user.
     *   form is {
     *     messageId: <presetMessageId>, // If exists, use a preset message
     *     message: <message>,           // Used if custom message.  
     *     priority: <low|medium|high>,  // If no message, a default ui message for the priority.
     *     canDismiss: {true|false},     // Designates the message can be dismissed.  Adds a dismiss button to the ui message.
     *     dismissId: <dismissId>        // Only used if 'canDismiss'.  This dismissId is stored as the user's preference if they dismiss the message.
     *   }
     */
    @GET
    @Path("globalMessages")
    @Produces({ "application/json" })
    public JSONArray getGlobalMessages() throws Exception {
        // Entries are appended in check order and the whole array is returned; an empty array
        // means no check fired.
        final JSONArray result = new JSONArray();
        
        /**
         * System Setting: Show message of the day
         */
        final SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        String messageOfTheDay = sysConfig.getMessageOfTheDay();
        // An empty message of the day produces no entry.
        if (messageOfTheDay.length() > 0) {
            // The dismissId appends the message timestamp, so a new message gets a new id and a
            // client that dismissed the old one shows it again.
            result.put(
                new JSONObject()
                    .put("message", messageOfTheDay)
                    .put("priority", "note")
                    .put("canDismiss", true)
                    .put("dismissId", "motd"+sysConfig.getMessageOfTheDayTimestamp())); // Changing the message will unset the value that was hidden on the client
        }

        /**
         * Test the health of the calendar service
         */
        CalendarEntryNotificationService calendarService = UDeployServer.getInstance().getCalendarService();
        // A missing calendar service and a stopped one each get their own high-priority message,
        // so the user can tell the two cases apart.
        if (calendarService != null) {
            /**
             * indicate when the calendar service is dead
             */
            if (!calendarService.isRunning()) {
                result.put(
                    new JSONObject()
                        .put("message", "The calendar service is not running. Please restart the server.")
                        .put("priority", "high"));
            }
            else {
                /**
                 * indicate when the service is running but hasn't checked for events recently (within 5 pause intervals)
                 */
                long lastQueryDate = calendarService.getLastQueryDate();
                // The pause is taken to be in milliseconds here, since it is compared directly
                // with a difference of epoch milliseconds.
                long pause = calendarService.getPause();
                
                long timeSinceRan = new Date().getTime() - lastQueryDate;
                // A service counts as stale after more than five pause intervals without a query.
                // For example, with a pause of 60000 ms the limit is 300000 ms, so 400000 ms since
                // the last query fires and the message reports 400 seconds.
                if (timeSinceRan > (pause*5)) {
                    result.put(
                        new JSONObject()
                            .put("message", "The calendar service has not checked for events for "+timeSinceRan/1000+" seconds. Please restart the server.")
                            .put("priority", "high"));
                }
            }
        }
        else {
            result.put(
                new JSONObject()
                    .put("message", "The calendar service is not initialized. Please restart the server.")
                    .put("priority", "high"));
        }
        
        /**
         * Add a message to indicate the server is not licensed
         */
        UCDLicenseType serverType = sysConfig.getServerLicenseType();
        // NONE means no license type is set. It is split into evaluation mode, which gets a
        // low-priority notice, and the unlicensed state, which gets a high-priority warning.
        // DISABLED skips both this branch and the connection check.
        if (serverType == UCDLicenseType.NONE) {
            if (LicenseServiceLookup.getLicenseService().isInEvalMode()) {
                Date evalEndDate = LicenseServiceLookup.getLicenseService().getEvalEndDate();
                // The cast relies on DateFormat.getDateInstance returning a SimpleDateFormat for
                // the current locale; the MEDIUM style gives a localized date for the message.
                SimpleDateFormat dateFormatObject =
                        (SimpleDateFormat) DateFormat.getDateInstance(
                            DateFormat.MEDIUM, TranslateUtil.getInstance().getCurrentLocale());
                // TimeUnit.convert truncates toward zero, so 5.9 days left gives 5. Only 6 or more
                // whole days make the message dismissible; close to the end date, the user cannot
                // hide it.
                long days = TimeUnit.DAYS.convert(evalEndDate.getTime() - new Date().getTime(), TimeUnit.MILLISECONDS);
  
                result.put(
                    new JSONObject()
                        .put("message", TranslateUtil.getInstance().getValue("This %s server is in evaluation mode until %s. " 
                                + "An extended evaluation license or a purchased product license key can be added by connecting"
                                + " to a Rational License Key Server on the System Settings page.", "TorroTix Deploy", dateFormatObject.format(evalEndDate) ))
                        .put("canDismiss", days > 5)
                        .put("dismissId", "evaluation")
                        .put("priority", "low"));
            }
            else {
                result.put(
                    new JSONObject()
                        .put("message", TranslateUtil.getInstance().getValue("This %s server is not licensed and cannot run deployments. " 
                                + "An extended evaluation license or a purchased product license key can be added by connecting"
                                + " to a Rational License Key Server on the System Settings page.", "TorroTix Deploy"))
                        .put("priority", "high"));
            }
        }
        else if (serverType != UCDLicenseType.DISABLED) {
            // Any licensed type other than DISABLED depends on reaching the license server, so a
            // lost connection is reported at high priority along with the configured server URL.
            boolean connected = LicenseServiceLookup.getLicenseUtil().isConnected();
            
            if (!connected) {
                result.put(
                    new JSONObject()
                        .put("message", 
                                TranslateUtil.getInstance().getValue("The Rational License Key Server at %s cannot be " 
                                + "reached or is invalid.", SystemConfiguration.getInstance().getRclServerUrl()))
                        .put("priority", "high"));
            }
        }
        
        /**
         * Show a notification about License Log Entries
         */
        if (getLicenseFactory().getAllLicenseLogEntriesNotDismissed().size() > 0) {
            boolean canDismiss = true;
            try {
                // Permission to dismiss depends on the Settings Tab action. assertAction signals a
                // missing permission by throwing, and any exception here leaves the message
                // visible but not dismissible.
                SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
            }
            catch (Exception e) {
                // No Settings Tab authorization, user cannot dismiss message
                canDismiss = false;
            }
            // This entry has no text of its own; the client resolves the messageId to the wording
            // it displays.
            result.put(
                new JSONObject()
                    .put("messageId", "ALERT_LICENSE_LOG_ENTRIES")
                    .put("priority", "medium")
                    .put("canDismiss", canDismiss));
        }
        
        /**
         * Indicate if artifact scanning is disabled
         */
        if (sysConfig.getArtifactAgent() == null && sysConfig.getIntegrationTag() == null) {
            // Only shown when neither an artifact agent nor an integration tag is set; either one
            // on its own suppresses the message.
            result.put(
                new JSONObject()
                    .put("message", TranslateUtil.getInstance().getValue("There is no agent or tag configured to import "
                                                        + "new component versions, so no new versions will be imported. "
                                                        + "Please set this on the Settings > System Settings page."))
                    .put("canDismiss", true)
                    .put("dismissId", "missingAgent")
                    .put("priority", "high"));
        }
        
        /**
         * Check if the process metadata is building and indicate completion percent
         */
        Repository repo = VCUtil.getInstance().getSession().getRepository();
        RecordMetadataService service = new RecordMetadataService(repo);
        // Only incomplete generators are listed, so the indexing message disappears once process
        // metadata generation finishes.
        for (RecordMetadataGeneratorState state : service.getIncompleteMetadataGenerators()) {
            // Generators are matched by fully qualified class name, so only the process metadata
            // generator produces this entry.
            if (state.getMetadataGeneratorName().equals(ProcessMetadataGenerator.class.getName())) {
                // Multiplying before dividing keeps integer precision. For example, newest scanned
                // commit 250 with a scan end of 1000 gives 25000 / 1000 = 25 percent, whereas
                // dividing first would give 0.
                long completionPercent = (state.getNewestScannedCommit() * 100) / state.getScanEndCommit();
                result.put(
                    new JSONObject()
                        .put("messageId", "ALERT_PROCESS_INDEXING")
                        .put("priority", "medium")
                        .put("completionPercent", completionPercent));
            }
        }
        
        return result;
    }
    
    /**
     * Goes through FactoryLookup on each call, so the factory is never cached in this resource.
     */
    private LicenseFactory getLicenseFactory() {
        return FactoryLookup.getLicenseFactory();
    }
}
