/*
 * Converts Status objects to JSON and applies JSON requests to them, including the per-status
 * cleanup settings kept in the default CleanupConfig. toSimpleJSON emits the core fields plus a
 * location path, and toExtendedJSON builds on it with expiration, minimum-keep and cleanup-type
 * values. createStatus and updateStatus change the status, then route the cleanup fields through
 * createAndUpdateStatusCleanupConfig, where isNew decides whether absent fields get defaults. Both
 * commit the current UnitOfWork themselves, so the REST resources calling them do not commit.
 */
package com.torrotix.ubuild.web.rest.status;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.cleanup.CleanupConfig;
import com.torrotix.ubuild.domain.cleanup.CleanupConfigFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.rest.SecureObjectJSONRenderer;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class StatusJSONRenderer extends SecureObjectJSONRenderer {

    public JSONObject toSimpleJSON(Status status) throws Exception {
        JSONObject json = new JSONObject();
        
        put(json, "id", status.getId());
        put(json, "name", status.getName());
        put(json, "description", status.getDescription());
        put(json, "color", status.getColor());
        put(json, "isDeleted", status.isDeleted());
        // The path is built from the id, so a status with id 7 gets "/rest2/statuses/7".
        put(json, "location", "/rest2/statuses/" + status.getId());
        
        return json;
    }
    
    public JSONObject toExtendedJSON(Status status) throws Exception {
        JSONObject json = toSimpleJSON(status);
        
        CleanupConfig cleanupConfig = CleanupConfigFactory.getInstance().restoreDefault();
        // These values are read for this status from the default config, the same one createStatus
        // and updateStatus write to.
        CleanupConfig.StatusCleanupType type = cleanupConfig.getStatusCleanupType(status);
        String cleanupType = type.getName();
        int keepYoungest = cleanupConfig.getStatusMinKeep(status);
        int keepDays = cleanupConfig.getStatusExpiration(status);

        put(json, "keepDays", keepDays);
        put(json, "keepYoungest", keepYoungest);
        put(json, "cleanupType", cleanupType);
        
        return json;
    }
    
    public Status createStatus(JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        String color = optJSONString(json, "color");
        Integer keepDays = optJSONInteger(json, "keepDays");
        Integer keepYoungest = optJSONInteger(json, "keepYoungest");
        if ((keepDays != null && keepDays < 0) || (keepYoungest != null && keepYoungest < 0)) {
            throw new Exception(TranslateMessage.translate("MinimumNumberOfDaysError"));
        }
        
        Status status = new Status(name);
        
        // A blank or missing description or color is skipped, leaving whatever the Status
        // constructor set.
        if (StringUtils.isNotBlank(description)) {
            status.setDescription(description);
        }
        
        if (StringUtils.isNotBlank(color)) {
            status.setColor(color);
        }
        
        // The status is committed on its own before the cleanup settings are written; the
        // thresholds are checked beforehand, so a negative keepDays or keepYoungest saves nothing.
        status.store();
        UnitOfWork.getCurrent().commit();
        
        CleanupConfig cleanupConfig = CleanupConfigFactory.getInstance().restoreDefault();
        // With isNew true, each cleanup field missing from the request gets its default.
        createAndUpdateStatusCleanupConfig(json, status, cleanupConfig, true);
        // The config is stored explicitly before the second commit.
        cleanupConfig.store();
        UnitOfWork.getCurrent().commit();
        
        return status;
    }
    
    public void updateStatus(Status status, JSONObject json) throws Exception {
        String name = getJSONString(json, "name");
        String description = optJSONString(json, "description");
        String color = getJSONString(json, "color");
        
        // A locked status keeps its name even when one is sent; description and color are still
        // applied.
        if ((name != null) && !status.isLocked()) {
            status.setName(name);
        }
        
        if (description != null) {
            status.setDescription(description);
        }
        
        if (color != null) {
            status.setColor(color);
        }
        
        CleanupConfig cleanupConfig = CleanupConfigFactory.getInstance().restoreDefault();
        // With isNew false, cleanup fields missing from the request leave the existing settings as
        // they are.
        createAndUpdateStatusCleanupConfig(json, status, cleanupConfig, false);

        UnitOfWork.getCurrent().commit();
    }
    
    /**
     * Copies keepDays, keepYoungest and cleanupType from the JSON into cleanupConfig for this
     * status. For a new status each missing field gets a default: Integer.MAX_VALUE for both
     * thresholds and CLEANUP_INACTIVATE for the type. For example, {"keepDays":30} on create sets
     * expiration 30, minimum keep Integer.MAX_VALUE and type inactivate, while the same body on
     * update changes only the expiration.
     */
    private void createAndUpdateStatusCleanupConfig(JSONObject json, Status status, CleanupConfig cleanupConfig, boolean isNew) throws Exception {
        Integer keepDays = optJSONInteger(json, "keepDays");
        Integer keepYoungest = optJSONInteger(json, "keepYoungest");
        String cleanupType = optJSONString(json, "cleanupType");
        
        // verify min threshold values
        if (keepDays != null && keepDays < 0) {
            // Zero passes; only negative values are rejected, and both fields use the same
            // message.
            throw new Exception(TranslateMessage.translate("MinimumNumberOfDaysError"));
        }
        if (keepYoungest != null && keepYoungest < 0) {
            throw new Exception(TranslateMessage.translate("MinimumNumberOfDaysError"));
        }

        if (keepDays != null) {
            cleanupConfig.setStatusExpiration(status, keepDays);
        }
        else if (isNew) {
            cleanupConfig.setStatusExpiration(status, Integer.MAX_VALUE);
        }
        if (keepYoungest != null) {
            cleanupConfig.setStatusMinKeep(status, keepYoungest);
        }
        else if (isNew) {
            cleanupConfig.setStatusMinKeep(status, Integer.MAX_VALUE);
        }
        // A cleanupType name that getCleanupTypeForName does not recognize is handled like a
        // missing one: the default on create, no change on update.
        if (cleanupType != null && CleanupConfig.getCleanupTypeForName(cleanupType) != null)  {
            cleanupConfig.setStatusCleanupType(status, CleanupConfig.getCleanupTypeForName(cleanupType));
        }
        else if (isNew) {
            cleanupConfig.setStatusCleanupType(status, CleanupConfig.CLEANUP_INACTIVATE);
        }
    }
}
