package com.torrotix.ubuild.domain.workflow;

import com.torrotix.ubuild.domain.property.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared storage for per-iteration names and properties. Callers number iterations from 1, and
 * each is stored at index iteration - 1. Both lists only grow, and gaps hold null names or empty
 * property lists.
 */
public abstract class AbstractJobIterationPlan 
implements JobIterationPlan {

    private static final long serialVersionUID = 1L;

    protected boolean parallelIteration = false;
    /**
     * -1 means no cap, so every iteration in the plan runs at the same time.
     */
    protected int maxParallelJobs = -1; 
    protected List<String> names;
    protected List<List<Property>> properties;
    
    public AbstractJobIterationPlan() {
        names = new ArrayList<String>();
        properties = new ArrayList<List<Property>>();
    }
    
    /**
     * Gets whether this iteration runs in parallel.
     * 
     * @return True if the iterations will run in parallel
     */
    @Override
    public boolean isParallelIteration() {
        return parallelIteration;
    }

    /**
     * Sets whether this iteration runs in parallel.
     * 
     * @param parallelIteration True if this iteration should run in parallel
     */
    @Override
    public void setParallelIteration(boolean parallelIteration) {
        this.parallelIteration = parallelIteration;
    }

    /**
     * Gets the maximum number of jobs that will run in parallel when executing
     * iterative jobs in parallel. -1 defaults to all jobs in the iteration
     * plan being executed at the same time. 
     * 
     * @return The maximum number of parallel jobs
     */
    @Override
    public int getMaxParallelJobs() {
        return maxParallelJobs;
    }
    
    /**
     * Sets the maximum number of jobs that will run in parallel when executing
     * iterative jobs in parallel. -1 defaults to all jobs in the iteration
     * plan being executed at the same time. 
     * 
     * @param maxParallelJobs The maximum number of parallel jobs.
     */
    @Override
    public void setMaxParallelJobs(int maxParallelJobs) {
        this.maxParallelJobs = maxParallelJobs;
    }
    
    /**
     * Gets the name for this iteration.
     * 
     * @param iteration The iteration to find the name for, starting from 1.
     * @return The name of the iteration, or null if none with that name
     */
    @Override
    public String getIterationName(int iteration) {
        // Iterations beyond the stored names give null rather than an exception. A gap padded by
        // ensureNameCapacity also gives null.
        return iteration <= names.size() ? names.get(iteration - 1) : null;
    }
    
    /**
     * Gets the properties for this iteration.
     * 
     * @param iteration The iteration to find the properties for, starting from 1.
     * @return The list of properties, or an empty list if none
     */
    @Override
    public List<Property> getIterationProperties(int iteration) {
        // Returns a copy, so changes to the returned list do not reach the plan. Use
        // setIterationProperties or setIterationProperty to change it.
        return iteration <= properties.size() 
            ? new ArrayList<Property>(properties.get(iteration - 1))
            : new ArrayList<Property>();
    }
    
    /**
     * Sets the name for an iteration.
     * 
     * @param iteration The iteration to set the name for, starting from 1.
     * @param name The name to set (null removes the name).
     */
    @Override
    public void setIterationName(int iteration, String name) {
        // Pads with nulls first. For example, setting iteration 3 on an empty plan gives names
        // [null, null, name].
        ensureNameCapacity(iteration);
        names.set(iteration - 1, name);
    }
    
    /**
     * Sets the properties for an iteration.
     * 
     * @param iteration The iteration to set the properties for, starting from 1.
     * @param iterationProperties The properties to set.
     */
    @Override
    public void setIterationProperties(int iteration, List<Property> iterationProperties) {
        ensurePropertyCapacity(iteration);
        // Stores a copy, so later changes to the caller's list are not seen here.
        properties.set(iteration - 1, new ArrayList<Property>(iterationProperties));
    }
    
    /**
     * Gets the property by name for an iteration.
     * 
     * @param iteration The iteration to set the property on, starting from 1.
     * @param propertyName The name of the property
     * @return The found property or null
     */
    @Override
    public Property getIterationProperty(int iteration, String propertyName) {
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
    
    /**
     * Sets the value for a property on an iteration. If the property does not
     * exist on the iteration, it is added to the end with the new value.
     * 
     * @param iteration The iteration to set the property for, starting from 1.
     * @param property The property to set.
     */
    public void setIterationProperty(int iteration, Property property) {
        // Removing first keeps each name at most once per iteration. A replaced property moves to
        // the end of the list.
        removeIterationProperty(iteration, property.getName());
        ensurePropertyCapacity(iteration);
        // This is the stored list, not a copy, so the add changes the plan directly.
        List<Property> iterationProperties = properties.get(iteration - 1);
        iterationProperties.add(property);
    }
    
    /**
     * Removes a property by name for an iteration.
     * 
     * @param iteration The iteration to remove the property from, starting from 1.
     * @param propertyName The name of the property.
     */
    public void removeIterationProperty(int iteration, String propertyName) {
        // Iterations out of range, including 0 and negatives, are ignored. Only the first property
        // with the name is removed, and the break ends the loop right after the removal.
        if (iteration > 0 && iteration <= properties.size()) {
            List<Property> iterationProperties = properties.get(iteration - 1);
            for (Property iterationProperty : iterationProperties) {
                if (iterationProperty.getName().equals(propertyName)) {
                    iterationProperties.remove(iterationProperty);
                    break;
                }
            }
        }
    }
    
    /**
     * Gets all of the property names defined for any iteration in this plan.
     * Note that it is still possible that a property will not be defined for
     * an iteration where it is defined on a different one.
     * 
     * @return The list of names. 
     */
    public List<String> getPropertyNames() {
        // The set drops names repeated across iterations. The result is sorted in natural String
        // order.
        Set<String> names = new HashSet<String>();
        for (List<Property> iterationProperties : properties) {
            if (iterationProperties != null) {
                for (Property property : iterationProperties) {
                    names.add(property.getName());
                }
            }
        }
        
        List<String> sortedNames = new ArrayList<String>(names);
        Collections.sort(sortedNames);
        return sortedNames;
    }
    
    /**
     * Gets the highest iteration number that has a name or properties defined.
     * 
     * @return The highest index with a name or properties.
     */
    @Override
    public int getMaxIterationWithNameOrProperties() {
        // The lists only grow, so this is the highest iteration ever set, even if its name was
        // later set to null or its properties emptied.
        return Math.max(names.size(), properties.size());
    }
    
    /**
     * Clears all names and properties on the iterations.
     */
    public void clear() {
        names.clear();
        properties.clear();
    }
    
    /**
     * Pads with empty lists, never null, so properties.get works for every iteration up to
     * capacity.
     */
    private void ensurePropertyCapacity(int capacity) {
        if (properties.size() < capacity) {
            for (int size = properties.size(); size < capacity; size++) {
                properties.add(new ArrayList<Property>());
            }
        }
    }
    
    private void ensureNameCapacity(int capacity) {
        if (names.size() < capacity) {
            for (int size = names.size(); size < capacity; size++) {
                names.add(null);
            }
        }
    }
}
