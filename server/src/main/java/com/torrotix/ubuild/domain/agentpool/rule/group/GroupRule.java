/*
 * Combines a list of child agent rules into one true or false answer, joined by AND or OR, and
 * stores both as a dependent persistent object serialized to XML as group-rule. isMet walks the
 * children in list order and stops at the first result that settles the outcome. The mutators mark
 * the object dirty only when the list or logic really changes.
 */
package com.torrotix.ubuild.domain.agentpool.rule.group;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentpool.rule.Rule;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import java.util.ArrayList;
import java.util.List;

@XMLSerializableElement(name="group-rule")
public class GroupRule
extends AbstractPersistentDependent
implements Rule {

    @XMLNestedCollectionElement(name="rules", nestedName="rule",
            itemType=Rule.class, collectionType=ArrayList.class)
    private List<Rule> rules;

    @XMLBasicElement(name="logic")
    private LogicEnum logic;

    /**
     * Empty constructor.
     */
    @SuppressWarnings("unused")
    protected GroupRule() {
        rules = new ArrayList<Rule>();
    }

    /**
     * Constructor.
     * @param logic the logic.
     */
    public GroupRule(LogicEnum logic) {
        rules = new ArrayList<Rule>();
        this.logic = logic;
    }

    // from interface Rule
    public boolean isMet(Agent agent) {
        // An unconfigured agent yields false, and so does an empty rule list.
        boolean result = false;

        if (agent.isConfigured()) {
            for (Rule rule : rules) {
                boolean ruleResult = rule.isMet(agent);
                // AND stops at the first false child; if no child fails, the last child's true
                // value is kept. Example: [true, false, true] returns false at the second rule.
                if (logic.equals(LogicEnum.AND) && !ruleResult) {
                    result = false;
                    break;
                }
                // OR stops at the first true child, so [false, true] returns true without asking
                // any later rule.
                if (logic.equals(LogicEnum.OR) && ruleResult) {
                    result = true;
                    break;
                }
                result = ruleResult;
            }
        }

        return result;
    }

    /**
     * @return the logic
     */
    public LogicEnum getLogic() {
        return logic;
    }

    /**
     * @param logic the logic
     */
    public void setLogic(LogicEnum logic) {
        this.logic = logic;
        setDirty();
    }

    /**
     * @return the rules
     */
    public List<Rule> getRules() {
        // Returns the backing list itself, so changes made through it skip the duplicate check and
        // setDirty.
        return rules;
    }

    /**
     * @param rule the rule to add
     */
    public void addRule(Rule rule) {
        // Membership uses the rules' equals, so an equal rule already present is ignored and the
        // object stays clean.
        if (!rules.contains(rule)) {
            rules.add(rule);
            setDirty();
        }
    }

    /**
     * @param rule the rule to remove
     */
    public void removeRule(Rule rule) {
        if (rules.contains(rule)) {
            rules.remove(rule);
            setDirty();
        }
    }

    public void removeAllRules() {
        // Loops over a copy because removeRule shrinks this.rules, and removing from the list
        // being iterated would throw ConcurrentModificationException.
        List<Rule> rules = new ArrayList<Rule>(this.rules);
        for (Rule rule : rules) {
            removeRule(rule);
        }
    }
    public void addRules(List<Rule> rules) {
        for (Rule rule : rules) {
            addRule(rule);
        }
    }
}
