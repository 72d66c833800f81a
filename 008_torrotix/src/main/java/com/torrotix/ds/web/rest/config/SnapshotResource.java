/*
 * Serves the REST endpoints under /deploy/snapshot, which read, edit, compare and import snapshots
 * of an application. Each endpoint turns its path parameters into entities through the *Param
 * wrappers, delegates the work to the snapshot or to a factory fetched from FactoryLookup on every
 * call, and writes the result as Jettison JSON. Serialization follows the AbstractResource
 * pattern: toJSON calls the getBasicJSON, getLinkedJSON and getExportJSON hooks defined here. The
 * comparison endpoints merge two sides keyed by persistence path or by a built property label.
 * Importing runs in a fixed order: the uploaded zip is unpacked into a temporary directory by
 * mapFiles, then importSnapshotsWithVersions reads config.json from that map and creates snapshots
 * and versions, and the directory is deleted afterwards.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotConfigurationBuilder;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.SnapshotEnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.approval.TaskResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.rest.vc.PersistentResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/snapshot")
public class SnapshotResource extends AbstractResource<Snapshot> {
    /**
     * Returns a new instance.
     */
    public static SnapshotResource getInstance() {
    	// Each call builds a new instance. Only instances that the JAX-RS runtime creates get the
    	// @Context field injected, so uriInfo stays null on instances made here.
    	return new SnapshotResource();
    }
    
    /**
     * Shared by all instances. Only handleImportError writes to it, logging failed imports with
     * their stack trace.
     */
    private static Logger log = Logger.getLogger(SnapshotResource.class);

	/**
	 * Injected per request by JAX-RS. The table endpoints take their own UriInfo parameter, and
	 * inside those methods that parameter hides this field.
	 */
	@Context
    UriInfo uriInfo;

    /**
     * @see AbstractResource#getBasicJSON(Persistable)
     */
    @Override
    protected JSONObject getBasicJSON(Snapshot snapshot) throws Exception {
        // Builds the flat summary that table and list views use. Every value is read straight from
        // the snapshot; nothing is looked up separately.
        JSONObject result = new JSONObject();

        result.put("id", snapshot.getId());
        result.put("name", snapshot.getName());
        result.put("description", snapshot.getDescription());
        result.put("created", snapshot.getCreatedTime());
        result.put("active", snapshot.isActive());
        result.put("versionsLocked", snapshot.isVersionsLocked());
        result.put("configLocked", snapshot.isConfigLocked());
        // Reads the owning application without a null check, so this hook needs every snapshot to
        // have an application.
        result.put("applicationId", snapshot.getApplication().getId());
        
        SecurityUser user = snapshot.getUser();
        // "user" is written only when the snapshot has a user, so readers must treat the key as
        // optional rather than expect a null value.
        if (user != null) {
            result.put("user", user.getDisplayName());
        }

        return result;
    }

    /**
     * @see AbstractResource#getLinkedJSON(Persistable)
     */
    @Override
    protected JSONObject getLinkedJSON(Snapshot snapshot) throws Exception {
        // Adds the owning application in its own ALL form, so the linked output grows with
        // everything ApplicationResource includes for that application.
        JSONObject result = new JSONObject();
        
        Application application = snapshot.getApplication();
        result.put("application", 
                ApplicationResource.getInstance().toJSON(application, JSONOutputType.ALL));
        
        return result;
    }
    
    /**
     * @see AbstractResource#getExportJSON(Persistable)
     */
    @Override
    protected JSONObject getExportJSON(Snapshot snapshot) throws Exception {
        // Builds the export form. It holds no id, only the name, description, property sheet and
        // versions, so the importer has to rebuild identity from names.
        JSONObject result = new JSONObject();

        // A null name is exported as "" and surrounding blanks are dropped, so "  rel-1 " becomes
        // "rel-1".
        result.put("name", StringUtils.trimToEmpty(snapshot.getName()));
        result.put("description", snapshot.getDescription());
        
        PropSheet propSheet = snapshot.getPropSheet();
        result.put("propSheet", 
                PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.EXPORT));
        
        // The versions go out in EXPORT, EXTENDED and LINKED form under "versions", which is the
        // same key that importSnapshotVersions reads its array from.
        List<Version> versionsForSnapshot = snapshot.getVersionList();
        result.put("versions", VersionResource.getInstance().toJSON(
                versionsForSnapshot, JSONOutputType.EXPORT, JSONOutputType.EXTENDED, 
                JSONOutputType.LINKED));
        
        return result;
    }

    /**
     * @see AbstractResource#restore(java.lang.Object)
     */
    @Override
    public Snapshot restore(Object id) {
        // Accepts only a UUID. Any other type throws IllegalArgumentException naming its class. A
        // null id fails the instanceof test and then throws NullPointerException at id.getClass().
        if (id instanceof UUID) {
            Snapshot result = getSnapshotFactory().getSnapshotForId((UUID) id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @GET
    @Path("/{snapshot}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Uses JSONOutputType.ALL, so the response carries the basic fields and also the linked
        // application.
        return toJSON(snapshot, JSONOutputType.ALL);
    }
    
    @GET
    @Path("/{snapshotId}/exclude")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSnapshotsForComparing(@Context HttpServletRequest request,
    	                          @Context UriInfo uriInfo,
                                  @PathParam("snapshotId") SnapshotParam snapshotParam)
    						      throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        
        // The filter applies the paging, sorting and column filters from the request. The
        // restrictions added below narrow that same criteria.
        DeployTableFilter<Snapshot> filter = new DeployTableFilter<Snapshot>(uriInfo, 
                request, Snapshot.class);
        Criteria criteria = filter.createCriteria();    
        Application application = snapshot.getApplication();
        // Leaves out the snapshot given in the path, so a snapshot never shows up in its own list
        // of candidates.
        criteria.add(Restrictions.ne("id", snapshot.getId()));
        // Only snapshots of the same application are listed, and the next line also drops inactive
        // ones. With snapshots A, B (inactive) and C in one application, asking for A returns only
        // C.
        criteria.add(Restrictions.eq("application", application));
        criteria.add(Restrictions.eq("active", true));
        
        // Serializes with whatever output types the request asked for, through a new resource
        // instance.
        return new SnapshotResource().toResponse(filter.getResult(criteria), 
                filter.getRequestedOutputTypes());
    }    
    
    @GET
    @Path("/{snapshot}/configurationByPath/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam, 
                                              @PathParam("path") String path)
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // The {path:.+} template lets the path include slashes, so a nested path such as "a/b/c"
        // reaches the builder in one piece.
        return new SnapshotConfigurationBuilder(snapshot).getSnapshotConfigurationForPath(path);
    }
    
    @Deprecated
    @GET
    @Path("/{snapshot}/configuration")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Deprecated variant that returns every lockable persistent of the snapshot as one tree
        // rather than one path at a time.
        JSONArray result = new JSONArray();
        
        Map<String, Persistent> lockablePersistents = snapshot.getAllLockablePersistents();
        
        for (Persistent persistent : lockablePersistents.values()) {
            // Each node carries the persistent's JSON, its commit and the snapshot's "locked" flag
            // for that path.
            JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
            
            // Places the node in the tree by the persistent itself. The comparison methods below
            // place nodes by path string instead.
            PersistentResource.getInstance().addPersistentToTree(
                    result, persistent, persistentJson);
        }
        
        return result;
    }
    
    /**
     * Updates the snapshot's versions using the given name.
     * 
     * @param snapshotParam
     * @param name criteria indicating which versions to use
     * @throws Exception
     */
    @PUT
    @Path("/{snapshotId}/versions/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public void setSnapshotVersionsWithNameLike(
            @PathParam("snapshotId") SnapshotParam snapshotParam, @PathParam("name") String name) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // The name comes from a single path segment, so it cannot contain a slash. How it is
        // matched against version names is up to the factory.
        getSnapshotFactory().setSnapshotVersionsWithNameLike(snapshot, name);
    }
    
    @PUT
    @Path("/{snapshot}/configuration/{path}/{version}")
    public void setSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam, 
            @PathParam("path") String path, @PathParam("version") Integer version) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Pins one configuration path to one version. Unlike configurationByPath, {path} has no
        // regex here, so it matches only a single segment.
        snapshot.setConfigurationVersion(path, version);
    }
    
    @PUT
    @Path("/{snapshot}/configuration/lockAllToCurrent")
    public void setSnapshotConfigurationToCurrent(@PathParam("snapshot") SnapshotParam snapshotParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Delegates to the snapshot, which locks its latest persistents at their current versions.
        snapshot.lockLatestPersistentsToCurrentVersions();
    }
    
    @PUT
    @Path("/{snapshot}/configuration/lock")
    public void lockSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Delegates to the snapshot. This endpoint takes no version argument.
        snapshot.lockSnapshotConfiguration();
    }
    
    @DELETE
    @Path("/{snapshot}/configuration")
    public void clearSnapshotConfiguration(@PathParam("snapshot") SnapshotParam snapshotParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Delegates to the snapshot to clear its configuration. No version or path is involved.
        snapshot.clearConfiguration();
    }
    
    @PUT
    @Path("/{snapshot}/configuration/fromSnapshot/{sourceSnapshot}")
    public void setSnapshotConfigurationFromSnapshot(
            @PathParam("snapshot") SnapshotParam snapshotParam, 
            @PathParam("sourceSnapshot") SnapshotParam sourceSnapshotParam) 
            throws Exception {
        // Works on the transaction manager's shared session, so the flush mode in place before the
        // call is saved for restoring.
        Session session = UDTxManagerLookup.get().getSession();
        FlushMode flush = session.getFlushMode();
        
        try {
            // With MANUAL flush, Hibernate does not flush pending changes before each query while
            // the copy runs. Changes are written only when a flush happens after the mode is
            // restored.
            session.setFlushMode(FlushMode.MANUAL);
            
            Snapshot snapshot = snapshotParam.getValue();
            Snapshot sourceSnapshot = sourceSnapshotParam.getValue();
            snapshot.setConfigurationFromSnapshot(sourceSnapshot);
        }
        finally {
            // Runs even when the copy throws, so the rest of the request always sees the session's
            // previous flush mode again.
            session.setFlushMode(flush);
        }
    }
    
    @GET
    @Path("/{snapshotId}/compareConfiguration/{otherId}/{onlyChanged}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfigurationComparison(
            @PathParam("snapshotId") SnapshotParam snapshotParam, 
            @PathParam("otherId") SnapshotParam otherSnapshotParam,
            @PathParam("onlyChanged") Boolean onlyChanged) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        
        JSONArray result = new JSONArray();
        
        // Maps each path to the one tree node made for it. This lets the two passes below put both
        // snapshots' data on the same node.
        Map<String, JSONObject> pathsToJson = new HashMap<String, JSONObject>();
        
        Map<String, Persistent> lockablePersistents = snapshot.getAllLockablePersistents();
        Map<String, Persistent> otherLockablePersistents = other.getAllLockablePersistents();
        
        for (Persistent persistent : lockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            // With onlyChanged, a path is skipped only when both sides hold it at the same
            // relative version. If /a is at 3 in both, it is skipped. At 3 and 4 it is kept. If
            // the other snapshot lacks /a, the lookup gives null and the path is kept.
            if (onlyChanged && !isVersionDifferent(persistent, otherLockablePersistents.get(path))) {
                continue;
            }
            
            JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
            
            JSONObject treeEntry = pathsToJson.get(path);
            // The first time a path is seen, its node is created with the path as both "path" and
            // "id" and handed to the tree. Later passes only add keys to the existing object.
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);
                pathsToJson.put(path, treeEntry);
                
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            treeEntry.put("snapshot1", persistentJson);
        }

        // Second pass over the other snapshot. The lookup goes the other way, so a path that only
        // the other snapshot holds still counts as changed.
        for (Persistent persistent : otherLockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (onlyChanged && !isVersionDifferent(persistent, lockablePersistents.get(path))) {
                continue;
            }
            
            // The lock flag here comes from the other snapshot, so "snapshot2" shows whether that
            // snapshot pins the path.
            JSONObject persistentJson = getPersistentDataForSnapshotTree(other, persistent);
            
            JSONObject treeEntry = pathsToJson.get(path);
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);
                pathsToJson.put(path, treeEntry);
                
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            treeEntry.put("snapshot2", persistentJson);
        }
        
        return result;
    }
    
    @GET
    @Path("/{snapshotId}/compareConfigurationWithEnvironment/{environmentId}/{onlyChanged}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotConfigurationComparison(
            @PathParam("snapshotId") SnapshotParam snapshotParam, 
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("onlyChanged") Boolean onlyChanged) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Environment environment = environmentParam.getValue();
        
        JSONArray result = new JSONArray();
        
        Map<String, JSONObject> pathsToJson = new HashMap<String, JSONObject>();
        
        // The snapshot side is limited to the persistents it would apply to this environment. The
        // other side is what the environment currently holds.
        Map<String, Persistent> lockablePersistents = 
                snapshot.getLockablePersistentsForEnvironment(environment);
        Map<String, Persistent> otherLockablePersistents =
                environment.getCurrentEnvironmentPersistents();
        
        for (Persistent persistent : lockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (onlyChanged && !isVersionDifferent(persistent, otherLockablePersistents.get(path))) {
                continue;
            }

            JSONObject persistentJson = getPersistentDataForSnapshotTree(snapshot, persistent);
            
            JSONObject treeEntry = pathsToJson.get(path);
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);
                pathsToJson.put(path, treeEntry);
                
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            // The snapshot's data is stored under "snapshot" and the environment's under
            // "environment", rather than snapshot1 and snapshot2.
            treeEntry.put("snapshot", persistentJson);
        }

        for (Persistent persistent : otherLockablePersistents.values()) {
            String path = persistent.getPersistenceData().getPath();
            if (onlyChanged && !isVersionDifferent(persistent, lockablePersistents.get(path))) {
                continue;
            }

            // The environment side has no lock state, so it uses the plain tree data without a
            // "locked" flag.
            JSONObject persistentJson = getPersistentDataForTree(persistent);
            
            JSONObject treeEntry = pathsToJson.get(path);
            if (treeEntry == null) {
                treeEntry = new JSONObject();
                treeEntry.put("path", path);
                treeEntry.put("id", path);
                pathsToJson.put(path, treeEntry);
                
                PersistentResource.getInstance().addPersistentToTree(result, path, treeEntry);
            }
            treeEntry.put("environment", persistentJson);
        }
        
        return result;
    }
    
    /**
     * Both null gives false. Exactly one null gives true. Both present compares only the relative
     * version, so 2 and 2 give false and 2 and 5 give true, whatever the content.
     */
    private boolean isVersionDifferent(Persistent persistent, Persistent other) {
        boolean result = true;
        
        if (persistent == null && other == null) {
            result = false;
        }
        else if (persistent != null && other != null) {
            int persistentVersion = persistent.getPersistenceData().getRelativeVersion();
            int otherVersion = other.getPersistenceData().getRelativeVersion();
            
            result = persistentVersion != otherVersion;
        }
        
        return result;
    }
    
    private JSONObject getPersistentDataForTree(Persistent persistent) throws Exception {
        JSONObject persistentJson;
        // Only property sheets are serialized in ALL form. Other persistents use
        // PersistentResource's default output.
        if (persistent instanceof PropSheet) {
            persistentJson = PersistentResource.getInstance().toJSON(
                    persistent, JSONOutputType.ALL);
        }
        else {
            persistentJson = PersistentResource.getInstance().toJSON(persistent);
        }
        
        // Looks up each persistent's commit by number in the version-control session and attaches
        // it as "commit", so a tree with n entries makes n commit lookups.
        long commitNumber = persistent.getPersistenceData().getCommit();
        Commit commit = VCUtil.getInstance().getSession().getCommit(commitNumber);
        JSONObject commitJson = CommitResource.getInstance().toJSON(commit);
        persistentJson.put("commit", commitJson);
        return persistentJson;
    }
    
    private JSONObject getPersistentDataForSnapshotTree(Snapshot snapshot, Persistent persistent)
        throws Exception {
        // Starts from the tree data and adds how this snapshot treats the persistent's path.
        JSONObject result = getPersistentDataForTree(persistent);
        
        Integer vers = snapshot.getConfigurationVersionForPath(persistent.getPersistenceData().getPath());
        // -1 from the snapshot means it does not pin the path, so the node is marked unlocked. Any
        // other number, 0 included, marks it locked. The Integer is unboxed for this comparison.
        if (-1 == vers) {
            result.put("locked", false);
        }
        else {
            result.put("locked", true);
        }
        
        return result;
    }
    
    /**
     * Get the approval tasks for the given Snapshot
     *
     * @param snapshotParam
     * @param request
     * @param uriInfo
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{snapshot}/tasks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSnapshotTasks(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo)
    throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        
        DeployTableFilter<Task> filter = new DeployTableFilter<Task>(uriInfo,
                request, Task.class);
        // The Task criteria comes from the request's table filter. The subqueries below limit it
        // to tasks tied to this snapshot.
        Criteria criteria = filter.createCriteria();
	
    	// create subquery for Snapshot props
    	DetachedCriteria propValue = DetachedCriteria.forClass(PropValue.class);
    	// Matches on the snapshot id as text, so stored values must use the same form that
    	// UUID.toString produces.
    	propValue.add(Restrictions.and(Restrictions.eq("name", "activity.snapshot.id"),
    	                  Restrictions.eq("value", snapshot.getId().toString())));
    	// The alias lets the projection select the property sheet association itself rather than a
    	// column of the property value.
    	propValue.createAlias("propSheet", "propSheet");
    	propValue.setProjection(Projections.property("propSheet"));
    	
    	// create subquery for Approvals
    	DetachedCriteria approvalCriteria = DetachedCriteria.forClass(Approval.class);
    	// Keeps approvals whose property sheet holds a matching activity.snapshot.id property.
    	approvalCriteria.add(Subqueries.propertyIn("propSheet", propValue));
    	approvalCriteria.createAlias("tasks", "tasks");
    	// The join through the tasks alias projects each task id of each matching approval, so an
    	// approval with three tasks adds three ids.
    	approvalCriteria.setProjection(Projections.property("tasks.id"));

    	// add subqueries to the actual hibernate query for Tasks
    	criteria.add(Restrictions.ne("status", Task.TaskStatus.CREATED));
    	criteria.add(Restrictions.ne("status", Task.TaskStatus.CANCELLED));
    	criteria.add(Subqueries.propertyIn("id", approvalCriteria));
    	// Results are sorted by the time each task started.
    	filter.setOrderField("dateStarted");
    	
        return new TaskResource().toResponse(filter.getResult(criteria),
                filter.getRequestedOutputTypes());
    }
    
    @GET
    @Path("/{snapshot}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam, 
                                         @Context UriInfo uriInfo) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Application application = snapshot.getApplication();
        
        JSONArray result = new JSONArray();
        
        // Sorting a copy leaves the list that the application returned in its own order. The sort
        // uses Component's natural ordering.
        List<Component> componentList = new ArrayList<Component>();
        componentList.addAll(application.getComponentList());
        Collections.sort(componentList);
        for (Component component : componentList) {
            JSONObject componentObj = new JSONObject();
            componentObj.put("id", component.getId());
            componentObj.put("name", component.getName());
            
            JSONArray desiredVersions = new JSONArray();
            
            // Desired versions are listed in the order of the snapshot's mappings for this
            // component.
            for (SnapshotVersionMapping mapping : snapshot.getVersionMappingsForComponent(component)) {
                Version version = mapping.getComponentVersion();
                JSONObject versionJson = VersionResource.getInstance().toJSON(
                        version, JSONOutputType.BASIC);
                
                desiredVersions.put(versionJson);
            }
            componentObj.put("desiredVersions", desiredVersions);
            // A ZOS component with 2 desired versions gets children true and its id as
            // zosComponentId, so a client can open its file tree. A ZOS component with no
            // versions, and any non-ZOS component, gets children false.
            if (component.getComponentType() == Component.ComponentType.ZOS
                    && desiredVersions.length() > 0) {
                componentObj.put("children", true);
                componentObj.put("zosComponentId", component.getId().toString());
            }
            else {
                componentObj.put("children", false);
            }
            
            result.put(componentObj);
        }
        
        return result;
    }
    
    @GET
    @Path("/{snapshot}/{component}/fileTree/")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentFilesInSnapshot(
            @PathParam("snapshot") SnapshotParam snapshotParam, 
            @PathParam("component") ComponentParam componentParam)
            throws Exception {
        // An empty path asks for the root of the component's artifact tree.
        return getComponentFilesInSnapshotUnderPath(snapshotParam, componentParam, "");
    }
    
    /**
     * Returns the artifacts of the component's versions in the snapshot under the given path.
     * 
     * @param snapshotParam
     * @param componentParam
     * @param path
     * @return
     * @throws JSONException
     * @throws IOException
     */
    @GET
    @Path("/{snapshot}/{component}/fileTree/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentFilesInSnapshotUnderPath(
            @PathParam("snapshot") SnapshotParam snapshotParam,
            @PathParam("component") ComponentParam componentParam, @PathParam("path") String path)
            throws JSONException, IOException {
        Snapshot snapshot = snapshotParam.getValue();
        Component component = componentParam.getValue();
        // The snapshot and component are resolved from the path before the shared helper is called
        // with the raw sub-path.
        return getSnapshotComponentFilesUnderPathNested(snapshot, component, path);
    }
    
    private JSONArray
            getSnapshotComponentFilesUnderPathNested(Snapshot snapshot, Component component,
                    String path) throws JSONException {
        // Only the versions this snapshot holds for the component are passed on, so artifacts from
        // other versions never appear.
        List<Version> versionList = snapshot.getVersionsForComponent(component);
        
        // The artifact lookup, and how the path selects within it, is left to
        // ZOSComponentVersionsUtils.getArtifactsBaseOnPath4ComponentInSnapshot.
        return ZOSComponentVersionsUtils.getArtifactsBaseOnPath4ComponentInSnapshot(component,
                versionList, path);
    }
    
    
    @PUT
    @Path("/{snapshot}/versions/lock")
    public void lockSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        // Only sets the versions-locked flag. The versions themselves are not changed.
        snapshot.setVersionsLocked(true);
    }
    
    @GET
    @Path("/{snapshotId}/compareVersions/{otherId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotVersionComparison(
            @PathParam("snapshotId") SnapshotParam snapshotParam, 
            @PathParam("otherId") SnapshotParam otherSnapshotParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();
        
        for (Component component : application.getComponentList()) {
            List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
            List<Version> otherVersions = other.getVersionsForComponent(component);
            
            // Starts from the first snapshot's versions and then adds the other's versions that
            // are not already there, compared with equals, giving a union with no duplicates.
            List<Version> allVersions = new ArrayList<Version>();
            
            allVersions.addAll(snapshotVersions);
            
            for (Version otherVersion : otherVersions) {
                if (!allVersions.contains(otherVersion)) {
                    allVersions.add(otherVersion);
                }
            }
            
            // The merged versions are sorted by Version's natural ordering before output.
            Collections.sort(allVersions);
            
            for (Version version : allVersions) {
                JSONObject versionJson = VersionResource.getInstance().toJSON(version);
                versionJson.put("component", ComponentResource.getInstance().toJSON(component));
                // A flag is added only when true. If A holds v1 and v2 and B holds v2 and v3, the
                // output is v1 {snapshot1}, v2 {snapshot1, snapshot2}, v3 {snapshot2}.
                if (snapshotVersions.contains(version)) {
                    versionJson.put("snapshot1", true);
                }
                if (otherVersions.contains(version)) {
                    versionJson.put("snapshot2", true);
                }
                result.put(versionJson);
            }
        }
        
        return result;
    }
    
    @GET
    @Path("/{snapshotId}/compareFiles/{otherId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSnapshotFileComparison(
            @PathParam("snapshotId") SnapshotParam snapshotParam, 
            @PathParam("otherId") SnapshotParam otherSnapshotParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
        
        Application application = snapshot.getApplication();
        JSONArray result = new JSONArray();
        
        for (Component component : application.getComponentList()) {
            List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
            List<Version> otherVersions = other.getVersionsForComponent(component);
            JSONObject versionJson = new JSONObject();
            
            // A side with more than one version of the component cannot be paired one to one, so
            // the component is reported in one of two special forms.
            if (snapshotVersions.size() > 1 || otherVersions.size() > 1) {
                // zOS components are compared artifact by artifact across all their versions
                if (component.getComponentType() == Component.ComponentType.ZOS) {
                    JSONArray snapshotComparingResult =
                            ZOSComponentVersionsUtils.compareArtifactsBetweenVersions(
                                    snapshotVersions, otherVersions, false);
                    // For ZOS components, "tooMany" holds the fixed marker "zOS" and "artifacts"
                    // holds the comparison. Other components get a readable message instead, so
                    // clients tell the two apart by componentType or by this value.
                    versionJson.put("tooMany", "zOS");
                    versionJson.put("component", component.getName());
                    versionJson.put("componentType", Component.ComponentType.ZOS);
                    versionJson.put("artifacts", snapshotComparingResult);
                }
                else {
                    versionJson.put("tooMany",
                            "One or both snapshots contain more than one version of component "
                                    + component.getName());
                    versionJson.put("component", component.getName());
                }
                result.put(versionJson);
                versionJson = new JSONObject();
                continue;
            }
            
            // Pairs only when both sides hold exactly one version. A component present in just one
            // snapshot, or in neither, is left out of the result.
            if (snapshotVersions.size() > 0 && otherVersions.size() > 0) {
                versionJson.put("component", ComponentResource.getInstance().toJSON(component));
                versionJson.put("version1", VersionResource.getInstance().toJSON(snapshotVersions.get(0)));
                versionJson.put("version2", VersionResource.getInstance().toJSON(otherVersions.get(0)));
                result.put(versionJson);
                versionJson = new JSONObject();
            }
        }
        
        return result;
    }
    
    
    @GET
    @Path("/{snapshot}/versionsNotInSnapshot/{component}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionsNotInSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam, 
                                              @PathParam("component") ComponentParam componentParam) 
            throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Component component = componentParam.getValue();
        
        JSONArray result = new JSONArray();
        // The factory decides which of the component's versions count as missing from the
        // snapshot. Each is returned in default Version form.
        List<Version> versionsNotInSnapshot = 
            getSnapshotFactory().getVersionsNotInSnapshot(snapshot, component);
        
        for (Version version : versionsNotInSnapshot) {
            result.put(VersionResource.getInstance().toJSON(version));
        }
        return result;
    }

    /**
     * Adds the submitted versions to the snapshot. An empty list removes all
     * versions from the snapshot.
     * 
     * @param snapshotParam
     * @param input JSON with a "versionIds" array
     */
    @PUT
    @Path("/{snapshot}/versions")
    public void addSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam, String input) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        
        // The body must be a JSON object. Invalid text makes the Jettison constructor throw before
        // the snapshot is touched.
        JSONObject submittedJson = new JSONObject(input);
        
        JSONArray jsonVersionIds = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "versionIds");
        
        // Every id is resolved before the snapshot changes. A malformed id at any position makes
        // UUID.fromString throw, and no version is added.
        List<Version> versionsToAdd = getVersionsFromJsonArrayIds(jsonVersionIds);
        if (versionsToAdd.size() == 0) {
            snapshot.removeAllVersions();
        } else {
            snapshot.addVersions(versionsToAdd);
        }
    }
    
    /**
     * Keeps the request's order and any duplicates. ["id1","id2","id1"] gives three entries,
     * resolved through the version factory one at a time.
     */
    private List<Version> getVersionsFromJsonArrayIds(JSONArray jsonVersionIds) throws JSONException {
        List<Version> versionsToAdd = new ArrayList<Version>();
        for (int i = 0; i < jsonVersionIds.length(); i++) {
            String versionIdString = jsonVersionIds.getString(i);
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID.
            UUID versionId = UUID.fromString(versionIdString);
            Version version = getVersionFactory().getVersionForId(versionId);
            versionsToAdd.add(version);
        }
        return versionsToAdd;
    }
    
    /**
     * Copies all of the versions from the given environment to the Snapshot.
     * 
     * @param snapshotParam
     * @param environmentParam
     * @throws Exception
     */
    @PUT
    @Path("/{snapshot}/versions/fromEnvironment/{environment}")
    @Produces(MediaType.APPLICATION_JSON)
    public void copySnapshotVersionsFromEnvironment(@PathParam("snapshot") SnapshotParam snapshotParam, 
                                          @PathParam("environment") EnvironmentParam environmentParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Environment environment = environmentParam.getValue();
        // The factory decides both which of the environment's versions are added and the order
        // they take.
        getSnapshotFactory().orderAndAddComponentVersionsToSnapshot(snapshot, environment);
    }
    
    /**
     * Copies all of the versions from the given snapshot to the current Snapshot.
     *
     * @param snapshotParam
     * @param sourceSnapshotParam
     * @throws Exception
     */
    @PUT
    @Path("/{snapshot}/versions/fromSnapshot/{sourceSnapshot}")
    @Produces(MediaType.APPLICATION_JSON)
    public void copySnapshotVersionsFromSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam,
            @PathParam("sourceSnapshot") SnapshotParam sourceSnapshotParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot sourceSnapshot = sourceSnapshotParam.getValue();
        // The copy is done entirely by the factory. This endpoint only resolves the two snapshots.
        getSnapshotFactory().copySnapshotVersionsFromSnapshot(snapshot, sourceSnapshot);
    }

    /**
     * Reorders the submitted versions of a component in the snapshot, placing them
     * after the version given by "afterId", if any.
     * 
     * @param snapshotParam
     * @param input
     * @throws Exception
     */
    @PUT
    @Path("/{snapshot}/orderVersions")
    @Produces(MediaType.APPLICATION_JSON)
    public void orderSnapshotVersions(@PathParam("snapshot") SnapshotParam snapshotParam, 
            String input) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        
        // componentId names the component whose version order changes.
        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        UUID afterVersionId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "afterId");
        JSONArray versionIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionIds");
        // The versions to move keep the order in which the request lists them.
        List<Version> versionsToMove = getVersionsFromJsonArrayIds(versionIds);
        Component component = getComponentFactory().getComponentForId(componentId);
        Version afterVersion = null;
        // When afterId yields null, null is passed as the anchor, and placement without an anchor
        // is up to the factory.
        if (afterVersionId != null) {
            afterVersion = getVersionFactory().getVersionForId(afterVersionId);
        }
        
        getSnapshotFactory().orderSnapshotVersions(snapshot, component, afterVersion, versionsToMove);
    }
    
    @DELETE
    @Path("/{snapshot}/versions/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public void removeVersionFromSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam, 
                                          @PathParam("version") VersionParam versionParam) throws Exception {
        Snapshot snapshot = snapshotParam.getValue();
        Version version = versionParam.getValue();
        
        // Removes just this one version. Other versions of the same component stay in the
        // snapshot.
        snapshot.removeVersion(version);
    }
    
	/**
	 * Sets the snapshot's versions to the latest versions.
	 * 
	 * @param snapshotParam
	 * @throws Exception
	 */
    @PUT
    @Path("/{snapshot}/latestVersions")
    @Produces(MediaType.APPLICATION_JSON)
	public void setSnapshotVersionsAsLatestVersions(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception
	{
        Snapshot snapshot = snapshotParam.getValue();
		// The factory chooses which versions count as latest and puts them into the snapshot.
		getSnapshotFactory().setSnapshotVersionsAsLatestVersions(snapshot);
	}

    @GET
    @Path("/{snapshot}/environments")
    @Produces(MediaType.APPLICATION_JSON)
	public Response getSnapshotEnvironments(@Context HttpServletRequest request,
			@Context UriInfo uriInfo,
			@PathParam("snapshot")SnapshotParam snapshotParam)
        	throws Exception {
		DeployTableFilter<Environment> filter = new DeployTableFilter<Environment>(
	            uriInfo, request, Environment.class);
	    // Environments come back sorted by their "order" field, limited to the snapshot's
	    // application.
	    filter.setOrderField("order"); 
	    Snapshot snapshot = snapshotParam.getValue();
        
	    Application application = snapshot.getApplication();
	    filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);
	    
	    QueryResult<Environment> envFilter = filter.getResult();
	    JSONArray environmentJsonArray = new JSONArray();
	    if (envFilter != null) {
	        List<Environment> environmentList = envFilter.getResults();
	        for (Environment environment : environmentList) {
	            JSONObject environmentJsonObject = EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.ALL);
	            // A new report is built for each environment and run before its collections are
	            // read. Only the sizes of the desired and correct version collections are added to
	            // the environment JSON.
	            CompliancyReport compliancy = new SnapshotEnvironmentCompliancyReport(environment, snapshot);
	            compliancy.run();
	            environmentJsonObject.put("desiredVersions", compliancy.getDesiredVersions().size());
	            environmentJsonObject.put("correctVersions", compliancy.getCorrectVersions().size());
	            environmentJsonArray.put(environmentJsonObject);
	        }
	    }

	    // The Content-Range header comes from the filtered query result, so paging clients see the
	    // full count and not just this page.
	    return Response.status(HttpServletResponse.SC_OK).entity(environmentJsonArray)
	            .header("Content-Range", envFilter.getContentRangeString()).build();
	}
    @GET
	@Path("/{snapshot}/changesByResource")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getChangesByResource(
			@PathParam("snapshot") SnapshotParam snapshotParam,
			@QueryParam("environmentId") EnvironmentParam environmentParam,
			@QueryParam("applicationProcessId") UUID applicationProcessId)
			throws Exception {
		Snapshot snapshot = snapshotParam.getValue();
		// The process is loaded by id and then loaded again at the configuration version the
		// snapshot pins, so the preview uses the process as this snapshot would run it.
		ApplicationProcess applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
		applicationProcess = getProcessVersionForSnapshot(snapshot, applicationProcess); 

		Environment environment = environmentParam.getValue();
		
		// The request is built for the system user. Neither the caller's identity nor any request
		// id is involved.
		ApplicationProcessRequestBuilder builder =
				new ApplicationProcessRequestBuilder(UserLookup.getSystemUser(), applicationProcess, environment);
		builder.setSnapshot(snapshot);
		// The request object exists only to be wrapped in a parameter for
		// ApplicationProcessRequestResource, which computes the inventory changes by resource.
		ApplicationProcessRequest request = new ApplicationProcessRequest(builder, null);
		
		return new ApplicationProcessRequestResource().getInventoryChangesByResource(
	            new ApplicationProcessRequestParam(request));
	}

    @GET
	@Path("/{snapshot}/changesByComponent")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getChangesByComponent(@PathParam("snapshot")SnapshotParam snapshotParam,
			@QueryParam("environmentId") EnvironmentParam environmentParam,
			@QueryParam("applicationProcessId") UUID applicationProcessId) throws Exception {
		Snapshot snapshot = snapshotParam.getValue();
		ApplicationProcess applicationProcess = getApplicationProcessFactory().getApplicationProcessForId(applicationProcessId);
		// Same process resolution as changesByResource. Only the final grouping by component
		// differs.
		applicationProcess = getProcessVersionForSnapshot(snapshot, applicationProcess); 
		
		Environment environment = environmentParam.getValue();
		ApplicationProcessRequestBuilder builder =
				  new ApplicationProcessRequestBuilder(UserLookup.getSystemUser(), applicationProcess, environment);
	    builder.setSnapshot(snapshot);
	    ApplicationProcessRequest request = new ApplicationProcessRequest(builder, null);

	    return new ApplicationProcessRequestResource().getInventoryChangesByComponent(
	            new ApplicationProcessRequestParam(request));
	}

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveSnapshot(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, ("name"));
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, ("description"));
        
        // The application is resolved from applicationId in the body, not from the URL.
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        Application application = getApplicationFactory().getApplicationForId(applicationId);

        // When the body has no existingId, the value passed on is whatever JSONUtilities returns
        // for it. The import methods pass null in this position.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        Snapshot snapshot = getSnapshotFactory().createOrUpdateSnapshot(
                name, description, application, existingId);
        // Returns only the BASIC form, so the caller gets the id and summary fields but no linked
        // application.
        return toJSON(snapshot, JSONOutputType.BASIC);
    }

    @DELETE
    @Path("/{snapshot}")
    public void deleteSnapshot(@PathParam("snapshot") SnapshotParam snapshotParam) {
        Snapshot snapshot = snapshotParam.getValue();
        // Deletion is delegated to the snapshot itself.
        snapshot.delete();
    }

    @GET
    @Path("/{snapshot}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getStatusList(@PathParam("snapshot") SnapshotParam snapshotParam,
    		@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Status> filter = new DeployTableFilter<Status>(uriInfo,
                request, Status.class);
        Snapshot snapshot = snapshotParam.getValue();
        Criteria criteria = filter.createCriteria();
        criteria.add(Restrictions.eq("id", snapshot.getId()));
        criteria.setProjection(Projections.property("statuses"));
        
        // The response is built from the snapshot's own status list through
        // SnapshotStatusResource.
        return SnapshotStatusResource.getInstance().toJSON(snapshot.getStatusList());
    }

    @GET
    @Path("/{snapshot}/possibleStatuses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPossibleStatusList(@PathParam("snapshot") SnapshotParam snapshotParam) throws Exception 
    {
        Snapshot snapshot = snapshotParam.getValue();
        List<Status> possibleStatuses = getSnapshotFactory().getPossibleStatusList(snapshot);
        // Sorts in place, by Status's natural ordering, the list the factory returned.
        Collections.sort(possibleStatuses);
        
        return StatusResource.getInstance().toJSON(possibleStatuses);
    }

    @PUT
    @Path("/{snapshot}/status/{statusName}")
    public void addStatus(@PathParam("snapshot") SnapshotParam snapshotParam,
                          @PathParam("statusName") String statusName) {
        Snapshot snapshot = snapshotParam.getValue();
        // The status is looked up by name from the URL. Adding it to the snapshot is left to the
        // factory.
        Status status = getStatusFactory().getSnapshotStatus(statusName);
        getSnapshotFactory().addStatusToSnapshot(snapshot, status);
    }

    @DELETE
    @Path("/{snapshot}/status/{statusName}")
    public void removeStatus(@PathParam("snapshot") SnapshotParam snapshotParam,
                             @PathParam("statusName") String statusName) {
        Snapshot snapshot = snapshotParam.getValue();
        Status status = getStatusFactory().getSnapshotStatus(statusName);
        // The removal itself is done by the snapshot rather than the factory.
        snapshot.removeStatus(status);
    }
    
    @PUT
    @Path("/fromEnvironment/{environmentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveSnapshotFromEnvironment(
            @PathParam("environmentId") EnvironmentParam environmentParam, String input) throws Exception {
    	Environment environment = environmentParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, ("name"));
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, ("description"));

        // The name and description come from the body and the versions and configuration from the
        // environment. The response holds only the new snapshot's id.
        Snapshot snapshot = getSnapshotFactory().saveSnapshotFromEnvironment(environment, name, description);
        JSONObject result = new JSONObject();
        result.put("id", snapshot.getId());
        
        return result;
    }
    
    /**
     * Get application process for the given id with the configuration version taken from the given snapshot.
     */
    private ApplicationProcess getProcessVersionForSnapshot(Snapshot snapshot, ApplicationProcess applicationProcess) {
    	// Looks up by the process's persistence path, the same key the snapshot uses to pin
    	// configuration versions.
    	String appProcessPath = applicationProcess.getPersistenceData().getPath();
    	Integer version = snapshot.getConfigurationVersionForPath(appProcessPath);
		// The pinned version is passed on as is, including -1, which
		// getPersistentDataForSnapshotTree treats as unlocked.
		return getApplicationProcessFactory().getApplicationProcessForId(applicationProcess.getId(), version);
    }
    
    @GET
    @Path("/{snapshot1}/compareProperties/{snapshot2}/{onlyChanged}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray
            getSnapshotPropertyComparison(@PathParam("snapshot1") SnapshotParam snapshotParam, 
            @PathParam("snapshot2") SnapshotParam otherSnapshotParam,
            @PathParam("onlyChanged") Boolean onlyChanged)
                    throws Exception {
        JSONArray result = new JSONArray();
        
        Snapshot snapshot = snapshotParam.getValue();
        Snapshot other = otherSnapshotParam.getValue();
                
        // Both snapshots' lockable property sheets are keyed by persistence path, which is also
        // the key for the owner maps built below.
        Map<String, PropSheet> propSheets = snapshot.getAllLockablePersistentPropSheets();
        Map<String, PropSheet> otherPropSheets = other.getAllLockablePersistentPropSheets();
        
        // These four maps attach each sheet path to the entity it belongs to, so each property can
        // get a readable label. A path in none of them is labelled as application-level.
        Map<String, Environment> environments = new HashMap<String, Environment>();
        Map<String, Component> components = new HashMap<String, Component>();
        Map<String, Resource> resources = new HashMap<String, Resource>();
        Map<String, Version> versions = new HashMap<String, Version>();
        
        for (Environment env : snapshot.getApplication().getEnvironmentList()) {
            environments.put(env.getPropSheet().getPersistenceData().getPath(), env); 
            List<Component> applicationComponents = snapshot.getApplication().getComponentList();
            for (Component comp : applicationComponents) {
                // Every sheet of every component is registered. The same entries are written again
                // for each environment, which leaves the map unchanged.
                for (PropSheet sheet : comp.getPropSheetGroup().getPropSheetSet()) {
                    components.put(sheet.getPersistenceData().getPath(), comp);
                }
                // for each component environment propsheet, add a path for the comparison
                environments.put(VCPathHelper.getInstance().getPathForEnvironmentComponentProperties(env, comp), env); 
            }
            
            // Only resources that serve the application's components are included.
            List<Resource> environmentResources = env.getResourcesForComponents(applicationComponents);
            for (Resource resource : environmentResources) {
            	for (PropSheet propsheet : resource.getPropSheetGroup().getPropSheetSet()) {
                    resources.put(propsheet.getPersistenceData().getPath(), resource);
            	}
            }
        }
        
        for (Version version : snapshot.getVersionList()) {
            for (PropSheet sheet : version.getPropSheetGroup().getPropSheetSet()) {
                versions.put(sheet.getPersistenceData().getPath(), version);
            }
        }
        // containsKey makes the first snapshot win when both hold a version sheet at the same
        // path. Versions held only by the other snapshot still get labels.
        for (Version version : other.getVersionList()) {
            for (PropSheet sheet : version.getPropSheetGroup().getPropSheetSet()) {
                if (!versions.containsKey(sheet.getPersistenceData().getPath())) {
                    versions.put(sheet.getPersistenceData().getPath(), version);
                }
            }
        }
        
        // Called twice with the sheet maps swapped, so each side's onlyChanged check compares its
        // own sheet with the other side's sheet at the same path.
        Map<String, String> properties = getAllPropValuesIfDifferentVersionsFromPropSheets(
                onlyChanged, propSheets, otherPropSheets, environments, components, resources, versions);     
        Map<String, String> otherProperties = getAllPropValuesIfDifferentVersionsFromPropSheets(
                onlyChanged, otherPropSheets, propSheets, environments, components, resources, versions);
        
        Set<String> keys = new HashSet<String>();
        keys.addAll(properties.keySet());
        keys.addAll(otherProperties.keySet());
        
        List<String> keyList = new ArrayList<String>(keys);
        Collections.sort(keyList);
        
        for (String key : keyList) {
            String value = properties.get(key);
            String otherValue = otherProperties.get(key);
            
            // StringUtils.equals treats two nulls as equal. A key found on only one side gives
            // null against a value, so it is always kept.
            if (StringUtils.equals(value, otherValue) && onlyChanged) {
                continue;
            }
            
            JSONObject entry = new JSONObject();
            entry.put("name", key);
            
            // "value" and "otherValue" appear only for the sides that have the key, so a client
            // can tell a missing property from an empty one.
            if (properties.containsKey(key)) {
                entry.put("value", value);
            }
            if (otherProperties.containsKey(key)) {
                entry.put("otherValue", otherValue);
            }
            
            result.put(entry);
        }
        
        return result;        
    }

    private Map<String, String> getAllPropValuesIfDifferentVersionsFromPropSheets(
            Boolean onlyChanged, 
            Map<String, PropSheet> propSheets, 
            Map<String, PropSheet> otherPropSheets, 
            Map<String, Environment> environments,
            Map<String, Component> components,
            Map<String, Resource> resources,
            Map<String, Version> versions) {

        // Flattens one side into label-to-value pairs. Two sheets giving the same label overwrite
        // each other, and the sheet iterated later wins.
        Map<String, String> properties = new HashMap<String, String>();
        
        for (PropSheet propSheet : propSheets.values()) {
            String path = propSheet.getPersistenceData().getPath();
            
            // With onlyChanged, a sheet at the same relative version on both sides adds nothing.
            // Only sheets that differ, or exist on one side, reach the per-value comparison.
            if (onlyChanged && !isVersionDifferent(propSheet, otherPropSheets.get(path))) {
                continue;
            }
            
            for (PropValue property : propSheet.getPropValueList()) {
                // Owner types are checked in a fixed order: environment, component, resource,
                // version, then application. A path listed in two maps takes the first label that
                // matches.
                if (environments.containsKey(path)) {
                    // A property "port" on a sheet of environment "QA" gets the label
                    // "environment/port (QA)".
                    properties.put("environment/" + property.getName() + " (" 
                            + environments.get(path).getName() + ")", property.getSafeValue());
                }
                else if (components.containsKey(path)) {
                    properties.put("component/" + property.getName() + " (" 
                            + components.get(path).getName() + ")", property.getSafeValue());
                }
                else if (resources.containsKey(path)) {
                    properties.put("resource/" + property.getName() + " (" 
                            + resources.get(path).getName() + ")", property.getSafeValue());
                }
                else if (versions.containsKey(path)) {
                    // Version labels also carry the component, so port on version "1.0" of
                    // component "web" becomes "version/port (1.0 on web)".
                    properties.put("version/" + property.getName() + " (" 
                            + versions.get(path).getName() + " on "
                            + versions.get(path).getComponent().getName()
                            + ")", property.getSafeValue());
                }
                else {
                    // Application-level labels have no owner suffix, so "timeout" becomes
                    // "application/timeout".
                    properties.put("application/" + property.getName(), property.getSafeValue());
                }
            }
        }
        
        return properties;
    
    }
     
    /**
     * Imports an application with a collection of snapshots and versions
     * Is expecting a zipped file with a structure such as:
     * app.zip
     * - config.json
     * - versionName1
     * -- sub-version dir
     * -- artifact file
     * - versionName2
     * -- artifact file
     */
    @POST
    @Path("/importWithArtifacts/{applicationId}")
    @Produces(MediaType.TEXT_HTML)
    public String importApplicationWithArtifacts(@Context HttpServletRequest request,
        @PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {
        FileFactory fileFactory = getFileFactory();
        JSONObject result = new JSONObject();
        try {
            Application application = applicationParam.getValue();
            // A missing application stops the import before the upload is read. The exception
            // reaches handleImportError like any other.
            if (application == null) {
                throw new TranslatableException(
                        "Could not find application for id %s", applicationParam.toString());
            }
            
            // Only multipart requests are accepted. Anything else fails with a translatable
            // message.
            if (!ServletFileUpload.isMultipartContent(request)) {
                throw new TranslatableException("Unsupported media type");
            }
            
            FileItemIterator items = fileFactory.getFileItemIteratorForRequest(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                // Plain form fields are skipped. Each file part is unpacked and imported
                // separately, and "snapshots" ends up holding the result of the last part.
                if (!item.isFormField()) {
                    String fileName = item.getName();
                    // Validate the file
                    if (!fileName.endsWith(".zip")) {
                        throw new TranslatableException(
                                "Expecting a zip file containing the application information and artifacts.");
                    }
                    // We have an input stream containing a file
                    InputStream inputStream = item.openStream();
                    
                    // Entries are written under a new directory of their own in the JVM temp
                    // directory by their relative zip paths, and that directory is removed after
                    // the import.
                    File tempDir = fileFactory.createFile(System.getProperty("java.io.tmpdir"),
                            UUID.randomUUID().toString());
                    // The temporary directory is owned by this call. Every exit path, successful
                    // or not, passes through the delete below.
                    try {
                        // mapFiles must finish before the import starts, because the import reads
                        // config.json and the version directories from the map it returns.
                        Map<String, File> archiveContentsMap = mapFiles(tempDir, inputStream);
                        
                        JSONArray snapshots = importSnapshotsWithVersions(application, archiveContentsMap);
                        
                        result.put("snapshots", snapshots);
                        result.put("status", "ok");
                    }
                    finally {
                        // Removes the unpacked files even when unpacking or importing throws.
                        fileFactory.delete(tempDir);
                    }
                }
            }
        }
        catch (Exception e) {
            // handleImportError always throws, so on failure the return below is never reached.
            handleImportError(result, e);
        }
        // The JSON is returned wrapped in a textarea as TEXT_HTML. A multipart request holding
        // only form fields returns "<textarea>{}</textarea>".
        return "<textarea>" + result + "</textarea>";
    }
    
    /**
     * Imports a list of snapshots for an application
     * @param snapshotsJson
     * @param app
     * @param versionEntries
     * @return
     * @throws Exception
     */
    public List<Snapshot> importSnapshotsWithVersions(JSONArray snapshotsJson, Application app, 
            List<File> versionEntries) throws Exception {
        List<Snapshot> result = new ArrayList<Snapshot>();
        // Shared across all snapshots in the array, so a version listed by several snapshots is
        // imported once and reused.
        Set<Version> importedVersions = new HashSet<Version>();
        
        for (int i=0; i<snapshotsJson.length(); i++) {
            JSONObject snapshotJson = snapshotsJson.getJSONObject(i);
            // getString throws JSONException when "name" is missing, which stops the loop partway
            // with earlier snapshots already created.
            String name = snapshotJson.getString("name");
            String description = JSONUtilities.getStringFromJsonObject(snapshotJson, "description");
            // Passes null as the existing id, the same value saveSnapshot passes when the body has
            // no existingId.
            Snapshot snapshot = getSnapshotFactory().createOrUpdateSnapshot(
                    name, description, app, null);
            
            importedVersions.addAll(importSnapshotVersions(snapshot, snapshotJson, 
                    importedVersions, versionEntries, null));
            result.add(snapshot);
        }
        
        return result;
    }
    
    public Set<Version> importSnapshotVersions(Snapshot snapshot, JSONObject snapshotJson, 
            Set<Version> importedVersions, List<File> versionEntries, Map<String, File> mappedFiles) 
            throws Exception {
        JSONArray versionsJson = JSONUtilities.getJsonArrayFromJsonObject(snapshotJson, "versions");
        for (int i=0; i<versionsJson.length(); i++) {
            Version snapshotVersion = null;
            boolean imported = false;
            
            JSONObject versionJson = versionsJson.getJSONObject(i);
            String name = JSONUtilities.getStringFromJsonObject(versionJson, "name");
            JSONObject component = JSONUtilities.getJsonObjectFromJsonObject(versionJson, "component");
            String componentName = JSONUtilities.getStringFromJsonObject(component, "name");
            
            // Reuses an already-imported version when both the version name and component name
            // match. If snapshots S1 and S2 both list "1.0" of "web", S1 imports it and S2 reuses
            // it.
            for (Version importedVersion : importedVersions) {
                if (importedVersion.getName().equals(name) 
                        && importedVersion.getComponent().getName().equals(componentName)) {
                    snapshotVersion = importedVersion;
                    imported = true;
                }
            }
            
            if (!imported) {
                // Archive imports pass a map from top-level names to unpacked files. The older
                // path passes a plain file list instead, and exactly one of the two is used.
                if (mappedFiles != null) {
                    snapshotVersion = VersionResource.getInstance()
                            .importVersionWithArtifacts(versionJson, mappedFiles);
                }
                else {
                    snapshotVersion = VersionResource.getInstance()
                        .importVersionWithArtifacts(versionJson, versionEntries);
                }
                // Adds each new version to the set it was given, so later entries and later
                // snapshots can find it.
                importedVersions.add(snapshotVersion);
            }
            
            // Every listed version is added to the snapshot, whether it was just imported or
            // reused.
            snapshot.addVersion(snapshotVersion);
        }
        
        // Returns the same set it received, now holding the versions imported by this call.
        return importedVersions;
    }
    
    
    
    public JSONArray importSnapshotsWithVersions(Application app, Map<String, File> mappedFiles) 
            throws Exception {
        Set<Version> importedVersions = new HashSet<Version>();
        JSONObject submittedJson = null;
        // "config.json" is the fixed key under which mapFiles stores the archive's top-level JSON
        // file, whatever its name was inside the zip.
        File jsonFile = mappedFiles.get("config.json");
        StringWriter writer = getFileFactory().createStringWriter();
        InputStream jsonStream = getFileFactory().createFileInputStream(jsonFile);
        try {
            getFileFactory().copy(jsonStream, writer);
        }
        finally {
            // The stream is closed even when copying fails, before the text is parsed.
            jsonStream.close();
        }
        submittedJson = new JSONObject(writer.toString());
        // Runs before any snapshot is created, so a file whose values cannot be decrypted fails
        // without changing anything.
        ImportExportHelper.assertAllValuesCanBeDecrypted(submittedJson);
        JSONArray snapshotsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "snapshots");
        Snapshot snapshot = null;
        List<Snapshot> snapshots = new ArrayList<Snapshot>();
        for (int i=0; i<snapshotsJson.length(); i++) {
            JSONObject snapshotJson = snapshotsJson.getJSONObject(i);
            String name = snapshotJson.getString("name");
            String description = JSONUtilities.getStringFromJsonObject(snapshotJson, "description");
            snapshot = getSnapshotFactory().createOrUpdateSnapshot(
                    name, description, app, null);
            
            importedVersions.addAll(importSnapshotVersions(snapshot, snapshotJson, 
                    importedVersions, null, mappedFiles));
            snapshots.add(snapshot);
        }
        
        // Returns the created snapshots in BASIC form, serialized by a fresh resource instance.
        return getInstance().toJSON(snapshots, JSONOutputType.BASIC);
    }
    
    Map<String, File> mapFiles(File tempDir, InputStream inputStream) throws IOException {
        FileFactory fileFactory = getFileFactory();
        Map<String, File> versionMap = new HashMap<String, File>();
        ZipInputStream zis = fileFactory.createZipInputStream(inputStream);
        try {
            ZipEntry entry;
            // Tracks whether a top-level JSON file was already seen in this archive, so a second
            // one can be rejected.
            boolean jsonEntrySeen = false;
            while ((entry = zis.getNextEntry()) != null) {
                OutputStream fos = null;
                try {
                    // Each name is trimmed and normalised with Paths before the safety check and
                    // before any file is written.
                    String entryName = Paths.cleanSeparators(entry.getName().trim());
    
                    String relativePath = Paths.forceRelativePath(entryName);
    
                    // An unsafe path stops the whole unpacking with 400 before this entry is
                    // written. Files already unpacked are removed by the caller's delete of the
                    // directory.
                    if (!Paths.isPathSafe(relativePath)) {
                        throw new WebApplicationException(Response.Status.BAD_REQUEST);
                    }
    
                    File temp = fileFactory.createFile(tempDir, relativePath);
                    // Only a JSON file at the archive root is taken as the config. "a/b.json"
                    // contains a slash, so it is handled as an artifact.
                    if (!entryName.contains("/") && entryName.endsWith(".json")) {
                        // hack, assume this is the config JSON
                        if (jsonEntrySeen) {
                            throw new TranslatableException(
                                    "Failed to import snapshot(s) since more than one JSON template file was found.");
                        }
                        jsonEntrySeen = true;
                        if (temp.getParentFile() != null) {
                            temp.getParentFile().mkdirs();
                        }
                        fos = fileFactory.createFileOutputStream(temp);
                        // Copying from the ZipInputStream reads only up to the end of the current
                        // entry, so each file gets just its own bytes.
                        fileFactory.copy(zis, fos);
                        versionMap.put("config.json", temp);
                    }
                    else { // assume this is an artifact file or directory
                        // A name ending in "/" is a directory entry and only creates the
                        // directory. Other entries are files, written after their parent
                        // directories are created.
                        if (entryName.endsWith("/")) {
                            temp.mkdirs();
                        }
                        else {
                            if (temp.getParentFile() != null) {
                                temp.getParentFile().mkdirs();
                            }
                            fos = fileFactory.createFileOutputStream(temp);
                            fileFactory.copy(zis, fos);
                        }
                        // see if this is one of the top-level parts of the artifact path
                        int firstSeparator = entryName.indexOf("/");
                        // Maps only directories named with exactly one slash, at the end. "v1/"
                        // maps under "v1", "v1/sub/" has two slashes, and "v1/a.war" is a file. A
                        // version directory is therefore mapped only when the archive has its own
                        // entry for it.
                        if (temp.isDirectory() && firstSeparator != -1
                                && firstSeparator == entryName.lastIndexOf("/")) {
                            versionMap.put(temp.getName(), temp);
                        }
                    }
                }
                finally {
                    // The entry is closed first, and the output stream is still flushed and closed
                    // even if closing the entry throws.
                    try {
                        zis.closeEntry();
                    }
                    finally {
                        if (fos != null) {
                            try {
                                fos.flush();
                            }
                            finally {
                                fos.close();
                            }
                        }
                    }
                }
            }
        }
        finally {
            // Closes the zip stream, and so the uploaded input, even when an entry fails.
            zis.close();
        }
        return versionMap;
    }
    
    private void handleImportError(JSONObject result, Exception e) throws Exception {
        // "status" is set before any message is chosen, so every failure response says "failed".
        result.put("status", "failed");
        if (e.getMessage() == null) {
            // Exceptions without a message get a translated fallback built from e.toString(). A
            // bare NullPointerException reports its class name instead of nothing.
            result.put("error", TranslateUtil.getInstance()
                    .getValue("An Exception occurred: %s", e.toString()));
        }
        else {
            result.put("error", e.getMessage());
        }
        log.error(e.getMessage(), e);
        // Rethrows with the finished JSON text inside, so the caller's normal return is skipped
        // and the exception carries the response body.
        throw new TextareaWrappedException(result.toString(), e);
    }
    
    private StatusFactory getStatusFactory() {
        // This getter and the ones below look their factory up through FactoryLookup on every
        // call. No factory is kept in a field of this class.
        return FactoryLookup.getStatusFactory();
    }
    
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
