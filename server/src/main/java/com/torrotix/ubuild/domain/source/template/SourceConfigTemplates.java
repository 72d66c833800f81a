/*
 * Holds a list of source config templates in memory, looks them up by name or id, and returns
 * sorted copies for listing. The list is copied from the constructor argument, so later changes to
 * that argument are not seen. A null argument gives an empty collection.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.ubuild.domain.persistent.Persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SourceConfigTemplates {
    
    /** list of source config templates */
    private final List<SourceConfigTemplate> sourceConfigTemplateList = new ArrayList<SourceConfigTemplate>();

    public SourceConfigTemplates(List<SourceConfigTemplate> sourceConfigTemplateList) {

        if (sourceConfigTemplateList != null) {
            this.sourceConfigTemplateList.addAll(sourceConfigTemplateList);
        }
    }

    /**
     * Remove the given definition
     */
    public void remove(SourceConfigTemplate sourceConfigTemplate) {
        // List.remove removes only the first element equal to the argument and does nothing if
        // none matches.
        this.sourceConfigTemplateList.remove(sourceConfigTemplate);
    }

    /**
     * @return all source config templates, sorted by name
     */
    public List<SourceConfigTemplate> getAll() {
        
        List<SourceConfigTemplate> resultList = new ArrayList<SourceConfigTemplate>();
        
        for (SourceConfigTemplate temp : this.sourceConfigTemplateList) {
            resultList.add(temp);
        }
        
        // Sorting a fresh copy leaves the stored order, which the lookups scan, unchanged.
        sortByName(resultList);
        
        return resultList;
    }
    
    /**
     * Get the definition with the given name.
     */
    public SourceConfigTemplate get(String name) {
        
        SourceConfigTemplate result = null;

        for (int i = 0; i < this.sourceConfigTemplateList.size(); i++) {
            
            SourceConfigTemplate sourceConfigTemplate = this.sourceConfigTemplateList.get(i);

            // StringUtils.equals is null-safe, so a null name matches the first template whose
            // name is null. The scan returns the first match in insertion order.
            if (StringUtils.equals(sourceConfigTemplate.getName(), name)) {
                result = sourceConfigTemplate;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Get the definition by ID.
     * @param id The ID to search for.
     * @return The matching definition or null.
     */
    public SourceConfigTemplate get(Long id) {
        SourceConfigTemplate result = null;
        
        for (int i = 0; i < this.sourceConfigTemplateList.size(); i++) {
            SourceConfigTemplate sourceConfigTemplate = 
                this.sourceConfigTemplateList.get(i);

            Long workflowId = sourceConfigTemplate.getId();

            // Unsaved templates with a null id are skipped, and a null argument never matches, so
            // get(null) returns null.
            if (workflowId != null && workflowId.equals(id)) {
                result = sourceConfigTemplate;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Sort the list of definitions by name
     */
    private void sortByName(List<SourceConfigTemplate> sourceConfigTemplateList) {
        
        Collections.sort(sourceConfigTemplateList, 
                new Persistent.NameComparator());
    }
}
