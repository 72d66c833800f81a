/*
 * Converts a dynamic agent pool to and from XML. Export writes the pool's name and description as
 * text children, then its root rule group, recursing through nested groups and writing each leaf
 * rule as a rule element with a type attribute and condition children. Import looks the pool up by
 * name. An existing pool is reused and only mapped in the import context, while a missing one is
 * rebuilt from the first group element, mapped, given its description and stored.
 */
package com.torrotix.ubuild.domain.agentpool;

import com.torrotix.commons.xml.DOMUtils;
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
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DynamicAgentPoolXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into each exported element through createPersistentElement; import reads the version
     * but does not branch on it.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * Tag and attribute names shared by export and import, so a change to one must match on both
     * sides or files written earlier stop importing.
     */
    private static String GROUP = "group";
    private static String RULE = "rule";
    
    private static String LOGIC = "logic";
    private static String TYPE = "type";
    private static String CONDITION = "condition";
    private static String CONDITION_VALUE = "condition-value";
    private static String PROPERTY_NAME = "property-name";
    
    private static String NAME = "name";
    private static String DESCRIPTION = "description";
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(DynamicAgentPoolXMLImporterExporter.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // Throws ClassCastException for any object that is not a DynamicAgentPool.
        DynamicAgentPool pool = (DynamicAgentPool) obj;
        
        Document doc = context.getDocument();
        Element element = createPersistentElement(pool, context, name, CURRENT_VERSION);
        context.markAsExported(pool);
        
        element.appendChild(createTextElement(context, NAME, pool.getName()));
        element.appendChild(createTextElement(context, DESCRIPTION, pool.getDescription()));
        
        // Save the main group.  All other rules are nested inside for each group.
        Element mainGroupElement = groupToElement(context, pool.getGroup());
        element.appendChild(mainGroupElement);
        
        return element;
    }

    private Element groupToElement(XMLExportContext context, GroupRule group) {
        Document doc = context.getDocument();
        Element groupElement = doc.createElement(GROUP);
        // Stores the enum constant name, such as OR, so groupFromElement can turn it back with
        // LogicEnum.valueOf.
        groupElement.setAttribute(LOGIC, group.getLogic().name());
        for (Rule rule : group.getRules()) {
            // Nested groups recurse to any depth; every other rule is cast to BaseRule, and the
            // cast throws for one that is not.
            if (rule instanceof GroupRule) {
                GroupRule groupRule = (GroupRule) rule;
                groupElement.appendChild(groupToElement(context, groupRule));
            }
            else {  // Rule
                BaseRule baseRule = (BaseRule) rule;
                groupElement.appendChild(ruleToElement(context, baseRule));
            }
        }
        return groupElement;
    }
    
    private Element ruleToElement(XMLExportContext context, BaseRule rule) {
        Document doc = context.getDocument();
        Element ruleElement = doc.createElement(RULE);
        
        // Get the type for this rule
        RuleTypeEnum type = null;
        // Maps the concrete rule class to its type name; a BaseRule of any other class leaves type
        // null, and the name() call below then throws NullPointerException.
        if (rule instanceof NameRule) {
            type = RuleTypeEnum.NAME;
        }
        else if (rule instanceof DescriptionRule) {
            type = RuleTypeEnum.DESCRIPTION;
        }
        else if (rule instanceof PropertyRule) {
            type = RuleTypeEnum.PROPERTY;
        }
        else if (rule instanceof MaxJobsRule) {
            type = RuleTypeEnum.MAX_JOBS;
        }
        else if (rule instanceof ThroughputRule) {
            type = RuleTypeEnum.THROUGHPUT;
        }
        // For a PropertyRule this gives a rule element with type PROPERTY and children
        // property-name, condition and condition-value in that order.
        ruleElement.setAttribute(TYPE, type.name());
        
        // Create elements for the parts of the rule
        Element conditionElement = createTextElement(context, CONDITION, rule.getCondition().name());
        Element conditionValueElement = createTextElement(context, CONDITION_VALUE, rule.getConditionValue());
        
        // If there is a property name, add that
        if (rule instanceof PropertyRule) {
            PropertyRule propertyRule = (PropertyRule) rule;
            Element propertyElement = createTextElement(context, PROPERTY_NAME, propertyRule.getPropertyName());
            ruleElement.appendChild(propertyElement);
        }
        
        // Add these last so the property name element, if any, comes before them.
        ruleElement.appendChild(conditionElement);
        ruleElement.appendChild(conditionValueElement);
        
        return ruleElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        log.debug("Importing AgentPool");
        
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        // Built from the source file's id so the context can translate that id to the local pool
        // in both branches below.
        Handle oldPoolHandle = new Handle(DynamicAgentPool.class, id);
        
        String name = DOMUtils.getFirstChildText(element, NAME);
        
        // Try to restore this agent pool
        AgentPool pool = null;
        try {
            // Lookup is by name only. A PersistenceException stops the import.
            // An existing pool of either kind is reused as it is.
            pool = AgentPoolFactory.getInstance().restoreForName(name);
        } 
        catch (PersistenceException e) {
            throw new RuntimeException("Could not look up agent pool '" + name + "'", e);
        }
        
        DynamicAgentPool dynamicPool;
        // The found pool may be a FixedAgentPool; it is returned as it is, without reading the
        // file's rules or description.
        if (pool != null) {
            // The agent pool already exists, so just map the old handle to it.
            log.debug("Restoration of pool succeeded.");
            
            Handle newPoolHandle = Handle.valueOf(pool);
            context.mapHandle(oldPoolHandle, newPoolHandle);
            context.mapPersistent(oldPoolHandle, pool);
        }
        else {
            // The agent pool does not exist.  Create the agent pool and log a warning so the
            //  end user knows they have to check that everything is configured correctly.
            log.debug("Restoration of pool failed. Creating dynamic agent pool.");
            context.addProcessResult("Agent pool '" + name 
                    + "' not configured in this server. Creating the dynamic "
                    + "agent pool.", Severity.WARN);
            
            // Create the empty dynamic agent pool
            pool = new DynamicAgentPool(name);
            dynamicPool = (DynamicAgentPool) pool;
            
            // Restore all the rules for this dynamic agent pool
            Element mainGroupElement = (Element) element.getElementsByTagName(GROUP).item(0);
            GroupRule mainGroup = groupFromElement(mainGroupElement);
            // The parsed rules are copied into the pool's own root group instead of replacing it,
            // so the root keeps this pool as its owner.
            dynamicPool.getGroup().setLogic(mainGroup.getLogic());
            dynamicPool.getGroup().addRules(mainGroup.getRules());
            
            Handle newPoolHandle = Handle.valueOf(pool);
            context.mapHandle(oldPoolHandle, newPoolHandle);
            context.mapPersistent(oldPoolHandle, pool);

            pool.setDescription(DOMUtils.getFirstChildText(element, DESCRIPTION));
            
            pool.store();
        }
        
        return pool;
    }

    private GroupRule groupFromElement(Element groupElement) {
        GroupRule group = null;
        
        String logicString = DOMUtils.getAttribute(groupElement, LOGIC);
        // valueOf needs the exact constant name written by groupToElement and throws
        // IllegalArgumentException otherwise, which stops the import.
        LogicEnum logic = LogicEnum.valueOf(logicString);
        group = new GroupRule(logic);
        
        // Process all the rules and nested groups in this group
        for (Element element : DOMUtils.getChildElementList(groupElement)) {
            // We found a group so do a recursive call
            if (element.getTagName().equals(GROUP)) {
                group.addRule(groupFromElement(element));
            }
            // We found a rule for this group
            else if (element.getTagName().equals(RULE)) {
                group.addRule(ruleFromElement(element));
            }
        }
        
        return group;
    }

    private BaseRule ruleFromElement(Element ruleElement) {
        BaseRule rule = null;
        
        // Create the new rule
        String typeString = DOMUtils.getAttribute(ruleElement, TYPE);
        // Same exact-name rule as for logic: an unknown type or condition string throws
        // IllegalArgumentException.
        RuleTypeEnum type = RuleTypeEnum.valueOf(typeString);
        
        String conditionString = DOMUtils.getFirstChildText(ruleElement, CONDITION);
        RuleConditionEnum condition = RuleConditionEnum.valueOf(conditionString);
        
        String conditionValue = DOMUtils.getFirstChildText(ruleElement, CONDITION_VALUE);
        // The property name is read only for PROPERTY rules and stays null for every other type.
        String propertyName = null;
        if (type == RuleTypeEnum.PROPERTY) {
            propertyName = DOMUtils.getFirstChildText(ruleElement, PROPERTY_NAME);
        }
        // A type with no branch here leaves rule null, and that null is returned to
        // groupFromElement and added to the group.
        if (type == RuleTypeEnum.NAME) {
            rule = new NameRule(condition, conditionValue);
        }
        else if (type == RuleTypeEnum.DESCRIPTION) {
            rule = new DescriptionRule(condition, conditionValue);
        }
        else if (type == RuleTypeEnum.PROPERTY) {
            rule = new PropertyRule(propertyName, condition, conditionValue);
        }
        else if (type == RuleTypeEnum.MAX_JOBS) {
            rule = new MaxJobsRule(condition, conditionValue);
        }
        else if (type == RuleTypeEnum.THROUGHPUT) {
            rule = new ThroughputRule(condition, conditionValue);
        }
        
        return rule;
    }

}
