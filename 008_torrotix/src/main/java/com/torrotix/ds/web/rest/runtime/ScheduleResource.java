package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewAppRequest;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewCompRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.calendar.CalendarEntryResource;
import com.torrotix.ds.web.rest.calendar.CalendarResource;
import com.torrotix.ds.web.rest.calendar.RecurringEntryResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.security.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resource for displaying calendar month views.
 */

@Path( "/deploy/schedule" )
public class ScheduleResource {
    /**
     * Used only by getRecurringEntryChildren, to record a SecurityException at debug level when a
     * recurring entry is skipped.
     */
    private final static Logger log = Logger.getLogger( ScheduleResource.class );
    
    /**
     * Request URI context, injected by the JAX-RS runtime for each request.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Global view: after the calendar-tab permission check, a null calendar is passed to
     * getJsonEntries, so recurring entries are taken from all calendars. Blackouts in the window
     * come straight from the calendar factory. Both times are epoch milliseconds; a one-day
     * window, for example, has toTime - fromTime = 86400000.
     */
    @SuppressWarnings("unchecked")
    @GET
    @Path( "/calendar/{fromTime}/{toTime}" )
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject getCalendar(
        @PathParam( "fromTime" ) Long fromTime,
        @PathParam( "toTime" ) Long toTime ) throws Exception {
        
        // Checked before any entries or blackouts are loaded.
        SecuritySchemaHelper.getInstance().assertAction("Deployment Calendar Tab");
        
        JSONObject calendarJson = new JSONObject();
        
        // Only the blackout query below uses these Date objects; getJsonEntries takes the raw
        // longs and builds its own Dates.
        final Date fromDate = new Date(fromTime);
        final Date toDate = new Date(toTime);
        
        // With a null calendar, getJsonEntries loads recurring entries from every calendar, and
        // the same null is forwarded to the runtime factory's request queries.
        final JSONArray entriesJsonArray = this.getJsonEntries(null, fromTime, toTime);
        final List<Blackout> blackouts = this.getCalendarFactory().getBlackoutsByDate(fromDate, toDate);
        
        final JSONArray blackoutsJsonArray = CalendarResource.blackoutsToJSON(blackouts);
        
        // This {"entries", "blackouts"} shape is shared by every calendar view endpoint in this
        // class.
        calendarJson.put("entries", entriesJsonArray);
        calendarJson.put("blackouts", blackoutsJsonArray);
        
        return calendarJson;
    }
    
    
    /**
     * Snapshot view: entries and blackouts both come from the snapshot's own calendar, and
     * recurring entries are taken only from that calendar's list.
     */
    @SuppressWarnings( "unchecked" )
    @GET
    @Path( "/calendar/snapshot/{snapshotId}/{fromTime}/{toTime}" )
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject getSnapshotCalendar(
        @PathParam( "snapshotId" ) SnapshotParam snapshotParam,
        @PathParam( "fromTime" ) Long fromTime,
        @PathParam( "toTime" ) Long toTime ) throws Exception {
        
        JSONObject calendarJson = new JSONObject();
        
        // SnapshotParam turns the path id into the Snapshot entity; every query below works
        // through that snapshot's calendar.
        final Snapshot snapshot = snapshotParam.getValue();
        
        final Date fromDate = new Date(fromTime);
        final Date toDate = new Date(toTime);
        
        final Calendar calendar = snapshot.getCalendar();
        
        final JSONArray entries = this.getJsonEntries(calendar, fromTime, toTime);
        final JSONArray blackouts = 
                CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        
        return calendarJson;
    }
    
    
    /**
     * Application view: entries and blackouts come from the application's calendar. The blackouts
     * of each of the application's environments are then added, so the view shows periods blocked
     * by the application or by any of its environments.
     */
    @SuppressWarnings( "unchecked" )
    @GET
    @Path( "/calendar/application/{applicationId}/{fromTime}/{toTime}" )
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject getApplicationCalendar(
        @PathParam( "applicationId" ) ApplicationParam applicationParam,
        @PathParam( "fromTime" ) Long fromTime,
        @PathParam( "toTime" ) Long toTime ) throws Exception {
        
        JSONObject calendarJson = new JSONObject();
        
        final Application application = applicationParam.getValue();
        
        final Date fromDate = new Date(fromTime);
        final Date toDate = new Date(toTime);
        
        final Calendar calendar = application.getCalendar();
        
        final JSONArray entries = this.getJsonEntries(calendar, fromTime, toTime);
        final JSONArray blackouts = 
            CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        // Environment blackouts are added to the same JSONArray built from the application
        // calendar, after its entries. Only blackouts are merged here; environment entries are not
        // added.
        for (Environment environment : application.getEnvironmentList()) {
            Calendar environmentCalendar = environment.getCalendar();
            
            List<Blackout> environmentBlackouts =
                    environmentCalendar.getBlackouts(fromDate, toDate);
            
            for (Blackout blackout : environmentBlackouts) {
                blackouts.put(CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        
        return calendarJson;
    }
    
    
    /**
     * Resolves the versions a recurring entry will use. The entry's event data holds an
     * environmentId and a "versions" value. That value is either an array of {componentId,
     * versionSelector} objects or an object keyed by component whose values are selector strings
     * or arrays of version ids. Each resolved version is rendered through VersionResource and
     * returned under "versions".
     */
    @SuppressWarnings( "unchecked" )
    @GET
    @Path( "/calendar/application/{recurringId}/versions" )
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject getRecurringEntryVersions(
        @PathParam( "recurringId" ) UUID id ) throws Exception {
        JSONObject calendarJson = new JSONObject();
        JSONArray results = new JSONArray();
        List<Version> resultList = new ArrayList<Version>();
        
        RecurringEntry entry = this.getCalendarFactory().getRecurringEntryById( id );

        // The event data is stored as a JSON string and parsed here on each request.
        JSONObject eventJson = new JSONObject( entry.getEventData());
        
        // Unlike moveProcess, which reads environmentId through JSONUtilities and skips an empty
        // value, this uses getString, so the key must be present.
        String envIDString = eventJson.getString("environmentId");
        Environment env = this.getEnvironmentFactory().getEnvironmentForId(UUID.fromString(envIDString));
        
        // The same "versions" key is probed for both shapes; the checks below take a null from a
        // lookup to mean the value is not of that shape.
        JSONArray versionArray = JSONUtilities.getJsonArrayFromJsonObject(eventJson, "versions");
        JSONObject versionObject = JSONUtilities.getJsonObjectFromJsonObject(eventJson, "versions");
        
        // A value cannot be both shapes, so reaching this branch means the lookups disagree, and
        // the request is rejected rather than using either result.
        if (versionArray != null && versionObject != null) {
            throw new TranslatableException("Attempting to retrieve " + 
                 "Application Process Request Versions Failed: The stored " +  
                 "versions JSON claims to be both a JSONArray and a JSONObject.");
        }
        
        // If neither shape is found, resultList stays empty and the response carries an empty
        // "versions" array.
        if (versionArray != null) {
            resultList = this.getRecurringEntryVersionsFromArray(versionArray, env);
        }
       
        if (versionObject != null) {
           // The object form returns a HashSet, copied here into a list; its iteration order, and
           // so the order of the response array, is not defined.
           resultList = new ArrayList<Version>(this.getRecurringEntryVersionsFromObject(versionObject, env));
        }
        
        for (Version version : resultList) {
            // Each version is rendered with BASIC and LINKED output before being added to the
            // result array.
            JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.LINKED);
            results.put(versionJson);
        }
        
        calendarJson.put("versions", results);
        
        return calendarJson;
    }
    
    /**
     * Each key of the object identifies a component. optJSONArray yields null when the value is
     * not an array, and the value is then read as a selector string and resolved against that
     * component and the environment. Otherwise each element is a version UUID string looked up
     * directly, without the component or environment. Results go into a HashSet, so a version
     * reached through several keys appears once.
     */
    private Set<Version> getRecurringEntryVersionsFromObject(JSONObject versionObject, Environment env) throws JSONException {
        Set<Version> resultSet = new HashSet<Version>();
        
        Iterator<String> keys = versionObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            
            JSONArray versions = versionObject.optJSONArray(key);
            if (versions == null) {
                // The key itself is passed to ComponentParam to resolve the component that the
                // selector applies to.
                Component comp = new ComponentParam(key).getValue();
                resultSet.addAll(this.getVersionsFromSelector(comp, 
                    env, versionObject.getString(key)));
                
            } else {
                for (int i=0; i<versions.length(); i++) {
                    String versionId = versions.getString(i);
                    // UUID.fromString throws IllegalArgumentException for a string that is not a
                    // UUID, which ends the whole request.
                    Version version = this.getVersionFactory().getVersionForId(UUID.fromString(versionId));
                    resultSet.add(version);
                }
            }
        }

        return resultSet;
    }
    
    
    /**
     * A selector is "kind" or "kind/argument", split on "/". The kinds are latestVersion;
     * latestWithStatus/S and allWithStatus/S; allInEnvironment and reverseAllInEnvironment, each
     * with an optional /S; and version/ID. Any other kind yields an empty set. For example,
     * "allWithStatus/S" splits into ["allWithStatus", "S"]: every version of the component holding
     * status S is added.
     */
    private Set<Version> getVersionsFromSelector(Component comp, Environment env, String versionSelector) {
        Set<Version> resultSet = new HashSet<Version>();
        String[] versionValue = versionSelector.split("/");
        // The first element of getVersionList is taken as the latest version. An empty list adds
        // nothing.
        if (versionValue[0].equals("latestVersion")) {
            List<Version> versionList = comp.getVersionList();
            if (versionList.size() > 0) {
                Version version = versionList.get(0);
                resultSet.add(version);
            }
        } else if (versionValue[0].equals("latestWithStatus")) {
            // The latestWithStatus, allWithStatus and version kinds expect an argument after the
            // slash, because versionValue[1] is read without a length check.
            String statusName = versionValue[1];
            Status status = this.getStatusFactory().getVersionStatus(statusName);
            Version version = comp.getLatestVersionWithStatus(status);
            // The returned version is checked again with hasStatus. A null result means no version
            // holds that status, and nothing is added.
            if (version != null && version.hasStatus(status)) {
                resultSet.add(version);
            }
        } else if (versionValue[0].equals("allWithStatus")) {
            String statusName = versionValue[1];
            Status status = this.getStatusFactory().getVersionStatus(statusName);
            List<Version> versionList = comp.getVersionsWithStatus(status);
            for (Version version : versionList) {
                // Each version from getVersionsWithStatus is checked again with hasStatus before
                // it is added.
                if (version.hasStatus(status)) {
                    resultSet.add(version);
                }
            }
        } else if (versionValue[0].equals("allInEnvironment") 
              || versionValue[0].equals("reverseAllInEnvironment")) {
            // The status is optional for these kinds. With no argument, every desired inventory
            // entry for the component is included. With one, only entries whose status equals the
            // given name are included.
            String statusName = null;
            if (versionValue.length > 1) {
                statusName = versionValue[1];
            }
            List<DesiredInventoryEntry> inventoryList = env.getDesiredInventoryForComponent(comp);
            for (DesiredInventoryEntry desiredEntry : inventoryList) {
                if (statusName != null) {
                    if (desiredEntry.getStatus().equals(statusName)) {
                        // The desired inventory entry stores only a version id; VersionParam
                        // resolves it to the Version entity.
                        VersionParam versionParam = new VersionParam(desiredEntry.getVersionId());
                        Version version = versionParam.getValue();
                        resultSet.add(version);
                    }
                } else {
                    VersionParam versionParam = new VersionParam(desiredEntry.getVersionId());
                    Version version = versionParam.getValue();
                    resultSet.add(version);
                }
            }
        } else if (versionValue[0].equals("version")) {
            // The kind version/ID names one version directly and adds it without checking the
            // component or environment.
            String versionId = versionValue[1];
            VersionParam versionParam = new VersionParam(versionId);
            Version version = versionParam.getValue();
            resultSet.add(version);
            
        }
                
        return resultSet;
    }
    
    
    /**
     * Each element is re-parsed from its string form into a JSONObject carrying componentId and
     * versionSelector. The component is restored by UUID through ComponentResource, and the
     * selector is resolved with getVersionsFromSelector. Results accumulate in a list, so unlike
     * the object form, a version chosen by two elements appears twice.
     */
    private List<Version> getRecurringEntryVersionsFromArray(JSONArray versionArray, Environment env) throws JSONException {
        List<Version> resultList = new ArrayList<Version>();

        for (int index = 0; index < versionArray.length(); index++) {
            JSONObject versionSelector = new JSONObject(
                versionArray.get(index).toString());

            Component component = ComponentResource.getInstance().restore(UUID.fromString(versionSelector.getString("componentId")));
            resultList.addAll(this.getVersionsFromSelector(component, env, versionSelector.getString("versionSelector")));
        }
        
        return resultList;
    }
    
    
    /**
     * Component view: the only view that passes true for includeAllComponentRequests.
     * getJsonEntries forwards that flag to the runtime factory's component request query alone.
     */
    @SuppressWarnings( "unchecked" )
    @GET
    @Path( "/calendar/component/{componentId}/{fromTime}/{toTime}" )
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject getComponentCalendar(
        @PathParam( "componentId" ) ComponentParam componentParam,
        @PathParam( "fromTime" ) Long fromTime,
        @PathParam( "toTime" ) Long toTime ) throws Exception {
         
        JSONObject calendarJson = new JSONObject();
        final Component component = componentParam.getValue();
        
        final Date fromDate = new Date(fromTime);
        final Date toDate = new Date(toTime);
        
        final Calendar calendar = component.getCalendar();
        
        final JSONArray entries = this.getJsonEntries(calendar, fromTime, toTime, true);
        final JSONArray blackouts = 
                CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        
        return calendarJson;
    }
    
    
    /**
     * Environment view: entries and blackouts come only from the environment's own calendar; the
     * intermediate list holds just that calendar's blackouts.
     */
    @SuppressWarnings( "unchecked" )
    @GET
    @Path( "/calendar/environment/{environmentId}/{fromTime}/{toTime}" )
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject getEnvironmentCalendar(
        @PathParam( "environmentId" ) EnvironmentParam environmentParam,
        @PathParam( "fromTime" ) Long fromTime,
        @PathParam( "toTime" ) Long toTime ) throws Exception {
        
        JSONObject calendarJson = new JSONObject();
        
        final Environment environment = environmentParam.getValue();
        final Calendar calendar = environment.getCalendar();
        
        final Date fromDate = new Date(fromTime);
        final Date toDate = new Date(toTime);
        
        final List<Blackout> blackouts = new ArrayList<Blackout>();
        
        blackouts.addAll(calendar.getBlackouts(fromDate, toDate));
        
        final JSONArray entriesJsonArray = this.getJsonEntries(calendar, fromTime, toTime);
        final JSONArray blackoutsJsonArray = CalendarResource.blackoutsToJSON(blackouts);
        
        calendarJson.put("entries", entriesJsonArray);
        calendarJson.put("blackouts", blackoutsJsonArray);
        
        return calendarJson;
    }

    
    
    
    /**
     * Moves one calendar entry to time, given in epoch milliseconds. If the event data names an
     * environment, that environment's execute check runs first. Every calendar the entry belongs
     * to is then asked for blackouts covering that instant (from and to both equal date). Any hits
     * are returned under "blackouts" and the entry keeps its date. An empty object means the move
     * was applied.
     */
    @GET
    @Path("/entry/{entryId}/moveTo/{time}")
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject moveProcess(
            @PathParam("entryId") UUID entryId,
            @PathParam("time") Long time ) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray blackoutJsonArray = new JSONArray();
        Date date = new Date(time);
        
        CalendarEntry entry = this.getCalendarFactory().getEntryById(entryId);
        JSONObject eventJSON = new JSONObject(entry.getEventData());
        String envIDString = 
            JSONUtilities.getStringFromJsonObject(eventJSON, "environmentId");
        // StringUtils.isEmpty is true for both null and "", so an entry with no environmentId is
        // moved without an execute check.
        if (!StringUtils.isEmpty(envIDString)) {
            UUID id = UUID.fromString(envIDString);
            Environment env = 
                this.getEnvironmentFactory().getEnvironmentForId(id);
            env.assertExecute();
        }

        // check for blackouts.  return as error
        for (Calendar calendar : entry.getCalendars()) {
            // Querying with the same Date for start and end finds blackouts that contain the
            // target instant.
            List<Blackout> blackouts = 
                calendar.getBlackouts(date, date);
            for (Blackout blackout : blackouts) {
                blackoutJsonArray.put(
                    CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        // Conflicts from all calendars are gathered first, so the response lists every blocking
        // blackout, not only the first one found.
        if (blackoutJsonArray.length() > 0) {
            result.put("blackouts", blackoutJsonArray);
        }
        else {
            // The scheduled date is set only when no calendar reported a blackout, and it takes
            // the raw millisecond value.
            entry.setScheduledDate(time);
        }
        
        return result;
    }
    
    /**
     * Applies the same rules as moveProcess to a recurring entry. Its scheduled date is the one
     * that getRecurringEntryChildren compares against each generated instance, so moving it
     * changes which instance is left out of the calendar views.
     */
    @GET
    @Path("/recurring/{entryId}/moveTo/{time}")
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject moveRecurringEntry(
            @PathParam("entryId") UUID entryId,
            @PathParam("time") Long time ) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray blackoutJsonArray = new JSONArray();
        Date date = new Date(time);
        
        RecurringEntry entry = 
            this.getCalendarFactory().getRecurringEntryById(entryId);
        JSONObject eventJSON = new JSONObject( entry.getEventData() );
        String envIDString = JSONUtilities.getStringFromJsonObject(
            eventJSON, "environmentId" );
        if ( !StringUtils.isEmpty( envIDString ) ) {
            UUID id = UUID.fromString( envIDString );
            Environment env = this.getEnvironmentFactory().getEnvironmentForId( id );
            env.assertExecute();
        }

        // check for blackouts.  return as error
        for (Calendar calendar : entry.getCalendars()) {
            List<Blackout> blackouts = calendar.getBlackouts(date, date);
            for (Blackout blackout : blackouts) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        // If any blackout covers the new time, the recurring entry keeps its current date and the
        // conflicts are returned to the caller.
        if (blackoutJsonArray.length() > 0) {
            result.put("blackouts", blackoutJsonArray);
        }
        else {
            entry.setScheduledDate(time);
        }
        
        return result;
    }
    
    
    /**
     * The PUT body is JSON with calendarId, name, startDate and endDate (epoch milliseconds), plus
     * an optional blackoutId. The caller needs "Edit Basic Settings" on the environment that owns
     * the calendar. Without blackoutId a new blackout is created on the calendar, and a
     * CalendarException is rewrapped as a TranslatableException. With blackoutId the existing
     * blackout's name and dates are overwritten. Both cases return an empty JSON object.
     */
    @PUT
    @Path( "/blackout" )
    @Produces( { MediaType.APPLICATION_JSON } )
    public JSONObject scheduleBlackout( String input ) throws Exception {
        JSONObject result = new JSONObject();
        
        JSONObject submittedJson = new JSONObject( input );
        
        UUID calendarId = 
                JSONUtilities.getUUIDFromJsonObject( submittedJson, "calendarId" );
        
        // The calendar is loaded before the permission check because the environment to check is
        // found through it.
        Calendar calendar = this.getCalendarFactory().getCalendarById( calendarId );
        Environment environment = 
                this.getCalendarFactory().getEnvironmentForCalendar( calendar );
        
        environment.assertAction( "Edit Basic Settings" );
        
        String name = JSONUtilities.getStringFromJsonObject( submittedJson, "name" );
        
        Long startDateMilliseconds = 
                JSONUtilities.getLongFromJsonObject( submittedJson, "startDate" );
        // These Date objects are used only by createBlackout; the update branch passes the
        // millisecond values to the setters.
        Date startDate = new Date( startDateMilliseconds );
        
        Long endDateMilliseconds = 
                JSONUtilities.getLongFromJsonObject( submittedJson, "endDate" );
        Date endDate = new Date( endDateMilliseconds );
        
        UUID blackoutId = 
                JSONUtilities.getUUIDFromJsonObject( submittedJson, "blackoutId" );
        
        if ( blackoutId == null ) {
            try {
                calendar.createBlackout( name, startDate, endDate );
            }
            catch ( CalendarException e ) {
                throw new TranslatableException( 
                        "Blackout scheduling failed.", e );
            }
        }
        else {
            // The existing blackout is looked up by its id and changed in place; no new blackout
            // is created in this branch.
            Blackout blackout = 
                this.getCalendarFactory().getBlackoutById( blackoutId );
            
            blackout.setName( name );
            blackout.setStartDate( startDateMilliseconds );
            blackout.setEndDate( endDateMilliseconds );
        }
        
        return result;
    }
    
    
    /**
     * Sets a blackout's start and end to the path values, in epoch milliseconds. It first checks
     * "Edit Basic Settings" on the environment that owns the blackout's calendar, and then returns
     * the updated blackout as JSON.
     */
    @GET
    @Path("/blackout/{blackoutId}/moveTo/{startTime}/{endTime}")
    @Produces( MediaType.APPLICATION_JSON )
    public JSONObject moveBlackout( 
            @PathParam( "blackoutId" ) UUID blackoutId,
            @PathParam ( "startTime" ) Long startTime,
            @PathParam( "endTime" ) Long endTime ) throws Exception {
        Blackout blackout = this.getCalendarFactory().getBlackoutById(blackoutId);
        
        // The environment for the permission check is reached through the blackout's own calendar,
        // so no calendar id is needed in the path.
        Calendar calendar = blackout.getCalendar();
        Environment environment = 
            this.getCalendarFactory().getEnvironmentForCalendar(calendar);
        
        environment.assertAction("Edit Basic Settings");
        
        blackout.setStartDate(startTime);
        blackout.setEndDate(endTime);
        
        
        return CalendarResource.blackoutToJSON(blackout);
    }
    
    
    /**
     * Uses the same permission path as moveBlackout: blackout, its calendar, the owning
     * environment, then "Edit Basic Settings". It then deletes the blackout through the calendar
     * factory and answers 200 with no body.
     */
    @DELETE
    @Path( "/blackout/{blackoutId}" )
    @Produces( MediaType.TEXT_PLAIN )
    public Response deleteBlackout( 
        @PathParam( "blackoutId" ) UUID blackoutId ) throws Exception {
        Blackout blackout = 
            this.getCalendarFactory().getBlackoutById( blackoutId );
        
        Calendar calendar = blackout.getCalendar();   
        Environment environment = 
        this.getCalendarFactory().getEnvironmentForCalendar( calendar );
        
        environment.assertAction( "Edit Basic Settings" );
        
        this.getCalendarFactory().deleteBlackout( blackout );
        
        return Response.ok().build();
    }

    
    /**
     * Passes false for includeAllComponentRequests; every view except the component view uses this
     * overload.
     */
    private JSONArray getJsonEntries( Calendar calendar, Long fromTime, Long toTime )
            throws Exception {
        return this.getJsonEntries(calendar, fromTime, toTime, false);
    }
    
    /**
     * Entries are built in order. Component and application requests are loaded for the window.
     * Their environment security resource ids are gathered, and the readable ones found, with the
     * executable ones among those. Requests on unreadable environments are dropped. The output
     * array holds component requests first, then application requests, then recurring-entry child
     * instances.
     */
    private JSONArray getJsonEntries( Calendar calendar, Long fromTime, Long toTime,
                                      Boolean includeAllComponentRequests )
            throws Exception { 
        List<CalendarViewCompRequest> compRequests = this.getDeployRuntimeFactory()
            .getCalendarViewCompRequests(fromTime, toTime, calendar, includeAllComponentRequests);
        
        List<CalendarViewAppRequest> appRequests = this.getDeployRuntimeFactory()
            .getCalendarViewAppRequests(fromTime, toTime, calendar);

        // Collecting the ids into a set means each environment appears once in the permission
        // queries below, however many requests it has.
        Set<String> envSecResourceIdSet = new HashSet<String>();
        for ( CalendarViewAppRequest appRequest : appRequests ) {
            envSecResourceIdSet.add( appRequest.getEnvironmentSecResourceId() );
        }
        for ( CalendarViewCompRequest compRequest : compRequests ) {
            envSecResourceIdSet.add( compRequest.getEnvironmentSecResourceId() );
        }

        // filter requests to those on readable Environments
        Action environmentRead = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(
                Environment.class );
        Set<String> readableEnvironmentResourceIds = 
            SecuritySchemaHelper.getInstance().getResourceIdSetUserHasActionTo(
                environmentRead, new ArrayList<String>( envSecResourceIdSet ) );
        
        // get executable Environments and mark appRequests which are executable
        Action environmentExecute = SecuritySchemaHelper.getInstance().getExecuteActionForSecuredClass( Environment.class );
        // Execute rights are checked only among readable ids. For environments A, B and C with
        // readable {A, B} and executable {B}, requests on C are dropped, and app requests on A get
        // executeEnvironment false while those on B get true.
        Set<String> executableResourceIds = 
            SecuritySchemaHelper.getInstance().getResourceIdSetUserHasActionTo(
                environmentExecute, new ArrayList<String>( readableEnvironmentResourceIds ) );

        // set the compRequests to the filtered list
        List<CalendarViewCompRequest> securityFilteredCompRequests = new ArrayList<CalendarViewCompRequest>();
        for ( CalendarViewCompRequest compRequest : compRequests ) {
            if ( readableEnvironmentResourceIds.contains( compRequest.getEnvironmentSecResourceId() ) ) {
                securityFilteredCompRequests.add( compRequest );
            }
        }
        // Requests keep their original order; only those on unreadable environments are removed.
        compRequests = securityFilteredCompRequests;

        // set the appRequests to the filtered list
        List<CalendarViewAppRequest> securityFilteredAppRequests = new ArrayList<CalendarViewAppRequest>();
        for ( CalendarViewAppRequest appRequest : appRequests ) {
            if ( readableEnvironmentResourceIds.contains( appRequest.getEnvironmentSecResourceId() ) ) {
                securityFilteredAppRequests.add( appRequest );
            }
        }
        appRequests = securityFilteredAppRequests;
        
        // marshall the compRequests and appRequests into a JSONArray
        JSONArray entriesJsonArray = new JSONArray();
        // Component request entries get no executeEnvironment flag; only application requests and
        // recurring entries carry it.
        for (CalendarViewCompRequest compRequest : compRequests) {
            entriesJsonArray.put(
                CalendarViewCompRequestResource.getInstance()
                    .toJSON(compRequest, JSONOutputType.BASIC, JSONOutputType.LINKED));
        }
            
        for (CalendarViewAppRequest appRequest : appRequests) {
            JSONObject appEntryJson = 
                CalendarViewAppRequestResource.getInstance().toJSON( appRequest, 
                                                                     JSONOutputType.BASIC, 
                                                                     JSONOutputType.LINKED );
            
            // This flag tells the client whether the user holds execute rights on the request's
            // environment.
            appEntryJson.put( "executeEnvironment", 
                executableResourceIds.contains( appRequest.getEnvironmentSecResourceId() ) );
            
            entriesJsonArray.put( appEntryJson );
        }
        
        // marshall the recurring entries and related CalendarEntries into a JSONArray
        // create timestamp objects
        Date fromDate = new Date(fromTime);
        // With no calendar, recurring entries are loaded from epoch 0 (new Date(0L)) up to toDate,
        // so an entry starting before the window can still have instances inside it. With a
        // calendar, its whole recurring entry list is used, and getInstances narrows it to the
        // window.
        Date toDate = new Date(toTime);

        List<RecurringEntry> recurringEntries;
        if (calendar == null) {
            // get recurring entries for ALL calendars
            recurringEntries = getCalendarFactory().getRecurringEntriesByDate(
                new Date(0L), toDate);
        }
        else {
            // get recurring entries for single calendar
            recurringEntries = calendar.getRecurringEntryList();
        }

        // The executable set is passed on so recurring entries can be flagged the same way as
        // application requests.
        JSONArray recurringEntriesJson =
                getRecurringEntryChildren(recurringEntries, fromDate, toDate, executableResourceIds );
        // The child instances are copied one by one to the end of the shared entries array.
        for (int i=0; i<recurringEntriesJson.length(); i++) {
            entriesJsonArray.put(recurringEntriesJson.get(i));
        }

        return entriesJsonArray;
    }


    /**
     * Each recurring entry is rendered once with ALL output and, when its event data names an
     * environment, given an executeEnvironment flag. Each instance in the window whose scheduled
     * date differs from the entry's own becomes a child object, which is returned in place of the
     * entry itself. A SecurityException raised inside the try is logged at debug level, the entry
     * is skipped, and the loop goes on with the next entry.
     */
    private JSONArray getRecurringEntryChildren(List<RecurringEntry> recurringEntries, 
            Date fromDate, Date toDate, Set<String> executableResourceIds ) throws Exception {
        JSONArray entriesJsonArray = new JSONArray();
        for (RecurringEntry recurringEntry : recurringEntries) {
            List<CalendarEntry> childEntryList = recurringEntry.getInstances(
                fromDate, toDate);
            try {
                JSONObject recurringEntryJson = RecurringEntryResource.getInstance()
                    .toJSON(recurringEntry, JSONOutputType.ALL);
                
                JSONObject eventJson =
                        new JSONObject( recurringEntry.getEventData() );
                String envIDString =
                        JSONUtilities.getStringFromJsonObject( eventJson, "environmentId" );
                // executeEnvironment is added only when environmentId is non-empty; otherwise the
                // key is absent from the parent and its children.
                if ( !StringUtils.isEmpty( envIDString ) ) {
                    UUID id = UUID.fromString( envIDString );
                    Environment env = this.getEnvironmentFactory().getEnvironmentForId( id );
                    recurringEntryJson.put( "executeEnvironment", 
                        executableResourceIds.contains( env.getSecurityResourceId() ) );
                }
                for (CalendarEntry childEntry : childEntryList) {
                    // The instance that falls on the recurring entry's own scheduled date is left
                    // out. With a start at T and daily instances at T and T+86400000, only the one
                    // at T+86400000 is emitted.
                    if (!childEntry.getScheduledDate().equals(
                            recurringEntry.getScheduledDate())) {
                        // add instance
                        JSONObject childEntryJson = CalendarEntryResource
                            .getInstance().toJSON(childEntry);
                        // The toString round trip gives each child its own copy of the parent
                        // JSON. Writing into recurringEntryJson directly would carry one
                        // instance's fields into its siblings and into the "parent" value.
                        JSONObject finalChildJson =
                                new JSONObject(recurringEntryJson.toString());
                        Iterator<?> childEntryKeys = childEntryJson.keys();
                        while (childEntryKeys.hasNext()) {
                            String key = (String) childEntryKeys.next();
                            // Instance fields are written over the copied parent fields, so any
                            // key present in both takes the instance's value.
                            finalChildJson.put(key, childEntryJson.get(key));
                        }
                        // corrections for specific child fields
                        finalChildJson.put("parent", recurringEntryJson);
                        // The preceding "parent" value is the recurringEntryJson object itself,
                        // shared by every child of this recurring entry. Children are marked
                        // locked and typed as "child" so they differ from ordinary entries.
                        finalChildJson.put("locked", true);
                        finalChildJson.put("eventType", "child");
    
                        entriesJsonArray.put(finalChildJson);
                    }
                }
            }
            catch ( SecurityException e ) {
                // Only this recurring entry is dropped; entries already added and those still to
                // come are unaffected.
                log.debug( "Security error reading a recurring entry " + recurringEntry, e );
            }
        }
        
        return entriesJsonArray;
    }
    
    
    /**
     * Each factory accessor asks FactoryLookup on every call instead of caching the factory in a
     * field.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }


    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
    
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
}
