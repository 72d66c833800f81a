/*
 * Configures the changelog step for one source configuration and builds a runnable step that
 * executes the source plugin's changelog command. The start of the change window comes from at
 * most one of four settings: a fixed date, a date script, a start status or a status script. Each
 * setter refuses a non-null value while another of them is set. When neither date setting is
 * present, the start is the actual workspace date of the most recent build life that matches the
 * status and the optional stamp pattern. The start date, end date and start build life are
 * computed lazily, once per instance, and then cached behind init flags.
 */
package com.torrotix.ubuild.domain.source.plugin;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.plugin.GeneratedPluginCommandStepConfig;
import com.torrotix.ubuild.domain.source.GetChangelogStepConfig;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.ubuild.runtime.scripting.helpers.StatusLookup;
import com.torrotix.ubuild.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.ubuild.step.Step;
import com.torrotix.ubuild.step.plugin.UBuildPropSheetResolver;
import com.torrotix.ubuild.step.source.GetChangelogSourcePluginStep;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GetChangelogSourcePluginStepConfig
extends SourcePluginStepConfig
implements GetChangelogStepConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Each flag records that its lazy value has been computed. The flag is set before the
     * computation runs, so a null result is cached as well and is never recomputed on this
     * instance.
     */
    boolean initBuildLife = false;
    boolean initStartDate = false;
    boolean initEndDate = false;

    /**
     * Holds the date passed to setStartDate or, after the first getStartDate call, the computed
     * start date. The getter returns clones of it.
     */
    private Date startDate = null;
    private Date endDate = null;
    @XMLBasicElement(name = "start-date-script")
    protected String startDateScript = null;

    /**
     * This persisted reference is the source of truth for the start status. The transient field
     * below only caches the dereferenced Status and is rebuilt on demand.
     */
    @XMLBasicElement(name = "start-status", hasSuperfluousContainer = true)
    protected Handle statusHandle = null;
    protected transient Status status = null;
    @XMLBasicElement(name = "start-status-script")
    protected String statusScript = null;
    @XMLBasicElement(name = "start-stamp-pattern")
    protected String stampPattern;

    /**
     * Defaults to true, so a new config persists the changes it detects unless this is turned off.
     */
    @XMLBasicElement(name = "persist-changes")
    protected boolean persistingChanges = true;

    /**
     * Cached result of calculateStartBuildLife, guarded by initBuildLife.
     */
    private BuildLife buildLife;

    //✭✭✭✭✭✭✭✭✭✭✭✭ CONSTRUCTORS ✭✭✭✭✭✭✭✭✭✭✭✭

    GetChangelogSourcePluginStepConfig(SourceConfig sourceConfig) {
        super(sourceConfig);
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ ACCESSORS ✭✭✭✭✭✭✭✭✭✭✭✭

    @Override
    public void setStartDate(Date revisionsSinceDate) {
        // A non-null date is refused while a date script, start status or status script is
        // present. Null is always accepted, so switching modes means clearing the old setting
        // first.
        if (revisionsSinceDate != null
                && (startDateScript != null
                || statusHandle != null
                || statusScript != null)) {
            throw new IllegalStateException(
                    TranslateMessage.translate("ClearDateStatusScriptException"));
        }
        setDirty();
        // Stores a clone, so later changes the caller makes to its own Date object do not alter
        // this config.
        this.startDate = (revisionsSinceDate == null) ? null
                : (Date) revisionsSinceDate.clone();
    }

    @Override
    public void setStartDateScript(String startDateScript) {
        // Because getStartDate writes its computed result into startDate, calling that getter
        // first can make this setter throw for a non-null script.
        if (startDateScript != null
                && (startDate != null
                || statusHandle != null
                || statusScript != null)) {
            throw new IllegalStateException(
                    TranslateMessage.translate("ClearDateStatusScriptException"));
        }
        setDirty();
        this.startDateScript = startDateScript;
    }

    @Override
    public String getStartDateScript() {
        return startDateScript;
    }

    @Override
    public void setStartStatus(Handle statusHandle) {
        if (statusHandle != null
                && (startDate != null
                || startDateScript != null
                || statusScript != null)) {
            throw new IllegalStateException(
                    TranslateMessage.translate("ClearDateStatusScriptException"));
        }

        setDirty();
        this.statusHandle = statusHandle;
        // Drops the cached Status so that the next getStartStatus call dereferences the new
        // handle.
        status = null;
    }

    @Override
    public void setStartStatus(Status status) {
        if (status != null
                && (startDate != null
                || startDateScript != null
                || statusScript != null)) {
            throw new IllegalStateException(
                    TranslateMessage.translate("ClearDateStatusScriptException"));
        }

        setDirty();
        this.status = status;
        // Keeps the persisted handle in step with the object, because the status field itself is
        // transient.
        this.statusHandle = Handle.valueOf(status);
    }

    @Override
    public Status getStartStatus() {
        // Dereferences the handle only on first use and caches the result in the transient field.
        if (statusHandle != null && status == null) {
            status = (Status) statusHandle.dereference();
        }
        return status;
    }

    @Override
    public String getStartStampPattern() {
        return stampPattern;
    }

    @Override
    public void setStartStampPattern(String stampPattern) {
        // Marks the config dirty only when the value actually changes; the comparison tolerates
        // null on either side.
        if (!ObjectUtil.isEqual(this.stampPattern, stampPattern)) {
            setDirty();
            this.stampPattern = stampPattern;
        }
    }

    @Override
    public void setStartStatusScript(String statusScript) {
        if (statusScript != null
                && (startDate != null
                || statusHandle != null
                || startDateScript != null)) {
            throw new IllegalStateException(
                    TranslateMessage.translate("ClearDateStatusScriptException"));
        }

        setDirty();
        this.statusScript = statusScript;
    }

    @Override
    public String getStartStatusScript() {
        return statusScript;
    }

    @Override
    public String getName() {
        String result = super.getName();
        if (result == null) {
            result = "Get Changelog";
        }
        return result;
    }

    /**
     * @return the persistingChanges
     */
    @Override
    public boolean isPersistingChanges() {
        return persistingChanges;
    }

    /**
     * @param persistingChanges the persistingChanges to set
     */
    @Override
    public void setPersistingChanges(boolean persistingChanges) {
        setDirty();
        this.persistingChanges = persistingChanges;
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ QUERIES ✭✭✭✭✭✭✭✭✭✭✭✭

    public Date calculateChangeLogStartDate() {

        // When this is reached from getStartDate, initStartDate is already true, so this inner
        // call just returns the stored field. A direct first call instead triggers one nested
        // computation, and its result is cached.
        Date startDate = getStartDate();
        String startDateScript = getStartDateScript();

        Date result;

        // Precedence is fixed date, then date script, then the date of a prior build life. For
        // example, with no date and no script, a matching build life supplies its actual workspace
        // date; with no match the result is null.
        if (startDate != null) {
            result = (Date) startDate.clone();
        }
        else if (startDateScript != null) {
            // The script must yield a Date; any other non-null type fails the cast with a
            // ClassCastException.
            result = (Date) ScriptEvaluator.evaluate(startDateScript);
        }
        else {
            BuildLife buildLife = calculateStartBuildLife();
            if (buildLife != null) {
                result = buildLife.getActualWorkspaceDate();
            }
            else {
                result = null;
            }
        }

        return result;
    }

    public BuildLife calculateStartBuildLife() {
        // The lookup runs at most once per instance, even when it finds no build life.
        if (!initBuildLife) {
            initBuildLife = true;
            Status status = determineStartStatus();
            String startStampPattern = getStartStampPattern();
            buildLife = getBuildLifeForStatusAndStamp(status, startStampPattern);
        }
        return buildLife;
    }

    private Status determineStartStatus() {
        Status status = null;
        // A configured status wins over the status script. The script may return a Status or a
        // status name; any other result, null included, throws.
        if (getStartStatus() != null) {
            status = getStartStatus();
        }
        else if (getStartStatusScript() != null) {

            Object statusObj = ScriptEvaluator.evaluate(getStartStatusScript());
            if (statusObj instanceof Status) {
                status = (Status) statusObj;
            }
            else if (statusObj instanceof String) {
                status = StatusLookup.getStatusByName((String) statusObj);
            }
            else {
                throw new IllegalStateException(
                    "ChangeLog status script must return the name of a status or Status object");
            }
        }
        return status;
    }

    protected BuildLife getBuildLifeForStatusAndStamp(Status status, String stampPattern) {
        // Parameters in the pattern are resolved before the lookup. The log text below shows the
        // raw, unresolved pattern.
        String resolvedStampPattern = ParameterResolver.resolveToNull(stampPattern);
        BuildLife result = BuildLifeLookup.mostRecentByStatusAndStamp(status, resolvedStampPattern);

        if (log.isInfoEnabled()) {
            StringBuilder criteriaText = new StringBuilder();

            // Builds a readable description of the criteria only when info logging is on. A null
            // status and a blank pattern each read as "no requirement".
            if (status == null) {
                criteriaText.append("\n\tno status requirement");
            }
            else {
                criteriaText.append("\n\twith status '").append(status.getName()).append("'");
            }

            if (StringUtils.isBlank(stampPattern)) {
                criteriaText.append("\n\tno stamp requirement");
            }
            else {
                criteriaText.append("\n\twith stamp like '").append(stampPattern).append("'");
            }

            if (result == null) {
                log.info("No prior build life found to detect changes using criteria: "
                        + criteriaText.toString());
            }
            else {
                log.info("Build life " + result.getLatestStampOrId() +
                        " found for change detection using criteria: " + criteriaText.toString());
            }
        }

        return result;
    }

    @Override
    public Date getStartDate() {

        // The flag is set before calculating so that the nested getStartDate call inside
        // calculateChangeLogStartDate does not recurse again.
        if (!initStartDate) {
            initStartDate = true;
            startDate = calculateChangeLogStartDate();
        }

        return startDate == null ? null : (Date) startDate.clone();
    }

    public Date getEndDate() {

        if (!initEndDate) {
            initEndDate = true;
            // Prefers the workspace date for the run and falls back to the current build life's
            // actual workspace date. The result is computed once and cached.
            endDate = WorkspaceDate.getDate();
            if (endDate == null) {
                endDate = BuildLifeLookup.getCurrent().getActualWorkspaceDate();
            }
        }

        return endDate;
    }

    public BuildLife getStartBuildLife() {
        return calculateStartBuildLife();
    }

    //✭✭✭✭✭✭✭✭✭✭✭✭ COMMANDS ✭✭✭✭✭✭✭✭✭✭✭✭

    @Override
    public Step buildStep() {
        // lookup/build components
        final SourceConfig sourceConfig = getSourceConfig();
        // The plugin bound to the source config supplies the changelog command the child step will
        // execute.
        final SourcePlugin sourcePlugin = sourceConfig.getPlugin();
        final PluginCommand changelogCommand = sourcePlugin.getChangelogCommand();

        // build command props
        PropSheet propSheet = createPropSheetForSourceConfig(sourceConfig);

        // create the child step config
        GeneratedPluginCommandStepConfig pluginCommandStepConfig =
                new GeneratedPluginCommandStepConfig(changelogCommand, propSheet);
        // The post-process script travels with the generated command config so that it is applied
        // to that command's output.
        pluginCommandStepConfig.setPostProcessScript(getPostProcessScript());

        // add common environment variables
        Map<String, String> environmentVariables = new HashMap<String, String>();
        // Both the repository and its id are required, because the id is passed to the command as
        // REPOSITORY_ID.
        if (sourceConfig.getRepository() == null) {
            throw new RuntimeException("Repository expected for source plugin step.");
        }
        if (sourceConfig.getRepository().getId() == null) {
            throw new RuntimeException("Repository identifier expected for source plugin step.");
        }
        String repositoryId =
                String.valueOf(sourceConfig.getRepository().getId());
        environmentVariables.put("REPOSITORY_ID", repositoryId);
        environmentVariables.put("SOURCE_CONFIG_ID", sourceConfig.getId().toString());

        pluginCommandStepConfig.addEnvironmentVariables(environmentVariables);

        // DEBUG
        if (log.isDebugEnabled()) {
            log.debug("Printing out ChangelogStepConfig properties: ");
            UBuildPropSheetResolver resolver = new UBuildPropSheetResolver();
            PropSheet pluginCommandPropSheet = pluginCommandStepConfig.getPropSheet();
            Map<String, String> propMap =
                    pluginCommandPropSheet.getFlatDereferencedPropMap(resolver);
            for (Map.Entry<String, String> e : propMap.entrySet()) {
                log.debug("        " + e.getKey() + ": " + e.getValue());
            }
            log.debug("");
        }

        // The step gets both the command config and this config, so it can reach the start and end
        // dates and the persist flag.
        GetChangelogSourcePluginStep step =
                new GetChangelogSourcePluginStep(pluginCommandStepConfig, this);

        copyCommonStepAttributes(step);

        return step;
    }

    @Override
    public StepConfig duplicate() {
        return null;
    }
}
