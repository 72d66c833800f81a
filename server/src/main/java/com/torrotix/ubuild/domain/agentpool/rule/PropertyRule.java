package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.property.PropertyValue;

import org.apache.commons.lang3.StringUtils;

/**
 * The PropertyRule class that encapsulates a rule on a property and its value.
 */
@XMLSerializableElement(name="rule")
public class PropertyRule extends BaseRule {

    /**
     * The name of the property.
     */
    @XMLBasicElement(name="property")
    private String propertyName;

    /**
     * Creates a new <code>PropertyRule</code> object.
     */
    protected PropertyRule() {
    }

    /**
     * Creates a new <code>PropertyRule</code> object
     * with the given condition and value.
     * @param propertyName the name of the property.
     * @param condition the <code>RuleConditionEnum</code>.
     * @param conditionValue the <code>String</code>.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public PropertyRule(String propertyName, RuleConditionEnum condition,
            String conditionValue) {

        // The implicit super() already added every condition, so this call adds each one a second
        // time. contains() is unaffected by the duplicates.
        setAllowedConditions(RuleConditionEnum.getPropertyConditions());
        // This call is outside the try, so a disallowed condition keeps its own message.
        setCondition(condition);

        try {
            // Existence conditions take no value, so conditionValue stays null for them and a
            // blank value is accepted.
            if (!condition.equals(RuleConditionEnum.EXISTS) &&
                    !condition.equals(RuleConditionEnum.DOES_NOT_EXIST)) {
                setConditionValue(conditionValue);
            }

            setPropertyValue(propertyName);
        }
        catch (IllegalArgumentException e) {
            // A blank value and a blank property name both end up with this one message. The cause
            // is not attached.
            throw new IllegalArgumentException("A property rule must have" +
                " both a property name and a condition value.");
        }
    }

    /**
     * @param propertyName the name of the property.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public void setPropertyValue(String propertyName) {
        if (StringUtils.isBlank(propertyName)) {
            throw new IllegalArgumentException("The property name for" +
            		" a rule cannot be empty. ");
        }

        if (!StringUtils.equals(this.propertyName, propertyName)) {
            this.propertyName = propertyName;
        }
    }

    /**
     * @return the name of the property.
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Sees if the condition is met for the property and the given agent.
     * @param agent the agent to compare with this rule.
     * @return boolean if the condition was met for the agent.
     */
    public boolean evaluateCondition(Agent agent) {
        boolean result = false;

        RuleConditionEnum condition = getCondition();

        // Existence conditions look only at the property name and ignore conditionValue.
        if (condition.equals(RuleConditionEnum.EXISTS)) {
            result = agent.hasPropertyValue(propertyName);
        }
        else if (condition.equals(RuleConditionEnum.DOES_NOT_EXIST)) {
            result = !agent.hasPropertyValue(propertyName);
        }
        else {
            PropertyValue propertyValue =
                agent.getPropertyValue(propertyName);
            // A missing property fails every value condition, including the negated ones. A
            // present property with a null value instead passes DOES_NOT_CONTAIN and
            // IS_NOT_EQUAL_TO.
            if (propertyValue != null) {
                String propertyTextValue = propertyValue.getValue();
                result = evaluateCondition(propertyTextValue);
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.agentpool.rule.Rule#isMet
     *          (com.torrotix.ubuild.domain.agent.Agent)
     */
    @Override
    public boolean isMet(Agent agent) {
        return evaluateCondition(agent);
    }

    /* (non-Javadoc)
     * @see com.torrotix.ubuild.domain.agentpool.rule.BaseRule#equals
     *          (java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result =  super.equals(obj);

        // super.equals already required the same class, so this check holds whenever result is
        // true.
        if (result && obj instanceof PropertyRule) {
            PropertyRule rule = (PropertyRule)obj;
            result = StringUtils.equals(propertyName, rule.getPropertyName());
        }

        return result;
    }
}
