package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;

/**
 * The ThroughputRule class that encapsulates the condition and the value for the throughput.
 */
@XMLSerializableElement(name="rule")
public class ThroughputRule extends BaseRule {

    /**
     * Creates a new <code>ThroughputRule</code> object.
     */
    protected ThroughputRule() {
    }

    /**
     * Creates a new <code>ThroughputRule</code> object with
     * the given condition and value.
     * @param condition the <code>RuleConditionEnum</code>.
     * @param conditionValue the <code>String</code>.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public ThroughputRule(RuleConditionEnum condition,
            String conditionValue) {

        // Only number conditions are allowed. A text condition such as CONTAINS throws
        // IllegalArgumentException here.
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

        // The metric's string form must parse as an int for ordered conditions, or evaluation
        // throws NumberFormatException. Equality conditions compare the text as is.
        String agentThroughput = String.valueOf(agent.getThroughputMetric());
        result = evaluateCondition(agentThroughput);

        return result;
    }
}
