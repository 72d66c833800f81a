/*
 * Hibernate-backed data access for the resource tree: it creates, copies, looks up, re-paths,
 * soft-deletes and purges Resource entities, and it looks up ResourceRole entities. A live
 * resource has ghostedDate 0 and a slash-separated path. Subtree queries therefore match either
 * the path itself or the escaped path plus '/' as a LIKE prefix, using the escapeChar that the
 * prebuilt SQL strings also name. Several methods switch UserLookup to the system user so that
 * security filtering in the generated criteria cannot hide rows, and each one restores the caller
 * in a finally block. Long lists of ids, roles, tags or templates are split into chunks of at most
 * 500 per query. Role lookups by name go through a per-thread cache that is tied to the current
 * session and cleared when the transaction ends.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Session;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.util.UCDCustomRestrictions;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class ResourceFactory extends DatabaseFactory implements SecurableFactory {

    private static Logger log = Logger.getLogger(ResourceFactory.class);
    
    /**
     * Builds escaped LIKE patterns from resource paths; every pattern built with it here is paired
     * with escapeChar in the matching ESCAPE clause.
     */
    protected DatabaseUtil databaseUtil = new DatabaseUtil();
    
    /**
     * Escape character written into the ESCAPE clauses, both in the SQL strings built by the
     * constructor and in the UCDCustomRestrictions.like calls; the constructor fixes it at '!'.
     */
    private char escapeChar;
    
    // Follow the AIR DB pattern. Do not add more singletons.
    @Deprecated
    public static ResourceFactory getInstance() {
        return FactoryLookup.getResourceFactory();
    }
    
    /**
     * Sorts in place by path, ignoring case. This is the same order the criteria queries request
     * with Order.asc("path").ignoreCase(), so merged results from several batched queries can be
     * brought back into one overall order.
     */
    static public void sortResourcesByPath(List<Resource> result) {
        Collections.sort(result, new Comparator<Resource>() {
            public int compare(Resource o1, Resource o2) {
                return o1.getPath().compareToIgnoreCase(o2.getPath());
            }
        });
    }

    /**
     * Native SQL that deletes environment-to-resource mappings for a live subtree. The first
     * positional parameter is the escaped path plus '/%', the second is the exact path, and :ids
     * is the set of template ids to match. The NoTemplate variant requires resource_template_id IS
     * NULL instead and has no :ids parameter.
     */
    public final String deleteMappingQueryString;
    public final String deleteMappingQueryNoTemplateString;
    /**
     * Native SQL that soft-deletes a live subtree by setting ghosted_date to the first positional
     * parameter, a millisecond timestamp. The next two parameters and :ids follow the same scheme
     * as the mapping deletes, and the NoTemplate variant only matches rows without a template.
     */
    public final String ghostResourceQueryString;
    public final String ghostResourceQueryNoTemplateString;

    /**
     * Per-thread cache consulted by getResourceRoleForName; the constructor builds it with this
     * factory as its session source.
     */
    ResourceRoleCache resourceRoleCache;
    
    public ResourceFactory() {
        // escapeChar must be assigned before the query strings below are built, because each
        // string concatenates its value into an ESCAPE clause; read any earlier, it would still be
        // the zero char default.
        this.escapeChar = '!';
        // {h-schema} is expanded by Hibernate to the configured default schema. The subquery
        // selects live resources whose path is the target path or lies under it: for /env/web it
        // matches /env/web and /env/web/app but not /env/webx.
        deleteMappingQueryString = "delete from {h-schema}ds_environment_to_resource where resource_id in (select id from ds_resource"
        			+ " where ghosted_date = 0 and (path like ?  ESCAPE '" + escapeChar + "' "
        			+ " or path = ?) and resource_template_id in (:ids))";

        deleteMappingQueryNoTemplateString = "delete from {h-schema}ds_environment_to_resource where resource_id in (select id from ds_resource"
            			+ " where ghosted_date = 0 and (path like ?  ESCAPE '" + escapeChar + "'  or path = ?)"
            			+ " and resource_template_id IS NULL)";

        ghostResourceQueryString = "update {h-schema}ds_resource set ghosted_date = ? " +
            		   "where ghosted_date = 0 and (path like ? ESCAPE '" + escapeChar + "' or path = ?)" 
            		   + " and resource_template_id in (:ids)";

        ghostResourceQueryNoTemplateString = "update {h-schema}ds_resource set ghosted_date = ? " +
            "where ghosted_date = 0 and (path like ? ESCAPE '" + escapeChar + "' or path = ?)"
            + " and resource_template_id IS NULL";
        
        // Passing this works because the cache only needs a SessionLookup, which it uses to
        // compare the session it was filled under with the current one.
        this.resourceRoleCache = new ResourceRoleCacheImpl(this);
    }
    
    /**
     * Convenience overloads fill in a null template and/or a false skipNameCheck, and all of them
     * land in the five-argument form, which saves the entity.
     */
    public Resource createResource(String name, Resource parent, SecurityResource secResource) {
        return createResource(name, parent, null, secResource, false);
    }
    
    public Resource createResource(String name, Resource parent, SecurityResource secResource, boolean skipNameCheck) {
        return createResource(name, parent, null, secResource, skipNameCheck);
    }
    
    public Resource createResource(String name, Resource parent,
            ResourceTemplate template, SecurityResource secResource) {
        return createResource(name, parent, template, secResource, false);
    }
    
    /**
     * Builds the entity through createTransientResource, so the duplicate-name check and template
     * inheritance both apply, then saves it in the current Hibernate session; the returned
     * resource is persistent.
     */
    public Resource createResource(String name, Resource parent,
                                   ResourceTemplate template, SecurityResource secResource, boolean skipNameCheck) {
        Resource result = createTransientResource(name, parent, template, secResource, skipNameCheck);
        getSession().save(result);
        return result;
    }
    
    /**
     * Builds an unsaved Resource. Unless skipNameCheck is set, a name clash found by
     * getResourceForName aborts with a TranslatableException, and the message is chosen by which
     * of template and parent are present, most specific first. Callers that save the result
     * themselves can pass it to save.
     */
    Resource createTransientResource(String name, Resource parent, ResourceTemplate template, 
            SecurityResource secResource, boolean skipNameCheck) {
        
        if (!skipNameCheck) {
            // Short circuit if resource exists
            Resource duplicateNameCheck = getResourceForName(name, parent, template);
            
            if (duplicateNameCheck != null) {
                if (template != null && parent != null) {
                    throw new TranslatableException("Resource with name %s already exists for parent %s on a Resource Template related to Resource Template %s",
                                            name, parent.getPath(), template.getName());
                }
                if (template != null) {
                    throw new TranslatableException("Resource with name %s already exists on Resource Template %s", name, template.getName());
                }
                
                if (parent != null) {
                    throw new TranslatableException("Resource with name %s already exists for parent %s", name, parent.getPath());
                }
                
                throw new TranslatableException("Resource with name %s already exists", name);
            }
        }
        
        Resource result = new Resource(name, secResource);
        
        // A null template is replaced by the parent's template. For example, a parent on template
        // T with a null template argument gives a child on T; with both null, the resource gets no
        // template.
        if (template == null && parent != null) {
            template = parent.getResourceTemplate();
        }
        result.setResourceTemplate(template);
        
        if (parent != null) {
            result.setParentAndPath(parent);
        }

        return result;
    }
    
    /**
     * WARNING: if not using the super-admin user, this query does not check templates at all.
     * 
     * @param name The resource name you want to lookup.
     * @param parent the parent of the resource you want to look up.
     * @param template If parent is not null, only finds resources related to this template.
     *              If parent is null, only finds resources of the template or direct base.
     *              So it's very important this is the same template as the resource you 
     *              are trying to look up (or null for default template). It's also 
     *              extremely important the session is run by the super-admin user to get
     *              an accurate answer across the board.
     * @return A resource, if found, or null if not.
     */
    public Resource getResourceForName(String name, Resource parent, ResourceTemplate template) {
        // Ghosted rows are excluded and the name comparison ignores case, so 'Web' clashes with
        // 'web'. uniqueResult returns null when nothing matches and throws when more than one row
        // matches.
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        
        if (parent == null) {
            criteria.add(Restrictions.isNull("parent"));

            if (template == null) {
                criteria.add(Restrictions.isNull("resourceTemplate"));
            }
            else {
                criteria.add(Restrictions.eq("resourceTemplate", template));
            }
        }
        else {
            criteria.add(Restrictions.eq("parent", parent));

            // With a parent, the match spans the template's ancestors and descendants, so a name
            // already taken anywhere along that template chain counts. The template itself appears
            // in both lists, which is harmless inside IN, and addAll needs the list from
            // getAllAncestorTemplatesAndSelf to be modifiable. With a parent and a null template,
            // no template filter is added at all.
            if (template != null) {
                List<ResourceTemplate> allTemplates = template.getAllAncestorTemplatesAndSelf();
                allTemplates.addAll(template.getAllDescendantTemplatesAndSelf());
                criteria.add(Restrictions.in("resourceTemplate", allTemplates));
            }
        }
        
        return (Resource) criteria.uniqueResult();
    }
    
    /**
     * Create a copy of the same resource under a new parent, maintaining all
     * properties etc.
     * @param name The name of the new resource
     * @param source The source resource
     * @param newParent The parent of the new copy.
     * @return the newly created copy.
     */
    public Resource createResourceFromCopy(String name, Resource source, Resource newParent, ResourceTemplate targetTemplate) {
        return createResourceFromCopy(name, source, newParent, targetTemplate, null);
    }
   
    /**
     * Chooses how the new security resource is made: a target template gets one without teams,
     * otherwise explicit teamRoleMappings are applied, otherwise the default for secured resources
     * is used. The entity is saved at once, so the setters that follow change a persistent object
     * that the session writes on flush.
     */
    public Resource createResourceFromCopy(String name, Resource source, Resource newParent, ResourceTemplate targetTemplate, 
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        SecurityResource resource = null;
        if (targetTemplate != null) {
            resource = createResourceForSecuredWithoutTeams(Resource.class, name);
        }
        else if (teamRoleMappings != null) {
            resource = createResourceWithTeams(Resource.class, name, teamRoleMappings);
        }
        else {
            resource = createResourceForSecured(Resource.class, name);
        }
        Resource result = new Resource(name, resource);
        getSession().save(result);

        result.setResourceTemplate(targetTemplate);
        result.setParentAndPath(newParent);
        
        result.setImpersonationForce(source.isImpersonationForce());
        result.setImpersonationSudo(source.isImpersonationSudo());
        result.setImpersonationUser(source.getImpersonationUser());
        result.setImpersonationGroup(source.getImpersonationGroup());
        result.setImpersonationPassword(source.getImpersonationPassword());
        Agent agent = source.getAgent();
        if (agent != null) {
            // We would rather not add an agent unless you can see it.   
            agent.assertRead();
        }
        AgentPool agentPool = source.getAgentPool();
        Tag componentTag = source.getComponentTag();
        // Only one binding is copied, in priority order agent, then agent pool, then component
        // tag; a source with both an agent and a pool yields a copy bound only to the agent.
        if (agent != null) {
            result.setAgent(agent);
        } 
        else if (agentPool != null) {
            result.setAgentPool(agentPool);
        }
        else if (componentTag != null) {
            result.setComponentTag(componentTag);
        }
        
        ResourceRole sourceRole = source.getRole();
        // The role's property values go into a fresh map rather than sharing the source's
        // PropSheet. A role without a property sheet still gets an empty map, so setResourceRole
        // is always called with a non-null map.
        if (sourceRole != null) {
            PropSheet propertiesForRole = source.getPropertiesForRole();
            Map<String, String> newRoleProperties = new HashMap<String, String>();
            if (propertiesForRole != null) {
                newRoleProperties.putAll(propertiesForRole.getPropMap());
            }
            result.setResourceRole(sourceRole, newRoleProperties);
        }
        
        PropSheet copyPropSheet = source.getPropSheet();
        PropSheet destPropSheet = result.getPropSheet();
        // We really only care to copy the prop sheet values.   
        for (PropValue propValue : copyPropSheet.getPropValueList()) {
            PropValue newPropValue = new PropValue(propValue);
            destPropSheet.addPropValue(newPropValue);
        }
        
        // Team inheritance, tags and the prototype flag are taken from the source as they are; the
        // tags collection object is handed straight to the copy.
        result.setInheritTeam(source.isInheritTeam());
        result.setTags(source.getTags());
        result.setPrototype(source.isPrototype());
        
        return result;
    }
    
    /**
     * Create copies of the provided resources under a foreign parent. Remap
     * if requested to a new template.
     * @param resources Resources to copy.
     * @param destination Parent resource to receive the copies.
     * @param targetTemplate Template to move the copies. (Allowed to be null)
     * @return the set of successful copies.
     */
    public Set<Resource> copyResources(List<Resource> resources, 
            Resource destination, ResourceTemplate targetTemplate) {
        // Overload with no renames, so every copy keeps its source name.
        return copyResources(resources, destination, targetTemplate, new HashMap<UUID, String>());
    }
    
    /**
     * Copies each listed resource, together with its whole subtree, under destination. renames
     * maps a source resource id to the name its copy should get. Default team mappings for the
     * Resource security type are read once, as the caller, before any user switch. The top copy is
     * made as the system user only when a target template is given, while subtree copies always
     * are, and the caller is restored after each listed resource.
     */
    public Set<Resource> copyResources(List<Resource> resources,
            Resource destination, ResourceTemplate targetTemplate,
            Map<UUID, String> renames) {
        SecurityUser currentUser = UserLookup.getUser();

        Set<Resource> result = new HashSet<Resource>();
        // Maps each new resource's path to the new resource, so a child copy can find its already
        // created parent copy by path.
        Map<String, Resource> path2NewResource = new HashMap<String, Resource>();
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<TeamSpace, List<SecurityResourceRole>>();
        SecurityResourceType resourceType = 
            SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(Resource.class);
        teamRoleMappings = SecuritySchemaHelper.getInstance()
                .getDefaultTeamsForUserAndType(resourceType);

        for (Resource resource : resources) {
            String resName = resource.getName();

            if (renames.containsKey(resource.getId())) {
                resName = renames.get(resource.getId());
            }

            if (targetTemplate != null) {
                UserLookup.setUser(UserLookup.getSystemUser());
            }
            try {
                Resource newResource = this.createResourceFromCopy(resName, resource, 
                        destination, targetTemplate, teamRoleMappings);
                
                // From here on the system user is active even without a template, so the children
                // below are copied regardless of what the caller can see.
                UserLookup.setUser(UserLookup.getSystemUser());
                
                result.add(newResource);
                path2NewResource.put(newResource.getPath(), newResource);
                
                // Now map children
                TreeMap<String, Resource> childMap = resource.
                        getChildPathToResourceTreeMap(false, true, null);
                
                
                // The child map is a TreeMap keyed by source path. Ascending order puts a parent's
                // path before any path it is a prefix of, so a parent's copy is already in
                // path2NewResource when its children are reached.
                Iterator<String> iter = childMap.keySet().iterator();
                while (iter.hasNext()) {
                    String path = iter.next();
                    Resource copyFrom = childMap.get(path);
                    
                    String curNewResName = copyFrom.getName();
                    if (renames.containsKey(copyFrom.getId())) {
                        curNewResName = renames.get(copyFrom.getId());
                    }
                    
                    // Path is by the original path. We map the relative path for the new 
                    // resource and path.
                    String relPath = path.substring(resource.getPath().length());
                    // Worked example: source /src/web copied as /dest/web2 with child
                    // /src/web/app/db gives relPath /app/db, newPath /dest/web2/app/db and
                    // newParentPath /dest/web2/app, which is looked up among the copies made so
                    // far.
                    String newPath = newResource.getPath() + relPath;
                    String newParentPath = newPath.substring(0, newPath.lastIndexOf("/"));
                    Resource parentResource = path2NewResource.get(newParentPath);
                    Resource curNewResource = this.createResourceFromCopy(curNewResName, copyFrom, 
                            parentResource, targetTemplate, teamRoleMappings);
                    result.add(curNewResource);
                    path2NewResource.put(curNewResource.getPath(),  curNewResource);
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        
        // Re-inherit on the destination.
        destination.applyInheritance();

        return result;
    }
    
    /**
     * Delegates to DatabaseFactory.getEntityForId with the label "resource"; no ghosted or active
     * check is added here.
     */
    public com.torrotix.ds.subsys.resource.domain.Resource getResourceForId(UUID id) {
        return (com.torrotix.ds.subsys.resource.domain.Resource) getEntityForId(com.torrotix.ds.subsys.resource.domain.Resource.class, id, "resource");
    }
    
    public Resource getResourceForPath(String path) {
        return getResourceForPath(path, null);
    }
    
    /**
     * Finds the live, active resource at an exact path. A null template limits the search to
     * non-template resources; otherwise the template or any of its ancestors may own it. A
     * resource that is found must pass assertRead, and null is returned when nothing matches.
     */
    public Resource getResourceForPath(String path, ResourceTemplate template) {
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        
        if (template == null) {
            criteria.add(Restrictions.isNull("resourceTemplate"));
        }
        else {
            criteria.add(Restrictions.in("resourceTemplate", template.getAllAncestorTemplatesAndSelf()));
        }
        
        Resource result = (Resource) criteria.uniqueResult();
        if (result != null) {
            result.assertRead();
        }
        return result;
    }
    
    /**
     * Lists live, active, non-template resources in path order, ignoring case, and copies them
     * into a new ArrayList the caller may modify.
     */
    public List<Resource> getAllResources() {
        List<Resource> result = new ArrayList<Resource>();
        
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        criteria.addOrder(Order.asc("path").ignoreCase());
        List<Resource> resources = criteria.list();
        
        result.addAll(resources);
        
        return result;
    }
    
    /**
     * Underlying code assumes that since this method is only used on the main resources page that
     * we are excluding resource templates by default.
     * 
     * @return a list of resource groups with no parent that I can read and write.
     */
    public List<Resource> getTopLevelWritableResourceGroups() {
        // Starts from generateReadWriteCriteria rather than generateCriteria. Rows with a parent,
        // an agent or an agent pool are excluded, leaving top-level groups sorted by name.
        Criteria criteria = this.generateReadWriteCriteria(Resource.class);
        
        criteria.add(Restrictions.isNull("parent"));
        criteria.add(Restrictions.isNull("agent"));
        criteria.add(Restrictions.isNull("agentPool"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        criteria.addOrder(Order.asc("name").ignoreCase());
            
        List<Resource> result = criteria.list();
        
        return result;
    }
    
    /**
     * The path is used unescaped in an ANYWHERE match, so '%' or '_' in the argument act as
     * wildcards; '/web' matches '/web', '/env/web/db' and '/webapp'.
     */
    public List<com.torrotix.ds.subsys.resource.domain.Resource> getResourcesLikePathUnescaped(String path) {
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(UCDCustomRestrictions.like("path", path, MatchMode.ANYWHERE));
        
        criteria.addOrder(Order.asc("path").ignoreCase());
        
        List<Resource> result = criteria.list();
        
        return result;
    }
    
    /**
     * This does a start match with no further wildcards.
     */
    public List<com.torrotix.ds.subsys.resource.domain.Resource> getResourcesLikePath(String path) {
        // The path is escaped and matched as a prefix with no '/' appended, so '/a' returns '/a'
        // and '/a/b' and also '/ab'.
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(path), escapeChar, false, MatchMode.START));
        
        criteria.addOrder(Order.asc("path").ignoreCase());
        
        List<Resource> result = criteria.list();
        
        return result;
    }
    
    /**
     * Lists non-ghosted resources bound to the given role; inactive and template resources are
     * included because no filter excludes them.
     */
    public List<com.torrotix.ds.subsys.resource.domain.Resource> getResourcesWithRole(ResourceRole role) {
        
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("role", role));
        
        return criteria.list();
    }
    
    /**
     * Returns each live, active, non-template resource whose own id or parent id is in ids, that
     * is, the listed resources plus their direct children. Ids are sent in slices of 500: 1203 ids
     * give the slices 0-500, 500-1000 and 1000-1203. A HashSet merges the slices, so the result
     * order is undefined, and null or empty ids give an empty list.
     */
    public List<Resource> getViewableResourcesForExpandedIds(List<UUID> ids) {
        Set<Resource> resourceSet = new HashSet<Resource>();
        if (ids != null && !ids.isEmpty()) {
            for (int i = 0; i < ids.size(); i = i + 500) {
                int endpoint = (i + 500) > ids.size() ? ids.size() : i + 500;
                List<UUID> subList = ids.subList(i, endpoint);
                Criteria criteria = this.generateCriteria(Resource.class);
                criteria.add(Restrictions.or(
                    Restrictions.in("id", subList),
                    Restrictions.in("parent.id", subList)
                ));
                criteria.add(Restrictions.isNull("resourceTemplate"));
                criteria.add(Restrictions.eq("active", true));
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                // Do not order this for speed.
                resourceSet.addAll(criteria.list());
            }
        }
        
        List<Resource> result = new ArrayList<Resource>();
        result.addAll(resourceSet);
        
        return result;
    }
    
    /**
     * Fetches inventory entries for the version id in string form, then loads each entry's
     * resource by id with one lookup per entry, keeping the order the inventory service returns.
     */
    public List<Resource> getAllResourcesWithComponentVersion(Version version) {
        List<Resource> result = new ArrayList<Resource>();
        List<ResourceInventoryEntry> resourceEntries = this.getInventoryService().
        getResourceEntriesForVersion(version.getId().toString());
        for (ResourceInventoryEntry entry : resourceEntries) {
            Resource resource = getResourceForId(entry.getResourceUuid());
            result.add(resource);
        }
        return result;
    }
    
    /**
     * Adds every recursive child of each directly bound resource. The loop walks a snapshot copy
     * because result grows during iteration, which would otherwise raise
     * ConcurrentModificationException.
     */
    public List<Resource> getResourcesUsingAgent(Agent agent) {
        List<Resource> result = getResourcesUsingAgentDirectly(agent);
        
        List<Resource> recursiveCheck = new ArrayList<Resource>(result);
        for (Resource resource : recursiveCheck) {
            result.addAll(resource.getRecursiveChildList());
        }
        
        return result;
    }
    
    /**
     * Live, active resources whose agent field is this agent; children of those resources are only
     * added by getResourcesUsingAgent.
     */
    public List<Resource> getResourcesUsingAgentDirectly(Agent agent) {
        List<Resource> result = new ArrayList<Resource>();
        
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("agent", agent));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        for (Object rawResult : criteria.list()) {
            Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        
        return result;
    }
    
    /**
     * Same snapshot-and-expand approach as getResourcesUsingAgent, applied to an agent pool.
     */
    public List<Resource> getResourcesUsingAgentPool(AgentPool agentPool) {
        List<Resource> result = getResourcesUsingAgentPoolDirectly(agentPool);
        
        List<Resource> recursiveCheck = new ArrayList<Resource>(result);
        for (Resource resource : recursiveCheck) {
            result.addAll(resource.getRecursiveChildList());
        }
        
        return result;
    }
    
    public List<Resource> getResourcesUsingAgentPoolDirectly(AgentPool agentPool) {
        List<Resource> result = new ArrayList<Resource>();
        
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.eq("agentPool", agentPool));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        for (Object rawResult : criteria.list()) {
            Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        
        return result;
    }
    
    /**
     * Root-level, live, active, non-template resources, with tags fetched in the same query. The
     * JOIN fetch yields one row per tag, so the distinct-root transformer collapses those rows
     * back to one Resource each.
     */
    public List<Resource> getTopLevelResources() {
        List<Resource> result = new ArrayList<Resource>();
        
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.isNull("parent"));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.isNull("resourceTemplate"));
        
        criteria.setFetchMode("tags", FetchMode.JOIN);
        criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
        
        for (Object rawResult : criteria.list()) {
            Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        
        return result;
    }
    
    /**
     * Exact-template match only: resources of ancestor templates are not included, and the
     * criteria comes from the plain session rather than generateCriteria.
     */
    public List<com.torrotix.ds.subsys.resource.domain.Resource> getResourcesForResourceTemplate(ResourceTemplate resourceTemplate) {
        List<Resource> result = new ArrayList<Resource>();
        
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.eq("resourceTemplate", resourceTemplate));

        for (Object rawResult : criteria.list()) {
            Resource resourceResult = (Resource) rawResult;
            result.add(resourceResult);
        }
        
        return result;
    }

    /**
     * Walks up to the root template, requires read access on it, then returns that template's
     * single parentless live resource; uniqueResult gives null if there is none and throws if
     * there are several.
     */
    public Resource getBaseResourceForTemplate(ResourceTemplate template) {
        template = template.getRootResourceTemplate();
        template.assertRead();
        
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.isNull("parent"));
        criteria.add(Restrictions.eq("resourceTemplate", template));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        return (Resource) criteria.uniqueResult();
    }
    
    /**
     * Includes resources owned by the template's ancestors, ordered by path; inactive resources
     * are included because there is no active filter.
     */
    public List<Resource> getAllResourcesForResourceTemplate(ResourceTemplate template) {
        List<ResourceTemplate> allResourceTemplates = template.getAllAncestorTemplatesAndSelf();
        template.assertRead();
        
        Criteria criteria = getSession().createCriteria(Resource.class);
        criteria.add(Restrictions.in("resourceTemplate", allResourceTemplates));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        criteria.addOrder(Order.asc("path"));
        
        return criteria.list();
    }
    
    /**
     * The root resource of a template cannot be deleted this way. The Delete permission is checked
     * as the calling user, before forceDeleteResource switches to the system user.
     */
    public void deleteResource(Resource resource) {
        if ((resource.getResourceTemplate() != null) && (resource.getParent() == null)) {
            throw new TranslatableException("Cannot delete the root resource of a resource template.");
        }

        resource.assertAction("Delete");
        
        forceDeleteResource(resource);
    }
    
    /**
     * Soft-deletes a resource and its subtree as the system user. Descendant ids are gathered
     * first, environment mappings are deleted, rows are ghosted with the current time, and the
     * session is flushed. After the caller is restored, inventory entries are removed for each
     * gathered id, the root included.
     */
    public void forceDeleteResource(Resource resource) {
        List<UUID> ids = null;
        SecurityUser user = UserLookup.getUser();
        // Resources can be owned by several different security resource types with 
        // differing permissions, but they can only be owned by a single resource
        // template, so the parent permission on the template allows/disallows deletion
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            // Ids have to be read before ghosting, because getDescendantIds only matches rows
            // whose ghostedDate is 0.
            ids = this.getDescendantIds(resource);

            ids.add(resource.getId());
        
            // For a templated resource, the template and all its descendant templates feed :ids.
            // For a resource without a template the set stays empty, and the NoTemplate
            // statements, which have no :ids, are used instead.
            Set<String> templateIds = new HashSet<String>();
            ResourceTemplate resourceTemplate = resource.getResourceTemplate();
            if (resourceTemplate != null) {
                for (ResourceTemplate template : resourceTemplate.getAllDescendantTemplatesAndSelf()) {
                    templateIds.add(template.getId().toString());
                }
            }
            
            int changes;
            {
                // Mappings are deleted before ghosting because the delete's subquery only selects
                // rows with ghosted_date 0; run afterwards, it would find none.
                SQLQuery deleteMapping;
                if (resourceTemplate != null) {
                    deleteMapping = getSession().createSQLQuery(deleteMappingQueryString);
                }
                else {
                    deleteMapping = getSession().createSQLQuery(deleteMappingQueryNoTemplateString);
                }
                // Example: for path /env/web the LIKE value is the escaped '/env/web' plus '/%'
                // and the exact value is '/env/web'. Together they cover the resource and all its
                // descendants but not /env/webx.
                deleteMapping.setString(0, databaseUtil.escapeLikeExpression(resource.getPath()) + "/%");
                deleteMapping.setString(1, resource.getPath());
                if (templateIds.size() > 0) {
                    deleteMapping.setParameterList("ids", templateIds);
                }
                
                changes = deleteMapping.executeUpdate();
            }
    
            if (log.isDebugEnabled()) {
                log.debug("Deleted " + changes + " environment mappings");
            }
        
            {
                SQLQuery ghostResource;
                if (resourceTemplate != null) {
                    ghostResource = getSession().createSQLQuery(ghostResourceQueryString);
                } 
                else {
                    ghostResource = getSession().createSQLQuery(ghostResourceQueryNoTemplateString);
                }
                // The timestamp is the current time in milliseconds. Any non-zero value hides the
                // row from every query that filters on ghostedDate 0, and
                // getBatchOfOrphanedResources later compares it against a cutoff.
                ghostResource.setLong(0, System.currentTimeMillis());
                ghostResource.setString(1, databaseUtil.escapeLikeExpression(resource.getPath()) + "/%");
                ghostResource.setString(2, resource.getPath());
                if (templateIds.size() > 0) {
                    ghostResource.setParameterList("ids", templateIds);
                }
                
                changes = ghostResource.executeUpdate();
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Ghosted " + changes + " resources ghosted");
            }
            
            // Writes pending session changes while still running as the system user, before the
            // finally block restores the caller.
            getSession().flush();
        }
        finally {
            UserLookup.setUser(user);
        }
        
        // Inventory cleanup runs under the caller's identity after the database work, with one
        // removeEntriesForResource call per id.
        if (ids != null && !ids.isEmpty()) {
            ResourceInventoryUpdater updater = getInventoryService().getResourceInventoryUpdater();
            for (UUID id : ids) {
                updater.removeEntriesForResource(id);
            }
        }
    }
    
    /**
     * Lets other code pair its own escaped LIKE patterns with the same ESCAPE character.
     */
    public char getEscapeChar() {
        return escapeChar;
    }
    
    /**
     * Returns the ids of every non-ghosted resource strictly below the given one that has the same
     * template, or no template when the resource has none; the active flag is ignored.
     * forceDeleteResource appends the root id to the returned list.
     */
    private List<UUID> getDescendantIds(Resource resource) {
        Criteria getIdsCrit = getSession().createCriteria(Resource.class);
        getIdsCrit.add(UCDCustomRestrictions.like("path",
        				databaseUtil.escapeLikeExpression(resource.getPath()) + "/",
                        escapeChar, 
                        false,
                        MatchMode.START));
        getIdsCrit.add(Restrictions.eq("ghostedDate", 0L)); // Will get resource no matter what the security permissions are
        if (resource.getResourceTemplate() != null) {
            getIdsCrit.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
        }
        else {
            getIdsCrit.add(Restrictions.isNull("resourceTemplate"));
        }
        // Projections.id() makes the query return identifier values instead of whole entities.
        getIdsCrit.setProjection(Projections.id());
        List<UUID> ids = getIdsCrit.list();
        return ids;
    }
    
    /**
     * Update the paths of all resources below the old path prefix.
     * @param oldPath The old path prefix
     * @param newPath The new path prefix
     * @param template The resource template to restrict the queries with.
     */
    public void updateResourcePaths(String oldPath, String newPath, ResourceTemplate template) {
        // FIXME: Do not use a sql query directly.
        String queryText = "select id, path from ds_resource where path like :oldPath ESCAPE '" + escapeChar + "'and ghosted_date = 0";
        
        // Rows are found with native SQL: paths starting with the escaped oldPath plus '/', not
        // ghosted, and either in the template's descendant templates or without a template. The
        // row at oldPath itself is not matched by this query.
        List<String> templateIds = new ArrayList<String>();
        List<Object[]> queryObjectData = new ArrayList<Object[]>();
        
        if (template != null) {
            queryText += " and resource_template_id in :templateIds";
            List<ResourceTemplate> templates = template.getAllDescendantTemplatesAndSelf();
            for (ResourceTemplate template2 : templates) {
                templateIds.add(template2.getId().toString());
            }
            
            // Template ids go 500 at a time. Each pass takes a subList view off the front and
            // keeps the rest, and the rows from every pass accumulate in queryObjectData; 1203 ids
            // run three queries of 500, 500 and 203.
            while (!templateIds.isEmpty()) {
                int split = Math.min(templateIds.size(), 500);
                List<String> templateIdsSubset = templateIds.subList(0, split);
                templateIds = templateIds.subList(split, templateIds.size());
                SQLQuery query = getSession().createSQLQuery(queryText);
                query.setString("oldPath", databaseUtil.escapeLikeExpression(oldPath) + "/%");
                query.setParameterList("templateIds", templateIdsSubset);
                queryObjectData.addAll(query.list());
            }
        }
        else {
            queryText += " and resource_template_id is null";
            SQLQuery query = getSession().createSQLQuery(queryText);
            query.setString("oldPath", databaseUtil.escapeLikeExpression(oldPath) + "/%");
            queryObjectData = query.list();
        }

        // One update statement is reused, with both parameters rebound for each row. replaceOnce
        // swaps only the first occurrence: oldPath /a, newPath /b and current path /a/x/a give
        // /b/x/a.
        SQLQuery updateQuery = getSession().createSQLQuery("update ds_resource set path = :newPath where id = :id");
        for (Object[] result : queryObjectData) {
            String id = (String) result[0];
            String currentPath = (String) result[1];
            updateQuery.setString("newPath", StringUtils.replaceOnce(currentPath, oldPath, newPath));
            updateQuery.setString("id", id);
            updateQuery.executeUpdate();
        }
    }

    /**
     * Recomputes every resource path from parent links and names, running as the system user so
     * that no row is hidden. Ghosted and template resources are included because the criteria has
     * no filters.
     */
    public void updateAllResourcePaths() {
        SecurityUser currentUser = UserLookup.getUser();

        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            Criteria resourceCriteria = getSession().createCriteria(Resource.class);
            List<Resource> allResources = (List<Resource>) resourceCriteria.list();

            updateResourcePaths(allResources, "", null);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    /**
     * Depth-first rebuild. For each resource whose parent equals the given parent (null for
     * roots), the expected path is prePath + "/" + name; root 'env' gets '/env' and its child 'db'
     * gets '/env/db'. Only rows whose loaded path differs are updated by native SQL, and recursion
     * then handles that resource's children. Each call scans the whole list, so the total work
     * grows with the square of the resource count.
     */
    private void updateResourcePaths(List<Resource> allResources, String prePath, Resource parent) {
        for (Resource resource : allResources) {
            if (ObjectUtils.equals(resource.getParent(), parent)) {
                String newPath = prePath + "/" + resource.getName();
                if (!StringUtils.equals(resource.getPath(), newPath)) {
                    log.info("update path to " + newPath + " for ID " + resource.getId());
                    SQLQuery updateQuery = getSession().createSQLQuery("update ds_resource set path = :newPath where id = :id");
                    updateQuery.setParameter("newPath", newPath);
                    updateQuery.setParameter("id", resource.getId().toString());
                    updateQuery.executeUpdate();
                }
                updateResourcePaths(allResources, newPath, resource);
            }
        }
    }

    /**
     * Requires the 'Manage Resource Roles' action and rejects a name already used by a non-ghosted
     * role before saving the new role.
     */
    public ResourceRole createResourceRole(String name) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Resource Roles");
        
        ResourceRole duplicateCheck = getResourceRoleForName(name, true);
        if (duplicateCheck != null) {
            throw new TranslatableException("Resource role %s already exists.", name);
        }
        
        ResourceRole result = new ResourceRole(null, name);
        getSession().save(result);
        return result;
    }
    
    /**
     * Loads the role by id through getEntityForId, then applies the component-role read check in
     * assertRead(ResourceRole).
     */
    public ResourceRole getResourceRoleForId(UUID id) {
        ResourceRole result = (ResourceRole) getEntityForId(ResourceRole.class, id, "ResourceRole");
        assertRead(result);
        return result;
    }
    
    public ResourceRole getResourceRoleForName(String name) {
        return getResourceRoleForName(name, false);
    }
    
    /**
     * A cached non-null role is returned at once unless excludeGhosted is set; otherwise the HQL
     * runs. The query matches the name and, if requested, ghostedDate 0. It accepts a role only if
     * it is not of COMPONENT type, or if it is the role joined from a live component with the same
     * name.
     */
    public ResourceRole getResourceRoleForName(String name, boolean excludeGhosted) {
        ResourceRole role = this.resourceRoleCache.getResourceRoleByName(name);
        
        if (role != null && !excludeGhosted) {
            return role;
        }

        StringBuilder queryString = new StringBuilder();
        queryString.append("select role ");
        queryString.append("from ResourceRole role ");
        queryString.append("where role.name = :name ");
        if (excludeGhosted) {
            queryString.append("and role.ghostedDate = 0 ");
        }
        queryString.append("and (");
        queryString.append("   ( role.specialType != :specialType or role.specialType is null ) ");
        queryString.append("   or role.id in (");
        queryString.append("       select joined_role.id");
        queryString.append("       from Component component");
        queryString.append("        left join component.resourceRole as joined_role");
        queryString.append("        where component.name = :name");
        queryString.append("        and component.ghostedDate = 0");
        queryString.append("))");
        
        Query query = getSession().createQuery(queryString.toString())
                .setParameter("name", name)
                .setParameter("specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT);
        // uniqueResult throws if the name matches more than one qualifying role.
        ResourceRole result = (ResourceRole) query.uniqueResult();
        
        // The result is cached under the name, null included, but a cached null fails the non-null
        // test above and is queried again. A role found with excludeGhosted is also served to
        // later calls without it.
        this.resourceRoleCache.putResourceRoleByName(name, result);
        
        assertRead(result);
        return result;
    }
    
    /**
     * Returns the single role whose special type is DYNAMIC_GROUP, or null; no ghosted filter is
     * applied.
     */
    public ResourceRole getDynamicGroupResourceRole() {
        Criteria criteria = getSession().createCriteria(ResourceRole.class);
        criteria.add(Restrictions.eq("specialType", ResourceRole.ResourceRoleSpecialType.DYNAMIC_GROUP));
        return (ResourceRole) criteria.uniqueResult();
    }
    
    /**
     * Finds the role that owns the given property sheet definition; more than one match makes
     * uniqueResult throw.
     */
    public ResourceRole getResourceRoleForPropSheetDef(PropSheetDef propSheetDef) {
        Criteria criteria = getSession().createCriteria(ResourceRole.class);
        criteria.add(Restrictions.eq("propSheetDef", propSheetDef));
        return (ResourceRole) criteria.uniqueResult();
    }
    
    /**
     * Returns all roles, ghosted ones included, sorted by name ignoring case, with no read check.
     */
    public List<ResourceRole> getAllResourceRoles() {
        Criteria criteria = getSession().createCriteria(ResourceRole.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
        
        return criteria.list();
    }
    
    /**
     * Default form, in which agents and components count as children.
     */
    public Map<UUID, Boolean> getResourcesChildrenData(List<Resource> resources, ResourceTemplate resourceTemplate) {
        return getResourcesChildrenData(resources, resourceTemplate, false);
    }
    
    /**
     * Reports, for each given resource, whether it has at least one live, active child. Every id
     * starts as false, and ids that appear as some child's parent.id flip to true. Resources go
     * 500 per query; A with one child and B with none give {A: true, B: false}.
     */
    public Map<UUID, Boolean> getResourcesChildrenData(List<Resource> resources, 
                            ResourceTemplate resourceTemplate, boolean excludeAgentsAndComponents) {
        Map<UUID, Boolean> result = new HashMap<UUID, Boolean>();
        
        List<ResourceTemplate> resourceTemplateList = null;
        if (resourceTemplate != null) {
            resourceTemplateList = resourceTemplate.getAllAncestorTemplatesAndSelf();
        }
        
        List<Resource> resourcesCopy = new ArrayList<Resource>(resources);
        while (resourcesCopy.size() > 0) {
            List<Resource> iterationResources = new ArrayList<Resource>(
                resourcesCopy.subList(0, Math.min(resourcesCopy.size(), 500)));
            // removeAll drops the current slice by equality, so duplicate entries of one resource
            // leave the working copy together.
            resourcesCopy.removeAll(iterationResources);
            
            List<UUID> ids = new ArrayList<UUID>();
            for (Resource resource : iterationResources) {
                ids.add(resource.getId());
                result.put(resource.getId(), false);
            }
            
            SecurityUser currentUser = UserLookup.getUser();
            if (resourceTemplate != null) {
                // This query doesn't filter out children of non-viewable resources,
                // so we have to defensively set it as the system user or surprising things
                // will happen. (Marked as false non-viewable resources which have children)
                UserLookup.setUser(UserLookup.getSystemUser());
            }
            try {
                Criteria criteria = this.generateCriteria(Resource.class);
                criteria.add(Restrictions.in("parent.id", ids));
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                criteria.add(Restrictions.eq("active", true));
                
                if (resourceTemplateList != null) {
                    criteria.add(Restrictions.in("resourceTemplate", resourceTemplateList));
                }
                
                // The LEFT_JOIN alias keeps children that have no role, which an inner join would
                // drop; the OR then also admits roles whose special type is not COMPONENT.
                if (excludeAgentsAndComponents) {
                    criteria.add(Restrictions.isNull("agent"));
                    criteria.add(Restrictions.isNull("agentPool"));
                    criteria.add(Restrictions.isNull("componentTag"));
                    criteria.createAlias("role", "role", Criteria.LEFT_JOIN);
                    criteria.add(Restrictions.or(
                        Restrictions.isNull("role"),
                        Restrictions.ne("role.specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT)
                    ));
                }
                
                // Only parent ids are projected, so each matching child simply marks its parent;
                // several children of one parent all write the same true.
                criteria.setProjection(Projections.property("parent.id"));
    
                for (Object rawResult : criteria.list()) {
                    result.put((UUID) rawResult, true);
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        
        return result;
    }
    
    /**
     * Loads live, active resources by security resource id, 500 ids per query. The caller's list
     * is drained by removeAll and ends empty, so it must be modifiable. Each slice is ordered by
     * path, but slices are appended one after another.
     */
    public List<Resource> getResourcesForSecurityResources(List<String> securityIds) {
        List<Resource> result = new ArrayList<Resource>();
        
        if (securityIds != null && !securityIds.isEmpty()) {
            while (securityIds.size() > 0) {
                List<String> ids = new ArrayList<String>(
                    securityIds.subList(0, Math.min(securityIds.size(), 500)));
                securityIds.removeAll(ids);
                
                Criteria criteria = getSession().createCriteria(Resource.class);
                criteria.add(Restrictions.in("resourceId", ids));
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                criteria.add(Restrictions.eq("active", true));
                criteria.addOrder(Order.asc("path").ignoreCase());
    
                List<Resource> resources = criteria.list();
                result.addAll(resources);
            }
        }
        
        return result;
    }
    
    /**
     * Wraps the role in a singleton list; the chunking below only reassigns its local variable, so
     * the immutable list is never modified.
     */
    public List<Resource> getAllLowerLevelResourcesWithRole(Resource resource, ResourceRole role) {
        return getAllLowerLevelResourcesWithRoles(resource, Collections.singletonList(role));
    }
    
    /**
     * Finds resources in the subtree rooted at resource, root included, that have one of the roles
     * and share its template, or have none when it has none. Roles go 500 per query, and the
     * merged result is sorted by path at the end because each query's output is unordered.
     */
    public List<Resource> getAllLowerLevelResourcesWithRoles(Resource resource, List<ResourceRole> roles) {
        List<Resource> result = new ArrayList<Resource>();
        while (!roles.isEmpty()) {
            int split = Math.min(500, roles.size());
            List<ResourceRole> sublist = roles.subList(0, split);
            roles = roles.subList(split, roles.size());
            Criteria criteria = this.generateCriteria(Resource.class);
            // Example: root /env gives the escaped '/env/' prefix or path = '/env', which matches
            // /env and /env/db but not /envx.
            criteria.add(Restrictions.or(
                UCDCustomRestrictions.like("path", 
                	databaseUtil.escapeLikeExpression(resource.getPath()) + "/", escapeChar, false, MatchMode.START),
                Restrictions.eq("path", resource.getPath())
            ));
            criteria.add(Restrictions.in("role", sublist));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            if (resource.getResourceTemplate() != null) {
                criteria.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
            }
            else {
                criteria.add(Restrictions.isNull("resourceTemplate"));
            }
            result.addAll(criteria.list());
        }
        
        sortResourcesByPath(result);
        
        return result;
    }
    
    /**
     * Returns live resources with the role anywhere in the template or its ancestors, with no
     * subtree limit and no active filter. Templates go 500 per query, and each pass narrows
     * ancestorsAndSelf to its remaining tail.
     */
    public List<Resource> getLowerLevelResourcesWithRoleInTemplate(ResourceTemplate template, 
            ResourceRole role) {
        List<Resource> result = new ArrayList<Resource>();
        
        List<ResourceTemplate> ancestorsAndSelf = template.getAllAncestorTemplatesAndSelf();
        List<ResourceTemplate> subList = new ArrayList<ResourceTemplate>();
        while (!ancestorsAndSelf.isEmpty()) {
            Criteria criteria = getSession().createCriteria(Resource.class);
            criteria.add(Restrictions.eq("role", role));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            
            int split = Math.min(ancestorsAndSelf.size(), 500);
            subList = ancestorsAndSelf.subList(0, split);
            ancestorsAndSelf = ancestorsAndSelf.subList(split, ancestorsAndSelf.size());
            criteria.add(Restrictions.in("resourceTemplate", subList));
            
            result.addAll(criteria.list());
        }
        
        return result;
    }
    
    /**
     * The inner-join alias on role skips resources that have no role; the remaining ones must have
     * the AGENT_PLACEHOLDER special type.
     */
    public List<Resource> getLowerLevelAgentPrototypesInTemplate(ResourceTemplate template) {
        List<Resource> result = new ArrayList<Resource>();
        
        List<ResourceTemplate> ancestorsAndSelf = template.getAllAncestorTemplatesAndSelf();
        List<ResourceTemplate> subList = new ArrayList<ResourceTemplate>();
        while (!ancestorsAndSelf.isEmpty()) {
            Criteria criteria = getSession().createCriteria(Resource.class);
            criteria.createAlias("role", "role");
            criteria.add(Restrictions.eq("role.specialType", 
                                    ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            
            int split = Math.min(ancestorsAndSelf.size(), 500);
            subList = ancestorsAndSelf.subList(0, split);
            ancestorsAndSelf = ancestorsAndSelf.subList(split, ancestorsAndSelf.size());
            criteria.add(Restrictions.in("resourceTemplate", subList));
            
            result.addAll(criteria.list());
        }
        
        return result;
    }
    
    public List<Resource> getAllLowerLevelResourcesWithComponentTag(Resource resource, Tag tag) {
        return getAllLowerLevelResourcesWithComponentTags(resource, Collections.singletonList(tag));
    }
    
    /**
     * Same chunking, subtree match and final path sort as getAllLowerLevelResourcesWithRoles,
     * keyed on componentTag instead of role.
     */
    public List<Resource> getAllLowerLevelResourcesWithComponentTags(Resource resource, List<Tag> tags) {
        List<Resource> result = new ArrayList<Resource>();
        while (!tags.isEmpty()) {
            int split = Math.min(500, tags.size());
            List<Tag> sublist = tags.subList(0, split);
            tags = tags.subList(split, tags.size());
            Criteria criteria = this.generateCriteria(Resource.class);
            criteria.add(Restrictions.or(
                UCDCustomRestrictions.like("path", 
                    databaseUtil.escapeLikeExpression(resource.getPath()) + "/", escapeChar, false, MatchMode.START),
                Restrictions.eq("path", resource.getPath())
            ));
            criteria.add(Restrictions.in("componentTag", sublist));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            if (resource.getResourceTemplate() != null) {
                criteria.add(Restrictions.eq("resourceTemplate", resource.getResourceTemplate()));
            }
            else {
                criteria.add(Restrictions.isNull("resourceTemplate"));
            }
            result.addAll(criteria.list());
        }
        
        sortResourcesByPath(result);
        
        return result;
    }
    
    /**
     * Direct live children, whatever their active flag, sorted by path ignoring case, with tags
     * fetched and the duplicate rows from the fetch join collapsed. With a template the query runs
     * as the system user and accepts that template and its ancestors; without one, no template
     * filter is added.
     */
    public List<Resource> getChildren(Resource resource, ResourceTemplate resourceTemplate) {
        SecurityUser currentUser = UserLookup.getUser();
        if (resourceTemplate != null) {
            // Don't allow the user to filter out any children.
            UserLookup.setUser(UserLookup.getSystemUser());
        }
        try {
            Criteria criteria = this.generateCriteria(Resource.class);
            criteria.add(Restrictions.eq("parent", resource));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            
            if (resourceTemplate != null) {
                List<ResourceTemplate> allTemplates = resourceTemplate.getAllAncestorTemplatesAndSelf();
                criteria.add(Restrictions.in("resourceTemplate", allTemplates));
            }
            criteria.addOrder(Order.asc("path").ignoreCase());
            criteria.setFetchMode("tags", FetchMode.JOIN);
            criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
            
            return criteria.list();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }
    
    /**
     * Get non agent and component children by default which can be read and updated by current user
     * @param resource The resource whose children we want.
     * @return List of allowed children 
     */
    public List<Resource> getNonAgentAndComponentChildrenWithReadAndWrite(Resource resource) {
        // Direct live children that have no agent, agent pool or component tag, and whose role is
        // absent or not of COMPONENT type; the left-join alias is what keeps role-less children.
        Criteria criteria = this.generateReadWriteCriteria(Resource.class);
        criteria.add(Restrictions.eq("parent", resource));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.isNull("agent"));
        criteria.add(Restrictions.isNull("agentPool"));
        criteria.add(Restrictions.isNull("componentTag"));
        criteria.createAlias("role", "role", Criteria.LEFT_JOIN);
        criteria.add(Restrictions.or(
                Restrictions.isNull("role"),
                Restrictions.ne("role.specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT)
            ));
        criteria.addOrder(Order.asc("path").ignoreCase());
        criteria.setFetchMode("tags", FetchMode.JOIN);
        criteria.setResultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
        
        return criteria.list();
    }
    
    public List<Resource> getChildren(Resource resource) {
        return getChildren(resource, null);
    }
    
    /**
     * Subtree including the root itself. The inner-join alias means only resources with a role are
     * considered, and that role must be of COMPONENT type; no template filter is applied.
     */
    public List<Resource> getChildrenWithComponentRoles(Resource resource) {
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.or(
                UCDCustomRestrictions.like("path", 
                	databaseUtil.escapeLikeExpression(resource.getPath()) + "/", escapeChar, false, MatchMode.START),
                Restrictions.eq("path", resource.getPath())
        ));
        criteria.createAlias("role", "role");
        criteria.add(Restrictions.eq("role.specialType", ResourceRole.ResourceRoleSpecialType.COMPONENT));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        return criteria.list();
    }
    
    /**
     * Subtree including the root, limited to rows with an agent or an agent pool set; no template
     * or active filter is applied.
     */
    public List<Resource> getAllLowerLevelResourcesWithAgents(Resource resource) {
        Criteria criteria = this.generateCriteria(Resource.class);
        criteria.add(Restrictions.or(
            UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(resource.getPath()) + "/", 
                escapeChar,
                false, 
                MatchMode.START),
            Restrictions.eq("path", resource.getPath())
        ));
        criteria.add(Restrictions.or(
            Restrictions.isNotNull("agent"),
            Restrictions.isNotNull("agentPool")
        ));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        
        return criteria.list();
    }
    
    /**
     * Single-resource form; the singleton list is only read, never modified.
     */
    public List<Resource> getRecursiveChildList(Resource resource, boolean includeRoot) {
        return getRecursiveChildList(Collections.singletonList(resource), includeRoot, null);
    }
    
    public List<Resource> getRecursiveChildList(List<Resource> resources, boolean includeRoot) {
        return getRecursiveChildList(resources, includeRoot, null);
    }
    
    /**
     * Collects the descendants of all listed resources in one query by OR-ing a prefix LIKE per
     * root, so roots /a and /b give path like '/a/%' or like '/b/%'. With includeRoot the roots
     * come first and each must pass assertRead. Without a template only non-template descendants
     * match; with one, the template and its ancestors. An empty input skips the query, so no null
     * criterion is ever added.
     */
    public List<Resource> getRecursiveChildList(List<Resource> resources, boolean includeRoot, ResourceTemplate resTemplate) {
        List<Resource> result = new ArrayList<Resource>();
        
        if (!resources.isEmpty()) {
            List<ResourceTemplate> templatesToInclude = new ArrayList<ResourceTemplate>();
            if (resTemplate != null) {
                templatesToInclude = resTemplate.getAllAncestorTemplatesAndSelf();
            }
            if (includeRoot) {
                result.addAll(resources);
            }
            
            Criteria crit = this.generateCriteria(Resource.class, "resource");
            Criterion mainCriterion = null;
            for (Resource res : resources) {
                if (includeRoot) {
                    res.assertRead();
                }
                if (mainCriterion == null) {
                    mainCriterion = UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(res.getPath()) + "/", 
                            escapeChar, false, MatchMode.START);
                }
                else {
                    mainCriterion = Restrictions.or(mainCriterion,
                            UCDCustomRestrictions.like("path", databaseUtil.escapeLikeExpression(res.getPath()) + "/", 
                                    escapeChar, false, MatchMode.START));
                }
            }
            crit.add(mainCriterion);
               
            if (templatesToInclude.isEmpty()) {
                crit.add(Restrictions.isNull("resourceTemplate"));
            }
            else {
                crit.add(Restrictions.in("resourceTemplate", templatesToInclude));
            }
            crit.add(Restrictions.eq("ghostedDate", 0L));
            
            List<Resource> list = crit.list();
            for (Resource res : list) {
                res.assertRead();
            }
            result.addAll(list);
        }
        
        return result;
    }
    
    /**
     * Native SQL pairs each live resource at or below resource's path, on the same template or
     * with none as the resource has none, with its security resource. addEntity maps the two
     * column groups to SecurityResource and Resource, and the LinkedHashMap keeps the query's
     * ascending path order. A null resource yields an empty map.
     */
    public LinkedHashMap<SecurityResource, Resource> getRecursiveChildSecurityList(Resource resource) {
        LinkedHashMap<SecurityResource, Resource> result = new LinkedHashMap<SecurityResource, Resource>();
        
        if (resource != null) {
            String path = resource.getPath();
            String hasTemplate;
            if (resource.getResourceTemplate() == null) {
                hasTemplate = " res.resource_template_id IS NULL ";
            }
            else {
                // The template id is written into the SQL as a quoted literal from its UUID, while
                // both paths are bound as parameters.
                hasTemplate = " res.resource_template_id = '" + resource.getResourceTemplate().getId() + "' ";
            }
            
            Query resourceQuery = getSession().createSQLQuery(
                    "SELECT " +
                    "  {secRes.*}, " +
                    " {res.*} " +
                    "FROM " +
                    "  {h-schema}sec_resource secRes " +
                    " JOIN {h-schema}ds_resource res ON secRes.id = res.sec_resource_id " +
                    "WHERE " +
                    "  res.ghosted_date = 0 AND " +
                    " (" +
                    "    res.path = :path OR " +
                    "   res.path LIKE :subpath ESCAPE '" + escapeChar + "'" + 
                    "   ) AND" + hasTemplate +
                    "ORDER BY " +
                    "  res.path ASC")  
                    .addEntity("secRes", SecurityResource.class)
                    .addEntity("res", Resource.class)
                    .setString("path", path)
                    .setString("subpath", databaseUtil.escapeLikeExpression(path) + "/%");
    
            List<Object[]> resources = resourceQuery.list();
            
            int size = resources.size();
            for (int i = 0; i < size; i++) {
                Object[] secResourceToResource = resources.get(i);
                result.put((SecurityResource) secResourceToResource[0], (Resource) secResourceToResource[1]);
            }
        }
    
        return result;
    }
    
    /**
     * Counts every non-ghosted resource whose path starts with the escaped path plus '/', so
     * grandchildren are counted along with children; /env with /env/a and /env/a/b gives 2. No
     * template filter is added here.
     */
    public int getDirectDescendantsCount(Resource resource) {
        Criteria crit = this.generateCriteria(Resource.class, "resource");
        crit.add(UCDCustomRestrictions.like("path", 
        		databaseUtil.escapeLikeExpression(resource.getPath()) + "/", escapeChar, false, MatchMode.START));
        crit.add(Restrictions.eq("ghostedDate", 0L));
        crit.setProjection(Projections.count("id"));
        int result = ((Number) crit.uniqueResult()).intValue();
        
        return result;
    }
    
    /**
     * Lists, as the system user, the siblings that share this resource's role. ObjectUtils.equals
     * treats two null roles as equal, so role-less siblings of a role-less resource conflict as
     * well. A resource without a parent has no conflicts.
     */
    public List<Resource> getConflictingResourcesForPrototypeCheck(Resource resource) {
        Resource parent = resource.getParent();
        List<Resource> conflictingResources = new ArrayList<Resource>();

        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            if (parent != null) {
                for (Resource sibling : parent.getChildren()) {
                    if (!sibling.equals(resource) && ObjectUtils.equals(sibling.getRole(), resource.getRole())) {
                        conflictingResources.add(sibling);
                    }
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }

        return conflictingResources;
    }
    
    /**
     * Returns up to batchSize ghosted, non-template resources whose ghostedDate is at or before
     * the cutoff; a resource ghosted at 1000 qualifies for any cutoff of 1000 or later. NOT EXISTS
     * subqueries drop a resource still referenced by a ComponentProcessRequest, by a property
     * named resource.id holding its id, or by any child row. More than 500 skipped ids is rejected
     * with IllegalArgumentException.
     */
    public List<Resource> getBatchOfOrphanedResources(int batchSize, Date ghostedBeforeDate, Set<UUID> resourceIdsToSkip) {
        long dateLong = ghostedBeforeDate.getTime();
        
        Criteria criteria = getSession().createCriteria(Resource.class, "res");
        criteria.add(Restrictions.le("ghostedDate", dateLong));
        criteria.add(Restrictions.ne("ghostedDate", 0L));
        criteria.add(Restrictions.isNull("resourceTemplate")); // this will make it so we never hit any security
        // Prevent processing the same resource twice in the case when, for some reason, purging a Resource fails silently
        // (the transaction commits, but the Resource is not changed/deleted).
        if (resourceIdsToSkip != null && resourceIdsToSkip.size() > 0) {
            if (resourceIdsToSkip.size() > 500) {
                throw new IllegalArgumentException("When retrieving batch of orphaned resource, more than 500 entries can't be excluded from query.");
            }
            criteria.add(Restrictions.not(Restrictions.in("id", resourceIdsToSkip)));
        }
        
        DetachedCriteria cprCriteria = DetachedCriteria.forClass(ComponentProcessRequest.class, "cpr");
        cprCriteria.add(Restrictions.eqProperty("resource", "res.id"));
        cprCriteria.setProjection(Projections.property("resource"));
        criteria.add(Subqueries.notExists(cprCriteria));
        
        DetachedCriteria propCriteria = DetachedCriteria.forClass(PropValue.class, "prop");
        propCriteria.add(Restrictions.eq("name", "resource.id"));
        propCriteria.add(Restrictions.eqProperty("value", "res.id"));
        propCriteria.setProjection(Projections.property("value"));
        criteria.add(Subqueries.notExists(propCriteria));
        
        DetachedCriteria childResCriteria = DetachedCriteria.forClass(Resource.class, "child");
        childResCriteria.add(Restrictions.eqProperty("parent", "res.id"));
        childResCriteria.setProjection(Projections.property("parent"));
        criteria.add(Subqueries.notExists(childResCriteria));
        
        criteria.setMaxResults(batchSize);
        
        return criteria.list();
    }
    
    /**
     * Hard-deletes a resource that isDeleted already reports as deleted, and only for a user
     * holding all permissions. Version-control entries under resources/<id> may only be
     * property-sheet groups, which are purged. Any other path raises RuntimeException before
     * discovery records, the security resource and the entity row are deleted.
     */
    public void purgeOrphanedResource(Resource resource) {
        boolean isSystemUser = 
            SecurityConfiguration.getInstance().isUserWithAllPermissions(UserLookup.getUser().getId());
        if (!isSystemUser) {
            throw new AirSecurityException("Non-system user cannot purge resources");
        }
        
        if (!resource.isDeleted()) {
            throw new IllegalStateException("Cannot purge active resource: " + resource.toString());
        }
        
        String resourceVCPath = "resources/" + resource.getId();
        Session session = VCUtil.getInstance().getSession();
        Map<String, Integer> latestVersionMap = session.getLatestVersionsForPathLike(resourceVCPath, false);
        for (String path : latestVersionMap.keySet()) {
            if (path.startsWith(resourceVCPath + "/propSheetGroup")) {
                session.purgePersistentForPath(path);
            }
            else {
                throw new RuntimeException("Found unexpected persistent for resource: " + path + ". Could not delete resource.");
            }
        }
        
        FactoryLookup.getDiscoveryExecutionRecordFactory().deleteRecordsForResource(resource);
        
        SecurityConfiguration.getResourceFactory().deleteResource(resource.getSecurityResource());
        getSession().delete(resource);
    }
    
    /**
     * Saves a resource built elsewhere, such as one returned by createTransientResource.
     */
    public void save(Resource resource) {
        getSession().save(resource);
    }

    /**
     * Protected so a subclass can supply another InventoryService for version lookups and for the
     * cleanup in forceDeleteResource.
     */
    protected InventoryService getInventoryService() {
        return InventoryService.getInstance();
    }

    /**
     * Admins pass at once. For a role of COMPONENT type, read access follows the component that
     * uses the role, and the component factory must find such a component because its result is
     * dereferenced. Other roles and null need no check.
     */
    private void assertRead(ResourceRole resourceRole) {
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            return;
        }

        if (resourceRole != null
                && resourceRole.getSpecialType() == ResourceRole.ResourceRoleSpecialType.COMPONENT) {
            ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
            Component component = componentFactory.getComponentUsingResourceRole(resourceRole);
            component.assertRead();
        }
    }
    
    //
    // SecurableFactory interface
    //
    
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Both SecurableFactory methods hand off to the ghostable retrievers for the ds_resource
        // table and pass the team, role and name filter through unchanged.
        GhostableDBMappedSecurityResourceRetriever retriever = 
                new GhostableDBMappedSecurityResourceRetriever("ds_resource");
        return retriever.retrieveMappedSecurityResources(teamParam);
    }
    
    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team,  
            ResourceRoleParam role, String nameFilterString) {
        GhostableDBUnmappedSecurityResourceRetriever retriever = 
                new GhostableDBUnmappedSecurityResourceRetriever("ds_resource");
        return retriever.retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
    
    /**
     * Name-to-role map bound to the Hibernate session it was created for; the session is kept only
     * so the owner can detect a session change, and get and put are synchronized.
     */
    private static class ResourceRoleByNameCache {
        org.hibernate.Session sess;
        private Map<String, ResourceRole> cache;
        public ResourceRoleByNameCache(org.hibernate.Session session) {
            this.sess = session;
            this.cache = new HashMap<String, ResourceRole>();
        }
        public synchronized ResourceRole get(String name) {
            return cache.get(name);
        }
        public synchronized void put(String name, ResourceRole role) {
            cache.put(name, role);
        }
    }
    
    /**
     * Cache contract used by getResourceRoleForName; a stored null comes back as null, just like a
     * miss.
     */
    interface ResourceRoleCache {
        public ResourceRole getResourceRoleByName(String name);
        public void putResourceRoleByName(String name, ResourceRole role);
    }
    
    /**
     * ThreadLocal gives each thread its own map, created lazily on first access.
     */
    static class ResourceRoleCacheImpl implements ResourceRoleCache {
        private ThreadLocal<ResourceRoleByNameCache> resourceRoleByNameCache =
                new ThreadLocal<ResourceRoleByNameCache>();

        private SessionLookup sessionLookup;
        
        /**
         * Installs a fresh map for this thread. When a transaction manager is present, it also
         * queues work that clears the map when the transaction finishes, so roles loaded in one
         * transaction are not served in the next. Without one, the map lasts until the session
         * changes.
         */
        private ResourceRoleByNameCache createResourceRoleByNameCacheCache() {
            ResourceRoleByNameCache cache = new ResourceRoleByNameCache(sessionLookup.getSession());
            resourceRoleByNameCache.set(cache);
            TxManager txman = UDTxManagerLookup.get();
            if (txman != null) {
                txman.queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        resourceRoleByNameCache.set(null);
                    }
                });
            }
            
            return cache;
        }
        ResourceRoleCacheImpl(SessionLookup sessionLookup) {
            this.sessionLookup = sessionLookup;
        }
        
        /**
         * Reuses this thread's map while the session is the one it was built for; a different
         * session discards the map and logs an error with a stack trace of the caller.
         */
        private ResourceRoleByNameCache getResourceRoleByNameCache() {
            ResourceRoleByNameCache cache = resourceRoleByNameCache.get();
            if (cache == null) {
                cache = createResourceRoleByNameCacheCache();
            }
            else if (!cache.sess.equals(sessionLookup.getSession())) {
                // Session has changed under me, the cache is invalid.
                log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.",
                        new Exception());
                cache = createResourceRoleByNameCacheCache();
            }
            
            return cache;
        }
        @Override
        public ResourceRole getResourceRoleByName(String name) {
            return getResourceRoleByNameCache().get(name);
        }
        @Override
        public void putResourceRoleByName(String name, ResourceRole role) {
            getResourceRoleByNameCache().put(name, role);
        }
    }
}
