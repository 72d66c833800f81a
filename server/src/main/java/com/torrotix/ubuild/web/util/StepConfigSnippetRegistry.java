/*
 * Builds, once at class load, a static registry that links step-config classes to display
 * descriptors, grouped by name, and links step-config class names to the snippet objects that
 * render them. The static block first fills the group map, then builds the class-to-descriptor
 * index from every group's array, then registers the remaining snippets by class name. The public
 * methods only read these maps: a group's array, a name-sorted set, a descriptor or display name
 * by class, or a snippet, where an unregistered class name raises a translated error.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agent.SetAgentVarStepConfig;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLinkStepConfig;
import com.torrotix.ubuild.domain.label.AssignLabelStepConfig;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.plugin.CleanupSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.GetChangelogSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.LabelSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.PopulateWorkspaceSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.SourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.stamp.StampStepConfig;
import com.torrotix.ubuild.domain.status.AssignStatusStepConfig;
import com.torrotix.ubuild.domain.workdir.SetWorkDirStepConfig;
import com.torrotix.ubuild.domain.workflow.RunDependencyWorkflowsStepConfig;
import com.torrotix.ubuild.domain.workflow.RunWorkflowStepConfig;
import com.torrotix.ubuild.web.admin.agent.SetAgentVarSnippet;
import com.torrotix.ubuild.web.admin.label.AssignLabelSnippet;
import com.torrotix.ubuild.web.admin.link.BuildLifeLinkSnippet;
import com.torrotix.ubuild.web.admin.project.source.CleanupSnippet;
import com.torrotix.ubuild.web.admin.project.source.GetChangelogSnippet;
import com.torrotix.ubuild.web.admin.project.source.LabelSnippet;
import com.torrotix.ubuild.web.admin.project.source.plugin.PluginPopulateWorkspaceSnippet;
import com.torrotix.ubuild.web.admin.project.stamp.strategy.StampSnippet;
import com.torrotix.ubuild.web.admin.project.steptype.PluginCommandStepSnippet;
import com.torrotix.ubuild.web.admin.project.workdir.SetWorkDirSnippet;
import com.torrotix.ubuild.web.admin.project.workflow.RunDependencyWorkflowsSnippet;
import com.torrotix.ubuild.web.admin.project.workflow.RunWorkflowSnippet;
import com.torrotix.ubuild.web.admin.status.AssignStatusSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StepConfigSnippetRegistry {

    /**
     * Keyed by the fully qualified class name from getName(), so the Class and instance overloads
     * of getSnippet convert to that name before looking up.
     */
    private static Map<String, SnippetBase> stepConfig2snippet
                = new HashMap<String, SnippetBase>();
    
    /**
     * Each value is an array copied out of a working list at registration time;
     * getTypeDescriptorsForGroup hands out these same array objects.
     */
    private static Map<String, TypeDescriptor[]> groupName2typeDescArray
                = new HashMap<String, TypeDescriptor[]>();
    /**
     * Filled from every group's descriptors once all groups exist, and keyed by the exact Class,
     * so an instance of a subclass of a registered config finds no entry.
     */
    private static Map<Class<?>, TypeDescriptor> class2typeDesc
                = new HashMap<Class<?>, TypeDescriptor>();
    
    static {
        // One working list is reused for the first three groups; each toArray copies the current
        // contents before the next clear, so clearing never empties an array that is already
        // registered.
        ArrayList<TypeDescriptor> tdList = new ArrayList<TypeDescriptor>();
        tdList.clear();
        tdList.add(new TypeDescriptor("Populate Workspace",
                PopulateWorkspaceSourcePluginMetaStepConfig.class,
                "Populate Workspace"));
        tdList.add(new TypeDescriptor("Changelog",
                GetChangelogSourcePluginMetaStepConfig.class,
                "Get Changelogs"));
        tdList.add(new TypeDescriptor("Label Source",
                LabelSourcePluginMetaStepConfig.class,
                "Label"));
        tdList.add(new TypeDescriptor("Cleanup Workspace",
                CleanupSourcePluginMetaStepConfig.class,
                "Cleanup"));
        // Passing a zero-length array makes toArray allocate a new array of exactly the list's
        // size, here four descriptors.
        groupName2typeDescArray.put("source", tdList.toArray(new TypeDescriptor[0]));
        
        tdList.clear();
        tdList.add(new TypeDescriptor("Automation Plug-in Step",
                PluginCommandStepConfig.class,
                "Run a step from an Automation Plug-in"));
        groupName2typeDescArray.put("integration-plugin-hidden", tdList.toArray(new TypeDescriptor[0]));
        // The two plugin-hidden groups register their snippets right away, each with its own
        // PluginCommandStepSnippet instance; all other snippets are registered after the index
        // loop.
        stepConfig2snippet.put(PluginCommandStepConfig.class.getName(),
                new PluginCommandStepSnippet());
        
        tdList.clear();
        tdList.add(new TypeDescriptor("Source Plug-in Step",
                SourcePluginMetaStepConfig.class,
                "Run a step from a Source Plug-in"));
        groupName2typeDescArray.put("source-plugin-hidden", tdList.toArray(new TypeDescriptor[0]));
        stepConfig2snippet.put(SourcePluginMetaStepConfig.class.getName(),
                new PluginCommandStepSnippet());
        
        TypeDescriptor[] tdArray = null;
        ArrayList<TypeDescriptor> tdList1 = null;

        tdList1 = new ArrayList<TypeDescriptor>();
        tdList1 = new ArrayList<TypeDescriptor>();
        tdArray = new TypeDescriptor[tdList1.size()];
        tdList1.add(new TypeDescriptor("Set Agent Property",
                SetAgentVarStepConfig.class,
                "Set a property on the current agent."));
        tdList1.add(new TypeDescriptor("Run Secondary Process",
                RunWorkflowStepConfig.class,
                "Run a secondary process on this build."));
        tdList1.add(new TypeDescriptor("Run Dependency Processes",
                RunDependencyWorkflowsStepConfig.class,
                "Run a secondary process on dependencies of this build."));
        tdList1.add(new TypeDescriptor("Set Working Directory",
                SetWorkDirStepConfig.class,
                "Set the working directory for this job."));
        // Sized after the last add, so toArray fills this array in place instead of allocating
        // another one.
        tdArray = new TypeDescriptor[tdList1.size()];
        tdList1.toArray(tdArray);
        groupName2typeDescArray.put("misc", tdArray);
        
        // A fresh list instead of clear(), so the array stored for "misc" stays separate from the
        // "build" entries.
        tdList1 = new ArrayList<TypeDescriptor>();
        tdList1.add(new TypeDescriptor("Create Stamp",
                StampStepConfig.class,
                "Create a stamp for the current build."));
        tdList1.add(new TypeDescriptor("Assign Status",
                AssignStatusStepConfig.class,
                "Assign a status to the current build."));
        tdList1.add(new TypeDescriptor("Assign Label",
                AssignLabelStepConfig.class,
                "Assign a label to the current build."));
        tdList1.add(new TypeDescriptor("Add Build Link",
                BuildLifeLinkStepConfig.class,
                "Add a URL link to the build."));
        tdArray = new TypeDescriptor[tdList1.size()];
        tdList1.toArray(tdArray);
        groupName2typeDescArray.put("build", tdArray);
        
        // Must run after the last group is stored; a descriptor added to a group after this loop
        // would be missing from class2typeDesc, so getTypeDescriptor would return null and
        // getTypeName would fail for it.
        for (TypeDescriptor[] typeDescArray
                    : groupName2typeDescArray.values()) {
            for (TypeDescriptor typeDesc : typeDescArray) {
                class2typeDesc.put(typeDesc.getType(), typeDesc);
            }
        }
        
        // Each class listed in a group has a snippet registered here or above; a class with a
        // descriptor but no snippet would make getSnippet throw for its configs.
        stepConfig2snippet.put(PopulateWorkspaceSourcePluginMetaStepConfig.class.getName(), 
                new PluginPopulateWorkspaceSnippet());
        stepConfig2snippet.put(GetChangelogSourcePluginMetaStepConfig.class.getName(), 
                new GetChangelogSnippet());
        stepConfig2snippet.put(LabelSourcePluginMetaStepConfig.class.getName(), 
                new LabelSnippet());
        stepConfig2snippet.put(CleanupSourcePluginMetaStepConfig.class.getName(), 
                new CleanupSnippet());
        stepConfig2snippet.put(
                SetAgentVarStepConfig.class.getName(),
                new SetAgentVarSnippet());
        stepConfig2snippet.put(
                RunWorkflowStepConfig.class.getName(),
                new RunWorkflowSnippet());
        stepConfig2snippet.put(
                RunDependencyWorkflowsStepConfig.class.getName(),
                new RunDependencyWorkflowsSnippet());
        stepConfig2snippet.put(
                SetWorkDirStepConfig.class.getName(),
                new SetWorkDirSnippet());
        stepConfig2snippet.put(
                AssignLabelStepConfig.class.getName(),
                new AssignLabelSnippet());
        stepConfig2snippet.put(
                AssignStatusStepConfig.class.getName(),
                new AssignStatusSnippet());
        stepConfig2snippet.put(
                BuildLifeLinkStepConfig.class.getName(),
                new BuildLifeLinkSnippet());
        stepConfig2snippet.put(
                StampStepConfig.class.getName(),
                new StampSnippet());
    }
    
    /**
     * Returns null for an unknown group name; for "misc" it returns the four descriptors in the
     * order they were added, starting with "Set Agent Property".
     */
    public static TypeDescriptor[] getTypeDescriptorsForGroup(String groupName) {
        return groupName2typeDescArray.get(groupName);
    }
    
    public static Set<TypeDescriptor> getTypeDescriptorSetForGroup(String groupName) {
        // Orders descriptors by Named.NameComparator instead of registration order, and
        // descriptors that compare equal by name collapse into one entry.
        Set<TypeDescriptor> set = new TreeSet<TypeDescriptor>(new Named.NameComparator());
        
        // An unknown group yields a null array, and Collections.addAll then throws
        // NullPointerException, so only registered group names are valid here.
        Collections.addAll(set, getTypeDescriptorsForGroup(groupName));
        
        return set;
    }
    
    public static TypeDescriptor getTypeDescriptor(
            Class<? extends Object> clazz) {
        // Returns null for any class not listed in a group, including subclasses of listed
        // classes.
        return class2typeDesc.get(clazz);
    }
    
    public static String getTypeName(Object object) {
        // Uses the runtime class, so a null object throws NullPointerException before any lookup.
        return getTypeName(object.getClass());
    }
    
    public static String getTypeName(Class<? extends Object> clazz) {
        // A class with no descriptor makes get return null, so this throws NullPointerException
        // instead of returning a name.
        return class2typeDesc.get(clazz).getName();
    }
    
    public static SnippetBase getSnippet(Object obj) {
        // The runtime class name must match a registered key exactly; a subclass of a registered
        // config class reaches the IllegalArgumentException below.
        return getSnippet(
                obj.getClass().getName());
    }
    
    public static SnippetBase getSnippet(
            Class<? extends Object> clazz) {
        return getSnippet(
                clazz.getName());
    }
    
    /**
     * Both other overloads end here, so this is the single place where a missing mapping is
     * detected.
     */
    public static SnippetBase getSnippet(String className) {
        SnippetBase result = stepConfig2snippet.get(className);
        
        // Throwing here means callers never receive a null snippet; the message is translated from
        // the "UnknownStepConfigClassError" key with the class name as its argument.
        if (result == null) {
            throw new IllegalArgumentException(
                    TranslateMessage.translate("UnknownStepConfigClassError",
                    className));
        }
        
        return result;
    }
    
    /**
     * Do not instantiate.
     */
    private StepConfigSnippetRegistry() {
        // do nothing
    }
}
