package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;

/**
 * The MaxJobsRule class that encapsulates the condition and the value for the max jobs.
 */
@XMLSerializableElement(name="rule")
public class MaxJobsRule extends BaseRule {

    /**
     * Creates a new <code>MaxJobsRule</code> object.
     */
    protected MaxJobsRule() {
    }

    /**
     * Creates a new <code>MaxJobsRule</code> object with
     * the given condition and value.
     * @param condition the <code>RuleConditionEnum</code>.
     * @param conditionValue the <code>String</code>.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public MaxJobsRule(RuleConditionEnum condition,
            String conditionValue) {

        // Number conditions include IS_EQUAL_TO, which BaseRule still compares as text. With 5 max
        // jobs, "05" is not equal, but "is greater than or equal to 05" holds.
        super (RuleConditionEnum.getNumberConditions(),
            condition, conditionValue);
    }

    /**
     * @param agent the agent to evaluate.
     * @return result
     * @see com.torrotix.ubuild.domain.agentpool.rule.Rule#isMet(
     *         com.torrotix.ubuild.domain.agent.Agent)
     */
    @Override
    public boolean isMet(Agent agent) {
        boolean result = false;

        // The int is turned into a string and parsed back by evaluateCondition. The condition
        // value must parse as an int for ordered conditions.
        String agentMaxJobs = String.valueOf(agent.getMaxJobs());
        result = evaluateCondition(agentMaxJobs);

        return result;
    }
}
