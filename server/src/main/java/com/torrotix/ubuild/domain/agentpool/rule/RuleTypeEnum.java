package com.torrotix.ubuild.domain.agentpool.rule;

import com.torrotix.air.i18n.TranslateMessage;

import java.util.List;

/**
 * The type of rule.
 */
public enum RuleTypeEnum {

    NAME("Name"),
    PROPERTY("Property"),
    THROUGHPUT("Throughput"),
    MAX_JOBS("Max Jobs"),
    DESCRIPTION("Description");

    private String name;

    /**
     * Private constructor.
     * @param name The value
     */
    RuleTypeEnum(String name) {
        this.name = name;
    }

    /**
     * @return The value of this element
     */
    public String getName() {
        // The stored label is the translation key, and it is translated on every call.
        return TranslateMessage.translate(name);
    }

    /**
     * @return The allowed conditions for this element.
     */
    public List<RuleConditionEnum> getAllowedConditions() {
        // NAME and DESCRIPTION take text conditions, THROUGHPUT and MAX_JOBS take number
        // conditions. PROPERTY, and any constant added later, falls through to all conditions.
        if (equals(NAME) ||
            equals(DESCRIPTION)) {

            return RuleConditionEnum.getTextConditions();
        }

        else if (equals(THROUGHPUT) ||
            equals(MAX_JOBS)) {

            return RuleConditionEnum.getNumberConditions();
        }

        return RuleConditionEnum.getPropertyConditions();
    }
}
