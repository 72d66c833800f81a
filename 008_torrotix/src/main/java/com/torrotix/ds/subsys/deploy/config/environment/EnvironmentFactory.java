/*
 * Creates, copies, looks up, soft-deletes and purges Environment entities through the Hibernate
 * session from getSession, and reads the versioned property sheets and resource inventory tied to
 * them. Every creation path ends in createEnvironment(name, application, resource) or
 * createEnvironmentFromTemplate, which save the entity. setupBaseResourcesOnCreate may then hang a
 * fresh base resource under a parent resource. Deletion happens in two stages. deleteEnvironment
 * sets a ghosted date and queues post-commit work. purgeGhostedEnvironmentWithNoHistory later
 * hard-deletes a ghosted environment that has no process requests, along with its versioned paths,
 * gates, selectors, external environments and calendar. Queries that take id lists split them into
 * groups of at most 500, and two lookups switch on the database vendor.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Session;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.template.TemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateRetriever;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Implements SecurableFactory by handing team-mapped and unmapped security resource lookups to
 * ghostable retrievers keyed on ds_environment.
 */
public class EnvironmentFactory extends DatabaseFactory
        implements SecurableFactory {

    private static final Logger log = Logger.getLogger(EnvironmentFactory.class);

    /**
     * Vendor checks in getCurrentResourceInventoryMapById and
     * getEnvironmentComponentResourceMappings go through this instance. The package-private
     * constructor replaces it after the default constructor has set it.
     */
    private DatabaseUtil databaseUtil = new DatabaseUtil();

    /**
     * Version-control path suffix of an environment's approval process. Purge accepts a path equal
     * to the environment path plus this suffix.
     */
    private static String APPROVAL_PROCESS_SUFFIX = "/approvalProcess";
    /**
     * Regex appended to the environment path during purge to accept per-component property sheet
     * paths. It matches /properties/ followed by a lowercase hex UUID in 8-4-4-4-12 groups, which
     * is the shape getEnvironmentPropSheetPath produces from UUID.toString.
     */
    private static String COMP_ENV_PROP_SHEET_PATTERN = "\\/properties\\/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    /**
     * Captured once at construction and used by setupBaseResourcesOnCreate. The copy path of
     * createEnvironment instead looks the factory up again on each call through
     * getResourceFactory.
     */
    private final ResourceFactory resourceFactory;
    private final ApprovalProcessFactory approvalProcessFactory;
    /**
     * The two template retrievers serve the two template queries below. The entity retriever is
     * built with Environment.class and this factory.
     */
    private final TemplateEntityRetriever<EnvironmentTemplate, Environment> templateEntityRetriever;
    private final TemplateRetriever<EnvironmentTemplate> templateRetriever;

    /**
     * Returns the shared instance held by FactoryLookup rather than constructing a new one.
     */
    @Deprecated
    public static EnvironmentFactory getInstance() {
        return FactoryLookup.getEnvironmentFactory();
    }

    /**
     * Runs the default constructor first, so the factories and retrievers are set, then swaps in
     * the given DatabaseUtil for the vendor checks.
     */
    EnvironmentFactory(DatabaseUtil util) {
        this();
        this.databaseUtil = util;
    }

    /**
     * Resolves the resource and approval process factories and the VCUtil-based template
     * retrievers at construction time, so FactoryLookup and VCUtil must be able to supply them
     * whenever this class is instantiated.
     */
    public EnvironmentFactory() {
        this.resourceFactory = FactoryLookup.getResourceFactory();
        this.approvalProcessFactory = FactoryLookup.getApprovalProcessFactory();
        VCUtil vcUtil = VCUtil.getInstance();
        this.templateRetriever = new VCTemplateRetriever<EnvironmentTemplate>(vcUtil);
        this.templateEntityRetriever = new VCTemplateEntityRetriever<EnvironmentTemplate, Environment>(Environment.class, this);
    }

    /**
     * Requires the Manage Environments action on the application. Rejects a name the application
     * already reports through getEnvironment, then saves a plain Environment in the current
     * session. No base resource is created here.
     */
    public Environment createEnvironment(final String name, Application application, SecurityResource resource) {
        application.assertAction("Manage Environments");
        if (application.getEnvironment(name) != null) {
            throw new TranslatableException("Environment with name %s already exists on this application",
                    new Object[]{name});
        }
        Environment result = new Environment(name, application, resource);
        getSession().save(result);
        return result;
    }

    /**
     * Does the template-based creation first, so the permission and duplicate-name checks in
     * createEnvironmentFromTemplate run before any resource or security resource is created.
     */
    public Environment createEnvironment(final String name, Application application,
            ResourceTemplate template, Resource baseResource, SecurityResource secResource, EnvironmentTemplate envTemplate) {

        Environment result = createEnvironmentFromTemplate(name, application, envTemplate, secResource);

        setupBaseResourcesOnCreate(name, result, template, baseResource, secResource);

        return result;
    }

    /**
     * Works like the three-argument create, plus a new base resource named after the environment
     * under baseResource, with the resource template recorded on the environment.
     */
    public Environment createEnvironment(final String name, Application application,
            ResourceTemplate template, Resource baseResource, SecurityResource secResource) {

        Environment result = createEnvironment(name, application, secResource);

        setupBaseResourcesOnCreate(name, result, template, baseResource, secResource);

        return result;
    }

    /**
     * Copies an environment into a new one named name in the same application. The branch picks
     * how the new entity is made. With no environment template id it is a plain environment. With
     * a template but no resource template it is template-based. With a resource template, a base
     * resource is also built under a resource named after the application. Properties, template
     * properties, base resources, per-component values and the approval graph root are then
     * carried over.
     */
    public Environment createEnvironment(final String name, Environment environment,
            SecurityResource resource) {
        Application application = environment.getApplication();
        application.assertAction("Manage Environments");

        Environment result;
        if (environment.getEnvironmentTemplateId() == null ) {
            result = createEnvironment(name, application, resource);
        }
        else {
            if (environment.getResourceTemplate() == null) {
                result = createEnvironmentFromTemplate(name, application,
                        environment.getEnvironmentTemplate(), resource);

            }
            else {
                // The resource template branch needs a parent for the new base resource. It uses
                // the resource found by the application's name with null further arguments, and
                // creates one with its own security resource when none exists.
                String appName = application.getName();
                Resource appResource = getResourceFactory().getResourceForName(appName, null, null);
                if (appResource == null) {
                    SecurityResource resourceSecResource = getResourceFactory()
                        .createResourceForSecured(Resource.class, appName);

                    appResource = getResourceFactory()
                            .createResource(appName, null, resourceSecResource);
                }

                result = createEnvironment(name, application,
                        environment.getResourceTemplate(), appResource, resource,
                        environment.getEnvironmentTemplate());
            }
        }

        // Each value goes through the PropValue copy constructor before being added, so the new
        // sheet holds new PropValue objects rather than the source's.
        PropSheet copyPropSheet = environment.getPropSheet();
        PropSheet destPropSheet = result.getPropSheet();

        for (PropValue propValue : copyPropSheet.getPropValueList()) {
            PropValue newPropValue = new PropValue(propValue);
            destPropSheet.addPropValue(newPropValue);
        }

        // The template property sheet is copied the same way as the main sheet.
        PropSheet copyTempPropSheet = environment.getTemplatePropSheet();
        PropSheet destTempPropSheet = result.getTemplatePropSheet();

        for (PropValue propValue : copyTempPropSheet.getPropValueList()) {
            PropValue newPropValue = new PropValue(propValue);
            destTempPropSheet.addPropValue(newPropValue);
        }

        // Source base resources are linked to the new environment as they are. In the resource
        // template branch they join the base resource that setupBaseResourcesOnCreate already
        // added.
        for (Resource baseResource : environment.getBaseResources()) {
            result.addBaseResource(baseResource);
        }

        // For every component of the application, the new environment's component sheet receives
        // the source sheet's property map through setPropValues. Missing sheets on either side are
        // created by getPropertiesForComponent's own logic.
        for (Component component : application.getComponentList()) {
            PropSheet propSheet = environment.getPropertiesForComponent(component);
            PropSheet newPropSheet = result.getPropertiesForComponent(component);
            newPropSheet.setPropValues(propSheet.getPropMap());
        }

        // An approval process is created only when the source has one with a non-null activity
        // graph. The new graph is given the source graph's root activity object directly. The cast
        // throws ClassCastException if the graph is not a VersionedActivityGraph.
        ApprovalProcess copyApprovalProcess = environment.getApprovalProcess();
        if ( copyApprovalProcess != null) {
            VersionedActivityGraph copyApprovalGraph =
                    (VersionedActivityGraph) copyApprovalProcess.getActivityGraph();
            if (copyApprovalGraph != null) {
                Activity copyRootActivity = copyApprovalGraph.getRootActivity();
                ApprovalProcess approvalProcess =
                            approvalProcessFactory.createApprovalProcess(result);
                approvalProcess.getActivityGraph().setRootActivity(copyRootActivity);
            }
        }

        return result;
    }

    /**
     * Checks permission first, then the name against the application's non-ghosted environments
     * through environmentExists, then read access on the template, and finally saves. A name held
     * only by a ghosted environment does not block creation.
     */
    public Environment createEnvironmentFromTemplate(final String name, Application application,
            EnvironmentTemplate template, SecurityResource resource) {
        application.assertAction("Manage Environments");
        if (environmentExists(name, application)) {
            throw new TranslatableException("Environment with name %s already exists", new Object[]{name});
        }
        log.debug("Creating environment " + name);
        template.assertRead();
        Environment result = new Environment(name, application, template, resource);
        getSession().save(result);
        return result;
    }

    public Environment getEnvironmentForId(UUID id) {
        Environment environment = (Environment) getEntityForId(Environment.class, id, "environment");
        return environment;
    }

    /**
     * There is no ghostedDate filter here, so soft-deleted environments are included.
     */
    public List<Environment> getAllEnvironments() {
        Criteria criteria = generateCriteria(Environment.class);
        List<Environment> result = criteria.list();
        return result;
    }

    /**
     * Returns only environments with ghostedDate 0, meaning not soft-deleted, ordered ascending by
     * their order property. environmentExists relies on this filter.
     */
    public List<Environment> getEnvironmentsForApplication(Application application) {
        Criteria criteria = generateCriteria(Environment.class);
        criteria.add(Restrictions.eq("application", application));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("order"));
        return criteria.list();
    }

    /**
     * Finds purge candidates, for admin users only. It returns environments ghosted at or before
     * date (ghostedDate non-zero and at most date in milliseconds) that no application or
     * component process request points at, newest ghosting first, at most batchSize rows.
     */
    public List<Environment> getEnvsGhostedBeforeDateWithNoHistory(int batchSize, Date date) {
        boolean isAdmin = SecurityConfiguration.getInstance()
            .isUserWithAllPermissions(UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Requires Admin user");
        }

        long dateLong = date.getTime();

        Criteria criteria = getSession().createCriteria(Environment.class, "env");
        criteria.add(Restrictions.le("ghostedDate", dateLong));
        criteria.add(Restrictions.ne("ghostedDate", 0L));

        // Correlated NOT EXISTS subquery that drops an environment if any
        // ApplicationProcessRequest references env.id. The next block does the same for
        // ComponentProcessRequest.
        DetachedCriteria aprCriteria =
                DetachedCriteria.forClass(ApplicationProcessRequest.class, "apr");
        aprCriteria.add(Restrictions.eqProperty("environment", "env.id"));
        aprCriteria.setProjection(Projections.property("environment"));
        criteria.add(Subqueries.notExists(aprCriteria));

        DetachedCriteria cprCriteria =
                DetachedCriteria.forClass(ComponentProcessRequest.class, "cpr");
        cprCriteria.add(Restrictions.eqProperty("environment", "env.id"));
        cprCriteria.setProjection(Projections.property("environment"));
        criteria.add(Subqueries.notExists(cprCriteria));

        // Ordering by ghostedDate descending before the row limit makes each batch take the most
        // recently ghosted of the matches.
        criteria.addOrder(Order.desc("ghostedDate"));
        criteria.setMaxResults(batchSize);

        return criteria.list();
    }

    /**
     * Hard-deletes a ghosted environment. Before anything is removed, it checks in turn for an
     * admin user, env.isDeleted(), and the absence of application and component process requests.
     */
    public void purgeGhostedEnvironmentWithNoHistory(Environment env) {
        boolean isAdmin = SecurityConfiguration.getInstance()
            .isUserWithAllPermissions(UserLookup.getUser().getId());
        if (!isAdmin) {
            throw new AirSecurityException("Requires Admin user");
        }
        if (!env.isDeleted()) {
            throw new IllegalStateException("Cannot purge active environment: " + env.toString());
        }
        if (!getDeployRuntimeFactory().getApplicationProcessRequestsForEnvironment(env).isEmpty()) {
            throw new IllegalStateException("Cannot purge environment with history: " + env.toString());
        }
        if (!getDeployRuntimeFactory().getComponentProcessRequestsForEnvironment(env).isEmpty()) {
            throw new IllegalStateException("Cannot purge environment with history: " + env.toString());
        }

        // Every versioned path under this prefix is listed with its latest version. For example,
        // under applications/A/environments/E the loop accepts E's /approvalProcess path, the two
        // property sheet paths of the environment, and E/properties/ followed by a component UUID.
        String envPath = "applications/" + env.getApplication().getId()
            + "/environments/" + env.getId();

        Session session = VCUtil.getInstance().getSession();
        Map<String, Integer> latestVersionMap =
                session.getLatestVersionsForPathLike(envPath, false);

        // Paths are checked and purged one at a time. Any path outside the accepted forms raises a
        // RuntimeException that stops the loop at that path.
        for (String path : latestVersionMap.keySet()) {
            if (!path.equals(envPath + APPROVAL_PROCESS_SUFFIX)
                    && !path.equals(env.getPropSheetPath())
                    && !path.equals(env.getTemplatePropSheetPath())
                    && !path.matches(envPath + COMP_ENV_PROP_SHEET_PATTERN)) {
                throw new RuntimeException(
                        "Found unexpected persistent for environment: "
                                + path + ". Could not delete environment.");
            }
            session.purgePersistentForPath(path);
        }

        // Base resource links, the security resource, external environments, gate conditions and
        // version selectors are removed while the environment still exists, before its own delete.
        env.removeAllBaseResources();
        SecurityConfiguration.getResourceFactory().deleteResource(env.getSecurityResource());
        purgeExtEnvironments(env);

        // Bulk HQL deletes remove every EnvironmentVersionCondition, and then every
        // VersionSelector, that references this environment.
        Query envGateDeleteQuery = getSession().createQuery(
                "delete from EnvironmentVersionCondition where environment=:env");
        envGateDeleteQuery.setParameter("env", env);
        envGateDeleteQuery.executeUpdate();

        Query versionSelectorDeleteQuery = getSession().createQuery(
                "delete from VersionSelector where environment=:env");
        versionSelectorDeleteQuery.setParameter("env", env);
        versionSelectorDeleteQuery.executeUpdate();

        // The calendar is captured before the environment is deleted, then purged with all its
        // entries afterwards.
        Calendar cal = env.getCalendar();
        getSession().delete(env);

        getCalendarFactory().purgeCalendarAndAllEntriesFromDatabase(cal);
    }

    /**
     * Both template queries pass the template id to the entity retriever. This one also passes
     * templateRetriever, which the latest-only variant does not.
     */
    public List<Environment> getEnvironmentsForLatestOrMostRecentTemplate(EnvironmentTemplate envTemplate) {
        return templateEntityRetriever.getEntitiesForLatestOrMostRecentTemplate(
                templateRetriever, envTemplate.getId());
    }

    public List<Environment> getEnvironmentsForLatestTemplate(EnvironmentTemplate envTemplate) {
        return templateEntityRetriever.getEntitiesForLatestTemplate(envTemplate.getId());
    }

    /**
     * Collects the resource's id and the id of every ancestor, so an environment matches when its
     * base resource is the resource or any ancestor of it.
     */
    public List<Environment> getEnvironmentsWithResourceRecursively(Resource resource) {
        List<UUID> baseResourceIds = new ArrayList<UUID>();
        baseResourceIds.add(resource.getId());
        for (Resource ancestor : resource.getAllAncestors()) {
            baseResourceIds.add(ancestor.getId());
        }
        List<Environment> result = getEnvironmentsContainingBaseResources(baseResourceIds);
        return result;
    }

    /**
     * Matches non-ghosted environments that have a base resource id in the list, using at most 500
     * ids per query. For example, 1,203 ids give queries of 500, 500 and 203. Each group's results
     * are appended in turn.
     */
    public List<Environment> getEnvironmentsContainingBaseResources(List<UUID> baseResourceIds) {
        List<Environment> result = new ArrayList<Environment>();
        // Break into groups of at most 500
        while (baseResourceIds.size() > 0) {
            int end = Math.min(baseResourceIds.size(), 500);
            List<UUID> resourceIdSubList = baseResourceIds.subList(0, end);
            // Reassigning the parameter to a subList view moves the window forward without
            // modifying the caller's list.
            baseResourceIds = baseResourceIds.subList(end, baseResourceIds.size());

            Criteria criteria = getSession().createCriteria(Environment.class);
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            criteria.createAlias("baseResources", "baseResource");
            criteria.add(Restrictions.in("baseResource.id", resourceIdSubList));
            result.addAll(criteria.list());
        }
        return result;
    }

    /**
     * Given a list of resources, find all environments that have any one of the resources
     * or an ancestor of one of the resources as a base resource.
     *
     * @param resourceList
     *            - the list of resources
     * @return a list of environments
     */
    public List<Environment> getEnvironmentsWithResources(Collection<Resource> resourceList) {
        // Gathers ids for every resource plus all of its ancestors. An ancestor shared by several
        // resources is added once per resource that has it.
        List<UUID> baseResourceIds = new ArrayList<UUID>();
        for (Resource resource : resourceList) {
            baseResourceIds.add(resource.getId());
            for (Resource ancestor : resource.getAllAncestors()) {
                baseResourceIds.add(ancestor.getId());
            }
        }

        List<Environment> result = getEnvironmentsContainingBaseResources(baseResourceIds);

        return result;
    }

    /**
     * Join-fetches base resources for all environments, ghosted ones included. The join can return
     * an environment once per base resource, and keying the map by environment collapses those
     * rows into one entry.
     */
    public Map<Environment, List<Resource>> getEnvironmentBaseResourceMap() {
        Criteria criteria = getSession().createCriteria(Environment.class);

        criteria.setFetchMode("baseResources", FetchMode.JOIN);

        Map<Environment, List<Resource>> result = new HashMap<Environment, List<Resource>>();
        for (Environment environment : (List<Environment>) criteria.list()) {
            result.put(environment, environment.getBaseResources());
        }

        return result;
    }

    /**
     * Version -1 is the value that getEnvironmentPropertiesForComponentsWithVersions loads by path
     * rather than by handle.
     */
    public PropSheet getEnvironmentPropertiesForComponent(
                        Environment environment, Component component) {
        return getEnvironmentPropertiesForComponent(environment, component, -1);
    }

    /**
     * Reads the environment's property inventory entries and loads the component's sheet at the
     * recorded prop version, once per matching entry. With several matches the last one wins, and
     * with none the result is null.
     */
    public PropSheet getActiveEnvironmentPropertiesForComponent(
            Environment environment, Component component) {
        PropSheet result = null;
        List<EnvironmentPropertyInventoryEntry> propEntries =
                InventoryService.getInstance()
                .getEnvironmentPropEntries(environment.getId().toString());
        for (EnvironmentPropertyInventoryEntry propEntry : propEntries) {
            if (propEntry.getComponentUuid().equals(component.getId())) {
                Integer version = propEntry.getPropVersion();
                result = getEnvironmentPropertiesForComponent(environment, component, version);
            }
        }

        return result;
    }

    /**
     * Retrieves the current resource inventory for an environment as a Map of resources
     * under the environment's base resources to their inventory entries.
     * @param environment
     * @return Map resources -&gt; inventory entries
     */
    public Map<Resource, List<ResourceInventoryEntry>>  getCurrentResourceInventoryMap(
            Environment environment) {

        // Covers every component of the application by passing its full component list to the
        // batched query.
        return getResourceInventoryForEnvironmentAndComponent(environment,
            environment.getApplication().getComponentList());
    }

    /**
     * Retrieves the current resource inventory for an environment as a Map keyed by
     * resource IDs instead of resource objects.
     * @return Map resource IDs -&gt; inventory entries
     */
    public Map<UUID,  List<ResourceInventoryEntry>>  getCurrentResourceInventoryMapById(
            Environment environment) {

        // Collectors.toMap throws IllegalStateException if two Resource keys ever share an id.
        if ( databaseUtil.isUsingSqlServer()) {
            // On SQL Server, build the id map from the query that returns resource objects
            Map<Resource,  List<ResourceInventoryEntry>> result = getCurrentResourceInventoryMap(environment);
            
            return result.keySet()
                         .stream()
                         .collect(Collectors.toMap(Resource::getId, 
                                                   key -> result.get(key)));
        }
        else {
            // Other databases use a single HQL query that returns resource ids directly.
            return getCurrentResourceInventoryMapById0(environment);
        }
    }

    /**
     * Groups current inventory entries by resource id. It covers live resources under the
     * environment's non-ghosted base resources that match a component of the application by tag or
     * by resource role, and counts only entries for that same component.
     */
    protected Map<UUID,  List<ResourceInventoryEntry>>  getCurrentResourceInventoryMapById0(
                            Environment environment) {
        Map<UUID,  List<ResourceInventoryEntry>> result = new HashMap<UUID,  List<ResourceInventoryEntry>>();

        // The left outer join on tags keeps components that have no tags, which can then match
        // only through resource role. The path test accepts the base resource itself or anything
        // whose path starts with its path plus a slash. With base /a/b, both /a/b and /a/b/c
        // match, but /a/bc does not.
        String queryString =
                "select "
                + " r.id, "
                + " rie "
                + "from "
                + " ResourceInventoryEntry as rie, "
                + " Resource as r, "
                + " Environment as e join e.baseResources as baseRes "
                + "  join e.application as app "
                + " join app.components as comp "
                + " left outer join comp.tags as tag "
                + "where "
                + " rie.resourceId = r.id "
                + " and rie.ghostedDate = 0 "
                + " and rie.componentId = comp.id "
                + " and e  = :env "
                + " and r.ghostedDate = 0 "
                + " and baseRes.ghostedDate = 0 "
                + " and ( "
                + "   r.componentTag = tag "
                + "   or r.role = comp.resourceRole "
                + " ) "
                + " and ( "
                + "   ( "
                + "     substring(r.path, 1, length(concat(baseRes.path, '/'))) = concat(baseRes.path, '/') "
                + "     or r.path = baseRes.path "
                + "   ) "
                + " )";
        Query query = getSession().createQuery(queryString);
        query.setParameter("env", environment);
        // Each row is [resource id, entry]. Entries are appended to a list that is created the
        // first time the id is seen.
        for (Object queryResult : query.list()) {
            Object[] queryResultArray = (Object[]) queryResult;
            ResourceInventoryEntry inventoryEntry = (ResourceInventoryEntry) queryResultArray[1];
            UUID resourceId = (UUID) queryResultArray[0];
            List<ResourceInventoryEntry> entriesForResource = result.get(resourceId);
            if (entriesForResource == null) {
                entriesForResource = new ArrayList<ResourceInventoryEntry>();
                result.put(resourceId, entriesForResource);
            }
            entriesForResource.add(inventoryEntry);
        }

        return result;
    }

    /**
     * Retrieves the current resource inventory of one component for an environment as a
     * Map of resources under the environment's base resources to their inventory entries.
     * @param environment
     * @param component
     * @return Map resources -&gt; inventory entries
     */
    public Map<Resource, List<ResourceInventoryEntry>>  getCurrentResourceInventoryMapForComponent(
            Environment environment, Component component) {
        // Wraps the single component in a list so it can share the batched query with the full
        // inventory map.
        List<Component> components = new ArrayList<Component>();
        components.add(component);
        return getResourceInventoryForEnvironmentAndComponent(environment, components);
    }

    /**
     * Builds the inventory map by querying once per base resource of the environment for each
     * batch of up to 500 component ids. A resource that falls under two base resources collects
     * entries from both queries.
     */
    private Map<Resource, List<ResourceInventoryEntry>> getResourceInventoryForEnvironmentAndComponent(
                Environment environment, List<Component> components) {
        Map<Resource, List<ResourceInventoryEntry>> result =
        		new HashMap<Resource, List<ResourceInventoryEntry>>();

        List<String> componentIds = new ArrayList<String>();
        for (Component component : components) {
            componentIds.add(component.getId().toString());
        }

        while (componentIds.size() > 0) {
            // The batch is copied into a new list because removeAll then mutates componentIds,
            // which would break a subList view. removeAll also drops any later ids equal to the
            // batch members.
            List<String> componentIdsSubset = new ArrayList<String>(
                    componentIds.subList(0, Math.min(componentIds.size(), 500)));

            componentIds.removeAll(componentIdsSubset);

            for (Resource baseResource : environment.getBaseResources()) {
                // Unlike the id variant, this query does not join tags or roles and does not check
                // ghostedDate on the resource. It matches only by component id, live entry and
                // path.
                String queryString =
                    "select "
                    + " rie, "
                    + " udr " + "from "
                    + "  ResourceInventoryEntry as rie, "
                    + " Resource as udr " + "where "
                    + "  udr.id = rie.resourceId "
                    + "  and rie.componentId in :componentIds "
                    + " and ( "
                    + "   udr.path like :basePath "
                    + "    or udr.path = :exactPath "
                    + " ) "
                    + " and rie.ghostedDate = 0";
                Query query = getSession().createQuery(queryString);
                // basePath catches descendants through a LIKE on the path plus /%. exactPath
                // catches the base resource itself.
                query.setString("basePath", baseResource.getPath() + "/%");
                query.setString("exactPath", baseResource.getPath());
                query.setParameterList("componentIds", componentIdsSubset);
                // Rows come back as [entry, resource], the reverse order of the id variant, and
                // are grouped under the Resource object.
                for (Object queryResult : query.list()) {
                    Object[] queryResultArray = (Object[]) queryResult;
                    ResourceInventoryEntry inventoryEntry = (ResourceInventoryEntry) queryResultArray[0];
                    Resource resource = (Resource) queryResultArray[1];
                    List<ResourceInventoryEntry> entriesForResource = result.get(resource);
                    if (entriesForResource == null) {
                        entriesForResource = new ArrayList<ResourceInventoryEntry>();
                        result.put(resource, entriesForResource);
                    }
                    entriesForResource.add(inventoryEntry);
                }
            }
        }

        return result;
    }

    /**
     * Loads one property sheet per component/version key in two bulk calls. Keys with version -1
     * are fetched by path, and the rest by Handle(path, version). Sheets are matched back to keys
     * through their persistence path. Any key without a loaded sheet gets a new versioned sheet,
     * created as the system user.
     */
    public Map<ComponentVersionKey, PropSheet> getEnvironmentPropertiesForComponentsWithVersions(
            Environment environment, Map<String, Component> componentMap,
            Set<ComponentVersionKey> componentVersionKeys) {

        Map<ComponentVersionKey, String> componentVersionKey2Path =
                new HashMap<ComponentVersionKey, String>();

        List<String> pathsToRestore = new ArrayList<String>();
        List<Handle> handlesToRestore = new ArrayList<Handle>();
        for (ComponentVersionKey key : componentVersionKeys) {
            String componentName = key.getComponentName();
            int version = key.getVersion();
            // componentName must be present in componentMap. A missing name leaves component null,
            // and getEnvironmentPropSheetPath then throws NullPointerException.
            Component component = componentMap.get(componentName);
            String path = getEnvironmentPropSheetPath(environment, component);
            Handle handle = new Handle(path, version);

            if (version == -1) {
                pathsToRestore.add(handle.getPath());
            }
            else {
                handlesToRestore.add(handle);
            }

            // Each key's path is remembered because the loaded sheets are matched back by path,
            // not by key.
            componentVersionKey2Path.put(key, handle.getPath());
        }

        // Sheets from both loads land in one path-keyed map. A sheet loaded by handle replaces one
        // loaded by path when the paths are equal.
        Map<String, PropSheet> path2PropSheet = new HashMap<String, PropSheet>();

        List<PropSheet> propSheetsForPaths = PropSheetFactoryRegistry
                .getFactory().getPropSheetsForPaths(pathsToRestore, true);
        for (PropSheet propSheet : propSheetsForPaths) {
            String path = propSheet.getPersistenceData().getPath();
            path2PropSheet.put(path, propSheet);
        }

        List<PropSheet> propSheet2handle = PropSheetFactoryRegistry
                .getFactory().getPropSheetsForHandles(handlesToRestore);
        for (PropSheet propSheet : propSheet2handle) {
            String path = propSheet.getPersistenceData().getPath();
            path2PropSheet.put(path, propSheet);
        }

        Map<ComponentVersionKey, PropSheet> result =
                new HashMap<ComponentVersionKey, PropSheet>();

        for (ComponentVersionKey key : componentVersionKeys) {
            Component component = componentMap.get(key.getComponentName());
            String path = componentVersionKey2Path.get(key);
            PropSheet propSheet = path2PropSheet.get(path);
            // Creation runs as the system user. The finally block restores the caller's user even
            // if creation throws.
            if (propSheet == null) {
                SecurityUser currentUser = UserLookup.getUser();
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    propSheet = PropSheetFactoryRegistry.getFactory()
                            .createVersionedPropSheet(
                                    path, null, component.getEnvironmentPropSheetDef(), null);
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }

            result.put(key, propSheet);
        }

        return result;
    }

    /**
     * Loads the sheet at the path built from the environment and component ids and the version. If
     * none exists, one is created as the system user with the component's environment prop sheet
     * definition, and the caller's user is restored afterwards.
     */
    public PropSheet getEnvironmentPropertiesForComponent(
            Environment environment, Component component, int version) {

        String path = getEnvironmentPropSheetPath(environment, component);

        Handle handle = new Handle(path, version);

        PropSheet result =
                (PropSheet) PropSheetFactoryRegistry.getFactory().getPropSheetForHandle(handle);
        if (result == null) {
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                result = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(
                        path, null, component.getEnvironmentPropSheetDef(), null);
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        return result;
    }

    /**
     * Maps component names to the environment property sheet definitions stored at
     * components/<id>/environmentPropSheetDef, fetched in one bulk call. A name whose path
     * returned nothing maps to null. When two components share a name, only the last one's path is
     * kept.
     */
    public Map<String,PropSheetDef> getEnvironmentPropSheetDefsForComponents(List<Component> components) {
        Map<String, String> componentName2Path = new HashMap<String, String>();
        for (Component c : components) {
            String componentName = c.getName();
            String path = "components/" + c.getId() + "/environmentPropSheetDef";
            componentName2Path.put(componentName, path);
        }

        List<String> paths = new ArrayList<String>(componentName2Path.values());
        List<PropSheetDef> propSheetDefs = PropSheetDefFactoryRegistry.getFactory()
                .getPropSheetDefsForPaths(paths, true);

        Map<String, PropSheetDef> path2PropSheetDef = new HashMap<String, PropSheetDef>();

        for (PropSheetDef psd : propSheetDefs) {
            String path = psd.getPersistenceData().getPath();
            path2PropSheetDef.put(path, psd);
        }

        Map<String, PropSheetDef> componentName2PropSheetDef = new HashMap<String, PropSheetDef>();

        for (String componentName : componentName2Path.keySet()) {
            String path = componentName2Path.get(componentName);
            PropSheetDef propSheetForComponentName = path2PropSheetDef.get(path);
            componentName2PropSheetDef.put(componentName, propSheetForComponentName);
        }

        return componentName2PropSheetDef;
    }

    /**
     * Builds the path applications/<app id>/environments/<env id>/properties/<component id>. The
     * purge regex accepts exactly this final segment under the environment path.
     */
    private String getEnvironmentPropSheetPath(Environment environment, Component component) {
        Application application = environment.getApplication();
        String path = "applications/" + application.getId() + "/environments/"
                + environment.getId() + "/properties/" + component.getId();
        return path;
    }

    /**
     * Retrieves all environments relevant to the given security resources.
     * @param resources list of all security resources as strings
     * @return list of all environments relevant to the given security resources
     */
    public List<Environment> getEnvironmentsBySecurityResources(List<String> resources) {
        List<Environment> result = new ArrayList<Environment>();
        // A null or empty list returns an empty list without querying.
        if (resources != null && !resources.isEmpty()) {
            List<String> resourceList = new ArrayList<String>(resources);

            // Matches the resourceId property in batches of up to 500. Because removeAll removes
            // every value equal to a batch member, duplicate strings are queried only once.
            while (resourceList.size() > 0 ) {
                List<String> resourceSubList = new ArrayList<String>( resourceList.subList(0, Math.min(resourceList.size(), 500)));
                resourceList.removeAll(resourceSubList);

                Criteria criteria = getSession().createCriteria(Environment.class);
                criteria.add(Restrictions.in("resourceId", resourceSubList));
                result.addAll(criteria.list());
            }
        }

        return result;
    }

    /**
     * Oracle uses one query over all base resources. Other databases run one LIKE query per base
     * path and deduplicate the results.
     */
    public List<ComponentResourceMapping> getEnvironmentComponentResourceMappings(Environment env) {
        if ( databaseUtil.isUsingOracle()) {
            return getEnvironmentComponentResourceMappingsOnOracle(env);
        }
        else {
            return getEnvironmentComponentResourceMappingsForOtherDbs(env);
        }
    }

    /**
     * For each base resource, selects live resources at or under its path whose role is the
     * component's resource role or whose tag is one of the component's tags. Tags go into the IN
     * list 500 at a time, so 1,200 tags give three queries per base resource. All results are
     * appended.
     */
    public List<Resource> getResourcesForComponent(Environment environment,
            Component component) {
        List<Resource> result = new ArrayList<Resource>();
        ResourceRole role = component.getResourceRole();
        // The tags are copied into a list so that subList batching is possible.
        List<Tag> tags = new ArrayList<Tag>(component.getTags());
        for (Resource resource : environment.getBaseResources()) {
            if (tags.size() > 0) {
                List<Tag> remainingTags = tags;
                while (remainingTags.isEmpty() == false) {
                    int split = Math.min(remainingTags.size(), 500);
                    List<Tag> subList = remainingTags.subList(0, split);
                    remainingTags = remainingTags.subList(split, remainingTags.size());

                    Criteria criteria = generateCriteria(Resource.class);
                    criteria.add(Restrictions.eq("ghostedDate", 0L));
                    criteria.add(Restrictions.or(
                            Restrictions.like("path", resource.getPath() + "/%"),
                            Restrictions.eq("path", resource.getPath())));
                    criteria.add(Restrictions.or(
                            Restrictions.eq("role", role),
                            Restrictions.in("componentTag", subList)));
                    result.addAll(criteria.list());
                }
            }
            else {
                // With no tags, only the role test is applied.
                Criteria criteria = generateCriteria(Resource.class);
                criteria.add(Restrictions.eq("ghostedDate", 0L));
                criteria.add(Restrictions.or(
                        Restrictions.like("path", resource.getPath() + "/%"),
                        Restrictions.eq("path", resource.getPath())));
                criteria.add(Restrictions.eq("role", role));
                result.addAll(criteria.list());
            }
        }
        return result;
    }

    /**
     * Deletes each external environment linked to env, then deletes its property sheet, which was
     * read before the entity delete.
     */
    private void purgeExtEnvironments(Environment env) {
        Criteria extEnvCriteria = getSession().createCriteria(ExternalEnvironment.class);
        extEnvCriteria.add(Restrictions.eq("environment", env));
        @SuppressWarnings("unchecked")
        List<ExternalEnvironment> extEnvList = extEnvCriteria.list();
        for (ExternalEnvironment extEnv : extEnvList) {
            PropSheet propSheet = extEnv.getPropSheet();

            getSession().delete(extEnv);
            getSession().delete(propSheet);
        }
    }

    /**
     * Does a linear scan of the application's non-ghosted environments with an exact,
     * case-sensitive name match.
     */
    private boolean environmentExists(final String name, Application application) {
        boolean result = false;
        List<Environment> environments = getEnvironmentsForApplication(application);
        for (Environment environment : environments) {
            if (name.equals(environment.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Creates the environment's own resource. A security resource without teams is made first.
     * Then every team of secResource except the system team is given a resource role on it, with a
     * null role argument.
     */
    private void setupBaseResourcesOnCreate(
            String name,
            Environment environment,
            ResourceTemplate template,
            Resource baseResource,
            SecurityResource secResource) {

        SecurityResource resourceSecResource =
                createResourceForSecuredWithoutTeams(Resource.class, name);

        List<TeamSpace> teams = secResource.getTeamSpaces();
        for (TeamSpace team : teams) {
            if (team.getId().equals(SecurityConfiguration.getInstance().getSystemTeamId())) {
                continue;
            }

            SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(
                    null, resourceSecResource, team);
        }

        // The resource is created as a child of baseResource and linked to the environment, and
        // the resource template is recorded. Default children are created before syncResource is
        // called on it.
        Resource newResource = resourceFactory.createResource(name, baseResource, resourceSecResource);

        environment.addBaseResource(newResource);
        environment.setResourceTemplate(template);

        newResource.createDefaultChildren();
        ResourceSyncService.getInstance().syncResource(newResource);
    }

    /**
     * @param env The environment to update
     * @param envTemplate The template to copy from
     */
    public void updateEnvironmentSettingsFromTemplate(
            Environment env, EnvironmentTemplate envTemplate) {

        env.setColor(envTemplate.getColor());
        env.setLockSnapshots(envTemplate.isLockSnapshots());
        env.setSnapshotLockType(envTemplate.getSnapshotLockType());
        env.setCleanupDaysToKeep(envTemplate.getCleanupDaysToKeep());
        env.setCleanupCountToKeep(envTemplate.getCleanupCountToKeep());
        env.setEnableProcessHistoryCleanup(envTemplate.isEnableProcessHistoryCleanup());
        env.setUseSystemDefaultDays(envTemplate.isUseSystemDefaultDays());
        env.setHistoryDaysToKeep(envTemplate.getHistoryDaysToKeep());
        env.setExemptProcessesString(envTemplate.getExemptProcessesString());

        env.setRequireApprovals(envTemplate.isRequireApprovals());
        env.setNoSelfApprovals(envTemplate.isNoSelfApprovals());
        env.setRequireSnapshot(envTemplate.isRequireSnapshot());
    }

    /**
     * Soft-deletes env. It needs Manage Environments on the application and Delete on the
     * environment. It fails the approvals of running application and component requests and
     * removes desired inventory entries, then marks the environment inactive and ghosted with the
     * current time in milliseconds.
     */
    public void deleteEnvironment(Environment env) {
        Application application = env.getApplication();
        application.assertAction("Manage Environments");
        env.assertAction("Delete");

        List<ApplicationProcessRequest> appRequestsInProgress =
                getApplicationProcessRequestFactory()
                    .getRunningApplicationProcessRequestsWithApprovalsForEnvironment(env);
        for (ApplicationProcessRequest request : appRequestsInProgress) {
            Approval approvalInProgress = request.getApproval();
            // fail can throw IllegalStateException for an approval that has already finished. That
            // exception is logged at trace level and the loop moves on to the next request.
            try {
                approvalInProgress.fail(UserLookup.getUser(),
                        "Approval failed when environment deleted.");
            }
            catch (IllegalStateException e) {
                // The approval may already be complete
                if (log.isTraceEnabled()) {
                    log.trace("Approval already complete, skipping fail", e);
                }
            }
        }
        List<ComponentProcessRequest> compRequestsInProgress =
                getComponentProcessRequestFactory()
                    .getRunningComponentProcessRequestsWithApprovalsForEnvironment(env);
        for (ComponentProcessRequest request : compRequestsInProgress) {
            Approval approvalInProgress = request.getApproval();
            try {
                approvalInProgress.fail(UserLookup.getUser(),
                        "Approval failed when environment deleted.");
            }
            catch (IllegalStateException e) {
                // The approval may already be complete
                if (log.isTraceEnabled()) {
                    log.trace("Approval already complete, skipping fail", e);
                }
            }
        }

        getDeployInventoryFactory().deleteDesiredEntriesForEnvironment(env.getId().toString());

        // A non-zero ghostedDate hides the environment from the ghostedDate = 0 queries in this
        // class and makes it a candidate for getEnvsGhostedBeforeDateWithNoHistory.
        env.setActive(false);
        env.setGhostedDate((new Date()).getTime());

        // Further cleanup is queued as post-commit work on the current transaction manager rather
        // than run here.
        UDTxManagerLookup.get().queuePostCommitWork(new EnvironmentObjectDeleter(env));
    }

    public List<DesiredInventoryEntry> getDesiredInventory(Environment env) {
        return InventoryService.getInstance().getDesiredEntriesForEnvironment(env.getId().toString());
    }

    /**
     * Each of these getters looks the factory up on every call rather than caching it.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }

    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }

    private ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return FactoryLookup.getApplicationProcessRequestFactory();
    }

    private ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return FactoryLookup.getComponentProcessRequestFactory();
    }

    /**
     * Pair of component id and resource id, both required to be non-null, with no setters.
     * Equality and hashing use both ids, which lets the non-Oracle query deduplicate mappings in a
     * HashSet.
     */
    public static class ComponentResourceMapping {
        private UUID componentId;
        private UUID resourceId;

        public ComponentResourceMapping(UUID componentId, UUID resourceId) {
            Objects.requireNonNull(componentId);
            Objects.requireNonNull(resourceId);
            this.componentId = componentId;
            this.resourceId = resourceId;
        }

        public UUID getComponentId() {
            return componentId;
        }

        public UUID getResourceId() {
            return resourceId;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ComponentResourceMapping) {
                ComponentResourceMapping rhs = (ComponentResourceMapping) obj;
                return Objects.equals(componentId, rhs.componentId)
                        && Objects.equals(resourceId, rhs.resourceId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is 13 * (13 * 31 + componentId hash) + resourceId hash, which is consistent
            // with equals over the same two ids.
            int hash = 31;
            hash = 13 * hash + componentId.hashCode();
            hash = 13 * hash + resourceId.hashCode();
            return hash;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(
            TeamParam teamParam) {
        return
            new GhostableDBMappedSecurityResourceRetriever("ds_environment")
                .retrieveMappedSecurityResources(teamParam);
    }

    /** {@inheritDoc} */
    @Override
    public List<SecurityResource> getUnmappedSecurityResources(
            TeamParam team, ResourceRoleParam role, String nameFilterString) {
        return
            new GhostableDBUnmappedSecurityResourceRetriever("ds_environment")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }

    /**
     * Uses the same joins and path test as getCurrentResourceInventoryMapById0 but without
     * inventory entries. Rows are [resource id, component id] and are swapped into the
     * constructor's component-then-resource order. No deduplication is done.
     */
    protected List<ComponentResourceMapping>  getEnvironmentComponentResourceMappingsOnOracle(
                                                                        Environment env) {
        List<ComponentResourceMapping> result = new ArrayList<ComponentResourceMapping>();

        String queryString =
                "select "
                + " r.id, "
                + " comp.id from "
                + " Resource as r, "
                + " Environment as e join e.baseResources as baseRes "
                + "  join e.application as app "
                + " join app.components as comp "
                + " left outer join comp.tags as tag "
                + "where "
                + " e  = :env "
                + " and r.ghostedDate = 0 "
                + " and baseRes.ghostedDate = 0 "
                + " and ( "
                + "   r.componentTag = tag "
                + "   or r.role = comp.resourceRole "
                + " ) "
                + " and ( "
                + "   ( "
                + "     substring(r.path, 1, length(concat(baseRes.path, '/'))) = concat(baseRes.path, '/') "
                + "     or r.path = baseRes.path "
                + "   ) "
                + " )";
        Query query = getSession().createQuery(queryString);
        query.setParameter("env", env);
        List<Object[]> queryResultList = query.list();
        for (Object[] queryResult : queryResultList) {
            result.add(new ComponentResourceMapping((UUID) queryResult[1], (UUID) queryResult[0] ));
        }

        return result;
    }

    protected List<ComponentResourceMapping>  getEnvironmentComponentResourceMappingsForOtherDbs(
                                                                                        Environment env) {

        // LIKE escaping here uses its own DatabaseUtil instance rather than the databaseUtil
        // field.
        DatabaseUtil util = new DatabaseUtil();

        // Match resources under each base resource path with one LIKE query per path
        Query basePathQuery = getSession().createQuery("select"
                + "   br.path "
                + "from "
                + " Environment as e "
                + "  join e.baseResources as br "
                + "where "
                + " e = :env");
        // Base paths come from every base resource of the environment. This query has no
        // ghostedDate filter on them.
        basePathQuery.setParameter("env", env);
        List<String> basePaths = basePathQuery.list();

        List<ComponentResourceMapping> result = new ArrayList<ComponentResourceMapping>();

        // The per-path query drops the base resource join. The path is bound as the exact match,
        // and its escaped form plus /% as the LIKE pattern, so % or _ inside a path match
        // literally.
        String queryString =
                "select "
                + " r.id, "
                + " comp.id from "
                + " Resource as r, "
                + " Environment as e "
                + "  join e.application as app "
                + "  join app.components as comp "
                + "  left outer join comp.tags as tag "
                + "where "
                + "  e  = :env "
                + "  and r.ghostedDate = 0 "
                + "  and ( "
                + "    r.componentTag = tag "
                + "    or r.role = comp.resourceRole "
                + "  ) "
                + "  and ( "
                + "    r.path like :child escape '" + util.getLikeEscapeChar() + "' "
                + "    or r.path = :path "
                + "  )";

        Query query = getSession().createQuery(queryString);

        Set<ComponentResourceMapping> mappings = new HashSet<ComponentResourceMapping>();
        // The same query object is re-run for each base path with all parameters rebound. The
        // HashSet collapses mappings found through more than one path or more than one tag, and
        // the returned list follows the set's iteration order.
        for (String path : basePaths) {
            query.setParameter("env", env );
            query.setParameter("child", util.escapeLikeExpression(path) +"/%");
            query.setParameter("path", path );
            List<Object[]> queryResultList = query.list();
            for (Object[] queryResult : queryResultList) {
                mappings.add(new ComponentResourceMapping((UUID) queryResult[1], (UUID) queryResult[0]));
            }
        }

        result.addAll(mappings);

        return result;
    }
}
