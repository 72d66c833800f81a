/*
 * Serves the REST endpoints under /resource/resource that read, build, change and compare the tree
 * of deploy resources, and turns each resource into JSON in BASIC, LINKED, EXTENDED and SECURITY
 * sections. The tree endpoints first gather a list of resources (filter hits, expanded node ids,
 * children or a template root), add missing ancestors with fillInParents or
 * fillInUpperGenerations, then pass the list to formResourceTree to nest it and to
 * sortResourceTree to order it. Write endpoints parse a JSON body and change the resource through
 * ResourceFactory and the resource's own setters. The comparison endpoints map relative paths to
 * resources on each side, and compareResources merges the two maps into a tree tagged with
 * PathChangeType values. Some steps swap the thread's current user in UserLookup for the system
 * user and always put the caller back in a finally block.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetDiffReport;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.configurationmanagement.ConfigurationManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceBase;
import com.torrotix.ds.subsys.resource.domain.ResourceBatchUpdater;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResource;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.plugin.CommandParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.agent.AgentPoolResource;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

/**
 * Binds the class to /resource/resource; getBasicJSON, getLinkedJSON, getExtendedJSON and
 * getSecurityJSON override SecuredResource hooks and fill the sections named by the JSONOutputType
 * values passed to toJSON throughout.
 */
@Path("/resource/resource")
public class ResourceResource extends SecuredResource<Resource> {
    /**
     * Filled in by JAX-RS for each request, and read only by getResources; the tree endpoints take
     * a UriInfo parameter of the same name that shadows this field inside those methods.
     */
    @Context
    UriInfo uriInfo;

    /**
     * String tags written to "pathChangeType" by compareResources. LEFT_ONLY, RIGHT_ONLY and
     * PROP_DEF_MISMATCH replace PROPERTY_DIFFERENCE on the same node, and CHILDREN_CHANGED is only
     * written over EQUIVALENT on an ancestor of a changed node.
     */
    public static class PathChangeType {
        public static final String PROP_DEF_MISMATCH = "PROP_DEF_MISMATCH";
        public static final String PROPERTY_DIFFERENCE = "PROPERTY_DIFFERENCE";
        public static final String CHILDREN_CHANGED = "CHILDREN_CHANGED";
        public static final String EQUIVALENT = "EQUIVALENT";
        public static final String LEFT_ONLY = "LEFT_ONLY";
        public static final String RIGHT_ONLY = "RIGHT_ONLY";
    }

    /**
     * Returns a new instance on every call rather than a shared one, so no field state carries
     * over between callers that use it.
     */
    public static ResourceResource getInstance() {
        return new ResourceResource();
    }

    /**
     * Made once per instance and used only by getLinkedJSON to render the resource's agent and
     * agent pool.
     */
    private AgentResource agentResource = AgentResource.getInstance();
    private AgentPoolResource agentPoolResource = AgentPoolResource.getInstance();

    /**
     * Builds the flat summary of a resource. The impersonation password is never sent: the fixed
     * mask "****" goes out in its place, and createResourceFromJSON treats that same mask as "keep
     * the stored password".
     */
    @Override
    protected JSONObject getBasicJSON(Resource resource) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", resource.getId());
        result.put("securityResourceId", resource.getSecurityResourceId());
        result.put("name", resource.getName());
        result.put("path", resource.getPath());
        result.put("active", resource.isActive());
        result.put("description", resource.getDescription());
        result.put("inheritTeam", resource.isInheritTeam());
        result.put("discoveryFailed", resource.isDiscoveryFailed());
        result.put("prototype", resource.isPrototype());
        result.put("impersonationUser", resource.getImpersonationUser());
        result.put("impersonationGroup", resource.getImpersonationGroup());
        result.put("impersonationPassword", "****");
        result.put("impersonationUseSudo", resource.isImpersonationSudo());
        result.put("impersonationForce", resource.isImpersonationForce());
        // Resources with a parent are subresources unless a more specific type applies
        if (resource.getParent() != null) {
            result.put("type", "subresource");
        }
        // Runs after the subresource check and overwrites its "type" because JSONObject.put
        // replaces the key. Priority is agent, then agent pool, then component tag, then
        // subresource; for example a resource with a parent and an agent reports "agent". A
        // top-level resource with none of these has no "type" key at all.
        if (resource.getAgent() != null) {
            result.put("type", "agent");
        }
        else if (resource.getAgentPool() != null) {
            result.put("type", "agent pool");
        }
        else if (resource.getComponentTag() != null) {
            result.put("type", "ComponentTag");
        }
        // The "status" key appears only when resolveAgent finds an agent; "hasAgent" below is
        // written in every case.
        Agent agent = resource.resolveAgent();
        if (agent != null) {
            result.put("status", agent.getAgentStatus());
        }
        result.put("hasAgent", resource.hasAgent());

        // Tags are rendered through a fresh TagResource from getTagResource, in BASIC form.
        result.put("tags", getTagResource().toJSON(resource.getTags(), JSONOutputType.BASIC));

