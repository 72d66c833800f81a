/*
 * Collects every request parameter named "property:<name>" into a map keyed by the bare name, then
 * validates the map against the given template's property list. Problems are added to the caller's
 * FormErrors rather than thrown, and the map is returned either way. The caller must therefore
 * inspect the errors before trusting the values.
 */
package com.torrotix.ubuild.web.admin.project;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class TemplatePropertyReader {
    private static final String PREFIX = "property:";
    /**
     * Cached so each parameter name can be cut back to the bare property name without recomputing
     * the prefix length.
     */
    private static final int PREFIX_LENGTH = PREFIX.length();
    
    /**
     * Read template properties.
     * 
     * @param request The HTTP servlet request containing the properties.
     * @param errors The form errors.
     * @param template The property template to use. 
     */
    public Map<String, String> readTemplateProperties(
                    HttpServletRequest request, FormErrors errors, 
                    PropertyHolder<? extends PropertyTemplate> template) {
        // Read in property values.
        Map<String, String> props = new HashMap<String, String>();
        
        Set<String> propParamNames = Form.getParameterNamesStartingWith(
                request, PREFIX);
        
        for (String propParamName : propParamNames) {
            // For example, "property:timeout" becomes the map key "timeout".
            String propName = propParamName.substring(
                    PREFIX_LENGTH);
            String[] paramValues = Form.getStringValues(
                    request, propParamName);
            // Multi-valued parameters are flattened into one string: values ["a", "b"] become
            // "a,b", while a single value is stored unchanged.
            String propValue = StringUtils.join(paramValues, ",");
            
            props.put(propName, propValue);
        }
        
        // Now check validity
        for (PropertyTemplate p : template.getPropertyList()) {
            String value = props.get(p.getName());
            
            // A secure property whose submitted value is exactly "****" skips the password/confirm
            // check. Any other value, including an absent one (null), is checked against the
            // prefixed field name.
            if (p.isSecure() && !("****".equals(value))) {
                Form.getPasswordAndConfirm(
                        request, errors, PREFIX + p.getName(), null);
            }
            
            // Check required properties.
            if (p instanceof ProcessLevelPropertyTemplate) {
                // don't check the value of a required process property if
                // the template allows the user to override it
                if (p.isRequired() && StringUtil.isEmpty(value) 
                        && !((ProcessLevelPropertyTemplate) p).isUserMayOverride()) {
                    
                    // Errors are keyed by the prefixed parameter name so they attach to the
                    // matching form field.
                    errors.addFieldError(PREFIX + p.getName(), 
                                    TranslateMessage.translate(
                                                    "PropertyRequiredError", p.getName()));
                }
            }
            else {
                // Outside process-level templates there is no override exemption. A required
                // property that is absent (null) or empty is always an error.
                if (p.isRequired() && StringUtil.isEmpty(value)) {
                    errors.addFieldError(PREFIX + p.getName(), 
                                    TranslateMessage.translate(
                                                    "PropertyRequiredError", p.getName()));
                }
            }
        }
        
        // Submitted properties that the template does not declare are still included in the
        // returned map.
        return props;
    }
}
