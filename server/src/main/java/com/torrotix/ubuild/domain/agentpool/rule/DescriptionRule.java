package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;

/**
 * The DescriptionRule class that encapsulates the condition and the value for the description.
 */
@XMLSerializableElement(name="rule")
public class DescriptionRule extends BaseRule {

    /**
     * Creates a new <code>DescriptionRule</code> object.
     */
    protected DescriptionRule() {
    }

    /**
     * Creates a new <code>DescriptionRule</code> object with
     * the given condition and value.
     * @param condition the <code>RuleConditionEnum</code>.
     * @param conditionValue the <code>String</code>.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public DescriptionRule(RuleConditionEnum condition,
            String conditionValue) {

        // Only text conditions are allowed. A numeric condition such as IS_GREATER_THAN throws
        // IllegalArgumentException here.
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

        // A null description matches only DOES_NOT_CONTAIN and IS_NOT_EQUAL_TO.
        String agentDescription = agent.getDescription();

        result = evaluateCondition(agentDescription);

        return result;
    }
}
