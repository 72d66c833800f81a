/*
 * Records the outcome of a plugin command run for one step. On success, output properties whose
 * names are not in PluginCommandStep's built-in set are routed by prefix onto the build life, job
 * trace, workflow request or agent in one retried transaction. Then, on both success and failure,
 * a second transaction removes the auth token and writes the status and every output property onto
 * the step trace. The chained StepExecutionCallback is told the status from a finally block, so it
 * still runs when the transaction throws. Values that contain a secure property value are stored
 * flagged as secure.
 */
package com.torrotix.ubuild.step.plugin;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.ubuild.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.persistence.Transaction;
import com.torrotix.ubuild.persistence.TransactionManager;
import com.torrotix.ubuild.services.authtoken.AuthTokenService;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;
import com.torrotix.ubuild.services.plugin.PluginCommandExecutionCallback;
import com.torrotix.ubuild.step.StepExecutionCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class PluginCommandStepPluginCommandExecutionCallback implements PluginCommandExecutionCallback, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log =
            Logger.getLogger(PluginCommandStepPluginCommandExecutionCallback.class);

    /**
     * Maximum number of times to try a transaction before giving up.
     */
    private static final int MAX_TRANSACTION_ATTEMPTS = 4;

    /**
     * Kept as a Handle and dereferenced inside each transaction, so every transaction works on the
     * StepTrace it loads itself.
     */
    private final Handle stepTraceHandle;
    private final StepExecutionCallback callback;
    private final String authToken;
    /**
     * May be null, in which case no value is ever flagged secure.
     */
    private final Set<String> securePropValues;

    /**
     * Create a new PluginCommandExecutionCallback wrapper that allows us to chain various
     * operations into the plugin command completion.
     * @param stepTrace the step trace that is executing this command
     * @param callback the callback to chain to this one.
     * @param authToken the authentication token associated with the plugin request, or null.
     * @param securePropValues the set of secure property values.
     */
    PluginCommandStepPluginCommandExecutionCallback(StepTrace stepTrace,
            StepExecutionCallback callback, String authToken, Set<String> securePropValues) {
        this.stepTraceHandle = Handle.valueOf(stepTrace);
        this.callback = callback;
        this.authToken = authToken;
        this.securePropValues = securePropValues;
    }

    /** {@inheritDoc} */
    @Override
    public void pluginCommandCompleted(final Properties outputProps) {

        // Built-in names are left out of the routing below, but they still reach the step trace,
        // because updateStepStatusAndProperties writes every entry of outputProps.
        final List<String> propNamesToSet = new ArrayList<String>();
        for (Map.Entry<Object, Object> entry: outputProps.entrySet()) {
            String propName = (String) entry.getKey();
            if (!PluginCommandStep.STEP_OUTPUT_BUILD_IN_PROP_SET.contains(propName)) {
                propNamesToSet.add(propName);
            }
        }

        // When nothing is left to route, the first transaction is skipped.
        if (!propNamesToSet.isEmpty()) {
            try {
                new TransactionManager().doTransaction(
                        MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                    @Override
                    public void run() throws PersistenceException {
                        BuildLife buildLife = null;
                        StepTrace stepTrace = (StepTrace) stepTraceHandle.dereference();
                        JobTrace jobTrace = stepTrace.getJobTrace();
                        // Only build-life job traces carry a build life. Otherwise buildLife stays
                        // null and any "buildlife/" property matches no branch in addProperties,
                        // so it is dropped.
                        if (jobTrace instanceof BuildLifeJobTrace) {
                            buildLife = ((BuildLifeJobTrace) jobTrace).getBuildLife();
                        }
                        addProperties(propNamesToSet, outputProps, buildLife, jobTrace);
                    }
                });
            }
            catch (PersistenceException e) {
                // A failure here is only logged. The step is still marked SUCCESS below.
                log.error("Unable to set plugin command output properties on the "
                            + "current trace object.", e);
            }
        }

        // Runs after the routing transaction, whether or not that transaction succeeded.
        pluginCommandCompleted(JobStatusEnum.SUCCESS, outputProps);
    }

    /** {@inheritDoc} */
    @Override
    public void pluginCommandFailed(Properties outputProps) {
        pluginCommandCompleted(JobStatusEnum.FAILED, outputProps);
    }

    private void pluginCommandCompleted(final JobStatusEnum status,
            final Properties outputProps) {
        try {
            // Removing the token and updating the trace share one transaction, retried up to
            // MAX_TRANSACTION_ATTEMPTS times.
            new TransactionManager().doTransaction(
                    MAX_TRANSACTION_ATTEMPTS, new Transaction() {
                @Override
                public void run() throws PersistenceException {
                    StepTrace stepTrace = (StepTrace) stepTraceHandle.dereference();
                    // deleteAuthToken catches its own exceptions, so a failed removal does not
                    // stop the status update.
                    deleteAuthToken();
                    updateStepStatusAndProperties(stepTrace, status, outputProps);
                }
            });
        }
        catch (Exception e) {
            // Errors are logged and not rethrown, so the finally block below decides what the
            // caller sees.
            log.error("Error completing plugin command step.", e);
        }
        finally {
            // The chained callback gets the requested status even if it could not be persisted.
            callback.executionComplete(status);
        }
    }

    private void updateStepStatusAndProperties(StepTrace stepTrace, JobStatusEnum status,
            Properties outputProps) {
        JobStatusEnum currentStatus = stepTrace.getStatus();
        // A status that is already done is kept. The plugin result only fills in a missing or
        // unfinished status.
        if (currentStatus == null || !currentStatus.isDone()) {
            stepTrace.setStatus(status);
        }

        for (Map.Entry<Object, Object> propEntry : outputProps.entrySet()) {
            String propName = (String) propEntry.getKey();
            String propValue = (String) propEntry.getValue();
            // Properties on the step trace are flagged as secure when they include a secure value.
            stepTrace.setPropertyValue(propName, propValue, isSecurePropertyValueIncluded(propValue));
        }
    }

    /**
     * Does nothing when no token was supplied to the constructor.
     */
    private void deleteAuthToken() {
        if (authToken != null) {
            try {
                AuthTokenService.getInstance().removeToken(authToken);
            }
            catch (Exception e) {
                log.error("Error removing authentication token for remote plugin command"
                            + " execution: " + authToken);
            }
        }
    }

    private void addProperties(List<String> propNamesToSet, Properties outputProps,
            BuildLife buildLife, JobTrace jobTrace) {

        // The first matching prefix wins, and the prefix is stripped before the value is stored.
        // For example, "job/foo=bar" sets property "foo" to "bar" on the job trace. Names that
        // match no prefix, or whose target is absent, are skipped.
        for (String propName : propNamesToSet) {
            String propValue = outputProps.getProperty(propName);
            boolean isSecValueIncluded = false;
            isSecValueIncluded = isSecurePropertyValueIncluded(propValue);
            if (propName.startsWith("buildlife/")
                    && buildLife != null) {
                String cleanPropName = propName.substring(
                        "buildlife/".length());
                buildLife.setPropertyValue(cleanPropName, propValue, isSecValueIncluded);
            }
            else if (propName.startsWith("job/")
                        && jobTrace != null) {
                String cleanPropName = propName.substring(
                        "job/".length());
                jobTrace.setPropertyValue(cleanPropName, propValue, isSecValueIncluded);
            }
            else if (propName.startsWith("request/")
                    && (jobTrace != null && jobTrace instanceof WorkflowDefinitionJobTrace)) {
                WorkflowDefinitionJobTrace trace = (WorkflowDefinitionJobTrace) jobTrace;
                String cleanPropName = propName.substring(
                        "request/".length());
                trace.getWorkflowCase().getRequest().setPropertyValue(cleanPropName,
                        propValue, isSecValueIncluded);
            }
            else if (propName.startsWith("agent/")
                    && jobTrace.getAgent() != null) {
                String cleanPropName = propName.substring(
                        "agent/".length());
                Agent agent = jobTrace.getAgent();
                agent.setPropertyValue(cleanPropName, propValue, isSecValueIncluded, true);
            }
        }
    }

    /**
     * Checks if the property value is a part of the secure property set.
     * @param propValue the value being evaluated
     * @return true if the value is in the secure property set, false if not
     */
    private boolean isSecurePropertyValueIncluded(String propValue) {
        boolean isIncluded = false;
        if (propValue != null && securePropValues != null) {
            for (String value : securePropValues) {
                // Matches a substring as well as an exact value. With secure set {"s3cr3t"}, the
                // value "pw=s3cr3t;x" is flagged secure.
                if ((StringUtils.isNotEmpty(value) && propValue.contains(value))
                        || value.equals(propValue)) {
                    isIncluded = true;
                    break;
                }
            }
        }
        return isIncluded;
    }
}
