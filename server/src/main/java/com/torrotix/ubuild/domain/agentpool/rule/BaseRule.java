package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The BaseRule class that encapsulates the condition and the value for the condition functionality.
 */
@XMLSerializableElement(name="rule")
abstract public class BaseRule
    implements Rule {

    /**
     * The condition that enumerates how to compare with the given value.
     */
    @XMLBasicElement(name="condition")
    private RuleConditionEnum condition;

    /**
     * The value for the rule condition.
     */
    @XMLBasicElement(name="value")
    private String conditionValue;

    /**
     * The allowed conditions.
     */
    private List<RuleConditionEnum> allowedConditions =
        new ArrayList<RuleConditionEnum>();

    /**
     * Creates a new <code>BaseRule</code> object.
     */
    protected BaseRule() {
        // Starts with every condition allowed, and leaves condition and value null until the
        // setters are called.
        setAllowedConditions(
            Arrays.asList(RuleConditionEnum.values()));
    }

    /**
     * Creates a new <code>BaseRule</code> object with
     * the given condition and value.
     * @param allowedConditions the list of valid conditions for this rule.
     * @param condition the <code>RuleConditionEnum</code>.
     * @param conditionValue the <code>String</code>.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public BaseRule(List<RuleConditionEnum> allowedConditions,
            RuleConditionEnum condition, String conditionValue) {
        // The allowed list must be filled first, because setCondition checks against it and would
        // otherwise reject every condition.
        setAllowedConditions(allowedConditions);

        setCondition(condition);

        setConditionValue(conditionValue);
    }

    /**
     * Sets the condition for this rule.
     * @param condition the <code>RuleConditionEnum</code>.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public void setCondition(RuleConditionEnum condition) {
        if (!isAllowedCondition(condition)) {
            StringBuilder sb = new StringBuilder();
            sb.append(TranslateMessage.
                translate("DynamicAgentPoolInvalidConditionException",
                    TranslateMessage.translate(condition.getName())));

            sb.append(TranslateMessage.translate("AllowedConditions"));
            sb.append(": ");

            int i = 0;

            // The loop stops one short so that the last entry ends with "'." instead of "', ". For
            // example, [A, B, C] gives 'A', 'B', 'C'. After the loop, i points at the last entry.
            for (i = 0; i < allowedConditions.size()-1; i++) {
                RuleConditionEnum allowedCondition = allowedConditions.get(i);
                sb.append("'");
                sb.append(TranslateMessage.translate(allowedCondition.getName()));
                sb.append("', ");
            }

            sb.append("'");
            sb.append(TranslateMessage.
                translate(allowedConditions.get(i).getName()));
            sb.append("'.");

            throw new IllegalArgumentException(sb.toString());
        }

        if (!ObjectUtils.equals(this.condition, condition)) {
            this.condition = condition;
        }
    }

    /**
     * Gets the condition for this rule.
     * @return the Condition as an <code>RuleConditionEnum</code>.
     */
    public RuleConditionEnum getCondition() {
        return condition;
    }

    /**
     * Sets the value for the condition for this rule.
     * @param conditionValue the value for the rule condition.
     * @throws IllegalArgumentException IllegalArgumentException
     */
    public void setConditionValue(String conditionValue) {
        // Null, empty and whitespace-only values are rejected. Any other value is stored as given,
        // without trimming.
        if (StringUtils.isBlank(conditionValue)) {
            throw new IllegalArgumentException(
                TranslateMessage.translate("DynamicAgentPoolEmptyConditionException"));
        }

        if (!StringUtils.equals(this.conditionValue, conditionValue)) {
            this.conditionValue = conditionValue;
        }
    }

    /**
     * Gets the value for the conditon as a String.
     * @return the value for the conditon as a String.
     */
    public String getConditionValue() {
        return conditionValue;
    }

    /**
     * Evaluates the condition for the given value.
     * @param value a <code>String</code> representing the value to match.
     * @return boolean if the conditon has passed for the value.
     */
    protected boolean evaluateCondition(String value) {
        boolean result = false;

        // Text conditions compare strings. A null value never contains or equals anything, so
        // DOES_NOT_CONTAIN and IS_NOT_EQUAL_TO are true for null.
        if (condition.equals(RuleConditionEnum.CONTAINS)) {
            result =  StringUtils.contains(value, conditionValue);
        }
        else if (condition.equals(RuleConditionEnum.DOES_NOT_CONTAIN)) {
            result =  !StringUtils.contains(value, conditionValue);
        }
        else if (condition.equals(RuleConditionEnum.IS_EQUAL_TO)) {
            result =  StringUtils.equals(value, conditionValue);
        }
        else if (condition.equals(RuleConditionEnum.IS_NOT_EQUAL_TO)) {
            result =  !StringUtils.equals(value, conditionValue);
        }
        else {
            // Every other condition is handled as an int comparison. Both strings must parse as
            // int, or Integer.valueOf throws NumberFormatException. This happens at evaluation,
            // not when the rule is built. EXISTS and DOES_NOT_EXIST also land here.
            int intValue = Integer.valueOf(value);
            int intLookingFor = Integer.valueOf(conditionValue);

            result = evaluateCondition(intValue, intLookingFor);
        }

        return result;
    }

    /**
     * Evaluates the numeric condition for the given value.
     * @param value an int to match.
     * @param lookingFor an int representing the condition value.
     * @return boolean if the conditon has passed for the value.
     */
    private boolean evaluateCondition(int value, int lookingFor) {
        boolean result = false;

        // Conditions with no branch here, such as EXISTS, leave the result false.
        if (condition.equals(RuleConditionEnum.IS_GREATER_THAN)) {
            result =  value > lookingFor;
        }
        else if (condition.equals(RuleConditionEnum.IS_GREATER_THAN_OR_EQUAL_TO)) {
            result =  value >= lookingFor;
        }
        else if (condition.equals(RuleConditionEnum.IS_LESS_THAN)) {
            result = value < lookingFor;
        }
        else if (condition.equals(RuleConditionEnum.IS_LESS_THAN_OR_EQUAL_TO)) {
            result = value <= lookingFor;
        }

        return result;
    }

    /**
     * Sets the allowed conditions.
     * @param allowedConditions The allowed conditions.
     */
    protected void setAllowedConditions(List<RuleConditionEnum> allowedConditions) {
        // Appends rather than replaces, so a second call adds to the existing entries.
        this.allowedConditions.addAll(allowedConditions);
    }

    /**
     * Checks to see if a condition is allowed.
     * @param condition The <code>RuleConditionEnum</code>.
     * @return boolean
     */
    private boolean isAllowedCondition(RuleConditionEnum condition) {
        return allowedConditions.contains(condition);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null && obj instanceof BaseRule) {
            BaseRule rule = (BaseRule)obj;

            // Requires the exact same class, so a NameRule and a DescriptionRule with the same
            // condition and value are not equal.
            boolean typeEquals = getClass().equals(rule.getClass());
            boolean conditionEquals =
                    condition.equals(rule.getCondition());
            boolean conditionValueEquals =
                    StringUtils.equals(conditionValue, rule.getConditionValue());

            result = typeEquals &&
                conditionEquals &&
                conditionValueEquals;
        }

        return result;
    }
}
