/*
 * Creates, looks up, copies and versions component processes kept in the versioned store under
 * "components/<id>/processes/<id>" or "componentTemplates/<id>/processes/<id>". Each create method
 * saves a promoted process. When the safe-edit feature is on, it also saves a draft built from
 * that process, and promoteDraft later copies draft values back onto the promoted record. Lookups
 * either restore every record under a parent path, optionally at a given commit, or query records
 * by "name" or "id" metadata so fewer records are loaded. When a copied name collides, it gets a
 * translated "(copy)" or "(copy N)" suffix.
 */
package com.torrotix.ds.subsys.deploy.config.component_process;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.HasComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.process.AbstractProcessVCFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * Session access, restore, restoreAllInPath, restoreForCommit and commit comments come from
 * AbstractProcessVCFactory; this class only adds the component-process paths and metadata
 * conditions.
 */
public class ComponentProcessFactory extends AbstractProcessVCFactory {
    private static final Logger log = Logger.getLogger(ComponentProcessFactory.class);
    
    /**
     * Returns the factory registered with FactoryLookup rather than a new object, the same lookup
     * PromotedComponentProcess uses.
     */
    @Deprecated
    public static ComponentProcessFactory getInstance() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    /**
     * Unlike the other create overloads, this one neither runs a permission check nor makes the
     * name unique; it saves the promoted process first and then, with safe edit on, a draft made
     * from it.
     */
    public PromotedComponentProcess createComponentProcess(ComponentTemplate componentTemplate, String name) {
        PromotedComponentProcess result = new PromotedComponentProcess(componentTemplate, name);
        getSession().saveOrUpdate(result);
        if (Features.isSafeEditEnabled()) {
            ComponentProcess draft = new DraftComponentProcess(result); 
            getSession().saveOrUpdate(draft);
        }

        return result;
    }

    /**
     * Create component process in ComponentTemplate
     */
    public PromotedComponentProcess createComponentProcess(ComponentTemplate componentTemplate,
            ComponentProcess source) {
        
        // The permission check comes before any naming or saving, so nothing is written for a
        // caller who fails it.
        componentTemplate.assertAction("Manage Processes");
        // The name must be free on the template and on every component using it, because
        // components see their template's processes as well.
        String componentProcessName = getUniqueProcessName(componentTemplate, source.getName());
        PromotedComponentProcess result = new PromotedComponentProcess(componentTemplate, componentProcessName);
        // setValuesFromCopy does not copy the name, so the unique name chosen above survives.
        setValuesFromCopy(result, source);
        getSession().saveOrUpdate(result);
        if (Features.isSafeEditEnabled()) {
            ComponentProcess draft = new DraftComponentProcess(result);
            // The draft takes the same field values straight from source, so draft and promoted
            // start out identical.
            setValuesFromCopy(draft, source);
            getSession().saveOrUpdate(draft);
        }

        return result;
    }
    
   

    public PromotedComponentProcess createComponentProcess(Component component, String name) {
        component.assertAction("Manage Processes");
        PromotedComponentProcess result = new PromotedComponentProcess(component, name);
        
        getSession().saveOrUpdate(result);
        if (Features.isSafeEditEnabled()) {
            ComponentProcess draft = new DraftComponentProcess(result);
            getSession().saveOrUpdate(draft);
        }

        return result;
    }
    /**
     * Create component process in a Component
     */
    public PromotedComponentProcess createComponentProcess(Component component,
            ComponentProcess source) {
        
        // The name check goes through getComponentProcessForName, so it ignores case and also
        // looks at the component's template processes.
        component.assertAction("Manage Processes");
        String originalName = source.getName();
        String componentProcessName = originalName;
        
        ComponentProcess existingName = this.getComponentProcessForName(component, componentProcessName);
        boolean exists = existingName != null;
        
        // Worked example: source "Deploy" with "Deploy" and "Deploy (copy)" already present tries
        // "Deploy (copy)" (count 1), then "Deploy (copy 2)" (count 2), and stops at the first name
        // not found.
        int copyCount = 1;
        while (exists) {
            if (copyCount == 1) {
                // The suffix comes from the translated "%s (copy)" pattern and is always built
                // from the original name, never from the previous candidate, so suffixes do not
                // pile up.
                componentProcessName = TranslateUtil.getInstance().getValue("%s (copy)", new Object[] {originalName} );
            }
            else {
                componentProcessName = TranslateUtil.getInstance().getValue("%s (copy %s)", new Object[] {originalName, copyCount} );
            }
            
            ComponentProcess existingCopyName = this.getComponentProcessForName(component, componentProcessName);

            exists = existingCopyName != null;
            copyCount++;
        }
        
        PromotedComponentProcess result = new PromotedComponentProcess(component, componentProcessName);
        setValuesFromCopy(result, source);
        getSession().saveOrUpdate(result);
        if (Features.isSafeEditEnabled()) {
            ComponentProcess draft = new DraftComponentProcess(result);
            setValuesFromCopy(draft, source);
            getSession().saveOrUpdate(draft);
        }

        return result;
    }

