package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Handles syncing of one or many templates under (and including) the given template.
 * This will create any nodes/paths if they do not exist and will also add any tags
 * from the template which are missing on the target resource.
 *
 * It will take prototypes into consideration and attempt to map as deeply as it can to get the
 * node matched to the template. It also uses role properties as well to circumvent prototypes
 * for agent/agent pools.
 *
 */
public class TemplateSyncher {
    private static final Logger log = Logger.getLogger(TemplateSyncher.class);

    private Resource destination;
    private ResourceTemplate resourceTemplate;
    private PropertyContext propertyContext = PropertyContext.create();
    private Map<String, String> iterationProperties = new HashMap<String, String>();
    private String resName;
    /**
     * Set only after a run completes. Once it is set, execute refuses any further run.
     */
    private boolean beenRun;
    private Set<ResourceTemplate> fullTemplateList;
    private TreeMap<String, Resource> templatePathToResourceMap;
    private TreeMap<String, Resource> destinationPathToResourceMap;
    /**
     * Team role mappings cached by destination path. getSecurityMappingsForResource fills it, and
     * so does execute for a newly created base resource.
     */
    private Map<String, Map<TeamSpace, List<SecurityResourceRole>>> resourcePathToSecurityMappings = new HashMap<>();
    /**
     * Resources already cleared for adding children, so the permission check runs once per
     * resource.
     */
    private Set<Resource> canAddTo = new HashSet<>();
    private final ResourceFactory resourceFactory;

    public TemplateSyncher() {
        this.resourceFactory = FactoryLookup.getResourceFactory();
    }

    public synchronized TemplateSyncher withDestinationResource(final Resource destination) {
        this.destination = destination;
        return this;
    }

    public synchronized TemplateSyncher withResourceTemplate(final ResourceTemplate resourceTemplate) {
        this.resourceTemplate = resourceTemplate;
        return this;
    }

    public synchronized TemplateSyncher withPropertyContext(final PropertyContext propertyContext) {
        this.propertyContext = propertyContext;
        return this;
    }

    /**
     * The entries are copied, so later changes to the caller's map are not seen. A null map
     * throws.
     */
    public synchronized TemplateSyncher withIterationProperties(final Map<String, String> props) {
        iterationProperties.clear();
        iterationProperties.putAll(props);
        return this;
    }

    public synchronized TemplateSyncher withNewResourceName(final String resName) {
        this.resName = resName;
        return this;
    }

    /**
     * Sync the template list with the destination resource.
     * Missing children will be created. If there are prototypes involved,
     * they will be resolved as well.
     * If the Template contains the role property "agentNamePatterns" then it will be ignored.
     * If multiple templates are used, ALL properties are used for all templates.
     *
     * @return true if the destination resource(s) were modified.
     */
    public boolean sync() {
        return execute(false);
    }

    /**
     * Create a new resource based on the template(s).
     */
    public void create() {
        execute(true);
    }

    /**
     * Executes the TemplateSyncher after setting it up with
     * destination resource, template, properties etc.
     *
     * @param createBaseResource Whether or not to create the base resource under the destination.
     * @return true if anything was updated.
     */
    private synchronized boolean execute(final boolean createBaseResource) {
        boolean modified = false;
        // Instances are single use: the path maps and the security cache built below belong to one
        // run and are never reset.
        if (beenRun) {
            throw new IllegalStateException("Template Syncher has already been used");
        }

        final SecurityUser user = UserLookup.getUser();
        Resource templateRootResource;
        Map<TeamSpace, List<SecurityResourceRole>> secMappings;
        try {
            // Templates, tree maps and team mappings are read as the system user. The finally
            // block restores the caller even if a lookup throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            // Includes ancestor templates, so template children from any of them qualify for
            // syncing.
            fullTemplateList = new HashSet<>(resourceTemplate.getAllAncestorTemplatesAndSelf());
            templateRootResource = resourceTemplate.getResource();
            templatePathToResourceMap = templateRootResource.getChildPathToResourceTreeMap(true, true, null, resourceTemplate);
            destinationPathToResourceMap = destination.getChildPathToResourceTreeMap(true, true, null);
            secMappings = getSecurityMappingsForResource(destination);
        }
        finally {
            UserLookup.setUser(user);
        }

        if (createBaseResource) {
            // Checked before switching to the system user, so the calling user's permission is
            // what counts.
            assertCanAddTo(destination);
            try {
                UserLookup.setUser(UserLookup.getSystemUser());

                final Resource res = resourceFactory.createResourceFromCopy(
                        resName, templateRootResource, destination, null, secMappings);

                // just in case we auto-set this to a prototype.
                res.setPrototype(false);
                res.setInheritTeam(true);

                // register the new resource under its actual path.
                final String newPath = res.getPath();
                // Registered under the copy's real path so child lookups and the security walk
                // beneath it can find it. Its mappings are cached under the same path, so
                // descendants reuse them without another lookup.
                destinationPathToResourceMap.put(newPath, res);
                resourcePathToSecurityMappings.put(newPath, secMappings);

                syncResourceWithTemplateList(res, templateRootResource, resourceTemplate, propertyContext, iterationProperties);
                modified = true;
            }
            finally {
                UserLookup.setUser(user);
            }
        }
        else {
            // Without a base resource the sync runs as the calling user, not as the system user.
            modified |= syncResourceWithTemplateList(destination, templateRootResource, resourceTemplate, propertyContext, iterationProperties);
        }
        beenRun = true;
        return modified;
    }

