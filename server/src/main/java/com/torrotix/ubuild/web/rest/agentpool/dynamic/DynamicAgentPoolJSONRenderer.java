/*
 * Converts dynamic agent pools and their rule trees to and from JSON. toSimpleJSON emits id, name
 * and the root group, and groupToJSON recurses through nested GroupRules, handing each leaf to
 * ruleToJSON for its type, condition and value. groupFromJSON and ruleFromJSON reverse this for
 * incoming requests. ruleFromJSON records rule-construction failures in the errors list instead of
 * throwing, so a caller checks getErrors after parsing. That list accumulates for the life of the
 * instance, so each parse needs a fresh renderer.
 */
package com.torrotix.ubuild.web.rest.agentpool.dynamic;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.agentpool.DynamicAgentPool;
import com.torrotix.ubuild.domain.agentpool.rule.BaseRule;
import com.torrotix.ubuild.domain.agentpool.rule.DescriptionRule;
import com.torrotix.ubuild.domain.agentpool.rule.MaxJobsRule;
import com.torrotix.ubuild.domain.agentpool.rule.NameRule;
import com.torrotix.ubuild.domain.agentpool.rule.PropertyRule;
import com.torrotix.ubuild.domain.agentpool.rule.Rule;
import com.torrotix.ubuild.domain.agentpool.rule.RuleConditionEnum;
import com.torrotix.ubuild.domain.agentpool.rule.RuleTypeEnum;
import com.torrotix.ubuild.domain.agentpool.rule.ThroughputRule;
import com.torrotix.ubuild.domain.agentpool.rule.group.GroupRule;
import com.torrotix.ubuild.domain.agentpool.rule.group.LogicEnum;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON Renderer for dynamic agent pools and their rules
 *
 */
public class DynamicAgentPoolJSONRenderer extends BaseJSONRenderer {

    /**
     * Holds the distinct messages from rule constructors that ruleFromJSON caught; it is never
     * cleared.
     */
    private List<String> errors = new ArrayList<String>();

    /**
     * Produces a JSONObject with basic representation of the specified dynamic agent pool
     * @throws JSONException
     */
    JSONObject toSimpleJSON(DynamicAgentPool agentPool)
    throws JSONException {
        JSONObject json = new JSONObject();
        
        put(json, "id", agentPool.getId());
        put(json, "name", agentPool.getName());
        put(json, "group", groupToJSON(agentPool.getGroup()));
        
        return json;
    }
    
