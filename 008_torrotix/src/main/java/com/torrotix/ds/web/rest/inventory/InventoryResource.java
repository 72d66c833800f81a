/*
 * Exposes inventory data under the "/inventory" path as JAX-RS endpoints. It reports which
 * component versions sit on which resources, which versions are desired for an environment and
 * which configuration snapshots a resource holds, and it adds or removes resource inventory
 * entries. Read endpoints fetch entries from InventoryService or the deploy inventory factory,
 * resolve the versions, components, resources and statuses they reference through FactoryLookup
 * factories, and serialize them with the static toJSON helpers and the singleton resources of the
 * config, status and vc packages. Write endpoints parse a JSON body, check permissions either on
 * the environment and application behind a deployment request or on the resource itself, and pass
 * each entry to the ResourceInventoryUpdater. The class declares no fields; shared state lives
 * behind the service singletons and factories.
 */
package com.torrotix.ds.web.rest.inventory;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.annotations.ProducesNoContent;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.rest.vc.PersistentResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

@Path("/inventory")
public class InventoryResource {
    
    /**
     * Builds the full view of one resource inventory entry with three factory lookups: the version
     * by its UUID, the resource by its UUID, and the Status for the status name stored on the
     * entry. The component is taken from the loaded version rather than from the entry, so the
     * "component" and "version" objects always belong together.
     */
    public static JSONObject toJSON(ResourceInventoryEntry inventoryEntry) throws Exception {
        JSONObject result = new JSONObject();
        
        Version version = getVersionFactory().getVersionForId(inventoryEntry.getVersionUuid());
        Component component = version.getComponent();
        Resource resource = getResourceFactory().getResourceForId(inventoryEntry.getResourceUuid());
        
        // Component and resource use BASIC and SECURITY output, while the version uses the
        // one-argument toJSON overload.
        result.put("version", VersionResource.getInstance().toJSON(version));
        result.put("component", ComponentResource.getInstance().toJSON(component,
                JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("resource", ResourceResource.getInstance().toJSON(resource,
                JSONOutputType.BASIC, JSONOutputType.SECURITY));
        // The creation value written as "date" is the same one compared numerically later in this
        // class to pick the newest entry.
        result.put("date", inventoryEntry.getDateCreated());
        
        String statusName = inventoryEntry.getStatus();
        Status status = getStatusFactory().getInventoryStatus(statusName);
        result.put("status", StatusResource.getInstance().toJSON(status));

        // Deleted entries are still serialized here; getActiveResourceInventoryByResourceList
        // filters on isDeleted before calling this.
        result.put("deleted", inventoryEntry.isDeleted());
        
        return result;
    }
   
    /**
     * Flat view of a configuration inventory entry with no lookups; "path" and "version" together
     * name the stored property sheet that getResourceConfigurationInventory restores through a
     * Handle.
     */
    public static JSONObject toJSON(ResourceConfigInventoryEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", entry.getId());
        result.put("componentProcessRequestId", entry.getRequestId());
        result.put("resourceId", entry.getResourceId());
        result.put("path", entry.getPropSheetPath());
        result.put("version", entry.getPropSheetVersion());
        
        return result;
    }
   
    /**
     * Expects "resource", "component", "version" and "status" objects, each carrying an "id" UUID,
     * and passes the four ids as strings in that order, with null as the last constructor
     * argument.
     */
    private static ResourceInventoryEntry fromJSON(JSONObject obj) throws Exception {
      	JSONObject objr = JSONUtilities.getJsonObjectFromJsonObject(obj, "resource");
    	String rId = JSONUtilities.getUUIDFromJsonObject(objr, "id").toString();
    	
    	JSONObject objc = JSONUtilities.getJsonObjectFromJsonObject(obj, "component");
    	String cId = JSONUtilities.getUUIDFromJsonObject(objc, "id").toString();

    	JSONObject objv = JSONUtilities.getJsonObjectFromJsonObject(obj, "version");
    	String vId = JSONUtilities.getUUIDFromJsonObject(objv, "id").toString();
    	
    	JSONObject objs = JSONUtilities.getJsonObjectFromJsonObject(obj, "status");
    	String sId =  JSONUtilities.getUUIDFromJsonObject(objs, "id").toString();
    	
    	ResourceInventoryEntry result = new ResourceInventoryEntry(rId, cId, vId, sId, null);
    	return result;
    }
    
    /**
     * Table endpoint: TableFilter takes its filter settings from the request, and the response
     * pairs "totalRecords", read from the query result's total count, with "records", which holds
     * only the entries the query result returned, so the two numbers can differ.
     */
    @GET
    @Path("resourceInventory/table")
    @Produces("application/json")
    public JSONObject getResourceInventoryForTable(@Context HttpServletRequest request)
            throws Exception {
        
        TableFilter filter = new TableFilter(request);
        QueryResult<ResourceInventoryEntry> resultData = getDeployInventoryFactory()
                .getResourceEntriesForFilter(filter);
        JSONArray records = new JSONArray();
        for (ResourceInventoryEntry entry : resultData.getResults()) {
            records.put(toJSON(entry));
        }
        
        JSONObject result = new JSONObject();
        result.put("totalRecords", resultData.getTotalRecords());
        result.put("records", records);
        return result;
    }
    
    /**
     * Loads entries for many resource ids using at most 500 ids per query, each batch an IN
     * restriction on resourceId, and appends results in batch order. Example: 1203 ids run three
     * queries of 500, 500 and 203 ids; an empty list runs no query and returns an empty list. No
     * filter on status or the deleted flag is applied here.
     */
    private List<ResourceInventoryEntry> getManyResourceInventories(List<String> ids) {
        List<ResourceInventoryEntry> results = new ArrayList<ResourceInventoryEntry>();
        // The loop narrows idList by reassigning it to tail subList views of this copy; nothing is
        // removed from either list.
        List<String> idList = new ArrayList<String>(ids);
        while (idList.size() > 0) {
            // correct number of elements will be 500
            // or the rest of the id List if less than 500
            int split = Math.min(idList.size(), 500);
            List<String> idSubList = idList.subList(0, split);
            // The tail view replaces idList, so each pass shrinks it by split elements until it is
            // empty and the loop ends.
            idList = idList.subList(split, idList.size());
            // A new Criteria is built per batch with the alias "ResourceInventoryEntry", which is
            // why the restriction below prefixes the property with that alias.
            Criteria criteria = getDeployInventoryFactory()
            		.generateCriteria(ResourceInventoryEntry.class, "ResourceInventoryEntry");
            criteria.add(Restrictions.in("ResourceInventoryEntry.resourceId", idSubList));
            results.addAll(criteria.list());
        }
        return results;
    }

    /**
     * The request body is a JSON array of resource id strings, for example ["id1","id2"]; the
     * response holds the serialized entries on those resources that are not marked deleted. A body
     * that is not a JSON array fails in the JSONArray constructor with a JSONException.
     */
    @POST
    @Path("activeResourceInventoryByResource")
    @Produces("application/json")
    public JSONArray getActiveResourceInventoryByResourceList(@Context HttpServletRequest request,
    											 @Required String resourceIDs) throws Exception {
    	JSONArray arr = new JSONArray(resourceIDs);
    	List<String> ids = new ArrayList<String>();
    	for(int i=0; i<arr.length(); i++) {
    		ids.add(arr.getString(i));
    	}
    	List<ResourceInventoryEntry> resourceInventoryList = getManyResourceInventories(ids);
    	List<JSONObject> objList = new ArrayList<JSONObject>();
    	for (ResourceInventoryEntry rie : resourceInventoryList) {
    		if (!rie.isDeleted()) {
    			objList.add(toJSON(rie));
    		}
    	}
    	return new JSONArray(objList);
    }
    
    /**
     * Builds a two-level tree for one environment: one node per version found in the inventory of
     * the environment's resources, each with a "children" array of the serialized entries for that
     * version. It walks every component of the environment's application and, for each component,
     * the environment's resources for that component.
     */
    @GET
    @Path("environmentInventoryByComponent/{environmentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentInventoryByComponent(
            @PathParam("environmentId") UUID environmentId)
            throws Exception {
        JSONArray result = new JSONArray();
        
        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        Application application = environment.getApplication();
        InventoryService inventory = InventoryService.getInstance();
        Map<UUID, JSONObject> resultMap = new HashMap<UUID, JSONObject>();
        Map<UUID, JSONArray> childrenMap = new HashMap<UUID, JSONArray>();
        
        List<Component> components = application.getComponentList();
        for (Component component : components) {
            List<Resource> resources = environment.getResourcesForComponent(component);
            for (Resource resource : resources) {
                List<ResourceInventoryEntry> entries =
                        inventory.getResourceEntriesForResourceAndComponent(
                                resource.getId().toString(), component.getId().toString());
                for (ResourceInventoryEntry entry : entries) {
                    UUID versionId = entry.getVersionUuid();
                    // childrenMap doubles as the seen-check, so each version is loaded and
                    // serialized once; later entries with the same version UUID only append to its
                    // existing children array.
                    JSONArray existingVersionChildren = childrenMap.get(versionId);
                    if (existingVersionChildren == null) {
                        Version version = getVersionFactory().getVersionForId(versionId);
                        // The node uses BASIC and LINKED output, unlike the version object nested
                        // inside each child entry.
                        resultMap.put(versionId, VersionResource.getInstance().toJSON(version,
                                JSONOutputType.BASIC, JSONOutputType.LINKED));
                        existingVersionChildren = new JSONArray();
                        childrenMap.put(versionId, existingVersionChildren);
                    }
                    existingVersionChildren.put(toJSON(entry));
                }
            }
        }
        
        // Nodes come out in HashMap key order, so the order of versions in the response is not
        // defined; versions with no entries never appear.
        for (UUID versionId : resultMap.keySet()) {
            JSONObject resourceJsonObject = resultMap.get(versionId);
            JSONArray childJsonArray = childrenMap.get(versionId);
            resourceJsonObject.put("children", childJsonArray);
            result.put(resourceJsonObject);
        }
        
        return result;
    }
    
    /**
     * Same walk as getEnvironmentInventoryByComponent, grouped by resource instead: one node per
     * resource that has at least one entry for one of the application's components, with that
     * resource's entries in "children".
     */
    @GET
    @Path("environmentInventoryByResource/{environmentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentInventoryByResource(
            @PathParam("environmentId") UUID environmentId)
            throws Exception {
        JSONArray result = new JSONArray();
        
        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        Application application = environment.getApplication();
        InventoryService inventory = InventoryService.getInstance();
        Map<Resource, JSONObject> resultMap = new HashMap<Resource, JSONObject>();
        Map<Resource, JSONArray> childrenMap = new HashMap<Resource, JSONArray>();
        
        List<Component> components = application.getComponentList();
        for (Component component : components) {
            List<Resource> resources = environment.getResourcesForComponent(component);
            for (Resource resource : resources) {
                List<ResourceInventoryEntry> entries =
                        inventory.getResourceEntriesForResourceAndComponent(
                                resource.getId().toString(), component.getId().toString());
                for (ResourceInventoryEntry entry : entries) {
                    // The Resource object is the map key, so entries found under different
                    // components share one node only when the Resource instances compare equal
                    // under Resource's equals and hashCode.
                    JSONArray existingResourceChildren = childrenMap.get(resource);
                    if (existingResourceChildren == null) {
                        resultMap.put(resource, ResourceResource.getInstance().toJSON(resource,
                                JSONOutputType.BASIC, JSONOutputType.SECURITY));
                        existingResourceChildren = new JSONArray();
                        childrenMap.put(resource, existingResourceChildren);
                    }
                    existingResourceChildren.put(toJSON(entry));
                }
            }
        }
        
        // HashMap order again; resources without entries are absent from the result.
        for (Resource resource : resultMap.keySet()) {
            JSONObject resourceJsonObject = resultMap.get(resource);
            JSONArray childJsonArray = childrenMap.get(resource);
            resourceJsonObject.put("children", childJsonArray);
            result.put(resourceJsonObject);
        }
        
        return result;
    }
    
    /**
     * Returns {"version": ...} for the newest inventory entry of the given component on the given
     * resource, or an empty object when there is none; both path segments are resolved through
     * ResourceParam and ComponentParam.
     */
    @GET
    @Path("versionByResourceAndComponent/{resource}/{component}")
    @Produces("application/json")
    public JSONObject getLatestVersionByResourceAndComponent(@PathParam("resource") String resourceParamString,
            @PathParam("component") String componentParamString)
            throws Exception {
        JSONObject result = new JSONObject();
        
        InventoryService inventory = InventoryService.getInstance();
        Resource resource = new ResourceParam(resourceParamString).getValue();
        Component component = new ComponentParam(componentParamString).getValue();
        List<ResourceInventoryEntry> entries =
                inventory.getResourceEntriesForResourceAndComponent(
                        resource.getId().toString(), component.getId().toString());
        
        if (!entries.isEmpty()) {
            // Linear search for the largest creation date; the strict > keeps the earliest-listed
            // entry on ties. Example: dates 5, 9, 9 select the first entry dated 9.
            ResourceInventoryEntry mostRecentEntry = entries.get(0);
            for (ResourceInventoryEntry entry : entries) {
                if (entry.getDateCreated() > mostRecentEntry.getDateCreated()) {
                    mostRecentEntry = entry;
                }
            }
            
            Version version = getVersionFactory().getVersionForId(mostRecentEntry.getVersionUuid());
            JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
            result.put("version", versionJson);
        }
        
        return result;
    }
    
    /**
     * Returns the version of the newest desired inventory entry for a component, named here by its
     * name rather than its id, in an environment, or an empty object when the component is unknown
     * or no entry matches.
     */
    @GET
    @Path("versionByEnvironmentAndComponent/{environmentId}/{componentName}")
    @Produces("application/json")
    public JSONObject getLatestVersionByEnvironmentAndComponent(@PathParam("environmentId") String environmentId,
            @PathParam("componentName") String componentName)
            throws Exception {
        JSONObject result = new JSONObject();
        
        InventoryService inventory = InventoryService.getInstance();
        Component component = getComponentFactory().getComponentForName(componentName);
        // UUID.fromString throws IllegalArgumentException for a malformed environment id before
        // any inventory query runs.
        Environment environment = getEnvironmentFactory().getEnvironmentForId(UUID.fromString(environmentId));

        // The read check runs only when the environment was found; an unknown environment id does
        // not stop the request here.
        if(environment !=null) {
        	environment.assertRead();
        }
        
        if (component != null) {    
            
            // The query uses the environment id string from the path, not the looked-up
            // environment.
            List<DesiredInventoryEntry> entries =
                    inventory.getLatestDesiredEntriesForEnvironment(environmentId);
            
            if (!entries.isEmpty()) {
                DesiredInventoryEntry mostRecent = null;
                for (DesiredInventoryEntry entry : entries) {
                    // Keeps only entries for this component and, among them, the largest
                    // getDateCreated; mostRecent starts null so the first matching entry is always
                    // taken. With no match it stays null and no "version" key is written.
                    if (component.getId().equals(entry.getComponentUuid())
                            && (mostRecent == null || entry.getDateCreated() > mostRecent.getDateCreated())) {
                        mostRecent = entry;
                    }
                }
                
                if (mostRecent != null) {
                    Version version = getVersionFactory().getVersionForId(mostRecent.getVersionUuid());
                    JSONObject versionJson = VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC);
                    result.put("version", versionJson);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Not bound to any HTTP path: a public helper that lists every desired inventory entry of an
     * environment as flat objects with componentId, versionId, statusName and role, resolving no
     * versions or components and making no permission check of its own.
     */
    public JSONArray getDesiredInventoryForEnvironmentForRequest(Environment environment) 
            throws Exception {

        InventoryService inventory = InventoryService.getInstance();
        List<DesiredInventoryEntry> entries =
                inventory.getDesiredEntriesForEnvironment(environment.getId().toString());
        JSONArray result = new JSONArray();
        
        for(DesiredInventoryEntry entry : entries) {
            JSONObject entryJson = new JSONObject();

            entryJson.put("componentId", entry.getComponentId());
            entryJson.put("versionId", entry.getVersionId());
            entryJson.put("statusName", entry.getStatus());
            entryJson.put("role", entry.getRoleId());
            result.put(entryJson);
        }
        
        return result;
    }

    /**
     * Returns the configuration history of a resource as a tree built by
     * PersistentResource.addPersistentToTree; each node's data is the entry JSON plus the commit
     * that stored the snapshot and, for property sheets, the sheet contents.
     */
    @GET
    @Path("resourceConfiguration/{resource}")
    @Produces("application/json")
    public JSONArray getResourceConfigurationInventory(
            @PathParam("resource") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();
        JSONArray result = new JSONArray();
        
        InventoryService inventory = InventoryService.getInstance();
        List<ResourceConfigInventoryEntry> resourceConfigEntries =
                inventory.getResourceConfigEntries(resource.getId().toString());
        
        for (ResourceConfigInventoryEntry entry : resourceConfigEntries) {
            String path = entry.getPropSheetPath();
            Integer version = entry.getPropSheetVersion();
            // Path plus version addresses one stored snapshot, which restore loads from the
            // versioned store session.
            Handle handle = new Handle(path, version);
            
            Persistent persistent =
                    VCUtil.getInstance().getSession().restore(handle);
            
            // The commit number comes from the restored object's persistence data; the commit is
            // then fetched separately so its details can be attached as "commit".
            long commitNumber = persistent.getPersistenceData().getCommit();
            Commit commit = VCUtil.getInstance().getSession().getCommit(commitNumber);
            JSONObject commitJson = CommitResource.getInstance().toJSON(commit);
            
            JSONObject entryJson = toJSON(entry);
            entryJson.put("commit", commitJson);
            
            if (persistent instanceof PropSheet) {
                PropSheet propSheet = (PropSheet) persistent;
                JSONObject propSheetJson =
                        PropSheetResource.getInstance().toJSON(propSheet, new JSONOutputType[0]);
                entryJson.put("propSheet", propSheetJson);
            }
            
            // entryJson is passed in as the node data; where the node lands in result is decided
            // by addPersistentToTree.
            PersistentResource.getInstance().addPersistentToTree(result, persistent, entryJson);
        }
        
        return result;
    }

    /**
     * Removes inventory entries of one component from one resource and requires the caller to hold
     * the "Edit Basic Settings" action on that resource. The optional status and version query
     * parameters narrow the removal; with both absent or empty, every entry of that component on
     * the resource is removed.
     */
    @DELETE
    @Path("resourceInventoryForComponent")
    public void deleteResourceInventoryForComponent(@QueryParam("resource") String resourceParamString,
            @QueryParam("component") String componentParamString,
            @QueryParam("status") String status,
            @QueryParam("version") String version) throws Exception {
        
        InventoryService inventory = InventoryService.getInstance();
        Resource resource = new ResourceParam(resourceParamString).getValue();
        Component component = new ComponentParam(componentParamString).getValue();
        // The permission check happens before any entry is read or removed.
        resource.assertAction("Edit Basic Settings");
        List<ResourceInventoryEntry> entries =
                inventory.getResourceEntriesForResourceAndComponent(
                        resource.getId().toString(), component.getId().toString());                
        UUID versionId = null;
        // The version parameter is a version name resolved through component.getVersion;
        // StringUtils.isEmpty treats both null and "" as absent.
        if (!StringUtils.isEmpty(version)) {
            versionId = component.getVersion(version).getId();
        }
        ResourceInventoryUpdater updater = InventoryService.getInstance().getResourceInventoryUpdater();
        for (ResourceInventoryEntry entry : entries) {
            // An entry is skipped when a status filter is given and differs, or a version filter
            // is given and differs. Example: status "X" with no version removes only entries whose
            // status is "X", across all versions.
            if ((!StringUtils.isEmpty(status) && !status.equals(entry.getStatus()))
                    || (versionId != null && !versionId.equals(entry.getVersionUuid()))) {
                continue;
            }   
            // removeEntry is keyed by resource, version and status; the component is not passed.
            updater.removeEntry(resource.getId(), entry.getVersionUuid(), entry.getStatus());

        }
        
        
    }
    
	/**
	 * Creates a ResourceInventoryEntry
	 *
	 * @param input A JSON string with the structure:
	 * {"entries":
     *     [
     *         {
     *             "resourceId":"uuid, (required)",
     *             "componentId":"uuid, (required)",
     *             "versionId":"uuid, (required)",
     *             "status":"status, (required)",
	 *         },
	 *     ],
	 *     "deploymentRequest":"uuid of deployment
	 *     request, (required)"
	 * }
	 *
	 * @ResponseCode 204 resource inventory was created
	 * 
	 * @ResponseCode 400 a required field was missing or an illegal argument was given
	 * 
	 * @throws JSONException
	 */
    @PUT
    @Path("/entries")
    @ProducesNoContent
    public Response createResourceInventoryEntries(String input) throws JSONException {
        // A body that is not valid JSON fails here with a JSONException before any check runs.
        JSONObject deploymentInformation = new JSONObject(input);
        UUID deploymentRequest = JSONUtilities.getUUIDFromJsonObject(deploymentInformation,
                "deploymentRequest");
        // The deployment request id must be present even though no process request may exist for
        // it; that case is handled just below.
        if (deploymentRequest == null) {
            Validation.throwBadRequest("'deploymentRequest' is a required field in the json object");
        }


        Environment environment = null;
        // When the id matches a component process request, the caller must be able to read and
        // execute in its environment and read its application, and that environment then bounds
        // which resources may be recorded. When it matches none, environment stays null and each
        // resource instead needs "Edit Basic Settings".
        ComponentProcessRequest compProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(deploymentRequest);
        if (compProcessRequest != null) {
            environment = compProcessRequest.getEnvironment();
            environment.assertRead();
            environment.assertExecute();
            Application application = compProcessRequest.getApplication();
            application.assertRead();
        }

        JSONArray resourceEntriesJson =
                JSONUtilities.getJsonArrayFromJsonObject(deploymentInformation, "entries");
        if (resourceEntriesJson == null) {
            Validation.throwBadRequest("Submitted JSON is missing an 'entries' JSONArray.");
        }

        // Each entry is validated and then passed to the updater before the next one is read.
        int len = resourceEntriesJson.length();

        ResourceInventoryUpdater updater =
            InventoryService.getInstance().getResourceInventoryUpdater();

        // Per-request cache of statuses by name, so each distinct status name is looked up once
        // even when many entries share it.
        Map<String, Status> name2status = new HashMap<String, Status>();

        for (int i = 0; i < len; i++) {
            JSONObject resourceEntryJson = resourceEntriesJson.getJSONObject(i);

            // Get the Resource Entry fields
            UUID resourceId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "resourceId");
            if (resourceId == null) {
                Validation.throwBadRequest("entry " + i
                        + " is missing a valid UUID for 'resourceId'");
            }
            else {
                // The caller is saved so the finally block can restore it after the resource
                // lookup and membership check run as the system user; without the restore, the
                // remaining checks in this request would run with system rights.
                SecurityUser currentUser = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    Resource resource = getResourceFactory().getResourceForId(resourceId);
                    String resourcePath = resource.getPath();
                    // Only when a process request was found: one of the environment's base
                    // resources must be an ancestor of the resource path. An environment with no
                    // base resources accepts any resource.
                    if (environment != null) {
                        List<Resource> baseResources = environment.getBaseResources();
                        // the resource must lie under at least one of the environment's base resources
                        boolean belongsToEnvironment = false;
                        for (Resource baseResource : baseResources) {
                            if (baseResource.isAncestorOf(resourcePath)) {
                                belongsToEnvironment = true;
                                break;
                            }
                        }
                        if (!belongsToEnvironment && !baseResources.isEmpty()) {
                            Validation.throwBadRequest(
                                    "Resource " + resource.getName() +
                                    " does not belong to Environment " + environment.getName());
                        }
                    }
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }

            // Without an environment, permission comes from the resource itself and is checked as
            // the restored caller.
            if (environment == null) {
                getResourceFactory().getResourceForId(resourceId).assertAction("Edit Basic Settings");
            }

            UUID componentId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "componentId");
            if (componentId == null) {
                Validation.throwBadRequest("entry " + i
                        + " is missing a valid UUID for 'componentId'");
            }

            UUID versionId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "versionId");
            if (versionId == null) {
                Validation.throwBadRequest("entry " + i
                        + " is missing a valid UUID for 'versionId'");
            }

            // The status is given by name, not by UUID.
            String statusName = JSONUtilities.getStringFromJsonObject(resourceEntryJson, "status");
            if (statusName == null) {
                Validation.throwBadRequest("entry " + i
                        + " is missing a valid 'status'.");
            }

            // An unknown status name is reported as a bad request before anything is written for
            // this entry.
            if (! name2status.containsKey(statusName)) {
                Status status = getStatusFactory().getInventoryStatus(statusName);
                if (status == null) {
                    Validation.throwBadRequest("No status exists with name '" + statusName + "'.");
                }

                name2status.put(statusName, status);
            }

            // Unique statuses go through addUniqueEntry, the others through addEntry; both record
            // the deployment request id.
            if (name2status.get(statusName).isUnique()) {
            	updater.addUniqueEntry(resourceId, componentId, versionId, statusName, deploymentRequest);
            }
            else {
            	updater.addEntry(resourceId, componentId, versionId, statusName, deploymentRequest);
            }
        }

        // Success returns 204 with no body.
        return Response.noContent().build();
    }
    
    /**
     * Deletes a ResourceInventoryEntry
     * 
     * @param input A JSON string with the structure:
     * [
	 *     {
	 *         "resourceId":"uuid, (required)",
	 *         "versionId":"uuid, (required)",
	 *         "status":"status, (required)"
	 *         "deploymentRequest":"uuid of deployment
     *                              request, (required)"
     *     },
     * ]
     * 
     * @ResponseCode 204 resource inventory was deleted
     * 
     * @ResponseCode 400 a required field was missing or an illegal argument
     *                   was given
     * 
     * @throws JSONException
     */
     @DELETE
     @Path("/entries")
     @ProducesNoContent
     public Response deleteResourceInventoryEntries(String input) throws JSONException {
    	 // The body is a bare JSON array and, unlike the create endpoint, each element carries its
    	 // own deploymentRequest, so the permission checks and environment bounds are worked out
    	 // per entry.
    	 JSONArray resourceEntriesJson = new JSONArray(input);
         int len = resourceEntriesJson.length();
         
         ResourceInventoryUpdater updater =
                 InventoryService.getInstance().getResourceInventoryUpdater();
         
         for (int i=0; i<len; i++) {
             JSONObject resourceEntryJson = resourceEntriesJson.getJSONObject(i);

             UUID deploymentRequestId = JSONUtilities.getUUIDFromJsonObject(
                     resourceEntryJson, "deploymentRequest");
                 if (deploymentRequestId == null) {
                     Validation.throwBadRequest("'deploymentRequest' is a " +
                             "required field in the json object");
                 }

                 // Same rule as on create: a matching process request brings environment and
                 // application checks, otherwise environment stays null.
                 Environment environment = null;
                 ComponentProcessRequest compProcessRequest = 
                     getDeployRuntimeFactory().
                     getComponentProcessRequest(deploymentRequestId);
                 if (compProcessRequest != null) {
                     environment =
                         compProcessRequest.getEnvironment();
                     environment.assertRead();
                     environment.assertExecute();
                     Application application =
                         compProcessRequest.getApplication();
                     application.assertRead();
                 }
                 
            
            // Get the Resource Entry fields
            UUID resourceId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "resourceId");
            if (resourceId == null) {
                Validation.throwBadRequest("entry " + i
                        + " is missing a valid UUID for 'resourceId'");
            }
            else {
                SecurityUser currentUser = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    Resource resource = getResourceFactory().getResourceForId(resourceId);
                    String resourcePath = resource.getPath();
                    // Same membership rule as on create: some base resource must be an ancestor of
                    // the resource path, unless the environment has none.
                    if (environment != null) {
                        List<Resource> baseResources = environment.getBaseResources();
                        // the resource must lie under at least one of the environment's base resources
                        boolean belongsToEnvironment = false;
                        for (Resource baseResource : baseResources) {
                            if (baseResource.isAncestorOf(resourcePath)) {
                                belongsToEnvironment = true;
                                break;
                            }
                        }
                        if (!belongsToEnvironment && !baseResources.isEmpty()) {
                            Validation.throwBadRequest(
                                    "Resource " + resource.getName() +
                                    " does not belong to Environment " + environment.getName());
                        }
                    }
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            
            UUID versionId = JSONUtilities.getUUIDFromJsonObject(resourceEntryJson, "versionId");
            if (versionId == null) {
                Validation.throwBadRequest("entry " + i
                        + " is missing a valid UUID for 'versionId'");
            }
            
            String status = JSONUtilities.getStringFromJsonObject(resourceEntryJson, "status");
            if (status == null) {
                Validation.throwBadRequest("entry " + i
                        + " is missing a valid 'status'.");
            }

            // Without a process request, the caller needs "Edit Basic Settings" on the resource,
            // checked after the caller has been restored.
            if (environment == null) {
                getResourceFactory().getResourceForId(resourceId).assertAction("Edit Basic Settings");
            }

            // Entries are removed one at a time in array order, keyed by resource, version and
            // status.
            updater.removeEntry(resourceId, versionId, status);
         }

         return Response.noContent().build();
     }
    
    /**
     * Each factory accessor asks FactoryLookup on every call; the resource, status and version
     * accessors are static because the static toJSON helpers use them.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private static ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    private static StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private static VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
}