    /**
     * This will take the target resource and a matching template. It will then grab ALL templates
     * that are valid for this resource (going up it's parent tree) and compare it's children to the whole set.
     * This is the workhorse for this class. Any tags of the template which are missing on the target
     * are added to the target.
     *
     * @param target Destination resource which we want to check and change.
     * @param template Highlighter for which resource to check on the Template Side. (may be changed throughout 'recursion')
     * @param resourceTemplate ResourceTemplate to change resource properties to if needed
     * @param propertyContext Property context (needed for resolving)
     * @param iterationProperties Any iteration properties needed for resolving.
     * @return true if anything was modified.
     */
    private boolean syncResourceWithTemplateList(final Resource target,
                                                 final Resource template,
                                                 final ResourceTemplate resourceTemplate,
                                                 final PropertyContext propertyContext,
                                                 final Map<String, String> iterationProperties) {
        boolean modified = false;
        if (log.isDebugEnabled()) {
            log.debug(String.format("Syncing resource %s with templates %s", target.getPath(), fullTemplateList));
        }

        // Only tags the target lacks are added. Extra tags already on the target are left in
        // place.
        final Set<Tag> tags = new HashSet<>(template.getTags());
        tags.removeAll(target.getTags());
        modified |= !tags.isEmpty();
        for (final Tag tag : tags) {
            target.addTag(tag);
        }

        // The descendant map holds every level below template. Only direct children are handled
        // here, and deeper levels are reached through recursion.
        for (final Resource templateChild : getDescendantsMap(template, templatePathToResourceMap).values()) {
            if (template.isParentOf(templateChild)) {
                if (log.isDebugEnabled()) {
                    log.debug("Checking template on " + templateChild.getPath());
                }
                final ResourceTemplate childTemplate = templateChild.getResourceTemplate();

                // Atm we are checking to see if we have multiple templates that the
                // direct child's templates should be applied to.
                // This is checking the whole template list (including originating template)
                // for this child's template.
                // It is simply, is the template relevant to us?
                if (fullTemplateList.contains(childTemplate)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("%s has a template which qualifies for sync with %s",
                                templateChild.getPath(), resourceTemplate.getName()));
                    }
                    modified |= syncChildrenWithTemplate(target, templateChild, resourceTemplate, propertyContext, iterationProperties);
                }
            }
        }

        return modified;
    }

    private boolean syncChildrenWithTemplate(final Resource target,
                                             final Resource templateChild,
                                             final ResourceTemplate resourceTemplate,
                                             final PropertyContext propertyContext,
                                             final Map<String, String> iterationProperties) {
        boolean modified = false;
        final String name = templateChild.getName();
        final ResourceRole childRole = templateChild.getRole();
        ResourceRole.ResourceRoleSpecialType specialType = null;
        if (childRole != null) {
            specialType = childRole.getSpecialType();
        }
        // Agent placeholders never create resources. They only recurse into existing children
        // whose agent role properties match.
        if (specialType == ResourceRole.ResourceRoleSpecialType.AGENT_PLACEHOLDER) {
            final List<Resource> matchingChildren = getMatchingAgentChildren(
                    getChildren(target, destinationPathToResourceMap), templateChild);
            for (final Resource child : matchingChildren) {
                modified |= syncResourceWithTemplateList(child, templateChild, resourceTemplate, propertyContext, iterationProperties);
            }
        }
        else {
            final List<Resource> existingChildren = new ArrayList<>();
            // Prototype children are matched by role rather than by name. Their created copies
            // carry resolved, possibly suffixed names that a name lookup would miss.
            if (templateChild.isPrototype()) {
                for (final Resource targetChild : getChildren(target, destinationPathToResourceMap)) {
                    if (target.isParentOf(targetChild)) {
                        if (ObjectUtils.equals(targetChild.getRole(), childRole)) {
                            existingChildren.add(targetChild);
                        }
                    }
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Looking for %s under %s", name, target.getPath()));
                }
                // A non-prototype child matches only by its exact name at the child path under
                // target.
                final Resource child = getChildByName(target, name, destinationPathToResourceMap);
                if (child != null) {
                    existingChildren.add(child);
                }
            }
            if (existingChildren.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Did not find resource(s) matching %s under %s - Creating now.", templateChild, target.getPath()));
                }
                // This is always 1 for a non-prototype. For a prototype it may be 0, in which case
                // nothing is created.
                final int createCount = getCreateCount(templateChild, propertyContext);
                for (int i = 1; i <= createCount; i++) {
                    Map<String, String> currentIterationProperties = iterationProperties;
                    if (templateChild.isPrototype()) {
                        currentIterationProperties = new HashMap<>(iterationProperties);
                        // Each copy sees its 1-based index as the "#" iteration property while its
                        // name and property values are resolved.
                        currentIterationProperties.put("#", String.valueOf(i));
                    }

                    // Resolve the name since we might have re-used a node at the same location.
                    propertyContext.setExtraProperties(currentIterationProperties);
                    String childName = propertyContext.getResolvedProperty(name);

                    // If resolving left the name unchanged, the copies would share one name, so an
                    // index is appended. "web" with a count of 3 gives "web-1", "web-2" and
                    // "web-3".
                    if (createCount > 1 && childName.equals(name)) {
                        childName = childName + "-" + i;
                    }
                    final Resource child = resourceFactory.createResourceFromCopy(
                            childName, templateChild, target, null, getSecurityMappingsForResource(target));
                    child.setPrototype(false);
                    child.setInheritTeam(templateChild.isInheritTeam());
                    // Registered before recursing so the child's own children are looked up
                    // beneath it and its path is known to the security walk.
                    destinationPathToResourceMap.put(child.getPath(), child);

                    // The copy's property values are resolved with the same context, including
                    // this iteration's "#".
                    for (final PropSheet childPropSheet : child.getPropSheetGroup().getPropSheetSet()) {
                        for (final PropValue propValue : childPropSheet.getPropValueList()) {
                            propValue.setValue(propertyContext.getResolvedProperty(propValue.getValue()));
                        }
                    }
                    // The nested call's result is not needed because creating the child already
                    // counts as a modification.
                    syncResourceWithTemplateList(child, templateChild, resourceTemplate, propertyContext, currentIterationProperties);
                    modified = true;
                }
            }
            else {
                for (final Resource child : existingChildren) {
                    modified |= syncResourceWithTemplateList(child, templateChild, resourceTemplate, propertyContext, iterationProperties);
                }
            }
        }
        return modified;
    }

    private Resource getChildByName(final Resource parent, final String childName, final TreeMap<String, Resource> map) {
        final String childPath = parent.getChildPath(childName);
        return map.get(childPath);
    }

    /**
     * This takes the current set of iterated children and sees which ones it owns. It does not
     * go deeper than it's direct children.
     *
     * @param resource Highlighter for the level it should iterate children for.
     * @param origMap TreeMap of resources. This will be cut down to only the resource children of resource
     * @return A set of children. This may be empty.
     */
    private Collection<Resource> getChildren(final Resource resource, final TreeMap<String, Resource> origMap) {
        final Set<Resource> resources = new HashSet<>();

        SortedMap<String, Resource> descendants = getDescendantsMap(resource, origMap);
        for (final String path : descendants.keySet()) {
            // Keeps only direct children. The result is a set, so its iteration order is not
            // defined.
            if (resource.isParentOf(path)) {
                resources.add(descendants.get(path));
            }
        }

        return resources;
    }

    private SortedMap<String, Resource> getDescendantsMap(final Resource resource, final TreeMap<String, Resource> origMap) {
        final String resPath = resource.getPath();
        // Selects keys that begin with resPath + "/", because '0' follows '/' in character order.
        // For "/a" the range ["/a/", "/a0") covers "/a/b" and "/a/b/c" but not "/ab".
        return origMap.subMap(resPath + "/", resPath + '0');
    }

    /**
     * This will determine the security mappings for the passed in resource, caching them
     * by resource path so the same tree only needs to be looked up once.
     *
     * @param resource Resource to figure out the security for.
     * @return The Map<TeamSpace, List<SecurityResourceRole>> of the security resources.
     */
    private Map<TeamSpace, List<SecurityResourceRole>> getSecurityMappingsForResource(final Resource resource) {
        Map<TeamSpace, List<SecurityResourceRole>> result = null;
        final List<Resource> resourceToSetSecMappingsFor = new ArrayList<>();
        Resource currentResource = resource;

        // This will go up the resource hierarchy. We travel up until one of three things happen,
        //   1. We find an existing resource (string) which has a calculated map (to equate to the security mappings)
        //   2. We find a resource which does not inherit it's team. (the parent value will not matter)
        //   3. It's parent does not exist.
        // We then later set the mappings for all resources visited on the way up.
        // This allows us to prevent multiple db calls for this since it's the same resource for a whole tree.
        while (result == null) {
            final String path = currentResource.getPath();
            final String parentPath = currentResource.getParentPath();

            // The cache is checked before the inheritance test, so a cached entry wins even for a
            // resource that does not inherit its team.
            result = resourcePathToSecurityMappings.get(path);

            if (!currentResource.isInheritTeam()) {
                break;
            }

            Resource nextResource = destinationPathToResourceMap.get(parentPath);
            if (nextResource == null) {
                break;
            }
            currentResource = nextResource;
            // The starting resource itself is never added. Its own path is cached only when the
            // walk stops on it.
            resourceToSetSecMappingsFor.add(currentResource);
        }

        // After a cache hit nothing new is stored. Otherwise one lookup fills the cache for the
        // stopping point and for every ancestor visited.
        if (result == null) {
            result = getResourceFactory().getTeamRoleMappings(currentResource.getSecurityResource());
            resourcePathToSecurityMappings.put(currentResource.getPath(), result);

            for (final Resource res : resourceToSetSecMappingsFor) {
                resourcePathToSecurityMappings.put(res.getPath(), result);
            }
        }

        return result;
    }

    private void assertCanAddTo(final Resource resource) {
        if (!canAddTo.contains(resource)) {
            // Admins skip the "Manage Children" check. Either way the resource is remembered so
            // the check is not repeated.
            if (UserLookup.isAdmin(UserLookup.getUser())) {
                canAddTo.add(resource);
            }
            else {
                resource.assertAction("Manage Children");
                canAddTo.add(resource);
            }
        }
    }

    private int getCreateCount(final Resource template, final PropertyContext propertyContext) {
        int createCount = 1;
        if (template.isPrototype()) {
            final String name = template.getName();
            String createCountString = template.getPrototypeIterations();
            // The iteration count may contain properties, so it is resolved before parsing. It
            // must be a non-negative integer or the run fails with a RuntimeException.
            createCountString = propertyContext.getResolvedProperty(createCountString);
            try {
                createCount = Integer.parseInt(createCountString);
            }
            catch (NumberFormatException e) {
                throw new RuntimeException("Prototype iteration count on " + name +
                                           " was not a valid integer: " + createCountString);
            }
            if (createCount < 0) {
                throw new RuntimeException("Prototype iteration count on " + name +
                                           " was negative: " + createCount);
            }
        }
        return createCount;
    }

    /**
     * Since agent/agent pool are defined by this role property, we will match
     * children by the 'identity' of this property set.
     *
     * @param targetChildren Collection of children to attempt to match.
     * @param templateChild The template resource whose role properties are matched.
     *
     * @return  A list of the matching children which have an agent or agent pool.
     */
    private List<Resource> getMatchingAgentChildren(final Collection<Resource> targetChildren, final Resource templateChild) {
        final List<Resource> agentChildren = new ArrayList<>();
        for (final Resource child : targetChildren) {
            // Only children bound to an agent or an agent pool are candidates.
            if (child.getAgent() != null || child.getAgentPool() != null) {
                final PropSheet childRoleProperties = child.getPropertiesForRole();
                final PropSheet templateRoleProperties = templateChild.getPropertiesForRole();
                Map<String, String> childProperties = new HashMap<String, String>();
                Map<String, String> templateProperties = new HashMap<String, String>();

                if (childRoleProperties != null) {
                    childProperties = childRoleProperties.getPropMap();
                }

                if (templateRoleProperties != null) {
                    templateProperties = templateRoleProperties.getPropMap();
                    // Remove the one special property that may be on the template side.
                    templateProperties.remove("agentNamePatterns");
                }

                if (log.isTraceEnabled()) {
                    log.trace("Target props: " + childProperties);
                    log.trace("Child props: " + templateProperties);
                }
                // The role property maps must be equal once "agentNamePatterns" is dropped from
                // the template side. A missing sheet counts as an empty map, so a child with no
                // role properties matches a template that has none besides that one.
                if (childProperties.equals(templateProperties)) {
                    agentChildren.add(child);
                }
            }
        }
        return agentChildren;
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