    /**
     * Produces a JSONObject representing the specified GroupRule, which is recursive,
     * thus child group rules are contained within their parents.
     * @throws JSONException
     */
    JSONObject groupToJSON(GroupRule groupRule) 
    throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "logic", groupRule.getLogic());
        
        JSONArray groups = new JSONArray();
        JSONArray rules = new JSONArray();
        // Add all group and non-group rules
        for (Rule rule : groupRule.getRules()) {
            // Leaves and child groups go to separate arrays, so a group holding a name rule, then
            // a subgroup, then a property rule renders as groups [subgroup] and rules [name,
            // property], and their interleaving is lost; rules of any other class are skipped.
            if (rule instanceof BaseRule) {
                BaseRule baseRule = (BaseRule) rule;
                rules.put(ruleToJSON(baseRule));
            }
            else if (rule instanceof GroupRule){
                GroupRule innerGroupRule = (GroupRule) rule;
                groups.put(groupToJSON(innerGroupRule));
            }
        }
        put(json, "groups", groups);
        put(json, "rules", rules);
        
        return json;
    }
    
    /**
     * Produces a JSONObject rendering of the specified rule
     * @throws JSONException 
     */
    JSONObject ruleToJSON(BaseRule rule) 
    throws JSONException {
        JSONObject json = new JSONObject();
        
        // The instanceof chain picks the type tag, and only PropertyRule adds a field, propName,
        // which ruleFromJSON reads back for the PROPERTY type.
        if (rule instanceof NameRule) 
            put(json, "type", RuleTypeEnum.NAME);
        
        else if (rule instanceof DescriptionRule)
            put(json, "type", RuleTypeEnum.DESCRIPTION);
                
        else if (rule instanceof PropertyRule) {
            put(json, "type", RuleTypeEnum.PROPERTY);
            PropertyRule propertyRule = (PropertyRule) rule;
            put(json, "propName", propertyRule.getPropertyName());
        }
        
        else if (rule instanceof MaxJobsRule)
            put(json, "type", RuleTypeEnum.MAX_JOBS);
        
        else if (rule instanceof ThroughputRule)
            put(json, "type", RuleTypeEnum.THROUGHPUT);
        
        else {
            // Any other BaseRule subclass is rejected with a translated message naming its class,
            // so a new rule kind needs a branch here and one in ruleFromJSON.
            throw new IllegalArgumentException(
                    TranslateMessage.translate("InvalidClassException",
                            rule.getClass().getSimpleName()));
        }
            
        // condition and conditionValue are written for every type, matching the keys ruleFromJSON
        // reads for every rule.
        put(json, "condition", rule.getCondition());
        put(json, "conditionValue", rule.getConditionValue());
        return json;
    }
    
    /**
     * Reassembles a GroupRule and its child rules from json
     * @throws JSONException
     */
    GroupRule groupFromJSON(JSONObject json) 
    throws JSONException {
        GroupRule result = null;
        String logicString = getJSONString(json, "logic");
        // For an unknown logic name, valueOf throws IllegalArgumentException; that is not
        // collected into errors but goes straight to the caller.
        LogicEnum logic = LogicEnum.valueOf(logicString);
        result = new GroupRule(logic);
        
        // Recursively build group rules
        JSONArray groups = json.getJSONArray("groups");
        // Child groups are rebuilt and added before the leaf rules, so the reassembled group lists
        // all subgroups ahead of all leaves.
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            GroupRule groupRule = groupFromJSON(group);
            result.addRule(groupRule);
        }
        
        // Build non-group rules e.g., name rules
        JSONArray rules = json.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            BaseRule baseRule = ruleFromJSON(rule);
            result.addRule(baseRule);
        }
        
        return result;
    }
    
    /**
     * Reassembles a non-group rule from json. Also collects a list of all
     * errors that occurred during reassembly.
     * @throws JSONException
     */
    BaseRule ruleFromJSON(JSONObject json)
    throws JSONException {
        BaseRule rule = null;
        String typeString = getJSONString(json, "type");
        // An unknown type or condition name makes valueOf throw here, outside the try below, so
        // only failures inside rule constructors end up in errors.
        RuleTypeEnum type = RuleTypeEnum.valueOf(typeString);
        
        String conditionString = getJSONString(json, "condition");
        RuleConditionEnum condition = RuleConditionEnum.valueOf(conditionString);

        String conditionValue = getJSONString(json, "conditionValue");
        
        // If a constructor rejects the condition or value with IllegalArgumentException, its
        // message is recorded and the rule stays null.
        try {
            if (type == RuleTypeEnum.NAME) {
                rule = new NameRule(condition, conditionValue);
            }
            else if (type == RuleTypeEnum.DESCRIPTION) {
                rule = new DescriptionRule(condition, conditionValue);
            }
            else if (type == RuleTypeEnum.PROPERTY) {
                String propertyName = getJSONString(json, "propName");
                rule = new PropertyRule(propertyName, condition, conditionValue);
            }
            else if (type == RuleTypeEnum.MAX_JOBS) {
                rule = new MaxJobsRule(condition, conditionValue);
            }
            else if (type == RuleTypeEnum.THROUGHPUT) {
                rule = new ThroughputRule(condition, conditionValue);
            }
        } catch (IllegalArgumentException e){
            String error = e.getMessage();
            // The contains check keeps duplicates out, so ten rules failing with the same message
            // leave one entry.
            if (!errors.contains(error)) errors.add(error);
        }
        return rule;
    }
    
    /**
     * Get the list of errors that were collected during ruleFromJSON() calls
     */
    public List<String> getErrors() {
        // This returns the renderer's own list, so later ruleFromJSON calls on the same instance
        // add to what the caller holds.
        return errors;
    }
    
}
