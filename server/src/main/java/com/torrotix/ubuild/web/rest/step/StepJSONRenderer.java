/*
 * Converts a job's step configurations to and from Jettison JSON for the REST layer. toJSON writes
 * the common fields of a step. For plugin steps it also writes the work directory offset and a
 * key/value property array. fromJSON either edits an existing step, or builds a new one from a
 * step-path selection and adds it to the job. updateStep applies a fuller set of fields, moves the
 * step when its sequence changes and commits the current unit of work. Built-in step kinds are
 * resolved by simple class name in getBuiltInStep, and plugin steps are checked by
 * validatePluginStep.
 */
package com.torrotix.ubuild.web.rest.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfig;
import com.torrotix.ubuild.domain.plugin.PluginCommandStepConfigValidator;
import com.torrotix.ubuild.domain.source.plugin.CleanupSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.GetChangelogSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.LabelSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.source.plugin.PopulateWorkspaceSourcePluginMetaStepConfig;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.admin.step.BuiltInStepSelection;
import com.torrotix.ubuild.web.admin.step.PluginCommandStepSelection;
import com.torrotix.ubuild.web.admin.step.StepSelection;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Renders and parses JSON representations of {@link StepConfig} objects.
 */
public class StepJSONRenderer
extends BaseJSONRenderer {
    
    /**
     * Constructs JSON representation of a step configuration.
     * @param step configuration to represent
     * @return JSON representation
     */
    JSONObject toJSON(StepConfig step)
    throws Exception {
        JSONObject json = new JSONObject();
        
        // get job config id
        Long jobConfigId = step.getJobConfig().getId();
        
        // Object-valued fields go through the inherited put helper, while the primitive booleans
        // and seq go straight to JSONObject.put.
        put(json, "id", step.getId());
        put(json, "name", step.getName());
        put(json, "description", step.getDescription());
        json.put("active", step.isActive());
        put(json, "job", step.getJobConfig().getId());
        json.put("seq", step.getSeq());
        json.put("runInParallel", step.isRunInParallel());
        json.put("runInPreflight", step.isRunInPreflight());
        json.put("runInPreflightOnly", step.isRunInPreflightOnly());
        json.put("ignoreFailures", step.isIgnoreMyFailures());

        // Only plugin command steps carry a work directory offset and a property sheet, so
        // built-in steps are rendered without these two keys.
        if (step instanceof PluginCommandStepConfig) {
            final PluginCommandStepConfig pluginStep = (PluginCommandStepConfig) step;
            put(json, "workDirOffset", pluginStep.getWorkDirOffset());
            put(json, "properties", createJSONPluginProperties(pluginStep));
        }
        
        // location url
        put(json, "location", ("/rest2/jobs/" + jobConfigId + "/steps/"
                + step.getId()));
        

        // For job 7 and step 12 the location written above is /rest2/jobs/7/steps/12.
        return json;
    }

    /**
     * Parses a JSON representation of a step configuration to either make the provided
     * configuration match the representation or create a new configuration
     * @param step or null
     * @param json to interpret
     * @return parsed or created configuration
     * @throws Exception
     */
    public StepConfig fromJSON(JobConfig job, StepConfig step, JSONObject json)
    throws Exception {
        StepConfig target = step;
        // A null step means a new one is built from the step-path selection and added to the job;
        // otherwise the existing step is edited in place.
        boolean creatingStep = (target == null);

        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        // getInt throws a JSONException when seq is missing, even though seq is only used when
        // creating a step.
        int seq = json.getInt("seq");

        // parse the plugin properties
        final JSONArray propertiesJSON = json.optJSONArray("properties");
        // optJSONArray yields null when properties is absent, which parses to an empty map.
        final Map<String, String> properties = parseJSONPluginProperties(propertiesJSON);
        if (creatingStep) {
            // look up the step selection to see what sort of step we're dealing with
            final String stepPath = getJSONString(json, "step-path");
            final StepSelection stepSelection = StepHelper.findStepSelection(stepPath);

            if (stepSelection instanceof PluginCommandStepSelection) {
                final PluginCommand pluginCommand = StepHelper.getPluginCommand(stepSelection);
                final PluginCommandStepConfig pluginStep = new PluginCommandStepConfig(pluginCommand, properties);
                // A new plugin step is validated as built from the posted properties, before its
                // name or description are set.
                validatePluginStep(pluginStep);
                target = pluginStep;
            } else if (stepSelection instanceof BuiltInStepSelection) {
                BuiltInStepSelection builtInStep = (BuiltInStepSelection) stepSelection;
                final String stepConfigClassName = builtInStep.getId().substring("builtInStep:".length());
                // Example: an id of builtInStep:x.y.LabelSourcePluginMetaStepConfig gives
                // x.y.LabelSourcePluginMetaStepConfig and then LabelSourcePluginMetaStepConfig; a
                // suffix without a dot is kept whole because lastIndexOf returns -1.
                final String className = stepConfigClassName.substring(stepConfigClassName.lastIndexOf('.') + 1);
                // Passing null makes getBuiltInStep construct a fresh step; for an unmatched class
                // name it returns that null.
                target = getBuiltInStep(null, className, properties);
            } else {
                throw new IllegalArgumentException(TranslateMessage.translate("StepPathUnrecognizedException", stepPath));
            }
        } //else the props of an existing plugin step get handled below

        // For existing built-in steps the posted properties are not applied here, and in every
        // case the active, parallel, preflight and failure flags keep their current values.
        target.setName(name);
        target.setDescription(description);
        
        if (target instanceof PluginCommandStepConfig) {
            PluginCommandStepConfig pluginStep = (PluginCommandStepConfig) target;
            pluginStep.setWorkDirOffset(getJSONString(json, "workDirOffset"));
            // New plugin steps already got their properties and validation in the creation branch,
            // so only existing ones are updated and revalidated here.
            if (!creatingStep) {
                PropSheet pluginPropSheet = pluginStep.getPropSheet();
                pluginPropSheet.setPropValues(properties);
                validatePluginStep(pluginStep);
            }
        }
        
        // The step is stored before it is added to the job at the requested sequence.
        target.store();

        if (creatingStep) {
            job.addStep(seq, target);
        }

        return target;
    }

    /**
     * Applies posted fields to an existing step, choosing the step kind from step-path, and
     * commits the current unit of work at the end. Unlike fromJSON it requires a properties array,
     * updates the run flags and reorders the step when seq differs.
     */
    public void updateStep(StepConfig step, JSONObject json)
    throws Exception {

        StepConfig target = step;
        
        String name = getJSONString(json, "name");
        String description = getJSONString(json, "description");
        String path = getJSONString(json, "step-path");
        JSONArray propertiesJSON = json.getJSONArray("properties");
        int newSeq = json.getInt("seq");
        // Each flag missing from the JSON keeps the step's current value, e.g. omitting active
        // leaves an inactive step inactive.
        boolean active = json.optBoolean("active", target.isActive());
        boolean runInParallel = json.optBoolean("runInParallel", target.isRunInParallel());
        boolean runInPreflight = json.optBoolean("runInPreflight", target.isRunInPreflight());
        boolean runInPreflightOnly = json.optBoolean("runInPreflightOnly", target.isRunInPreflightOnly());
        boolean ignoreFailures = json.optBoolean("ignoreFailures", target.isIgnoreMyFailures());

        final StepSelection stepSelection = StepHelper.findStepSelection(path);
        Map<String, String> properties = parseJSONPluginProperties(propertiesJSON);
        
        if (stepSelection instanceof PluginCommandStepSelection) {
            // The cast requires the existing step to be a plugin step whenever step-path names a
            // plugin command.
            final PluginCommandStepConfig pluginStep = (PluginCommandStepConfig) target;
            final PropSheet propSheet = pluginStep.getPropSheet();

            // copy the given properties into the step's property map
            final Map<String, String> propMap = propSheet.getPropMap();
            // Entries are merged into the existing map, so keys absent from the JSON keep their
            // previous values rather than being removed.
            for (final Map.Entry<String, String> entry : properties.entrySet()) {
                propMap.put(entry.getKey(), entry.getValue());
            }
            
            validatePluginStep(pluginStep);
            
            // The offset comes from a properties entry keyed workDirOffset, not from a top-level
            // field, and is null when no such entry is posted.
            String workDirOffset = properties.get("workDirOffset");
            pluginStep.setWorkDirOffset(workDirOffset);
            target = pluginStep;
        } else if (stepSelection instanceof BuiltInStepSelection) {
            BuiltInStepSelection builtInStep = (BuiltInStepSelection) stepSelection;
            String stepConfigClassName = builtInStep.getId().substring("builtInStep:".length());
            final String className = stepConfigClassName.substring(stepConfigClassName.lastIndexOf('.') + 1);
            // The existing step is passed in, so its fields are updated in place rather than
            // replaced.
            target = getBuiltInStep(target, className, properties);
        }

        // A path matching neither selection leaves the step's kind-specific settings untouched,
        // but these common fields are still applied.
        target.setName(name);
        target.setDescription(description);
        target.setActive(active);
        target.setRunInParallel(runInParallel);
        target.setRunInPreflight(runInPreflight);
        target.setRunInPreflightOnly(runInPreflightOnly);
        target.setIgnoreMyFailures(ignoreFailures);

        int oldSeq = target.getSeq();
        // moveStep is called with the step's current sequence so the job can reorder its steps;
        // nothing moves when the two numbers match.
        if (oldSeq != newSeq) {
            final JobConfig job = target.getJobConfig();
            job.moveStep(oldSeq, newSeq);
        }

        UnitOfWork.getCurrent().commit();
    }

    /**
     * Turns an array of {key, value} objects into a map; a null array yields an empty map and a
     * repeated key keeps its last value.
     */
    private Map<String, String> parseJSONPluginProperties(JSONArray array)
    throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String key = getJSONString(object, "key");
                String value = getJSONString(object, "value");
    
                properties.put(key, value);
            }
        }
        return properties;
    }
    
    /**
     * Writes each prop sheet entry as a {key, value} object in the iteration order of the sheet's
     * map, the same shape parseJSONPluginProperties reads.
     */
    private JSONArray createJSONPluginProperties(PluginCommandStepConfig pluginCommandStepConfig)
    throws Exception {
        JSONArray array = new JSONArray();

        PropSheet propSheet = pluginCommandStepConfig.getPropSheet();

        for (Map.Entry<String, String> propertyEntry : propSheet.getPropMap().entrySet()) {
            JSONObject object = new JSONObject();
            put(object, "key", propertyEntry.getKey());
            put(object, "value", propertyEntry.getValue());
            array.put(object);
        }
        
        return array;
    }

    /**
     * Fills a built-in step of the kind named by its simple class name, creating one when step is
     * null; an unrecognised name returns step unchanged. A non-null step must match the named
     * class, since each branch casts it.
     */
    private StepConfig getBuiltInStep(StepConfig step, final String className, Map<String, String> properties)
    throws Exception { 
        StepConfig result = step;

        if (className.equals("GetChangelogSourcePluginMetaStepConfig")) {
            final GetChangelogSourcePluginMetaStepConfig changelogStep;
            if (result == null) {
                changelogStep = new GetChangelogSourcePluginMetaStepConfig();
            } else {
                changelogStep = (GetChangelogSourcePluginMetaStepConfig) result;
            }

            final String statusName = StringUtils.trimToEmpty(properties.get("statusName"));
            final String stamp = StringUtils.trimToEmpty(properties.get("stampValue"));
            final String persistingChanges = properties.get("persistingChanges");
            // An absent persistingChanges defaults to true; any present value other than a
            // case-insensitive true, such as yes, becomes false.
            final boolean saveChanges = persistingChanges == null ? true : Boolean.valueOf(properties.get("persistingChanges"));

            // At least one of statusName or stampValue must be non-blank after trimming. Each is
            // applied only when set, so on an existing step the other keeps its prior value.
            if (StringUtils.isEmpty(statusName) && StringUtils.isEmpty(stamp)) {
                throw new IllegalArgumentException(TranslateMessage.translate(
                    "StatusOrStampRequiredException"));
            }
            else {
                changelogStep.setPersistingChanges(saveChanges);

                if (!StringUtils.isEmpty(statusName)) {
                    // The status object is looked up by name through the status factory singleton.
                    changelogStep.setStartStatus(StatusFactory.getInstance().restoreForName(statusName));
                }

                if (!StringUtils.isEmpty(stamp)) {
                    changelogStep.setStartStampPattern(stamp);
                }

                result = changelogStep;
            }
        } else if (className.equals("LabelSourcePluginMetaStepConfig")) {
            final LabelSourcePluginMetaStepConfig labelStep;
            if (result == null) {
                labelStep = new LabelSourcePluginMetaStepConfig();
            } else {
                labelStep = (LabelSourcePluginMetaStepConfig) result;
            }

            // Both label and message are written even when one is empty, so a blank value clears
            // the previous one.
            String label = StringUtils.trimToEmpty(properties.get("label-string"));
            String message = StringUtils.trimToEmpty(properties.get("message"));
            
            if (StringUtils.isEmpty(label) && StringUtils.isEmpty(message)) {
                throw new IllegalArgumentException(TranslateMessage.translate(
                    "LabelOrMessageRequiredException"));
            }
            
            labelStep.setLabelString(label);
            labelStep.setMessage(message);

            result = labelStep;
        } else if (className.equals("PopulateWorkspaceSourcePluginMetaStepConfig")) {
            final PopulateWorkspaceSourcePluginMetaStepConfig populateStep;
            if (result == null) {
                populateStep = new PopulateWorkspaceSourcePluginMetaStepConfig();
            } else {
                populateStep = (PopulateWorkspaceSourcePluginMetaStepConfig) result;
            }

            final String dateString = StringUtils.trimToEmpty(properties.get("date-string"));
            // A blank date string leaves any existing workspace date script unchanged.
            if (!StringUtils.isEmpty(dateString)) {
                populateStep.setWorkspaceDateScript(dateString);
            }
            result = populateStep;
        } else if (className.equals("CleanupSourcePluginMetaStepConfig")) {
            final CleanupSourcePluginMetaStepConfig cleanupStep;
            if (result == null) {
                cleanupStep = new CleanupSourcePluginMetaStepConfig();
            } else {
                cleanupStep = (CleanupSourcePluginMetaStepConfig) result;
            }

            // Cleanup steps take no properties, so the step is only created or passed through.
            result = cleanupStep;
        }
        
        return result;
    }


    /**
     * 1. Validate the step passed to this method.
     * 2. Throw an illegal argument exception (which should result in an http 400/illegal argument message) if 
     *    the step is not valid.
     * 
     * @param pluginCommandStep plugin step configuration
     */
    private void validatePluginStep(PluginCommandStepConfig pluginCommandStep) {
        final PluginCommandStepConfigValidator validator = new PluginCommandStepConfigValidator();
        Map<String, String> validationErrorMessages = validator.validate(pluginCommandStep);
        if (!validationErrorMessages.isEmpty()) {
            final StringBuilder message = new StringBuilder();
            // Each message is followed by a space, e.g. errors A and B give "A B " as the argument
            // to the translated message.
            for (final String error : validationErrorMessages.values()) {
                message.append(error + " ");
            }
            String error = TranslateMessage.translate("PropertiesValidationException", message.toString());
            throw new IllegalArgumentException(error);
        }

    }
}
