/*
 * Creates step configurations for one source configuration. Four methods take a plugin command
 * from the source's plugin (populate, changelog, label, cleanup) and pair it with the source's
 * flat property map in a PluginCommandStepConfig. Each is named from the source config name plus a
 * suffix. The "Get Users" config is built differently, as a changelog meta step config whose start
 * date comes from a GetUsersStartDateFactory. That factory is supplied by dependency injection or
 * created by the no-argument constructor.
 */
package com.torrotix.ubuild.domain.source;

import com.google.inject.Inject;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.source.plugin.GetChangelogSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigException;
import com.torrotix.ubuild.step.source.GetUsersStartDateFactory;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class SourceStepConfigFactory {
    
    /**
     * Logger 
     */
    private static final Logger log = Logger.getLogger(SourceStepConfigFactory.class);
    
    /**
     * Decides the start date used by createGetUsersStepConfig for each source config.
     */
    private final GetUsersStartDateFactory startDateFactory;
    
    /**
     * For callers outside injection; builds a default start-date factory.
     */
    public SourceStepConfigFactory() {
        this(new GetUsersStartDateFactory());
    }
    
    /**
     * Constructor used by the injector, letting a different start-date factory be supplied.
     */
    @Inject
    public SourceStepConfigFactory(GetUsersStartDateFactory startDateFactory) {
        this.startDateFactory = startDateFactory;
    }
    
    public PluginCommandStepConfig createPopulateWorkspaceStepConfig(SourceConfig sourceConfig)
    throws StepConfigException {
        SourcePlugin plugin = sourceConfig.getPlugin();
        PluginCommand pluginCommand = plugin.getPopulateCommand();
        // The property map is fetched when the step config is created and passed to its
        // constructor with the plugin command.
        Map<String, String> properties = sourceConfig.getFlatDereferencedPropMap();
        PluginCommandStepConfig stepConfig = new PluginCommandStepConfig(pluginCommand, properties);
        // For a source config named "Core" this yields the step name "Core Populate Workspace".
        stepConfig.setName(sourceConfig.getName() + " Populate Workspace");
        return stepConfig;
    }
    
    public StepConfig createGetUsersStepConfig(SourceConfig sourceConfig, BuildProfile buildProfile)
    throws StepConfigException {
        // A fresh config has no start-date script, status or status script, so the setStartDate
        // call below cannot hit its exclusivity check.
        GetChangelogSourcePluginMetaStepConfig stepConfig = new GetChangelogSourcePluginMetaStepConfig();
        stepConfig.setName("Get Users");
        
        // previous revisions
        Date startDate = startDateFactory.getStartDate(sourceConfig);
        // The date may be null, which leaves the config with no start point set.
        stepConfig.setStartDate(startDate);
        
        stepConfig.resetState();
        
        log.trace("Adding step '" + stepConfig.getName() + "' for licensing");
        return stepConfig;
    }
    
    public PluginCommandStepConfig createGetChangelogStepConfig(SourceConfig sourceConfig)
    throws StepConfigException {
        SourcePlugin plugin = sourceConfig.getPlugin();
        PluginCommand pluginCommand = plugin.getChangelogCommand();
        Map<String, String> properties = sourceConfig.getFlatDereferencedPropMap();
        PluginCommandStepConfig stepConfig = new PluginCommandStepConfig(pluginCommand, properties);
        // For a source config named "Core" this yields "Core Get Changes".
        stepConfig.setName(sourceConfig.getName() + " Get Changes");
        return stepConfig;
    }
    
    public PluginCommandStepConfig createLabelStepConfig(SourceConfig sourceConfig)
    throws StepConfigException {
        SourcePlugin plugin = sourceConfig.getPlugin();
        PluginCommand pluginCommand = plugin.getLabelCommand();
        Map<String, String> properties = sourceConfig.getFlatDereferencedPropMap();
        PluginCommandStepConfig stepConfig = new PluginCommandStepConfig(pluginCommand, properties);
        stepConfig.setName(sourceConfig.getName() + " Quiet Period");
        return stepConfig;
    }
    
    public PluginCommandStepConfig createCleanupStepConfig(SourceConfig sourceConfig)
    throws StepConfigException {
        SourcePlugin plugin = sourceConfig.getPlugin();
        PluginCommand pluginCommand = plugin.getCleanupCommand();
        Map<String, String> properties = sourceConfig.getFlatDereferencedPropMap();
        PluginCommandStepConfig stepConfig = new PluginCommandStepConfig(pluginCommand, properties);
        // For a source config named "Core" this yields "Core Cleanup".
        stepConfig.setName(sourceConfig.getName() + " Cleanup");
        return stepConfig;
    }
}
