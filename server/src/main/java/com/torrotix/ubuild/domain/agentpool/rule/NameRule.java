package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;

/**
 * The NameRule class that encapsulates the condition and the value for the name.
 */
@XMLSerializableElement(name="rule")
public class NameRule extends BaseRule {

    /**
     * Creates a new <code>NameRule</code> object.
     */
    public NameRule() {
    }

    /**
     * Creates a new <code>NameRule</code> object with
     * the given condition and value.
     * @param condition the <code>RuleConditionEnum</code>.
     * @param conditionValue the <code>String</code>.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public NameRule(RuleConditionEnum condition,
            String conditionValue) {

        // Only text conditions are allowed. Any other condition throws IllegalArgumentException.
        super (RuleConditionEnum.getTextConditions(),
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

        // A null name matches only DOES_NOT_CONTAIN and IS_NOT_EQUAL_TO.
        String agentName = agent.getName();
        result = evaluateCondition(agentName);

        return result;
    }
}