    public List<ComponentProcess> getAllComponentProcesses() {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        // Each underscore is a one-character wildcard, laid out in the shape of a UUID string, so
        // only process records sitting directly under a component or template path match. Only
        // PromotedComponentProcess is restored, so records under the "draft/" paths are left out.
        result.addAll(restoreAllLikePath(PromotedComponentProcess.class, 
                "components/________-____-____-____-____________/processes/" +
                "________-____-____-____-____________"));
        result.addAll(restoreAllLikePath(PromotedComponentProcess.class, 
                "componentTemplates/________-____-____-____-____________/processes/" +
                "________-____-____-____-____________"));
        // Sorting uses ComponentProcess's natural ordering, which merges the component and
        // template lists into one order.
        Collections.sort(result);
        return result;
    }
    
    public List<ComponentProcess> getAllComponentProcessesUsingPlugin(AutomationPlugin plugin) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        // The Hibernate session from UDTxManagerLookup runs the HQL; the versioned session from
        // getSession() then maps each record to its object. The subquery's distinct keeps one row
        // per record even when a process uses the plugin in several commands.
        Query query = UDTxManagerLookup.get().getSession().createQuery(
            "   select record " +
            " from PersistentRecord record" +
            " where record.id in (" +
            "   select distinct ppum.record.id" +
            "    from ProcessPluginUsageMetadata ppum" +
            "    where" +
            "        ppum.command.automationPlugin.pluginId = :pluginId" +
            "    and" +
            "        ppum.type = 'COMPONENT' " +
            ")"
        );

        // Matches the plugin by its pluginId; only usage rows of type 'COMPONENT' count.
        query.setParameter("pluginId", plugin.getPluginId());
        List<PersistentRecord> records = query.list();

        for (PersistentRecord record : records) {
            // The cast relies on 'COMPONENT' usage rows pointing only at component-process
            // records; the result is not sorted, unlike the other list methods.
            ComponentProcess process = (ComponentProcess) getSession().getPersistentForRecord(record);
            
            result.add(process);
        }

