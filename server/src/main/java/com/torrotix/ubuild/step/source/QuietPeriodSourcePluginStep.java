package com.torrotix.ubuild.step.source;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.plugin.QuietPeriodSourcePluginStepConfig;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.step.StepExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionException;
import com.torrotix.ubuild.step.plugin.PluginCommandStep;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Plugin command step that sets the source config and the quiet period start and end
 * dates on the step's property sheet before forwarding the real execution.
 */
public class QuietPeriodSourcePluginStep extends PluginCommandStep {

    /**
     * Internal Log4j logger.
     */
    private static Logger log = Logger.getLogger(QuietPeriodSourcePluginStep.class);
    /**
     * Serial version UID for serialization.
     * @see java.io.Serializable 
     */
    private static final long serialVersionUID = 1L;

    /**
     * Quiet period step config.
     */
    private final QuietPeriodSourcePluginStepConfig quietPeriodStepConfig;

    /**
     * Constructor.
     * @param pluginCommandStepConfig  the step config associated with this step
     * @param quietPeriodStepConfig  the quiet period step config 
     */
    public QuietPeriodSourcePluginStep(PluginCommandStepConfig pluginCommandStepConfig,
                                       QuietPeriodSourcePluginStepConfig quietPeriodStepConfig) {
        super(pluginCommandStepConfig);
        this.quietPeriodStepConfig = quietPeriodStepConfig;
    }


    /**
     * @see com.torrotix.ubuild.step.Step#execute(StepExecutionCallback)
     */
    @Override
    public void execute(StepExecutionCallback callback) throws StepExecutionException {
        SourceConfig sourceConfig = quietPeriodStepConfig.getSourceConfig();
        // The source config is published to the lookup context before the forwarded execution
        // runs, so the plugin command runs with this quiet period's source.
        LookupContext.getCurrent().setSourceConfig(sourceConfig);
        
        PropSheet propSheet = getStepConfig().getPropSheet();
        
        long startDate = quietPeriodStepConfig.getStartDate();
        long endDate = quietPeriodStepConfig.getEndDate();
        
        
        // Dates are stored as millisecond counts in decimal text; a start of 1000 ms is stored as
        // "1000". They must be on the property sheet before super.execute is called below.
        propSheet.setPropValue("startDate", String.valueOf(startDate));
        propSheet.setPropValue("endDate", String.valueOf(endDate));
        
        // The guard keeps the two Date objects and the message from being built when info logging
        // is off.
        if (log.isInfoEnabled()) {
            log.info("Checking for changes from " + new Date(startDate) + " to " + new Date(endDate));
        }

        super.execute(callback);
    }
}
