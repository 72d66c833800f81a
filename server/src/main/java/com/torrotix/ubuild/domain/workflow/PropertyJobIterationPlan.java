/*
 * Plans one job iteration per value of a named property, looking the values up again on every call
 * instead of storing them. Iterations are numbered from 1. Iteration n uses the n-th value both as
 * its name and as the single property it carries, under the plan's property name.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.runtime.scripting.helpers.PropertyLookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * JobIterationPlan implementation that is based on a property list.
 * The property name is set and the planner iterates over the list of property values.
 */
public class PropertyJobIterationPlan extends AbstractJobIterationPlan {
    private static final long serialVersionUID = 1L;

    /** Flag when set to true enforces that the iterations run on unique agents. */
    protected boolean runningOnUniqueAgents = false;

    private String propertyName;

    /**
     * Constructor.
     */
    public PropertyJobIterationPlan(String propertyName) {
        setPropertyName(propertyName);
    }

    /**
     * @see com.torrotix.ubuild.domain.workflow.JobIterationPlan#getIterations()
     */
    @Override
    public int getIterations() {
        // With looked-up values ["a","b","c"] there are three iterations, and a null lookup gives
        // zero.
        String[] values = PropertyLookup.getValues(getPropertyName());

        return values == null ? 0 : values.length;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        // A null, empty or whitespace-only name is rejected here, and the constructor also goes
        // through this check.
        if (StringUtils.isBlank(propertyName)) {
            throw new IllegalArgumentException("Property name is required");
        }
        this.propertyName = propertyName;
    }

    /**
     * @see com.torrotix.ubuild.domain.workflow.JobIterationPlan#getIterationName(int)
     */
    @Override
    public String getIterationName(int iteration) {
        String[] values = PropertyLookup.getValues(getPropertyName());

        // With values ["a","b","c"], iteration 2 is named "b", and iteration 4 gives null.
        return values == null || iteration > values.length ? null : values[iteration - 1];
    }

    /**
     * @see com.torrotix.ubuild.domain.workflow.JobIterationPlan#getIterationProperties(int)
     */
    @Override
    public List<Property> getIterationProperties(int iteration) {
        List<Property> properties = new ArrayList<Property>();
        String[] values = PropertyLookup.getValues(getPropertyName());
        // Gives an empty list when no value exists for the iteration. Otherwise it gives one
        // property whose value is values[iteration - 1].
        if (values != null && values.length >= iteration) {
           properties.add(new Property(getPropertyName(), null, values[iteration - 1], false));
        }
        return properties;
    }

    /**
     * @see com.torrotix.ubuild.domain.workflow.JobIterationPlan#isRunningOnUniqueAgents()
     */
    @Override
    public boolean isRunningOnUniqueAgents() {
        return runningOnUniqueAgents;
    }

    /**
     * @see com.torrotix.ubuild.domain.workflow.JobIterationPlan#setRunningOnUniqueAgents(boolean)
     */
    @Override
    public void setRunningOnUniqueAgents(boolean runningOnUniqueAgents) {
        this.runningOnUniqueAgents = runningOnUniqueAgents;
    }

    /**
     * @see com.torrotix.ubuild.domain.workflow.JobIterationPlan#getIterationProperty(int, String)
     */
    @Override
    public Property getIterationProperty(int iteration, String propertyName) {
        // Matches by exact name. The list holds at most one property, so only the plan's own
        // property name can match, and any other name gives null.
        Property matchingProperty = null;
        List<Property> properties = getIterationProperties(iteration);
        for (Property property : properties) {
            if (property.getName().equals(propertyName)) {
                matchingProperty = property;
                break;
            }
        }
        return matchingProperty;
    }
}
