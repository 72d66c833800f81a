/*
 * Defines the comparison conditions a rule can apply, each holding an untranslated label, and
 * groups them into the sets each kind of rule accepts. Text rules get equality and substring
 * tests, number rules get equality and ordering tests, and property rules get every condition.
 * Each group method builds a new mutable list, so a caller that changes one leaves later results
 * unchanged.
 */
package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.air.i18n.TranslateMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class defines methods for the supported operations/return types.
 */
public enum RuleConditionEnum {
    IS_EQUAL_TO("is equal to"),
    IS_NOT_EQUAL_TO("is not equal to"),
    CONTAINS("contains"),
    DOES_NOT_CONTAIN("does not contain"),
    /**
     * The four ordering conditions make BaseRule parse both the agent value and the condition
     * value with Integer.valueOf, so a value such as "4" against "3" passes IS_GREATER_THAN.
     */
    IS_GREATER_THAN("is greater than"),
    IS_LESS_THAN("is less than"),
    IS_GREATER_THAN_OR_EQUAL_TO("is greater than or equal to"),
    IS_LESS_THAN_OR_EQUAL_TO("is less than or equal to"),
    /**
     * Only PropertyRule evaluates EXISTS and DOES_NOT_EXIST, and its constructor skips setting a
     * condition value for them.
     */
    EXISTS("exists"),
    DOES_NOT_EXIST("does not exist");

    private String name;

    /**
     * @return the conditions supported for text values.
     */
    public static List<RuleConditionEnum> getTextConditions() {
        return new ArrayList<RuleConditionEnum>(
                Arrays.asList(
                    RuleConditionEnum.IS_EQUAL_TO,
                    RuleConditionEnum.IS_NOT_EQUAL_TO,
                    RuleConditionEnum.CONTAINS,
                    RuleConditionEnum.DOES_NOT_CONTAIN
            ));
    }

    /**
     * @return the conditions supported for number values.
     */
    public static List<RuleConditionEnum> getNumberConditions() {
        return new ArrayList<RuleConditionEnum>(
                Arrays.asList(
                    RuleConditionEnum.IS_EQUAL_TO,
                    RuleConditionEnum.IS_NOT_EQUAL_TO,
                    RuleConditionEnum.IS_GREATER_THAN,
                    RuleConditionEnum.IS_LESS_THAN,
                    RuleConditionEnum.IS_GREATER_THAN_OR_EQUAL_TO,
                    RuleConditionEnum.IS_LESS_THAN_OR_EQUAL_TO
            ));
    }

    /**
     * @return return all conditions.
     */
    public static List<RuleConditionEnum> getPropertyConditions() {
        return new ArrayList<RuleConditionEnum>(
            Arrays.asList(RuleConditionEnum.values()));
    }

    /**
     * Private constructor.
     * @param name The value
     */
    RuleConditionEnum(String name) {
        this.name = name;
    }

    /**
     * @return The value of this element
     */
    public String getName() {
        return TranslateMessage.translate(name);
    }
}