        return result;
    }
    
    public List<ComponentProcess> getComponentProcesses(Component component) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        // Always the latest state of the component's processes; components carry no commit pin
        // here.
        result.addAll(restoreAllInPath(ComponentProcess.class, 
                "components/" + component.getId() + "/processes"));
        Collections.sort(result);
        return result;
    }

    public List<ComponentProcess> getComponentProcesses(ComponentTemplate componentTemplate) {
        List<ComponentProcess> result = new ArrayList<ComponentProcess>();
        // A template commit of 0 is treated as "no specific commit", so the latest processes are
        // restored. Otherwise the processes are restored as they stood at the template's commit,
        // so a pinned template version sees matching process versions.
        if (componentTemplate.getPersistenceData().getCommit() == 0L) {   
            result.addAll(restoreAllInPath(ComponentProcess.class, 
                    "componentTemplates/" + componentTemplate.getId() + "/processes"));
        }
        else {
            result.addAll(restoreAllInPathForCommit(ComponentProcess.class, 
                    "componentTemplates/" + componentTemplate.getId() + "/processes",
                    componentTemplate.getPersistenceData().getCommit()));                
        }
        Collections.sort(result);
        return result;
    }
    
    public List<ComponentProcess> getLatestComponentProcesses(ComponentTemplate componentTemplate) {
        // Ignores the template's commit and leaves the list unsorted, unlike
        // getComponentProcesses(ComponentTemplate).
        return restoreAllInPath(ComponentProcess.class, 
                "componentTemplates/" + componentTemplate.getId() + "/processes");
    }

    /**
     * Look for a process with the same name that is linked to the component
     * or linked to the component's template
     */
    public ComponentProcess getComponentProcessForName(Component component, String name) {
        // The component's own processes are searched before its template's, the opposite of
        // getComponentProcessForNameByMetadata. Names are compared ignoring case, and the first
        // match in sorted order wins.
        ComponentProcess result = null;
        
        List<ComponentProcess> componentProcesses = this.getComponentProcesses(component);
        for (ComponentProcess componentProcess : componentProcesses) {
            if (componentProcess.getName().equalsIgnoreCase(name)) {
                result = componentProcess;
                break;
            }
        }
        
        if (result == null) {
            ComponentTemplate template = component.getComponentTemplate();
            if (template != null) {
                // Goes through getComponentProcesses(template), so a template pinned to a commit
                // is searched at that commit.
                List<ComponentProcess> templateProcesses = this.getComponentProcesses(template);
        
                for (ComponentProcess componentProcess : templateProcesses) {
                    if (componentProcess.getName().equalsIgnoreCase(name)) {
                        result = componentProcess;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Look for a process with the same identifier that is linked to the component's
     * template or linked to the component.  This looks at metadata, so fewer records
     * need to be loaded.
     */
    public ComponentProcess getComponentProcessForNameByMetadata(Component component, String processName) {
        // The template is checked before the component itself; a null template skips straight to
        // the component's own processes.
        ComponentProcess componentProcess = null;
        
        ComponentTemplate componentTemplate = component.getComponentTemplate();
        if (componentTemplate != null) {
            // A version-locked component reads its template's processes at the template's commit;
            // otherwise the latest template processes are used.
            if (component.isComponentTemplateVersionLocked()) {
                componentProcess = getComponentProcessOnSpecificComponentTemplateForNameByMetadata(
                        componentTemplate, processName);
            }
            else {
                componentProcess = getComponentProcessOnLatestComponentTemplateForNameByMetadata(
                        componentTemplate, processName);
            }
        }
        if (componentProcess == null) {
            componentProcess = getComponentProcessOnComponentForNameByMetadata(component, processName);
        }

        return componentProcess;
    }
    
    
    private ComponentProcess getComponentProcessOnSpecificComponentTemplateForNameByMetadata (
            ComponentTemplate componentTemplate, String processName) {
        
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(processName);
        Session vcSession = VCUtil.getInstance().getSession();
        
        // The trailing "%" is a wildcard for any process id under the template's "processes"
        // folder.
        String templateProcessPath = componentTemplate.getPath() + "/" + "processes" + "/" + "%";
        long templateCommit = componentTemplate.getPersistenceData().getCommit();
        // Looks up the record at the template's commit, not the latest one; the result is cast
        // straight to ComponentProcess.
        return (ComponentProcess) vcSession.getPersistentWithMetadataAtCommit(templateCommit, 
                templateProcessPath, condition);
    }
    
    private ComponentProcess getComponentProcessOnLatestComponentTemplateForNameByMetadata(
            ComponentTemplate componentTemplate, String processName) {
        
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(processName);

        String templateProcessPath = componentTemplate.getPath() + "/" + "processes" + "/" + "%";
        return getLatestComponentProcessWithMetadataInPath(condition, templateProcessPath);
    }
    
    private ComponentProcess getComponentProcessOnComponentForNameByMetadata(
            Component component, String processName) {
        
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(processName);

        String componentPath = component.getPath() + "/" + "processes" + "/" + "%";
        return getLatestComponentProcessWithMetadataInPath(condition, componentPath);
    }
    
    /**
     * Returns the first ComponentProcess among the latest matching records, skipping other
     * persistent types; returns null when none match.
     */
    private ComponentProcess getLatestComponentProcessWithMetadataInPath(RecordMetadataCondition condition,
            String processPath) {
        
        ComponentProcess componentProcess = null;
        Session vcSession = VCUtil.getInstance().getSession();
        List<Persistent> latestPersistent = vcSession.getLatestPersistentsWithAllMetadataInPath(processPath, 
                true, condition);
        
        for (Persistent persistent : latestPersistent) {
            if (persistent instanceof ComponentProcess) {
                componentProcess = (ComponentProcess) persistent;
                break;
            }
        }
        return componentProcess;
    }
    
    
    /**
     * Returns, for each component, the process with the given name, preferring the
     * one on the component's template over the one on the component itself
     */
    public Map<UUID, ComponentProcess> getComponentProcessForComponentsByName(List<Component> components,
            String name) {
        
        // The lookup map holds both template ids and component ids as keys, so one query answers
        // every component in the list.
        Map<UUID, ComponentProcess> uuid2process = getComponentProcessMapForName(name);
        Map<UUID, ComponentProcess> componentId2Process = new HashMap<UUID, ComponentProcess>();
        for (Component component : components) {
            UUID componentId = component.getId();
            // A component without a template has a null template id. The map never stores a null
            // key, so containsKey(null) is false and the component's own id is tried next.
            UUID templateId = component.getTemplateId();
            
            ComponentProcess process = null;
            // The template's process wins over a same-named process on the component itself.
            if (uuid2process.containsKey(templateId)) {
                process = uuid2process.get(templateId);
            }
            else if (uuid2process.containsKey(componentId)) {
                process = uuid2process.get(componentId);
            }
            
            // Components with no matching process are left out of the map instead of being mapped
            // to null.
            if (process != null) {
                componentId2Process.put(componentId, process);
            }
        }
        
        return componentId2Process;
    }
    
    /**
     * Looks for processes that match name, then create a map between UUIDs of components / 
     * component templates and the process
     */
    private Map<UUID, ComponentProcess> getComponentProcessMapForName(String name) {
        // Searches the latest records in the whole store whose "name" metadata equals name. If two
        // processes share an owner id, the one met later in the list replaces the earlier.
        RecordMetadataCondition condition = getRecordMetadataConditionForProcessName(name);
        
        Map<UUID, ComponentProcess> uuid2Process = new HashMap<UUID, ComponentProcess>();
        
        List<Persistent> latestPersistent = VCUtil.getInstance().getSession().
                getLatestPersistentsWithAllMetadata(condition);
        
        for (Persistent p : latestPersistent) {
            if (p instanceof ComponentProcess) {
                ComponentProcess result= (ComponentProcess) p;
                
                UUID resultTemplateId = result.getComponentTemplateId();
                UUID resultComponentId = result.getComponentId();
                // Null ids are skipped, so the map never holds a null key; a process can be stored
                // under both ids if it has both.
                if (resultTemplateId != null) {
                    uuid2Process.put(resultTemplateId, result);
                }
                if (resultComponentId != null) {
                    uuid2Process.put(resultComponentId, result);
                }
            }
        }

        return uuid2Process;
    }
   
    
    /**
     * Given a ComponentTemplate and proposed process name 
     * Return a process name that is unique to the ComponentTemplate and all
     * Components that use that ComponentTemplate.
     * 
     * @param componentTemplate
     * @param processName
     * @return unique processName from input processName
     */
    public String getUniqueProcessName(ComponentTemplate componentTemplate, String processName) {
        
        // Membership in a HashSet is exact and case-sensitive, unlike the equalsIgnoreCase checks
        // in the name lookup methods.
        String result = processName;
        Set<String> processNames = new HashSet<String>();
        
        // Template processes are gathered at the template's commit when it is pinned; component
        // processes are always the latest.
        List<ComponentProcess> componentProcessList = this.getComponentProcesses(componentTemplate);
        for (ComponentProcess componentProcess : componentProcessList) {
            processNames.add(componentProcess.getName());
        }
        List<Component> componentsUsingTemplate = componentTemplate.getAllComponentsForTemplate();
        for (Component component : componentsUsingTemplate) {
            List<ComponentProcess> processes = this.getComponentProcesses(component);
            for (ComponentProcess process : processes) {
                processNames.add(process.getName());
            }
        }
        
        // Example: with names {"Build", "Build (copy)"}, input "Build" becomes "Build (copy)"
        // (count 1), then "Build (copy 2)" (count 2). An input that is already free comes back
        // unchanged.
        int copyCount = 1;
        while (processNames.contains(result)) {
            if (copyCount == 1) {
                result = TranslateUtil.getInstance().getValue("%s (copy)", new Object[] {processName} );
            }
            else {
                result = TranslateUtil.getInstance().getValue("%s (copy %s)", new Object[] {processName, copyCount} );
            }
            
            copyCount++;
        }
        
        return result;
    }
    
    /**
     * Check the specified componentTemplate and optionally the components
     * linked to it for a ComponentProcess with the specified name.
     * Attempt to give back one object that has a process with that name.
     * 
     * @param componentTemplate
     * @param thisProcess
     * @param processName
     * @param checkLinkedComponents - if true, check components linked to template for 
     * process with the same name.
     * @return object to provides getComponentProcesses()
     */
    public HasComponentProcess findObjectWithCollidingProcess (ComponentTemplate componentTemplate, 
            ComponentProcess thisProcess, String processName, boolean checkLinkedComponents) {
        // Returns the first holder found: the template if it has a conflict, else the first linked
        // component in list order, else null.
        HasComponentProcess result = null;
        
        //Check component template for previously persisted process with this name
        List<ComponentProcess> componentProcessList = this.getComponentProcesses(componentTemplate);
        for (ComponentProcess componentProcess : componentProcessList) {
            // Exact, case-sensitive name match that skips thisProcess itself, so a rename that
            // keeps the same name does not collide with itself.
            if (componentProcess.getName().equals(processName) && !(thisProcess.equals(componentProcess))) {
                return componentTemplate;
            }
        }
        
        // When false, only the template is checked and the linked-component search with its timing
        // logs is skipped.
        if (checkLinkedComponents) {
            List<Component> componentsUsingTemplte = componentTemplate.getAllComponentsForTemplate();
            long start = System.currentTimeMillis();
            for (Component component : componentsUsingTemplte) {
                long begin = System.currentTimeMillis();
                // Only the component's own processes are checked, using latest metadata; processes
                // the component inherits from the template were already covered above.
                ComponentProcess conflictFound = this.getComponentProcessOnComponentForNameByMetadata(
                        component, processName);
                if (conflictFound != null) {
                    return component;
                }
                // This per-component timing is logged only for components without a conflict,
                // since a conflict returns before reaching it.
                log.debug(String.format("Checking component %s took: %d miliseconds", 
                        component.getName(), (System.currentTimeMillis() - begin)));
            }
            log.debug(String.format("Searching %d components for processes named %s took %d miliseconds", 
                    componentsUsingTemplte.size(), processName, (System.currentTimeMillis() - start)));
        }
        return result;
    }
    
    public ComponentProcess getLatestComponentProcessForName(ComponentTemplate componentTemplate, String name) {
        ComponentProcess result = null;
        
        // Latest template processes are used whatever the template's commit; names are compared
        // ignoring case and the first match wins.
        List<ComponentProcess> componentProcesses = this.getLatestComponentProcesses(componentTemplate);
        for (ComponentProcess process : componentProcesses) {
            if (process.getName().equalsIgnoreCase(name)) {
                result = process;
                break;
            }
        }
        
        return result;
    }
    
    public ComponentProcess getComponentProcessForName(ComponentTemplate componentTemplate, String name) {
        ComponentProcess result = null;
        
        // Goes through getComponentProcesses(template), so the template's commit pin applies; the
        // first case-insensitive match in sorted order wins.
        List<ComponentProcess> componentProcesses = this.getComponentProcesses(componentTemplate);
        for (ComponentProcess componentProcess : componentProcesses) {
            if (componentProcess.getName().equalsIgnoreCase(name)) {
                result = componentProcess;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Lets the base factory resolve processes by id through the component-process lookup.
     */
    @Override
    protected PersistentProcess getPersistentProcessForId(UUID id) {
        return getComponentProcessForId(id);
    }

    public DraftComponentProcess getDraftComponentProcessForId(UUID componentProcessId) {
        // Drafts live under paths starting with "draft/component", so this pattern never matches
        // promoted records.
        return (DraftComponentProcess) getComponentProcessForId("draft/component%", 
                componentProcessId);
    }

    public ComponentProcess getComponentProcessForId(UUID componentProcessId) {
        // The pattern "component%" matches both "components/..." and "componentTemplates/..." but
        // not the "draft/..." paths.
        return getComponentProcessForId("component%", componentProcessId);
    }
    
    /**
     * Worked example: template pinned at commit 40 and process latest at commit 55 gives the
     * process restored at commit 40. An unpinned template (commit 0), a process already at or
     * before the pin, or a component-owned process (template id null) is returned as found.
     */
    public ComponentProcess getComponentProcessForId(ComponentTemplate template, UUID componentProcessId) {
        ComponentProcess result = getComponentProcessForId(componentProcessId);
        if (result != null 
                && template != null 
                && result.getComponentTemplateId() != null) {
            long templateCommit = template.getPersistenceData().getCommit();
            if (templateCommit != 0L && result.getPersistenceData().getCommit() > templateCommit) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ComponentProcess.class, path, templateCommit);
            }
        }
        
        return result;
    }

    public DraftComponentProcess getDraftComponentProcessForId(UUID id, Integer version) {
        DraftComponentProcess result = getDraftComponentProcessForId(id);
        // A version of -1 keeps the latest draft; see getSpecificVersionOfComponentProcess.
        return (DraftComponentProcess) getSpecificVersionOfComponentProcess(result, version);
    }

    public ComponentProcess getComponentProcessForId(UUID componentProcessId, Integer version) {
        ComponentProcess result = getComponentProcessForId(componentProcessId);
        return getSpecificVersionOfComponentProcess(result, version);
    }
    
    /**
     * commit must be non-null because it is unboxed; when it equals the latest commit, no restore
     * is done.
     */
    public ComponentProcess getComponentProcessForCommit(UUID componentProcessId, Long commit) {
        ComponentProcess result = getComponentProcessForId(componentProcessId);
        if (result != null) {
            long latestCommit = result.getPersistenceData().getCommit();
            if (latestCommit != commit.longValue()) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ComponentProcess.class, path, commit);
            }
        }
        return result;
    }

    public ComponentProcess getComponentProcessForPath(String path, Integer version) {
        return restore(ComponentProcess.class, path, version);
    }
    
    public List<Commit> getCommits(ComponentProcess componentProcess) {
        return super.getCommits(componentProcess);
    }

    public void deleteComponentProcess(ComponentProcess componentProcess) {
        // Only sets the deleted flag on the persistence data; no record is removed here.
        componentProcess.getPersistenceData().setDeleted(true);
    }
    
    /**
     * Finds the promoted process by the draft's id and copies the draft's fields onto it; the name
     * is not among the fields copied.
     */
    public void promoteDraft(DraftComponentProcess draft) {
        ComponentProcess promoted = getComponentProcessForId(draft.getId());
        setValuesFromCopy(promoted, draft);
        String commitComment = draft.getPersistenceData().getCommitObject().getComment();
        // A non-empty commit comment on the draft becomes the comment of the version-control
        // commit for this transaction.
        if (! StringUtil.isEmpty(commitComment)) {
            setTransactionCommentForVCCommit(commitComment);
        }
    }

    public void copyPromotedProcessToDraft(PromotedComponentProcess sourceProcess,
            DraftComponentProcess draft) {
        
        // Same field copy as promoteDraft, in the other direction; the draft's name is left
        // unchanged.
        setValuesFromCopy(draft, sourceProcess);
    }

    public void updateComponentProcess(ComponentProcess process, 
            String name, 
            String description, 
            String workingDir, 
            Boolean takesVersion, 
            String requiredRoleId, 
            InventoryChange.ChangeType inventoryActionType, 
            String status, 
            InventoryChange.ChangeType configActionType) {
        // Passes a null root activity, so the activity graph is left untouched.
        updateComponentProcess(process, name, description, workingDir, takesVersion,
                requiredRoleId, inventoryActionType, status, configActionType, null);
    }

    public void updateComponentProcess(ComponentProcess process, 
            String name, 
            String description, 
            String workingDir, 
            Boolean takesVersion, 
            String requiredRoleId, 
            InventoryChange.ChangeType inventoryActionType, 
            String status,
            InventoryChange.ChangeType configActionType,
            Activity rootActivity) {
        // Only the name is kept when null; every other field is overwritten even with null.
        if (name != null) {
            process.setName(name);
        }
        process.setDescription(description);
        process.setDefaultWorkingDir(workingDir);
        process.setTakesVersion(takesVersion);
        process.setRequiredRoleId(requiredRoleId);
        process.setInventoryActionType(inventoryActionType);
        process.setStatus(status);
        process.setConfigActionType(configActionType);
        if (rootActivity != null) {
            process.getActivityGraph().setRootActivity(rootActivity);
        }
    }
    
    /**
     * Copies every field except the name and the parent ids, so the caller's chosen name and
     * location are kept. The root activity is handed across from the source's graph.
     */
    private void setValuesFromCopy(ComponentProcess target, ComponentProcess source) {
        target.setDescription(source.getDescription());
        target.setTakesVersion(source.isTakesVersion());
        
        target.getActivityGraph().setRootActivity(
                source.getActivityGraph().getRootActivity());

        target.setPropSheetDef(source.getPropSheetDef());
        target.setDefaultWorkingDir(source.getDefaultWorkingDir());
        target.setInventoryActionType(source.getInventoryActionType());
        target.setStatus(source.getStatus());
        target.setRequiredRoleId((source.getRequiredRoleId()));
        target.setConfigActionType((source.getConfigActionType()));
    }
    
    private ComponentProcess getSpecificVersionOfComponentProcess(ComponentProcess process,
            Integer version) {
        ComponentProcess result = process;
        if (process != null) {
            int latestVersion = process.getPersistenceData().getRelativeVersion();
            // A version of -1 means "keep the given object"; so does a version equal to the latest
            // relative version. version must be non-null because it is unboxed.
            if (version.intValue() != -1 
                    && latestVersion != version.intValue()) {
                
                String path = process.getPersistenceData().getPath();
                result = restore(ComponentProcess.class, path, version);
            }
        }
        return result;
    }
    
    private ComponentProcess getComponentProcessForId(String path, UUID componentProcessId) {
        // Queries the latest records under the path pattern whose "id" metadata equals the given
        // id.
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession()
                .getLatestPersistentsWithAllMetadataInPath(path, 
                        getRecordMetadataConditionForProcessId(componentProcessId));
        ComponentProcess result = null;
        // Exactly one match is required; zero or several matches give null. The read permission is
        // checked only on a record that is returned.
        if (latestPersistents.size() == 1) {
            result = (ComponentProcess) latestPersistents.get(0);
            result.assertRead();
        }
        return result;
    }
  
    
    private RecordMetadataCondition getRecordMetadataConditionForProcessName(String processName) {
        // The condition matches records whose "name" metadata, produced by
        // ProcessMetadataGenerator, equals processName exactly.
        return new RecordMetadataCondition(ProcessMetadataGenerator.class, "name", 
                processName, RecordMetadataCondition.MetadataComparison.EQ); 
    }
    
    RecordMetadataCondition getRecordMetadataConditionForProcessId(UUID processId) {
        // Package-visible; the UUID is compared in its toString form against the "id" metadata.
        return new RecordMetadataCondition(ProcessMetadataGenerator.class, "id", 
                processId.toString(), RecordMetadataCondition.MetadataComparison.EQ);
    }
}