        return result;
    }

    /**
     * Adds the resource's references (parent, agent, agent pool, template, component tag) in short
     * form, plus role data when the resource has a role.
     */
    @Override
    protected JSONObject getLinkedJSON(Resource resource) throws Exception {
            JSONObject result = new JSONObject();
            result.put("parent", toJSON(resource.getParent(), JSONOutputType.BASIC));
            result.put("agent", agentResource.getBasicJSONWithoutTags(resource.getAgent()));
            result.put("agentPool", agentPoolResource.toJSON(resource.getAgentPool(),
                    JSONOutputType.BASIC));
            result.put("resourceTemplate",
                getResourceTemplateResource().toJSON(resource.getResourceTemplate(),
                    JSONOutputType.BASIC));
            result.put("componentTag", getTagResource().toJSON(resource.getComponentTag(),
                        JSONOutputType.BASIC));

            ResourceRole role = resource.getRole();

            if (role != null) {
                // roleJson is stored in result first and filled further below; since the JSON
                // object is held by reference, the later "allowedParentResourceRoles" entry still
                // shows up in the output.
                JSONObject roleJson = ResourceRoleResource.getInstance().toJSON(role);
                result.put("role", roleJson);
                JSONArray allowedParentResourceRoles = new JSONArray();
                ResourceRole.ResourceRoleSpecialType specialType = role.getSpecialType();
                // Allowed parent roles are listed only for roles whose special type is none of
                // agent placeholder, component and dynamic group; a role with no special type
                // takes this branch.
                if (specialType != ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER
                        && specialType != ResourceRole.ResourceRoleSpecialType.COMPONENT
                        && specialType != ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP) {
                    List<AllowedParentRoleMapping> mappings = role.getAllowedParentResourceRoles();
                    for (AllowedParentRoleMapping mapping : mappings) {
                        // Each allowed parent role is rendered with the mapping's folder name and
                        // allowed name added alongside it.
                        JSONObject obj = new ResourceRoleResource().toJSON(mapping.getAllowedParent());
                        obj.put("folder", mapping.getFoldername());
                        obj.put("allowedName", mapping.getAllowedName());
                        allowedParentResourceRoles.put(obj);
                    }
                    roleJson.put("allowedParentResourceRoles", allowedParentResourceRoles);
                }
                // Commands are only reported for auto-discovery roles and roles with no special
                // type. "autoConfigureCommands" holds every newest undeleted command, and
                // "compareCommands" the AUTO_CONFIGURE subset; for example commands of types
                // AUTO_CONFIGURE and another type give two and one entries. The "compareCommands"
                // key is left out when the subset is empty.
                if (specialType == ResourceRole.ResourceRoleSpecialType.AUTO_DISCOVERY || specialType == null) {
                    List<Command> commands = role.getNewestUndeletedCommands();
                    result.put("autoConfigureCommands", new CommandResource().toJSON(commands));
                    List<Command> compareCommands = new ArrayList<Command>();
                    for (Command command : commands) {
                        if (command.getType().equals(PluginCommandType.AUTO_CONFIGURE)) {
                            compareCommands.add(command);
                        }
                    }
                    if (compareCommands.size() > 0) {
                        result.put("compareCommands", new CommandResource().toJSON(compareCommands));
                    }
                }
            }
        return result;
    }

    /**
     * Picks the permission source. A resource made from a template, or from a template that
     * belongs to an application, gets action flags from its resource type; any other resource uses
     * the superclass's security JSON.
     */
    @Override
    public JSONObject getSecurityJSON(Resource target) throws Exception {
        UDSecured alternateSecured = null;

        ResourceTemplate resourceTemplate = target.getResourceTemplate();
        // The application is preferred over the template when both are present, but further down
        // only the fact that one was found matters; the permission values are always read from the
        // target resource itself.
        if (resourceTemplate != null) {
            if (resourceTemplate.getApplication() != null) {
                alternateSecured = resourceTemplate.getApplication();
            }
            else {
                alternateSecured = resourceTemplate;
            }
        }

        JSONObject result;
        if (alternateSecured != null) {
            // The class-level write and read actions for Resource are looked up so that matching
            // type actions are also reported under the fixed keys "write" and "read".
            Action writeAction = SecuritySchemaHelper.getInstance().getWriteActionForSecuredClass(Resource.class);
            Action readAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Resource.class);
            JSONObject securityJson = new JSONObject();
            // A resource that comes from a template or blueprint takes its permissions from the
            // resource type's actions. When the type defines them, "write" and "read" report
            // whether the user holds those actions on the resource.
            for (Action action : target.getResourceType().getActions()) {
                // Each action of the resource type is written under its own name; for example, if
                // the type's write action is named "Edit", the output holds both "Edit" and
                // "write" with the same value.
                securityJson.put(action.getName(), target.hasAction(action));
                if (action.equals(writeAction)) {
                    securityJson.put("write", target.hasAction(action));
                }
                else if (action.equals(readAction)) {
                    securityJson.put("read", target.hasAction(action));
                }
            }
            // Wraps the flags as {"security": {...}}.
            result = new JSONObject().put("security", securityJson);
        }
        else {
            result = super.getSecurityJSON(target);
        }

        return result;
    }

    /**
     * Adds the property sheet and its definition, role properties, the parent's role, prototype
     * iterations and extended security.
     */
    @Override
    protected JSONObject getExtendedJSON(Resource resource) throws Exception {
        JSONObject result = new JSONObject();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(resource.getPropSheet()));
        PropSheetDef propSheetDef = resource.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef));

        ResourceRole role = resource.getRole();
        PropSheetGroup propSheetGroup = resource.getPropSheetGroup();

        if (role != null) {
            // put role-related props
            JSONObject roleProperties = new JSONObject();
            // Role properties are keyed by prop def name and take getSafePropValue values. When
            // the resource's sheet group holds no sheet for the role's definition,
            // "roleProperties" is still written as an empty object.
            List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
            PropSheet propSheet = propSheetGroup.getPropSheet(role.getPropSheetDef());
            if (propSheet != null) {
                for (PropDef propDef : propDefList) {
                    roleProperties.put(propDef.getName(),
                            propSheet.getSafePropValue(propDef.getName()));
                }
            }
            result.put("roleProperties", roleProperties);
        }

        Resource parent = resource.getParent();
        // Add parent role if it exists
        if (parent != null) {
            // The role comes from the parent's getLowestParentRole, and "parentRole" is left out
            // when that returns null.
            ResourceRole parRole = parent.getLowestParentRole();
            if (parRole != null) {
                result.put("parentRole", ResourceRoleResource.getInstance().toJSON(parRole, JSONOutputType.BASIC));

            }
        }

        // The "prototypeIterations" key is only present for prototype resources.
        if (resource.isPrototype()) {
            result.put("prototypeIterations", resource.getPrototypeIterations());
        }
        
        result.put("extendedSecurity", getExtendedSecurityJSON(resource));
        return result;
    }
    
    /**
     * Exports a resource and its subtree as nested JSON. Names and parent names pass through
     * trimToEmpty, so a null becomes "". The fields that updateResource reads back on import are
     * description, componentTag, tags, role, roleProperties, prototype and prototypeIterations;
     * name, path, parentName and children are written for the importing side.
     */
    public JSONObject getRecursiveExportJson(Resource resource, ResourceTemplate template) throws Exception {
        JSONObject resourceObject = new JSONObject();

        resourceObject.put("name", StringUtils.trimToEmpty(resource.getName()));

        exportTag(resource, resourceObject);


        resourceObject.put("path", resource.getPath());
        resourceObject.put("description", resource.getDescription());
        resourceObject.put("parentName", StringUtils.trimToEmpty(resource.getParentName()));

        if (resource.getRole() != null) {
            resourceObject.put("role", resource.getRole().getName());
            // Role properties use the EXPORT form of the role's property sheet, and are only
            // written when the resource has a role.
            PropSheet roleProperties = resource.getPropertiesForRole();
            resourceObject.put("roleProperties", PropSheetResource.getInstance().toJSON(roleProperties, JSONOutputType.EXPORT));
        }

        // Ordinary tags go out in BASIC form while the component tag (in exportTag) uses EXPORT
        // form.
        resourceObject.put("tags", new TagResource().toJSON(resource.getTags(), JSONOutputType.BASIC));

        exportPrototypeProperties(resource, resourceObject);

        JSONArray childrenJson = new JSONArray();
        // Only get children that have the same template.
        for (Resource child : resource.getChildren(template)) {
            // Depth-first recursion with the same template, so each child's whole subtree is
            // nested in its "children" array; a leaf ends with an empty array.
            JSONObject childJson = getRecursiveExportJson(child, template);
            childrenJson.put(childJson);
        }
        resourceObject.put("children", childrenJson);
        return resourceObject;
    }

    /**
     * Always writes the "prototype" flag, and writes iterations only for prototypes, matching
     * setPrototypeProperties, which reads iterations only when the flag is true.
     */
    private void exportPrototypeProperties(Resource resource, JSONObject resourceObject) throws JSONException {
        boolean isPrototype = resource.isPrototype();
        resourceObject.put("prototype", isPrototype);
        if (isPrototype) {
            resourceObject.put("prototypeIterations", resource.getPrototypeIterations());
        }
    }

    /**
     * Leaves out "componentTag" when there is none; importComponentTag then skips the tag on
     * import.
     */
    private void exportTag(Resource resource, JSONObject resourceObject) throws Exception, JSONException {
        if (resource.getComponentTag() != null) {
            JSONObject tagObject = getTagResource().toJSON(resource.getComponentTag(), JSONOutputType.EXPORT);
            resourceObject.put("componentTag", tagObject);
        }
    }

    /**
     * Returns a new ResourceTemplateResource on each call.
     */
    private ResourceTemplateResource getResourceTemplateResource() {
        return new ResourceTemplateResource();
    }

    // Gets the parents of the resource and their parents etc.
    protected JSONObject getFullParentJSON(Resource resource) throws Exception {
        JSONObject result = toJSON(resource, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY);
        if (resource.getParent() != null) {
            result.put("parent", getFullParentJSON(resource.getParent()));
        }
        return result;
    }

    @Override
    public Resource restore(Object id) {
        if (id instanceof UUID) {
            Resource result = getResourceFactory().getResourceForId((UUID)id);
            return result;
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * Used to get the top level resource list
     *
     * @param request
     * @return
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResources(@Context HttpServletRequest request) throws Exception {
        DeployTableFilter<Resource> filter = new DeployTableFilter<Resource>(uriInfo,
                request, Resource.class);

        // The raw value is passed to the LIKE filter as is; an empty or absent "path" adds no
        // filter.
        String pathQueryParam = uriInfo.getQueryParameters().getFirst("path");
        if (!StringUtil.isEmpty(pathQueryParam)) {
            filter.addFilter("path", QueryFilter.FilterType.LIKE, pathQueryParam);
        }
        if (StringUtils.isEmpty(filter.getOrderField())) {
            filter.setOrderField("path");
        }

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }


    /**
     * Path search
     * @param filterString The string to filter results by
     * @return a JSONArray of resources.
     * @throws Exception
     * @deprecated
     */
    @Deprecated
    @GET
    @Path("/path")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getActiveResourcesWithAgentByPath(@QueryParam("name") String filterString) throws Exception {
        ResourceFactory dbFactory = getResourceFactory();
        List<Resource> resources;

        if (filterString == null) {
            resources = dbFactory.getAllResources();
        }
        else {
            // fix for matching file wildcards
            filterString = filterString.replace("\\*", "*");

            // SQL wildcard is '%'
            filterString = filterString.replace('*', '%');

            // auto-append trailing wildcard if no wildcard is present at end of
            // filter string
            if (!filterString.endsWith("%")) {
                filterString += "%";
            }
            // auto-append starting wildcard if no wildcard is present at start
            // of filter string and starts with something other than  a slash
            if (!filterString.startsWith("%") && !filterString.startsWith("/")){
                filterString = "%" + filterString;
            }

            // The pattern goes to the factory as built here, without further escaping, so "%" and
            // any other LIKE wildcard in the input act as wildcards.
            resources = dbFactory.getResourcesLikePathUnescaped(filterString);
        }

        // Filter down to resources that are capable of containing components,
        // since manual components can only be created on agents.
        for (Resource res : new ArrayList<Resource>(resources)) {
            Agent agent = res.resolveAgent();
            if (agent == null) {
                resources.remove(res);
            }
        }

        JSONArray result = toJSON(resources, JSONOutputType.BASIC);
        return result;
    }

    /**
     * Used to get a resource tree of all top-level resources
     *
     * @param orderField the field to sort by
     * @param sortType the sorting order, ASC or DESC
     * @param filterFields the fields used in filtering. If this is null or empty, filtering will not be done. Use
     * POST for this function.
     * @param uriInfo
     * @param request
     * @return JSON Object containing the resource tree, top-level resources with children nested
     * @throws Exception
     */
    @POST
    @Path("/tree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceTree(@QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context UriInfo uriInfo,
            @Context HttpServletRequest request,
            String jsonString) throws Exception {

        return getResourceTree(orderField, sortType, filterFields, uriInfo, request, jsonString, null);
    }


    /**
     * Builds the tree in one of three modes: filter hits with their ancestors, the expanded nodes
     * plus every top-level resource and their upper generations, or just the template's root
     * resource. The result is {"records": [...]} sorted by orderField and sortType. The thread's
     * user is saved first and restored in the finally block.
     */
    public JSONObject getResourceTree(String orderField, String sortType, List<String> filterFields,
            UriInfo uriInfo, HttpServletRequest request,
            String jsonString, ResourceTemplate resourceTemplate) throws Exception {
        JSONObject json = new JSONObject(jsonString);
        List<Resource> viewableResources = new ArrayList<Resource>();
        Set<Resource> matchesFilters = new HashSet<>();
        // Filtering is on when any filterFields value is given; the filter values themselves are
        // read from the request by DeployTableFilter.
        boolean filtering = filterFields != null && !filterFields.isEmpty();
        SecurityUser user = UserLookup.getUser();
        try {

            // if user has reads on a template, give the system user,
            // to make sure the download resources functionality
            // gets all of them, and correctly sets the hasChildren values
            if (resourceTemplate != null && resourceTemplate.hasRead()) {
                UserLookup.setUser(UserLookup.getSystemUser());
            }
            // Only the direct hits go into matchesFilters, so formResourceTree marks those with
            // "matchesFilters" and not the ancestors that fillInParents adds to show their place
            // in the tree.
            if (filtering) {
                viewableResources.addAll(getFilteredResources(request, uriInfo, null, resourceTemplate));
                matchesFilters.addAll(viewableResources);
                fillInParents(viewableResources);
            }
            else if (resourceTemplate == null) {
                // Top-level resources are added only when missing so that a top-level node that
                // was also expanded appears once; fillInUpperGenerations then adds each ancestor
                // and all its children, so the siblings of expanded nodes also show up.
                viewableResources.addAll(getResourcesForExpandedIdJson(json));
                for (Resource topLevel : getResourceFactory().getTopLevelResources()) {
                    if (!viewableResources.contains(topLevel)) {
                        viewableResources.add(topLevel);
                    }
                }
                viewableResources = fillInUpperGenerations(viewableResources, null);
            }
            else {
                // For a template, only its root resource is listed; the "hasChildren" flag that
                // formResourceTree adds says whether it can be expanded.
                viewableResources.add(resourceTemplate.getResource());
            }

            // noPath is false here, so every root entry gets "isRoot": true.
            JSONArray resourceTree = formResourceTree(viewableResources, false, null, matchesFilters,
                    null, resourceTemplate, false);
            resourceTree = sortResourceTree(resourceTree, orderField, sortType);
            JSONObject result = new JSONObject().put("records", resourceTree);
            return result;
        }
        finally {
            UserLookup.setUser(user);
        }
    }

    /**
     * Imports a top-level resource that belongs to no template.
     */
    public Resource importResource(JSONObject resourceObject) throws Exception {
        return importResourceForTemplate(resourceObject, null, null);
    }

    /**
     * Creates the security resource first, because createResource needs it, then the resource with
     * the name check on, under the given parent and template, and finally copies the remaining
     * JSON fields onto it through updateResource.
     */
    public Resource importResourceForTemplate(JSONObject resourceJSON, ResourceTemplate resourceTemplate,
            Resource parent) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(resourceJSON, "name");
        SecurityResource securityResource = getResourceFactory().createResourceForSecured(
                Resource.class, name);
        Resource resource = getResourceFactory().createResource(name, parent, resourceTemplate,
                securityResource, false);
        updateResource(resourceJSON, resource);
        return resource;
    }

    /**
     * Each step changes the resource only when its key is present in the JSON, so a partial object
     * leaves the other fields as they are. Tags are only added; none already on the resource are
     * removed.
     */
    public Resource updateResource(JSONObject resourceJSON, Resource resource) throws Exception {
        importDescription(resourceJSON, resource);
        importComponentTag(resourceJSON, resource);
        importTags(resourceJSON, resource);
        importResourceRole(resourceJSON, resource);
        setPrototypeProperties(resourceJSON, resource);
        return resource;
    }

    /**
     * A missing "description" keeps the current text rather than clearing it.
     */
    private void importDescription(JSONObject resourceJSON, Resource resource) {
        String description = JSONUtilities.getStringFromJsonObject(resourceJSON, "description");
        if (description != null) {
            resource.setDescription(description);
        }
    }

    /**
     * Iterations are applied only when "prototype" is true and "prototypeIterations" is given;
     * "prototype": false turns the flag off and leaves the stored iterations untouched.
     */
    private void setPrototypeProperties(JSONObject resourceObject, Resource resource) {
        Boolean prototype = JSONUtilities.getBooleanFromJsonObject(resourceObject, "prototype");
        if (prototype != null) {
            resource.setPrototype(prototype);
            String prototypeIterations = JSONUtilities.getStringFromJsonObject(resourceObject, "prototypeIterations");
            if (prototype && prototypeIterations != null) {
                resource.setPrototypeIterations(prototypeIterations);
            }
        }
    }

    /**
     * Looks up the role by name and fails with a translatable error naming it when the lookup
     * returns null. The role is set with an empty property map, then any "roleProperties" are
     * imported into the role's property sheet on the resource.
     */
    private void importResourceRole(JSONObject resourceObject, Resource resource)
            throws Exception {
        String roleName = JSONUtilities.getStringFromJsonObject(resourceObject, "role");
        if (roleName != null) {
            ResourceRole role = getResourceFactory().getResourceRoleForName(roleName, false);
            if (role == null) {
                throw new TranslatableException("Resource Role from component or plugin with name %s does not exist or is "
                        + "ghosted.", roleName);
            }
            resource.setResourceRole(role, new HashMap<String, String>());
            JSONObject rolePropertiesJson = JSONUtilities.getJsonObjectFromJsonObject(resourceObject, "roleProperties");
            if (rolePropertiesJson != null) {
                PropSheet roleProperties = resource.getPropertiesForRole();
                PropSheetResource.getInstance().importPropSheet(roleProperties, rolePropertiesJson);
            }
        }
    }

    /**
     * The tag JSON is handed to TagResource.importTag, and the Tag it returns becomes the
     * component tag.
     */
    private void importComponentTag(JSONObject resourceObject, Resource resource) throws JSONException {
        JSONObject tagJSON =  JSONUtilities.getJsonObjectFromJsonObject(resourceObject, "componentTag");
        if (tagJSON != null) {
            Tag tag = getTagResource().importTag(tagJSON);
            resource.setComponentTag(tag);
        }
    }

    /**
     * Each element of "tags" goes through importTag and is added to the resource; an absent or
     * empty array adds nothing.
     */
    private void importTags(JSONObject resourceObject, Resource resource) throws JSONException {
        JSONArray tagsArray = JSONUtilities.getJsonArrayFromJsonObject(resourceObject, "tags");
        if (tagsArray != null) {
            if (tagsArray.length() > 0) {
                for (int i = 0; i < tagsArray.length(); i++) {
                    JSONObject tagJson = tagsArray.getJSONObject(i);
                    resource.addTag(getTagResource().importTag(tagJson));
                }
            }
        }
    }

    /**
     * Turns the UI's "expandedNodeList" into resources. Each entry is a path of ids whose last 36
     * characters, the length of a UUID string, are the node's own id. With a primary resource,
     * only entries that start with its id chain "rootId/.../primaryId" are kept. For example, with
     * primary P under root R, the entry "R/P/C" (ids) yields C. When the list is missing, the
     * factory is not called and an empty list comes back.
     */
    private List<Resource> getResourcesForExpandedIdJson(JSONObject json, Resource primaryResource) throws Exception {
        List<Resource> result = new ArrayList<>();

        // construct path filter, if we're querying within one resource
        String pathFilter = null;
        if (primaryResource != null) {
            // The chain is built from the resource upwards, prepending each ancestor's id, so it
            // ends with the primary resource's own id.
            pathFilter = primaryResource.getId().toString();
            Resource parent = primaryResource.getParent();
            while (parent != null) {
                pathFilter = parent.getId().toString() + "/" + pathFilter;
                parent = parent.getParent();
            }
        }
        JSONArray openResources =
            json.optJSONArray("expandedNodeList");
        List<UUID> resourceIds = new ArrayList<>();
        if (openResources != null) {
            for (int i = 0; i < openResources.length(); i++) {
                String openResourcePath = openResources.getString(i);
                // If we're not querying inside a resource, or if we are and
                // the current resource is within that group, add it to the list.
                if (pathFilter == null || (pathFilter != null && openResourcePath.startsWith(pathFilter))) {
                    // An entry shorter than 36 characters throws StringIndexOutOfBoundsException,
                    // and a tail that is not a UUID throws IllegalArgumentException.
                    UUID resourceId = UUID.fromString(
                            openResourcePath.substring(openResourcePath.length() - 36));
                    resourceIds.add(resourceId);
                }
            }
            // Only the resources the factory reports as viewable are returned, so a listed id can
            // drop out.
            result = getResourceFactory().getViewableResourcesForExpandedIds(resourceIds);
        }

        return result;
    }

    /**
     * Takes every expanded node, with no path restriction.
     */
    private List<Resource> getResourcesForExpandedIdJson(JSONObject json) throws Exception {
        return getResourcesForExpandedIdJson(json, null);
    }

    /**
     * Return a list of filtered resources, not including parents
     * @param request
     * @param uriInfo
     * @param primaryResource The resource to get recursive children of. May be null.
     * @param resourceTemplate
     * @return
     */
    protected List<Resource> getFilteredResources(HttpServletRequest request, UriInfo uriInfo,
            Resource primaryResource, ResourceTemplate resourceTemplate) {
        DeployTableFilter<Resource> filter = new DeployTableFilter<Resource>(uriInfo,
                request, Resource.class);

        Criteria criteria = filter.createCriteria();

        // need to create a subquery to execute the filter
        QueryFilter.Filter versionFilter = filter.getFilter("version");
        // A "version" filter is not a column of Resource, so it is turned into a subquery: version
        // names to version ids, then inventory entries with those versions to resource ids, and
        // finally the resource id must be in that set. Only the first value of the filter is used,
        // and the filter is then removed from the table filter.
        if (versionFilter != null) {
            // create a criteria for versions first
            DetachedCriteria versionCriteria = DetachedCriteria.forClass(Version.class);
            versionCriteria.add(Restrictions.eq("name", versionFilter.getValues().get(0)));
            versionCriteria.setProjection(Property.forName("id"));

            DetachedCriteria resInvCriteria = DetachedCriteria.forClass(ResourceInventoryEntry.class);
            resInvCriteria.add(Property.forName("versionId").in(versionCriteria));
            resInvCriteria.setProjection(Property.forName("resourceId"));


            criteria.add(Property.forName("id").in(resInvCriteria));

            filter.removeFilter("version");
        }


        if (primaryResource != null) {
            // MatchMode.START gives "path LIKE 'primaryPath%'", which takes in the primary
            // resource itself as well as its descendants.
            criteria.add(Restrictions.like("path", primaryResource.getPath(), MatchMode.START));
        }

        // Only active resources are returned. Without a template, resources that belong to any
        // template are left out; with one, resources of that template or of any of its ancestor
        // templates are kept.
        criteria.add(Restrictions.eq("active", Boolean.TRUE));
        if (resourceTemplate == null) {
            criteria.add(Restrictions.isNull("resourceTemplate"));
        }
        else {
            criteria.add(
                    Restrictions.in("resourceTemplate",
                            resourceTemplate.getAllAncestorTemplatesAndSelf()));
        }

        QueryResult<Resource> result = filter.getResult(criteria);
        return result.getResults();
    }

    /**
     * sort the passed JSON array of resources by the given field and sort type.
     *
     * @param resourceTree
     * @param orderField
     * @param sortType
     * @return
     * @throws JSONException
     */
    protected JSONArray sortResourceTree(JSONArray resourceTree, String orderField, String sortType) throws JSONException {
        if (orderField == null) {
            orderField = "name";
        }
        if (sortType == null) {
            sortType = "asc";
        }

        Comparator<JSONObject> comparator = new JSONUtilities.JSONObjectStringComparator(orderField);
        if (sortType.equalsIgnoreCase("desc")) {
            comparator = Collections.reverseOrder(comparator);
        }
        List<JSONObject> resourceList = JSONUtilities.convertJSONArrayToList(resourceTree);
        Collections.sort(resourceList, comparator);

        for (JSONObject resource : resourceList) {
            JSONArray children = resource.optJSONArray("children");
            if (children != null) {
                resource.put("children", sortResourceTree(children, orderField, sortType));
            }
        }

        JSONArray result = new JSONArray(resourceList);
        return result;
    }

    @POST
    @Path("/creatableFolderTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCreatableResourceFolders() throws Exception {
        List<Resource> resources = getResourceFactory().getTopLevelWritableResourceGroups();
        JSONArray tree = formResourceTree(resources, false);
        JSONObject result = new JSONObject().put("records", tree);
        return result;
    }

    @GET
    @Path("/creatableFolderTreeChildren/{resourceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCreatableResourceFoldersChildren(
            @PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType) throws Exception {
        JSONArray result = new JSONArray();
        Resource resource = resourceParam.getValue();
        List<Resource> children =
                getResourceFactory().getNonAgentAndComponentChildrenWithReadAndWrite(resource);
        Map<UUID, Boolean> resourcesChildrenData =
                getResourceFactory().getResourcesChildrenData(children, null, true);
        for (Resource res : children) {
            JSONObject resourceJson = toJSON(res, JSONOutputType.BASIC);
            resourceJson.put("hasChildren", resourcesChildrenData.get(res.getId()));
            result.put(resourceJson);
        }
        if (!StringUtils.isEmpty(orderField)) {
            result = sortResourceTree(result, orderField, sortType);
        }
        return result;
    }

    /**
     * Shortcut with no role data, no filter marks, no highest resource, no template and full
     * security computation.
     */
    public JSONArray formResourceTree(List<Resource> resourceList, boolean noPath) throws Exception {
        return formResourceTree(resourceList, noPath, null, null, null, null, false);
    }

    // This is used to be able to provide the tree traversal for root resources.
    public JSONArray formResourceTree(List<Resource> resourceList,
            boolean noPath,
            Map<String, JSONArray> resourceRoleJson,
            Set<Resource> matchesFilters,
            Resource highestLevelResource,
            ResourceTemplate resourceTemplate,
            boolean onlyUpdateSecurity) throws Exception {

        // remove duplicate resources
        Set<Resource> resourcesWithoutDuplicates = new LinkedHashSet<>(resourceList);
        resourceList = new ArrayList<>(resourcesWithoutDuplicates);

        // Get Inventory for it all
        List<String> resourceIdsWithInventory = new ArrayList<>();
        for (Resource resource : resourceList) {
            ResourceRole resRole = resource.getRole();
            if (resRole != null) {
                ResourceRole.ResourceRoleSpecialType specType = resRole.getSpecialType();
                if (specType != null && specType == ResourceRole.ResourceRoleSpecialType.COMPONENT) {
                    resourceIdsWithInventory.add(resource.getId().toString());
                }
            }
        }
        List<ResourceInventoryEntry> inventoryList =
            getDeployInventoryFactory().
                getResourceEntriesForResources(resourceIdsWithInventory);

        // Security is worked out once for the whole list before any toJSON call.
        // onlyUpdateSecurity picks updateBatchBasicSettingsSecurity instead of
        // computeBatchSecurity, and an empty list skips both.
        if (!resourceList.isEmpty()) {
            // perform the security lookups
            if (onlyUpdateSecurity) {
                updateBatchBasicSettingsSecurity(Resource.class, resourceList);
            }
            else {
                computeBatchSecurity(Resource.class, resourceList);
            }
        }

        JSONArray result = new JSONArray();
        Map<Resource, JSONObject> jsonMap = new HashMap<>();
        Map<Resource, JSONArray> childrenMap = new HashMap<>();
        // One batch call supplies the "hasChildren" flag for every resource, keyed by id and
        // limited by the template when one is given.
        Map<UUID, Boolean> resourcesChildrenData =
                getResourceFactory().getResourcesChildrenData(resourceList, resourceTemplate);
        for (Resource resource : resourceList) {
            JSONObject object = toJSON(resource, JSONOutputType.BASIC, JSONOutputType.LINKED,
                    JSONOutputType.SECURITY);

            // Add parent role if this is in the list directly, this is for the roles tab
            if (resource.equals(highestLevelResource)) {
                object.put("parentRole", ResourceRoleResource.getInstance().toJSON(resource.getLowestParentRole(), JSONOutputType.BASIC));
            }

            // add vital information based on the resolved security resource id
            JSONObject resourceObject = new JSONObject();
            resourceObject.put("id", resource.getSecurityResourceId());
            object.put("resource", resourceObject);

            // When role JSON is given, each resource gets the array stored under its security
            // resource id.
            if (resourceRoleJson != null) {
                JSONArray roles = resourceRoleJson.get(resource.getSecurityResourceId());
                object.put("resourceRoles", roles);
            }

            if (inventoryList != null) {
                JSONArray versionArray = new JSONArray();

                // Matched inventory entries are removed from the shared list, so each entry is
                // used once and later resources scan fewer entries. Every resource then gets a
                // "versions" array, empty when nothing matched, because the list from the factory
                // is checked only for null.
                for (Iterator<ResourceInventoryEntry> inventoryIterator = inventoryList.iterator(); inventoryIterator.hasNext();) {
                    ResourceInventoryEntry latestEntry = inventoryIterator.next();
                    UUID latestEntryId = latestEntry.getResourceUuid();
                    UUID resourceId = resource.getId();
                    if (latestEntryId.equals(resourceId)) {
                        // The version is loaded as the system user, so the lookup does not depend
                        // on the caller's rights, and the caller is restored in finally even if
                        // the lookup throws.
                        SecurityUser user = UserLookup.getUser();
                        UserLookup.setUser(UserLookup.getSystemUser());
                        try {
                            Version version =
                                 getVersionFactory().getVersionForId(latestEntry.getVersionUuid());
                            versionArray.put(VersionResource.getInstance().
                                    toJSON(version, JSONOutputType.BASIC));
                        }
                        finally {
                            UserLookup.setUser(user);
                        }
                        inventoryIterator.remove();
                    }
                }
                object.put("versions", versionArray);
            }

            object.put("hasChildren", resourcesChildrenData.get(resource.getId()));
            if (matchesFilters != null && matchesFilters.contains(resource)) {
                object.put("matchesFilters", true);
            }
            jsonMap.put(resource, object);

            // add the top-level resources to the result
            if (resource.getParent() == null) {
                result.put(object);
                if (!noPath){
                    object.put("isRoot", true);
                }
            }
            else if (!resourceList.contains(resource.getParent())) {
                // this is needed for when a resource has a parent that
                // won't be included in the list, generally from sparse
                // population from UI Search
                object.put("parent", getFullParentJSON(resource.getParent()));
                if (!noPath){
                    object.put("isRoot", true);
                }
                result.put(object);
            }
        }

        // this second loop sets up the child links in the tree
        for (Resource resource : resourceList) {
            if (resource.getParent() != null) {
                JSONArray array = childrenMap.get(resource.getParent());
                if (array == null) {
                    array = new JSONArray();
                    childrenMap.put(resource.getParent(), array);
                }
                array.put(jsonMap.get(resource));
            }
        }

        // this third loop sets up the arrays of elements in the tree
        for (Resource resource : resourceList) {
            JSONArray array = childrenMap.get(resource);
            jsonMap.get(resource).put("children", array);
        }

        return result;
    }

    /**
     * Adds, for each resource, every ancestor together with all that ancestor's children, stopping
     * after highestLevelResource, which is itself added with its children. For C at A/B/C with no
     * limit, this adds B, B's children, A and A's children. The touched set makes sure each
     * ancestor's children are fetched once. The result is built from a HashSet, so the input order
     * is lost.
     */
    public List<Resource> fillInUpperGenerations(List<Resource> resourceList, Resource highestLevelResource) {
        // Go through the parents chain for each element and add their children
        Set<Resource> touchedResources = new HashSet<>();
        Set<Resource> resourceSet = new HashSet<>(resourceList);
        for (Resource resource : resourceList) {
            Resource parent = resource.getParent();
            while (parent != null) {
                if (!touchedResources.contains(parent)) {
                    // Get all the children of the parents for the Resources tab,
                    // This is used as the cached version of the tree
                    resourceSet.addAll(parent.getChildren());
                    // Add the parent to the set as well
                    resourceSet.add(parent);
                    touchedResources.add(parent);
                }
                if (parent.equals(highestLevelResource)) {
                    break;
                }
                parent = parent.getParent();
            }
        }
        return new ArrayList<>(resourceSet);
    }

    /**
     *Fill in the parents for all the resources.
     *
     * @param resourceList The resource list to fill in the parents.
     * @param highestLevelResource The highest level resource.
     */
    public void fillInParents(List<Resource> resourceList, Resource highestLevelResource) {
        List<Resource> parentsToAdd = new ArrayList<>();
        for (Resource resource : resourceList) {
            Resource parent = resource.getParent();
            // The walk tests the original list, not parentsToAdd, so it keeps climbing past
            // ancestors already collected from an earlier chain; the contains test only keeps them
            // from being added twice.
            while (parent != null && !resourceList.contains(parent)) {
                if (!parentsToAdd.contains(parent)) {
                    if (parent.equals(highestLevelResource)) {
                        break;
                    }
                    parentsToAdd.add(parent);
                }
                parent = parent.getParent();
            }
        }

        resourceList.addAll(parentsToAdd);
    }

    /**
     * Fill in the parents for a resource list.
     *
     * @param resourceList The resource list to fill the parents in.
     */
    public void fillInParents(List<Resource> resourceList) {
        fillInParents(resourceList, null);
    }

    @GET
    @Path("/{resourceId}/descendantsCount")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDescendantCount(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        JSONObject totalChildren = new JSONObject();
        Resource resource = resourceParam.getValue();
        Integer totalDescendants = getResourceFactory().getDirectDescendantsCount(resource);
        totalChildren.put("numberOfDescendantsTotal", totalDescendants);
        return totalChildren;
    }

    /**
     * used to get the child resource groups for the given resource
     *
     * @param resourceParam
     * @param orderField
     * @param sortType
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{resourceId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceResources(@PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType) throws Exception {

        Resource resource = resourceParam.getValue();

        List<Resource> children = resource.getChildren();

        JSONArray result = formResourceTree(children, true);

        if (!StringUtils.isEmpty(orderField)) {
            result = sortResourceTree(result, orderField, sortType);
        }
        return result;
    }

    @POST
    @Path("/{resourceId}/resourcesTreeFull")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceResourcesTreeFull(@PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            String jsonString) throws Exception {
        Resource resource = resourceParam.getValue();
        JSONObject json = new JSONObject(jsonString);

        List<Resource> viewableResources = new ArrayList<Resource>();
        Set<Resource> matchesFilters = new HashSet<>();
        boolean filtering = filterFields != null && !filterFields.isEmpty();
        if (filtering) {
            // The filter uses the resource's own template, so hits come only from that template or
            // its ancestor templates, or only from non-template resources when it has none.
            viewableResources.addAll(getFilteredResources(request, uriInfo, resource, resource.getResourceTemplate()));
            matchesFilters.addAll(viewableResources);
            fillInParents(viewableResources, resource);
        }
        else {
            viewableResources.addAll(getResourcesForExpandedIdJson(json, resource));
            viewableResources = getRecursiveChildren(resource);
            viewableResources = fillInUpperGenerations(viewableResources, resource);
        }
        JSONArray resourceTree = formResourceTree(viewableResources, true, null, matchesFilters, resource, null, false);
        resourceTree = sortResourceTree(resourceTree, orderField, sortType);

        return new JSONObject().put("records", resourceTree);
    }

    /**
     * Collects the resource and all its descendants depth first. Each recursive result starts with
     * the child itself, so a child can appear twice in the list; formResourceTree drops the
     * repeats.
     */
    private List<Resource> getRecursiveChildren(Resource resource) {
        List<Resource> viewableResources = new ArrayList<>();
        viewableResources.add(resource);
        List<Resource> children = resource.getChildren();
        for (Resource child : children) {
            if (!viewableResources.contains(child)) {
                viewableResources.add(child);
            }
            viewableResources.addAll(getRecursiveChildren(child));
        }
        return viewableResources;
    }

    /**
     * Expanded resourcesTree service, used for when the tree is reloaded to get the new tree.
     * Differs from resources/tree in the fact that it only expands the nodes pass in the expandedNodeList
     *
     * @param resourceParam - the resource to get the tree for
     * @param orderField
     * @param sortType
     * @param filterFields
     * @param uriInfo
     * @param request
     * @param jsonString a JSONObject with the following items
     * {
     *      "expandedNodeList": [grouppath,...,grouppath/agentpath...,grouppath/agentpath/componentpath...]
     * }
     * @return
     * @throws Exception
     */
    @POST
    @Path("/{resourceId}/resourcesTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceResourcesTree(@PathParam("resourceId") ResourceParam resourceParam,
            @QueryParam("orderField") String orderField,
            @QueryParam("sortType") String sortType,
            @QueryParam("filterFields") List<String> filterFields,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            String jsonString) throws Exception {
        Resource resource = resourceParam.getValue();
        JSONObject json = new JSONObject(jsonString);

        List<Resource> viewableResources = new ArrayList<Resource>();
        Set<Resource> matchesFilters = new HashSet<>();
        boolean filtering = filterFields != null && !filterFields.isEmpty();
        if (filtering) {
            viewableResources.addAll(getFilteredResources(request, uriInfo, resource, resource.getResourceTemplate()));
            matchesFilters.addAll(viewableResources);
            fillInParents(viewableResources, resource);
        }
        else {
            viewableResources.addAll(getResourcesForExpandedIdJson(json, resource));
            // The resource's own expanded entry matches its path filter and is dropped here.
            // fillInUpperGenerations adds it back as the parent of its children whenever the list
            // holds any descendant.
            viewableResources.remove(resource);
            List<Resource> children = resource.getChildren();
            for (Resource child : children) {
                if (!viewableResources.contains(child)) {
                    viewableResources.add(child);
                }
            }
            // Stops at the resource, so ancestors above it are not listed; it is added along with
            // all its children.
            viewableResources = fillInUpperGenerations(viewableResources, resource);
        }
        JSONArray resourceTree = formResourceTree(viewableResources, true, null, matchesFilters, resource, null, false);
        resourceTree = sortResourceTree(resourceTree, orderField, sortType);
        JSONObject result = new JSONObject().put("records", resourceTree);
        return result;
    }

    @GET
    @Path("/{resourceId}/roles")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceRoles(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        Resource resource = resourceParam.getValue();
        List<ResourceRole> roleList = new ArrayList<>();
        if (resource.getRole() != null) {
            roleList.add(resource.getRole());
        }
        return ResourceRoleResource.getInstance().toJSON(roleList, JSONOutputType.ALL);
    }

    @POST
    @Path("/{resourceId}/role/{resourceRole}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject setResourceRole(@PathParam("resourceId") ResourceParam resourceParam,
                               @PathParam("resourceRole") ResourceRoleParam roleParam,
                               InputStream inStream) throws Exception {
        Resource resource = resourceParam.getValue();
        ResourceRole role = roleParam.getValue();
        Map<String, String> propsMap = new HashMap<>();
        JSONObject object = new JSONObject(IO.readText(inStream));
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = JSONUtilities.getStringFromJsonObject(object, key);
            propsMap.put(key, value);
        }
        resource.setResourceRole(role, propsMap);
        return getInstance().toJSON(resource, JSONOutputType.ALL);
    }

    @GET
    @Path("/{resourceId}/propertiesForRole/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourcePropertiesForRole(
            @PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("roleId") ResourceRoleParam resourceRoleParam) throws Exception {
        Resource resource = resourceParam.getValue();
        ResourceRole role = resourceRoleParam.getValue();
        List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
        JSONArray result = new JSONArray();
        PropSheet propSheet = resource.getPropSheetGroup().getPropSheet(role.getPropSheetDef());
        for (PropDef propDef : propDefList) {
            JSONObject entry = new JSONObject();
            entry.put("propDef", PropDefResource.getInstance().toJSON(propDef));
            if (propSheet != null) {

                PropValue propValue = propSheet.getPropValueObject(propDef.getName());
                entry.put("propValue", PropValueResource.getInstance().toJSON(propValue, JSONOutputType.ALL));
            }
            result.put(entry);
        }
        return result;
    }

    /**
     * get a top-level resource, fully populated and ready for display on a form
     *
     * @param resourceParam the resource to get
     * @return a JSON representation of the resource
     * @throws Exception
     */
    @GET
    @Path("/{resourceId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResource(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        Resource resource = resourceParam.getValue();
        return toJSON(resource, JSONOutputType.ALL);
    }

    /**
     *
     * @param resourceParam the resource to return the list of custom props for
     * @return return the list of custom props
     * @throws Exception
     */
    @GET
    @Path("/{resourceId}/customProperties")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCustomPropValues(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();
        JSONArray propertyJsonArray =
            PropSheetResource.getInstance().getPropValues(resource.getPropSheet());
        return JSONUtilities.jsonArrayToResponse(propertyJsonArray);
    }

    @PUT
    @Path("/{resourceId}/saveProperty")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropValue(
            @PathParam("resourceId") ResourceParam resourceParam,
            String input) throws Exception {
        Resource resource = resourceParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        PropSheet group = resource.getPropSheet();
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        PropValue propValue = group.getPropValueObject(name);
        if (propValue == null) {
            PropSheetResource.getInstance().createPropValue(new PropSheetParam(group), submittedJson);
        } else {
            PropSheetResource.getInstance().updatePropValue(new PropSheetParam(group), name, submittedJson);
        }
        return toJSON(resource);
    }

    @DELETE
    @Path("/{resourceId}/deleteProperty/{propertyName:.+}")
    public void deletePropValue(
            @PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("propertyName") String propertyName) throws Exception {
        Resource resource = resourceParam.getValue();
        resource.getPropSheet().setPropValue(propertyName, null);
    }

    @GET
    @Path("/teamInheritence/{parentResource}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamInheritenceForResourceWithParent(
            @PathParam("parentResource") ResourceParam resourceParam) throws Exception {
        JSONArray result = new JSONArray();
        Resource resource = resourceParam.getValue();
        List<ResourceForTeam> teams = new ArrayList<>();
        if (resource != null) {
            teams = SecurityConfiguration.getResourceFactory().getResourceTeamMappings(
                    resource.getSecurityResource());
        }

        for (ResourceForTeam resourceTeam : teams) {
            TeamSpace team = resourceTeam.getTeamSpace();

            if (!team.getId().equals("20000000000000000000000100000000")) {
                JSONObject entry = new JSONObject();
                entry.put("teamId", team.getId());
                entry.put("teamLabel", team.getName());
                SecurityResourceRole tempResourceRole = resourceTeam.getResourceRole();
                if (tempResourceRole != null) {
                    entry.put("resourceRoleLabel", tempResourceRole.getName());
                    entry.put("resourceRoleId", tempResourceRole.getId());
                }
                result.put(entry);
            }
        }

        return result;
    }

    @PUT
    @Path("/{resource}/batch")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray batchSaveResource(@PathParam("resource") ResourceParam resourceParam,
            String input) throws Exception {
        return batchSaveResource(resourceParam, null, input);
    }

    @PUT
    @Path("/{resource}/batch/{resourceTemplate}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray batchSaveResource(@PathParam("resource") ResourceParam resourceParam,
            @PathParam("resourceTemplate") ResourceTemplateParam resourceTemplateParam,
            String input) throws Exception {
        Resource resource = resourceParam.getValue();
        ResourceTemplate resourceTemplate = null;
        if (resourceTemplateParam != null) {
            resourceTemplate = resourceTemplateParam.getValue();
        }
        JSONArray arrayJson = new JSONArray(input);
        List<Resource> results = new ResourceBatchUpdater(resource, arrayJson,
            resourceTemplate).update();
        return toJSON(results, JSONOutputType.BASIC);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveResource(String input) throws Exception{
        JSONObject submittedJson = new JSONObject(input);

        Resource resource = createResourceFromJSON(submittedJson, false, false, null);
        // If we've set the resource to a role on creation we already made default children
        if (resource.getSecurityResource().isNew()) {
            resource.createDefaultChildren();
        }
        resource.applyInheritance();
        
        UDTxManagerLookup.get().getSession().flush();
        
        ResourceSyncService.getInstance().syncResource(resource);
        
        return toJSON(resource, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    /**
     * Reads every field up front, then creates or updates one resource per entry in the parent
     * list. An "existingId" updates that resource, otherwise a new one is created. Only the last
     * resource handled is returned, so with several "parentIds" the earlier ones are not in the
     * return value. roleMap, when given, caches role lookups by name across calls.
     */
    public Resource createResourceFromJSON(JSONObject submittedJson,
            boolean skipNameCheck, boolean skipApplyInheritance,
            Map<String, ResourceRole> roleMap) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        String impersonationUser = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUser");
        String impersonationGroup = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationGroup");
        String impersonationPassword = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationPassword");
        // Boolean.valueOf on a string gives false for null or any text other than "true" in any
        // case, so these two values are never null.
        Boolean impersonationUseSudo = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUseSudo"));
        Boolean impersonationForce = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationForce"));
        // The mask "****" does not count as a password setting. Any other impersonation setting
        // without a user fails; for example a group alone, with no user, throws.
        boolean hasImpersonationSetting = !StringUtil.isEmpty(impersonationGroup)
                || !StringUtil.isEmpty(impersonationUser)
                || (!StringUtil.isEmpty(impersonationPassword) && !impersonationPassword.equals("****"))
                || (impersonationForce != null && impersonationForce)
                || (impersonationUseSudo != null && impersonationUseSudo);

        if (hasImpersonationSetting && StringUtil.isEmpty(impersonationUser)) {
            throw new TranslatableException("Impersonation user must be specified when "
                    + "specifying any other impersonation settings");
        }

        Agent agent = null;
        // Both an agent and an agent pool can be read, but further down only one of them is
        // applied to the resource.
        UUID agentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "agentId");
        if (agentId != null) {
            agent = getAgentFactory().getAgentForId(agentId);
        }

        AgentPool agentPool = null;
        UUID agentPoolId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "agentPoolId");
        if (agentPoolId != null) {
            agentPool = getAgentPoolFactory().getAgentPoolForId(agentPoolId);
        }

        List<Resource> parentList = new ArrayList<Resource>();
        JSONArray parentIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "parentIds");

        // Without "parentIds" exactly one pass runs, under "parentId" or at the top level when
        // that is absent too. With "parentIds", each string is resolved through ResourceParam and
        // gets its own pass.
        if (parentIds == null) {
            Resource parent = null;
            UUID parentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "parentId");

            if (parentId != null) {
                parent = getResourceFactory().getResourceForId(parentId);
            }
            parentList.add(parent);
        }
        else {
            for (int i = 0; i < parentIds.length(); i++) {
                parentList.add(new ResourceParam(parentIds.getString(i)).getValue());
            }
        }

        // Role choice, first match wins: "roleId", then "roleName", then "dynamic" (the dynamic
        // group role), then "agentPlaceholder" (the agent placeholder role). For example, both
        // "roleName" and "dynamic": true give the named role. With a roleMap, each name's lookup
        // result, null included, is cached and reused.
        ResourceRole role = null;
        UUID roleId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "roleId");
        String roleName = JSONUtilities.getStringFromJsonObject(submittedJson, "roleName");
        Boolean dynamic = Boolean.TRUE.equals(
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "dynamic"));
        Boolean agentPlaceholder = Boolean.TRUE.equals(
                JSONUtilities.getBooleanFromJsonObject(submittedJson, "agentPlaceholder"));

        if (roleId != null) {
            role = getResourceFactory().getResourceRoleForId(roleId);
        }
        else if (roleName != null) {
            if (roleMap != null) {
                if (roleMap.containsKey(roleName)) {
                    role = roleMap.get(roleName);
                }
                else {
                    role = getResourceFactory().getResourceRoleForName(roleName, true);
                    roleMap.put(roleName, role);
                }
            }
            else {
                role = getResourceFactory().getResourceRoleForName(roleName, true);
            }
        }
        else if (dynamic != null && dynamic) {
            role = ResourceSyncService.getInstance().getDynamicGroupRole();
        }
        else if (agentPlaceholder) {
            role = ResourceSyncService.getInstance().getAgentPlaceholderRole();
        }

        // An absent "prototype" means false; it is only applied to newly created resources.
        Boolean prototype = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, "prototype"));
        String prototypeIterations = JSONUtilities.getStringFromJsonObject(submittedJson, "prototypeIterations");

        ResourceTemplate resourceTemplate = null;
        UUID resourceTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "resourceTemplateId");
        if (resourceTemplateId != null) {
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForId(resourceTemplateId);
        }

        Tag componentTag = null;
        UUID tagId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentTagId");
        if (tagId != null) {
            componentTag = getTagFactory().getTagForId(tagId);
        }

        Resource resource = null;
        for (Resource parent : parentList) {
            // only allow inheritTeam if the resource has a parent, aka not top level
            Boolean inheritTeam = false;
            if (parent != null) {
                inheritTeam = Boolean.valueOf(
                        JSONUtilities.getStringFromJsonObject(submittedJson, "inheritTeam"));
                if (!submittedJson.has("inheritTeam")) {
                    inheritTeam = true;
                }
            }

            UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

            // An existing resource is renamed in every pass, and its prototype flag is left as it
            // is.
            if (existingId != null) {
                resource = getResourceFactory().getResourceForId(existingId);
                resource.setName(name);

                // if this is a component resource and dynamic group is not specified
                if (!dynamic && resource.getRole() != null && resource.getRole().getName().equals("Dynamic Group")) {
                    // apply original
                    resource.setResourceRole(null, null);

                    // apply the proper new role
                    if (role != null && role.getName().equals("Dynamic Group")) {
                        role = null;
                    }
                }

                // Team mappings are only written when the resource does not inherit teams.
                if (!inheritTeam) {
                    saveTeamMappings(resource, teamMappings);
                }

            }
            else {
                // only build resource security resource if it doesn't have an existingId
                SecurityResource secResource = getResourceFactory().createResourceForSecured(
                        Resource.class, name);

                // if in batch update and setting inheritTeam to false, we need to make sure to reset
                // all teams to a default when creating the resource, otherwise modifying them
                // when flipped to false will not work, since the create security resource won't get
                // the teams during the update, it will come after
                if (!inheritTeam) {
                    createTeamMappings(secResource, teamMappings);
                }
                resource = getResourceFactory().createResource(name, parent, resourceTemplate,
                        secResource, skipNameCheck);
                resource.setPrototype(prototype);
            }
            // These fields are overwritten on every save. An absent password is written as null;
            // only the mask "****" keeps the stored one.
            resource.setImpersonationUser(impersonationUser);
            resource.setImpersonationGroup(impersonationGroup);
            if (!"****".equals(impersonationPassword)) {
                resource.setImpersonationPassword(impersonationPassword);
            }
            resource.setImpersonationSudo(impersonationUseSudo);
            resource.setImpersonationForce(impersonationForce);
            // only one of agent or agent pool can exist, agent first
            if (agent != null) {
                resource.setAgent(agent);
            }
            else if (agentPool != null) {
                resource.setAgentPool(agentPool);
            }
            else if (componentTag != null) {
                resource.setComponentTag(componentTag);
            }

            if (role != null) {
                // The role is set with a null property map, and the submitted "roleProperties" are
                // then written into the role's property sheet.
                resource.setResourceRole(role, null);
                PropSheet propertiesForRole = resource.getPropertiesForRole();

                //restore rolePropertiesJSON
                JSONObject rolePropertiesJson =
                        JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "roleProperties");
                if (rolePropertiesJson != null) {
                    PropSheetResource.getInstance().setPropSheetValuesFromJson(propertiesForRole,
                            rolePropertiesJson);
                }

                // For the agent placeholder role, "agentNamePatterns" is stored as a role
                // property, null when absent.
                if (agentPlaceholder) {
                    String agentNamePatterns = JSONUtilities.getStringFromJsonObject(submittedJson, "agentNamePatterns");
                    propertiesForRole.setPropValue("agentNamePatterns", agentNamePatterns);
                }
            }

            resource.setDescription(description);

            // Uses the resource's stored prototype flag, so an existing prototype also gets its
            // iterations updated, null when absent.
            if (resource.isPrototype()) {
                resource.setPrototypeIterations(prototypeIterations);
            }

            // if resource has a parent and inherit team differs from existing value,
            // we need to change the value, but only in this case, otherwise nothing changes
            if (parent != null) {
                boolean alreadyInheritTeam = resource.isInheritTeam();
                if (alreadyInheritTeam != inheritTeam) {
                    resource.setInheritTeam(inheritTeam);
                    // apply inheritance if setting it to true
                    if (inheritTeam && !skipApplyInheritance) {
                        resource.applyInheritance();
                    }
                }
            }

        
        }
        
        return resource;
    }

    @PUT
    @Path("/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public void syncResources() throws Exception {
        //this is an Admin only action, check permissions
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Running full resource sync requires an Admin role.");
        }
        ResourceSyncService.getInstance().runFullSync();
    }

    @PUT
    @Path("/addFromTemplate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addTemplateToResource(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        return applyTemplateToResource(json, true);
    }


    @PUT
    @Path("/applyTemplate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject applyTemplateToResource(String input) throws Exception {
        JSONObject json = new JSONObject(input);
        return applyTemplateToResource(json, false);
    }



    /**
     * Fills a new property context with one value per prop def of the template: the body key "p_"
     * plus the name (for example "p_port" for a def named "port"), or the def's default when that
     * key is absent. The context is then used to create or sync from the template. json.getString
     * throws JSONException when "name" is missing in the create case. The reply is the target
     * resource's JSON.
     */
    private JSONObject applyTemplateToResource(JSONObject json, boolean createTopResource) throws Exception{
        String resourceTemplateId = JSONUtilities.getStringFromJsonObject(json, "resourceTemplateId");
        ResourceTemplate resourceTemplate = new ResourceTemplateParam(resourceTemplateId).getValue();
        String targetResourceId = JSONUtilities.getStringFromJsonObject(json, "targetResourceId");
        Resource resource = new ResourceParam(targetResourceId).getValue();
        PropertyContext propertyContext = PropertyContext.create();
        PropSheet propSheet = propertyContext.getPropSheet();
        propSheet.setPropSheetDef(resourceTemplate.getPropSheetDef());
        // put the propsheet values properly into the property context
        for (PropDef propDef : resourceTemplate.getPropSheetDef().getPropDefList()) {
            // assemble the param name for the field
            String submittedValue = JSONUtilities.getStringFromJsonObject(json,
                "p_" + propDef.getName());
            if (submittedValue == null) {
                submittedValue = propDef.getDefaultValue();
            }
            propSheet.setPropValue(propDef.getName(), submittedValue);
        }
        if (createTopResource) {
            String nameOverride = json.getString("name");
            ResourceSyncService.getInstance().createResourceFromTemplate(nameOverride, resource,
                resourceTemplate, propertyContext);
        }
        else {
            ResourceSyncService.getInstance().syncResourceWithTemplate(resource, resourceTemplate, propertyContext);
        }
        return toJSON(resource);
    }

    @GET
    @Path("/{resourceId}/prototypeCheck")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourcePrototypeCheck(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        Resource resource = resourceParam.getValue();
        List<Resource> conflictingResources = getResourceFactory().getConflictingResourcesForPrototypeCheck(resource);
        return toJSON(conflictingResources);
    }

    @PUT
    @Path("/{resourceId}/convertToPrototype")
    public void convertToPrototype(@PathParam("resourceId") ResourceParam resourceParam) {
        Resource resource = resourceParam.getValue();
        List<Resource> conflictingResources = getResourceFactory().getConflictingResourcesForPrototypeCheck(resource);
        for (Resource conflictingResource : conflictingResources) {
            getResourceFactory().deleteResource(conflictingResource);
        }
        resource.setPrototype(true);
    }

    @PUT
    @Path("/{resourceId}/inactivate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response inactivateResource(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {

        Resource resource = resourceParam.getValue();
        resource.assertAction("Edit Basic Settings");

        resource.setActive(false);
        return Response.ok().build();
    }

    @PUT
    @Path("/{resourceId}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response activateResource(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        Resource resource = resourceParam.getValue();
        resource.assertAction("Edit Basic Settings");

        resource.setActive(true);
        return Response.ok().build();
    }

    @GET
    @Path("/{resourceId}/tag")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTags(@PathParam("resourceId") ResourceParam resourceParam) throws Exception {
        Resource resource = resourceParam.getValue();
        return getTagResource().toJSON(resource.getTags(), JSONOutputType.BASIC);
    }

    @PUT
    @Path("/{resourceId}/tag")
    @Consumes(MediaType.APPLICATION_JSON)
    public void addTag(@PathParam("resourceId") ResourceParam resourceParam,
            String input) throws JSONException {
        Resource resource = resourceParam.getValue();

        JSONObject submittedJson = new JSONObject(input);
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        Tag tag = getTagFactory().getTagForName(Resource.class, tagName);

        // Create the tag if it doesn't already exist.
        if (tag == null) {
            String tagColor = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
            String tagDescription = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
            tag = getTagFactory().createTag(Resource.class, tagName, tagColor, tagDescription);
        }
        if (!resource.getTags().contains(tag)) {
            resource.addTag(tag);
        }
        else {
            throw new TranslatableException("The Resource already contains the Tag: %s", tagName);
        }
    }

    @DELETE
    @Path("/{resourceId}/tag/{tagId}")
    public void removeTag(@PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("tagId") TagParam tagParam) {
        Resource resource = resourceParam.getValue();
        Tag tag = tagParam.getValue();
        resource.removeTag(tag);
    }

    @PUT
    @Path("/{resourceId}/moveTo/{destinationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveResource(
            @PathParam("resourceId") ResourceParam sourceParam,
            @PathParam("destinationId") ResourceParam destinationParam)
            throws JSONException, UIException, IOException {

        Resource destination = destinationParam.getValue();
        if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to resource \"%s\".",
                    destination.getPath());
        }

        Resource source = sourceParam.getValue();
        checkResourceCreationAllowed(source, destination, source.getName());

        source.setParent(destination);
        return Response.ok().build();
    }


    @PUT
    @Path("/moveTo/{destinationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveResources(
            @PathParam("destinationId") ResourceParam destinationParam, String input)
            throws JSONException, UIException, IOException {

        Resource destination = destinationParam.getValue();
        if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to resource \"%s\".",
                    destination.getPath());
        }

        JSONObject submittedJson = new JSONObject(input);
        JSONArray sourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "sources");
        if (sourcesJsonArray == null) {
            throw new TranslatableException("Expected to receive an object containing a "
                    + "member \"sources\", but no such member was found.");
        }

        Map<UUID, String> renames = new HashMap<>();
        if (submittedJson.has("renames")) {
            JSONObject renameObj = submittedJson.getJSONObject("renames");
            Iterator<String> keys = renameObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                renames.put(
                        UUID.fromString(key),
                        renameObj.getString(key));
            }
        }


        // ensure parent is not speicified as a moved resource, or one of its descendants
        List<Resource> sources = resolveResources(sourcesJsonArray);
        // All sources are checked before any is moved, so a failing check leaves every source
        // where it was.
        checkResourceCreationAllowed(sources, destination, renames);

        for (Resource source : sources) {
            if (renames.containsKey(source.getId())) {
                source.updateNameAndParent(renames.get(source.getId()), destination);
            }
            else {
                source.setParent(destination);
            }
        }

        return Response.ok().build();
    }





    @PUT
    @Path("/copyTo/{destinationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray copyResources(@PathParam("destinationId") ResourceParam destinationParam,
            String input) throws Exception {
        Resource destination = destinationParam.getValue();
        if (!destination.hasAction("Manage Children")) {
            throw new TranslatableException("Insufficient permissions to add to resource \"%s\".",
                    destination.getPath());
        }

        JSONObject submittedJson = new JSONObject(input);
        JSONArray sourcesJsonArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "sources");

        Map<UUID, String> renames = new HashMap<>();
        if (submittedJson.has("renames")) {
            JSONObject renameObj = submittedJson.getJSONObject("renames");
            Iterator<String> keys = renameObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                renames.put(
                        UUID.fromString(key),
                        renameObj.getString(key));
            }
        }

        if (sourcesJsonArray == null) {
            throw new TranslatableException("Expected to receive an object containing a "
                + "member \"sources\", but no such member was found.");
        }

        List<Resource> sources = resolveResources(sourcesJsonArray);
        checkResourceCreationAllowed(sources, destination, renames);

        Set<Resource> created = getResourceFactory().copyResources(sources, destination,
                destination.getResourceTemplate(), renames);

        return toJSON(created);
    }

    /**
     * Rejects, in this order: a source without "Edit Basic Settings", a name already used by a
     * child of the destination, a destination inside the source's own subtree, and an agent
     * subtree placed under a resource that resolves an agent.
     */
    void checkResourceCreationAllowed(Resource source, Resource destination, String resName) {
        if (!source.hasAction("Edit Basic Settings")) {
            throw new TranslatableException("Insufficient permissions to move resource \"%s\".",
                    source.getPath());
        }

        if (destination.getChildByName(resName) != null) {
            throw new TranslatableException("The destination resource group already contains a "
                    + "resource group with the name %s.", resName);
        }
        if (source.isAncestorOf(destination)) {
            throw new TranslatableException("Illegal action: Moving %s into %s would cause infinite"
                    + " recursion.", resName, destination.getName());
        }
        List<Resource> resourcesWithAgents =
            getResourceFactory().getAllLowerLevelResourcesWithAgents(source);
        if (resourcesWithAgents.size() > 0 && destination.resolveAgent() != null) {
            throw new TranslatableException("Illegal action: Agent resources cannot be added as "
                + "children of an existing agent resource.");
        }

        // Also rejects taking resources with component-role children out from under an agent into
        // a destination without one; the test uses the source's current parent.
        List<Resource> childrenWithComponentRole =
            getResourceFactory().getChildrenWithComponentRoles(source);
        if (destination.resolveAgent() == null &&
            source.getParent() != null &&
            source.getParent().resolveAgent() != null &&
            childrenWithComponentRole.size() > 0) {
            throw new TranslatableException("Illegal action: Component resources must have an agent"
                + " resource in their ancestors.");
        }
    }

    /**
     * Applies the renames first, then rejects two sources that would end up with the same name;
     * for example two sources named "web" pass only when one is renamed, such as to "web2".
     */
    private void checkResourceCreationAllowed(List<Resource> sources, Resource destination,
            Map<UUID, String> nameOverrides) {
        Set<String> highLevelNames = new HashSet<>();
        for (Resource source : sources) {
            String resName = source.getName();
            if (nameOverrides.containsKey(source.getId())) {
                resName = nameOverrides.get(source.getId());
            }
            if (highLevelNames.contains(resName)) {
                throw new TranslatableException("At least two of the resources of the selected "
                        + "resources share the conflicting name %s", resName);
            }
            highLevelNames.add(resName);
            checkResourceCreationAllowed(source, destination, resName);
        }
    }

    /**
     * Loads each element's "id" and then drops any source that is a descendant of another selected
     * source, since moving or copying the ancestor already brings it along; selecting A and A/B
     * leaves only A.
     */
    private List<Resource> resolveResources(JSONArray jsonArray) throws JSONException {
        List<Resource> result = new ArrayList<Resource>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject sourceJsonObject = jsonArray.getJSONObject(i);
            UUID sourceId = JSONUtilities.getUUIDFromJsonObject(sourceJsonObject, "id");
            result.add(getResourceFactory().getResourceForId(sourceId));
        }

        // remove any children from result since they will be included in their parent
        List<Resource> children = new ArrayList<Resource>();
        for (Resource resource : result) {
            children.addAll(resource.getRecursiveChildList());
        }
        result.removeAll(children);

        return result;
    }

    /**
     * Delete a resource given its UUID
     * @param resourceParam a ResourceParam for an existing resource.
     */
    @DELETE
    @Path("/{resourceId}")
    public void deleteResource(@PathParam("resourceId") ResourceParam resourceParam)
            throws Exception {
        // Deletes through the factory; no extra permission check is made here.
        Resource resource = resourceParam.getValue();
        getResourceFactory().deleteResource(resource);
    }

    @DELETE
    @Path("/bulk")
    public void deleteBulkResources(String input) throws Exception {
        JSONArray resourceIds = new JSONArray(input);
        for (int i = 0; i < resourceIds.length(); i++) {
            deleteResource(new ResourceParam(resourceIds.getString(i)));
        }
    }

    /**
     * Run the specified auto-configure command which will be tagged with an
     * execution record
     */
    @PUT
    @Path("/{resourceId}/autoConfigure/{commandId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject autoConfigureResource(
            @PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("commandId") CommandParam commandParam) throws Exception {
        DiscoveryExecutionRecord record =
            DiscoveryExecutionService.getInstance().runAutoConfigureCommand(
                    resourceParam.getValue(), commandParam.getValue());

        return new ResourceDiscoveryExecutionResource().toJSON(record);
    }

    /**
     * Run the specified compare-config command which will be tagged with an
     * execution record
     */
    @PUT
    @Path("/{resourceId}/compareConfig/{commandId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject compareResourceConfig(
            @PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("commandId") CommandParam commandParam) throws Exception {
        DiscoveryExecutionRecord record =
            DiscoveryExecutionService.getInstance().runCompareConfigCommand(
                    resourceParam.getValue(), commandParam.getValue());
        return new ResourceDiscoveryExecutionResource().toJSON(record);
    }

    /**
     * Set the properties for the given resource role on the given resource.
     * The role must be on the resource for this function to work. The property
     * names are the same as the labels but converted to lower case and spaces replaced
     * with underscores, example "Node Port" becomes "node_port".
     * Example JSON input:
     * {
     *   "role_property1" : "value",
     *   "role_property2" : 1231
     * }
     * @param resourceParam resource you are configuring
     * @param resourceRoleParam role you are using
     * @param input JSON map of property names to values
     * @return
     */
    @PUT
    @Path("/{resourceId}/savePropertiesForRole/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropertiesForRole(
            @PathParam("resourceId") ResourceParam resourceParam,
            @PathParam("roleId") ResourceRoleParam resourceRoleParam,
            String input)
            throws Exception {

        // The role's sheet must already exist on the resource, otherwise a translatable error is
        // thrown. Each key must name a prop def of the role, and an unknown key throws midway,
        // after earlier keys were set. Secure definitions go through setSecurePropValue. The reply
        // is an empty object.
        Resource resource = resourceParam.getValue();
        ResourceRole resourceRole = resourceRoleParam.getValue();
        PropSheetDef propSheetDef = resourceRole.getPropSheetDef();
        PropSheetGroup propSheetGroup = resource.getPropSheetGroup();
        PropSheet propSheet = propSheetGroup.getPropSheet(propSheetDef);
        if (propSheet != null) {
            Map<String, String> properties = new HashMap<String, String>();
            JSONObject submittedProperties = new JSONObject(input);
            Iterator<?> propNames = submittedProperties.keys();
            while (propNames.hasNext()) {
                String propName = (String)propNames.next();
                String propValue = JSONUtilities.getStringFromJsonObject(
                    submittedProperties, propName);
                PropDef propDef = propSheetDef.getPropDef(propName);
                if (propDef == null) {
                    throw new TranslatableException("Could not find a property with name " +
                            propName + ". Please verify that you are using the correct property name." +
                            " The property name may be different from the label.");
                }
                if (propDef.isSecure()) {
                    propSheet.setSecurePropValue(propName, propValue);
                }
                else {
                    propSheet.setPropValue(propName, propValue);
                }

                properties.put(propName, propValue);
            }
            propSheet.setPropValues(properties);
        }
        else {
            throw new TranslatableException("Could not find the specified role on the resource. Please verify your "
                    + "resource path and role name.");
        }
        return new JSONObject();
    }

    /**
     * The variance endpoints pass their raw parameters to the configuration manager and return its
     * array unchanged.
     */
    @GET
    @Path("/{resourceParam}/variance")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVarianceForResource(@PathParam("resourceParam") ResourceParam resParam)
            throws IOException, JSONException {
        return ConfigurationManagerLookup.get().
                getVarianceStringFromConfigManagementServer(resParam);
    }

    /**
     * The first and second resources are compared without versions; the next endpoints add a
     * version for one side or both.
     */
    @GET
    @Path("/{resourceParam}/variance/{resourceParamTwo}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVarianceDiffForResources(@PathParam("resourceParam") ResourceParam res1Param,
                                                 @PathParam("resourceParamTwo") ResourceParam res2Param)
            throws IOException, JSONException {
        return ConfigurationManagerLookup.get().
                getFingerprintDiffFromConfigManagementServer(res1Param, res2Param);
    }

    @GET
    @Path("/{resourceParam}/{resourceVersion}/variance/{resourceParamTwo}/{resourceVersionTwo}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVarianceDiffForResourcesBothVersioned(@PathParam("resourceParam") ResourceParam res1Param,
                                                              @PathParam("resourceVersion") String resourceVersion,
                                                              @PathParam("resourceParamTwo") ResourceParam res2Param,
                                                              @PathParam("resourceVersionTwo") String resourceVersionTwo)
                                                                      throws IOException, JSONException {
        return ConfigurationManagerLookup.get()
                      .getFingerprintDiffFromConfigManagementServer(res1Param, resourceVersion,
                                                                    res2Param, resourceVersionTwo);
    }

    @GET
    @Path("/{resourceParam}/{resourceVersion}/variance/{resourceParamTwo}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVarianceDiffForResourcesFirstVersioned(@PathParam("resourceParam") ResourceParam res1Param,
                                                              @PathParam("resourceVersion") String resourceVersion,
                                                              @PathParam("resourceParamTwo") ResourceParam res2Param)
                                                                      throws IOException, JSONException {
        return ConfigurationManagerLookup.get()
                      .getFingerprintDiffFromConfigManagementServer(res1Param, resourceVersion,
                                                                    res2Param);
    }

    @GET
    @Path("/{resourceParam}/variance/{resourceParamTwo}/{resourceVersionTwo}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVarianceDiffForResourcesSecondVersioned(@PathParam("resourceParam") ResourceParam res1Param,
                                                              @PathParam("resourceParamTwo") ResourceParam res2Param,
                                                              @PathParam("resourceVersionTwo") String resourceVersionTwo)
                                                                      throws IOException, JSONException {
        return ConfigurationManagerLookup.get()
                      .getFingerprintDiffFromConfigManagementServer(res1Param, res2Param, resourceVersionTwo);
    }

    /**
     * Lists the configuration versions the configuration manager holds for the resource.
     */
    @GET
    @Path("/{resourceParam}/configuration/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getConfigurationVersions(@PathParam("resourceParam") ResourceParam resParam) throws JSONException, IOException {
        return ConfigurationManagerLookup.get().getVersionListFromConfigManagementServer(resParam);
    }


    @GET
    @Path("/sync")
    @Produces("text/plain")
    public Response doResourceSync() {
        //this is an Admin only action, check permissions
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Doing a resource sync requires an Admin role.");
        }
        List<Resource> topLevelResources = getResourceFactory().getTopLevelResources();
        ResourceSyncService.getInstance().syncResources(topLevelResources);
        return Response.ok().build();
    }

    @GET
    @Path("/updatePaths")
    @Produces("text/plain")
    public String updateResourcePaths() {
        //this is an Admin only action, check permissions
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Updating all resource paths requires an Admin role.");
        }
        long start = System.currentTimeMillis();
        getResourceFactory().updateAllResourcePaths();
        long end = System.currentTimeMillis();
        return TranslateUtil.i18n("Completed in %1 ms", (end-start));
    }


    /**
     * Diff tree,  resource operates on resource path relative to root, that way
     * the paths should match if the underlying structure matches.
     */
    @GET
    @Path("/compare/{leftId}/{rightId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceComparison(@PathParam("leftId") UUID leftId, @PathParam("rightId") UUID rightId)
            throws Exception {
        leftId.toString();
        Map<String, ? extends ResourceBase<?>> leftResourceTreeMap = getResourceTreeMap(leftId);
        Map<String, ? extends ResourceBase<?>> rightResourceTreeMap = getResourceTreeMap(rightId);

        return compareResources(leftResourceTreeMap, rightResourceTreeMap);
    }

    @GET
    @Path("transientCompare/{leftResourceId}/{dialogueId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTransientResourceComparison(@PathParam("leftResourceId") ResourceParam leftResourceParam,
            @PathParam("dialogueId") String dialogueIdString) throws Exception {
        // Get the left resource from the id
        Resource leftResource = leftResourceParam.getValue();
        // We need to maintain the resource, template combo in order to find the resources.
        // Get the path to resource tree map that includes ghosted propdefs, since that is the
        // last possibility since they won't be deleted.
        Map<String, ? extends ResourceBase<?>> leftResources =
            leftResource.getChildPathToResourceTreeMap(true, true, leftResource.getPath());
        // Now get the certain log file using the path
        AgentLogFileService agentLogFileService =
            getServiceRegistry().getInstance(AgentLogFileService.class);
        File file = agentLogFileService.getLogFile(dialogueIdString, "compare.json");
        String compareJsonString = getFileFactory().readTextFile(file, IO.utf8());
        JSONArray compareJson = new JSONArray(compareJsonString);
        Map<String, ResourceBase<?>> rightResources = extractResourceMapFromJson(compareJson);
        return compareResources(leftResources, rightResources);
    }

    private ServiceRegistry getServiceRegistry() {
        return ServiceRegistry.getInstance();
    }

    /**
     * Maps each top-level transient resource and each of its children by relative path. A later
     * resource with the same path replaces an earlier one in the map.
     */
    public Map<String, ResourceBase<?>> extractResourceMapFromJson(JSONArray compareJson) throws JSONException {
        Map<String, ResourceBase<?>> rightResources = new HashMap<>();

        List<TransientResource> transientResources = getTransientResourceFactory().createResourcesFromJson(compareJson);
        for (TransientResource transientResource : transientResources) {
            List<TransientResource> childrenResources = transientResource.getChildren();
            childrenResources.add(transientResource);
            for (TransientResource resource : childrenResources) {
                String relativePath = resource.getRelativePath();
                rightResources.put(relativePath, resource);
            }
        }
        return rightResources;
    }

    /**
     * Apply the comparison changes, copies resources and applies properties if
     * manual resources are included also.
     */
    @POST
    @Path("/applyCompareChanges")
    @Produces("text/plain")
    public Response applyResourceComparison(String input) throws Exception {
        JSONArray compareChanges = new JSONArray(input);
        Set<Resource> createdResources = new HashSet<>();
        Set<String> deletedPaths = new HashSet<>();
        for (int i = 0; i < compareChanges.length(); i++) {
            JSONObject compareChange = compareChanges.getJSONObject(i);
            String action = compareChange.getString("action");
            if (StringUtils.equals(action, "copy")) {
                // get the source resource
                UUID sourceId = JSONUtilities.getUUIDFromJsonObject(compareChange, "sourceId");
                Resource sourceResource = getResourceFactory().getResourceForId(sourceId);

                // get the parent resource
                String parentPath = compareChange.getString("parentPath");
                Resource parentResource = getResourceFactory().getResourceForPath(parentPath);
                if (parentResource == null) {
                    ResourceTemplate parentTemplate =
                        getResourceTemplateFactory()
                            .getResourceTemplateForId(JSONUtilities.getUUIDFromJsonObject(
                                    compareChange, "parentTemplate"));
                    parentResource = getResourceFactory().getResourceForPath(parentPath, parentTemplate);
                }
                Resource newResource = getResourceFactory().createResourceFromCopy(
                        sourceResource.getName(), sourceResource, parentResource,
                        parentResource.getResourceTemplate());
                createdResources.add(newResource);
            }
            else if (StringUtils.equals(action, "delete")) {
                // the resource will have become dirty, so it has to be gotten again from the factory
                String path = compareChange.getString("path");
                boolean alreadyDeletedParent = false;
                // We need to see if we've already deleted a parent, since we are going from
                // top to bottom this will still work
                for (String deletedPath : deletedPaths) {
                    // The "/" suffix keeps sibling names apart: after deleting "/a/b", "/a/b/c" is
                    // skipped but "/a/bc" is still deleted.
                    if (path.equals(deletedPath) || path.startsWith(deletedPath + "/")) {
                        alreadyDeletedParent = true;
                    }
                }
                if (!alreadyDeletedParent) {
                    UUID id = JSONUtilities.getUUIDFromJsonObject(compareChange, "id");
                    Resource resource = getResourceFactory().getResourceForId(id);
                    getResourceFactory().deleteResource(resource);
                    // The path of each deleted resource is recorded so that later entries under it
                    // are skipped instead of being looked up after their parent is gone.
                    deletedPaths.add(resource.getPath());
                }
            }
            else if (StringUtils.equals(action, "applyProperties")) {
                UUID sourceId = JSONUtilities.getUUIDFromJsonObject(compareChange, "sourceId");
                Resource sourceResource = getResourceFactory().getResourceForId(sourceId);
                UUID targetId = JSONUtilities.getUUIDFromJsonObject(compareChange, "targetId");
                Resource targetResource = getResourceFactory().getResourceForId(targetId);
                // Copy the resource properties over first
                PropSheet sourcePropSheet = sourceResource.getPropSheet();
                PropSheet targetPropSheet = targetResource.getPropSheet();
                if (sourcePropSheet != null && targetPropSheet != null) {
                    targetPropSheet.setPropValues(sourcePropSheet);
                }
                // Copy role properties over, if they exist.
                PropSheet sourceRolePropSheet = sourceResource.getPropertiesForRole();
                PropSheet targetRolePropSheet = targetResource.getPropertiesForRole();
                if (sourceRolePropSheet != null && targetRolePropSheet != null) {
                    targetRolePropSheet.setPropValues(sourceRolePropSheet);
                }
            }

        }
        // After saving everything, now apply the default children to any copies.
        for (Resource res : createdResources) {
            res.createDefaultChildren();
        }
        return Response.ok().build();
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Looks the resource up by id for the security checks in SecuredResource.
        Resource resource = getResourceFactory().getResourceForId(id);
        return resource;
    }


    /**
     * Used to get a resource from a three key param combination,
     * this takes the needed dialoge parameters as method args,
     * and assembles the resouceParams and templateParams
     */
    public Resource getResourceForParams(ResourceParam resourceParam,
            ResourceTemplateParam templateParam, ResourceTemplateParam blueprintParam,
            ApplicationParam appParam) {
        if (resourceParam == null) {
            throw new TranslatableException("A valid resourceParam was not provided",
                    resourceParam);
        }

        if (templateParam != null) {
            ResourceTemplate template = templateParam.getValue();
            resourceParam.setTemplate(template);
        }
        else if (blueprintParam != null) {
            if (appParam != null) {
                blueprintParam.setApplication(appParam.getValue());
            }
            ResourceTemplate template = blueprintParam.getValue();
            resourceParam.setTemplate(template);
        }

        Resource result = resourceParam.getValue();
        return result;
    }

    /**
     * use the left and right resource to compare and contrast, The path will be used to do
     * alignment purposes, so if one resource is deeper but their roots match, it will produce output
     * that seems similar to the trees that are equivalent, just with additional. I.e if the right is
     * two deep, and the left is one deep, either with one path of one is null, or one in the left is different
     * in the right (structure wise)
     * @param leftResources a Map of path to transient resources.
     * @param rightResources a map of path to transient resources.
     *
     * @return
     * @throws Exception
     */
    public JSONArray compareResources(Map<String, ? extends ResourceBase<?>> leftResources,
            Map<String, ? extends ResourceBase<?>> rightResources) throws Exception {

        Set<String> allPathSet = new HashSet<>(leftResources.keySet());
        allPathSet.addAll(rightResources.keySet());
        List<String> allPaths = new ArrayList<>(allPathSet);
        Collections.sort(allPaths, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                int result = 0;
                // Comparing in lower case puts "/a" before "/a/b", and "/A" sorts next to "/a".
                if (o1 != null && o2 != null) {
                    result = o1.toLowerCase().compareTo(o2.toLowerCase());
                }
                return result;
            }
        });

        // list of new children that are to be added to the top level array
        JSONArray result = new JSONArray();
        // We will place the objects on the array as we go, since we are sorted
        // we know that as we keep moving forward we will always have the previous
        // path in our map of paths to JSON objects
        Map<String, JSONObject> pathToJSONObject = new HashMap<>();
        for (String path : allPaths) {
            // First set the classes on the box, equivalent, property differences, one exists but other doesn't
            String pathChangeType = PathChangeType.EQUIVALENT;
            ResourceBase<?> left = leftResources.get(path);
            ResourceBase<?> right = rightResources.get(path);
            // Each side's role sheet comes first and its own sheet second; a side without a
            // resource gives an empty list to the diff report.
            List<PropSheet> leftPropSheets = new ArrayList<>();
            List<PropSheet> rightPropSheets = new ArrayList<>();
            if (left != null) {
                leftPropSheets.add(left.getPropertiesForRole());
                leftPropSheets.add(left.getPropSheet());
            }
            if (right != null) {
                rightPropSheets.add(right.getPropertiesForRole());
                rightPropSheets.add(right.getPropSheet());
            }
            PropSheetDiffReport propSheetDiffReport = new PropSheetDiffReport(leftPropSheets, rightPropSheets);
            if (!propSheetDiffReport.arePropSheetsEquivalent()) {
                pathChangeType = PathChangeType.PROPERTY_DIFFERENCE;
            }
            // Now check for differences between prop defs, this makes it so if they
            // are on the same path, but for some reason have conflicting propdefs, it's
            // made clear to the UI
            if (left == null) {
                pathChangeType = PathChangeType.RIGHT_ONLY;
            }
            else if (right == null) {
                pathChangeType = PathChangeType.LEFT_ONLY;
            }
            else if (!propSheetDiffReport.doPropDefTypesMatch()) {
                pathChangeType = PathChangeType.PROP_DEF_MISMATCH;
            }

            // Create the JSON objects to be added to the parent or the top level array
            JSONObject pathJson = new JSONObject();
            JSONArray childrenJson = new JSONArray();

            pathJson.put("path", path);
            pathJson.put("pathChangeType", pathChangeType);
            pathJson.put("propertyComparison", propSheetDiffReport.toJSON());
            pathJson.put("children", childrenJson);
            // Live resources (or a missing side) are rendered through toJSON with BASIC and LINKED
            // sections; transient ones through the transient factory.
            if (left instanceof Resource || left == null) {
                pathJson.put("leftResource", getInstance().toJSON(
                        (Resource)left, JSONOutputType.BASIC, JSONOutputType.LINKED));
            }
            else {
                pathJson.put("leftResource", getTransientResourceFactory().getJson((TransientResource)left));
            }
            if (right instanceof Resource || right == null) {
                pathJson.put("rightResource", getInstance().toJSON(
                        (Resource)right, JSONOutputType.BASIC, JSONOutputType.LINKED));
            }
            else {
                pathJson.put("rightResource", getTransientResourceFactory().getJson((TransientResource)right));
            }

            if (!path.isEmpty()) {
                // Add the resource to the parents array of children
                int lastSlashStart = path.lastIndexOf("/");
                // The parent path is everything before the last slash: "/a/b" gives "/a", and "/a"
                // gives "", the root.
                String parentPath = path.substring(0, lastSlashStart);
                JSONObject parentObject = pathToJSONObject.get(parentPath);
                JSONArray parentChildren = parentObject.getJSONArray("children");
                parentChildren.put(pathJson);

                // Update the parent object and all their parents class, if the childs isn't equivalent
                if (!pathChangeType.equals(PathChangeType.EQUIVALENT)) {
                    // Update all the parent's classes
                    String curPath = parentPath;
                    boolean done = false;
                    while (!done) {
                        JSONObject curObj = pathToJSONObject.get(curPath);
                        String curChangeType = curObj.getString("pathChangeType");
                        // Only switch it over to child's changed if it's currently
                        // equivalent, since we should only reach this code
                        // if the child isn't equivalent, otherwise it will override
                        // things that have differences
                        if (curChangeType.equals(PathChangeType.EQUIVALENT)) {
                            curObj.put("pathChangeType", PathChangeType.CHILDREN_CHANGED);
                        }
                        // If we've reached the top level, we are done
                        if (curPath.isEmpty()) {
                            done = true;
                        }
                        else {
                            // There is a preceding slash
                            curPath = curPath.substring(0, curPath.lastIndexOf("/"));
                        }
                    }
                }
                // Since it's not empty, add it to the path json hash map
                pathToJSONObject.put(path, pathJson);
            }
            else {
                // It will be the top level, so we don't need to worry about
                // modifying any parents, put it directly into the map
                pathToJSONObject.put("", pathJson);
                // Also the top level json is always added to the array
                result.put(pathJson);
            }
        }
        return result;
    }

    /**
     * Get the resource tree map from parameters that will be used to match up resources to each other.
     * @param leftId
     * @return
     */
    private Map<String, ? extends ResourceBase<?>> getResourceTreeMap(UUID leftId) {
        Resource resource = null;
        ResourceTemplate resourceTemplate = null;
        try {
            resource = getResourceFactory().getResourceForId(leftId);
        }
        catch (IllegalArgumentException e) {
            // must be a blueprint/template id, so get it and assert read
            resourceTemplate = getResourceTemplateFactory().getResourceTemplateForId(leftId);
            resource = resourceTemplate.getResource();
            resource.assertRead();
        }
        Map<String, ? extends ResourceBase<?>> result = resource.getChildPathToResourceTreeMap(true, true, resource.getPath(), resourceTemplate);
        return result;
    }

    /**
     * Each getter asks FactoryLookup again on every call; nothing is cached in this class.
     */
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private TransientResourceFactory getTransientResourceFactory() {
        return FactoryLookup.getTransientResourceFactory();
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ResourceTemplateFactory getResourceTemplateFactory() {
        return FactoryLookup.getResourceTemplateFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AgentPoolFactory getAgentPoolFactory() {
        return FactoryLookup.getAgentPoolFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    /**
     * Protected and returns a new TagResource each time, so a subclass can supply a different one
     * for every tag rendering and import here.
     */
    protected TagResource getTagResource() {
        return new TagResource();
    }
}
