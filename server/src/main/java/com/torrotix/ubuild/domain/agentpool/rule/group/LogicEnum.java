/*
 * Chooses whether GroupRule requires all child rules or any one.
 */
package com.torrotix.ubuild.domain.agentpool.rule.group;

public enum LogicEnum {
    AND,
    OR
}
