package com.torrotix.ubuild.domain.agentpool.rule;

/**
 * The type of rule condition.
 */
public enum RuleConditionTypeEnum {

    /**
     * Reordering these constants changes their ordinals.
     */
    TEXT,
    INT,
    BOTH
}
