package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.persistence.PersistenceData;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A named set of property values, optionally following a definition (which gives defaults,
 * secure properties and rules) and a template sheet (whose values it takes where it has none).
 */
@Entity
@Table(name = "ps_prop_sheet")
public class PropSheet extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;

    @Column(name = "name")
    @Length(max = 256)
    String name;

    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id")
    PropSheetDef propSheetDef;

    @ManyToOne
    @JoinColumn(name = "template_prop_sheet_id")
    PropSheet template;

    @Embedded
    PersistenceData persistenceData = new PersistenceData();

    @OneToMany(mappedBy = "propSheet", cascade = CascadeType.ALL, orphanRemoval = true)
    List<PropValue> propValues = new ArrayList<PropValue>();

    /**
     * Makes a new sheet that is not stored (use a PropSheetFactory for stored ones).
     */
    public PropSheet() {
        this.id = IDGenerator.createID();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        persistenceData.setDirty(true);
    }

    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public void setPropSheetDef(PropSheetDef propSheetDef) {
        this.propSheetDef = propSheetDef;
        persistenceData.setDirty(true);
    }

    /**
     * @param template the sheet whose values this one takes where it has none, or null
     */
    public void setTemplate(PropSheet template) {
        this.template = template;
        persistenceData.setDirty(true);
    }

    /**
     * @return the values, sorted by name
     */
    public List<PropValue> getPropValueList() {
        List<PropValue> result = new ArrayList<PropValue>(propValues);
        Collections.sort(result);
        return result;
    }

    public Set<String> getPropValueNames() {
        Set<String> result = new TreeSet<String>();
        for (PropValue propValue : propValues) {
            result.add(propValue.getName());
        }
        return result;
    }

    /**
     * @return the value object of the name, or null
     */
    public PropValue getPropValueObject(String propName) {
        for (PropValue propValue : propValues) {
            if (propValue.getName().equals(propName)) {
                return propValue;
            }
        }
        return null;
    }

    /**
     * @return the clear text of the value, or null if there is none
     */
    public String getPropValue(String propName) {
        PropValue propValue = getPropValueObject(propName);
        return propValue == null ? null : propValue.getValue();
    }

    /**
     * @return the value, masked if it is secure, or null if there is none
     */
    public String getSafePropValue(String propName) {
        PropValue propValue = getPropValueObject(propName);
        return propValue == null ? null : propValue.getSafeValue();
    }

    /**
     * @return the values by name, in clear text, sorted by name
     */
    public Map<String, String> getPropMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (PropValue propValue : getPropValueList()) {
            result.put(propValue.getName(), propValue.getValue());
        }
        return result;
    }

    /**
     * Sets a value, secure if its definition says so; null removes the value.
     */
    public void setPropValue(String propName, String value) {
        PropDef propDef = propSheetDef == null ? null : propSheetDef.getPropDef(propName);
        setPropValue(propName, value, propDef != null && propDef.isSecure());
    }

    /**
     * Sets a value stored encrypted; null removes the value.
     */
    public void setSecurePropValue(String propName, String value) {
        setPropValue(propName, value, true);
    }

    public void setPropValues(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setPropValue(entry.getKey(), entry.getValue());
        }
    }

    private void setPropValue(String propName, String value, boolean secure) {
        PropValue propValue = getPropValueObject(propName);
        if (value == null) {
            removePropValue(propValue);
        }
        else if (propValue == null) {
            addPropValue(new PropValue(propName, value, secure));
        }
        else {
            if (secure) {
                propValue.setSecure(true);
            }
            propValue.setValue(value);
        }
    }

    private void addPropValue(PropValue propValue) {
        propValue.setPropSheet(this);
        propValues.add(propValue);
    }

    /**
     * Removes the value object (nothing happens for null).
     */
    public void removePropValue(PropValue propValue) {
        if (propValue != null && propValues.remove(propValue)) {
            persistenceData.setDirty(true);
        }
    }

    /**
     * @return the values of {@link #getFlatDereferencedPropSheet(PropSheetResolver)} by name
     */
    public Map<String, String> getFlatDereferencedPropMap(PropSheetResolver resolver) {
        return getFlatDereferencedPropSheet(resolver).getPropMap();
    }

    /**
     * Resolves references by id through the current PropSheetFactory.
     * @see #getFlatDereferencedPropSheet(PropSheetResolver)
     */
    public PropSheet getFlatDereferencedPropSheet() {
        return getFlatDereferencedPropSheet(new PropSheetResolver() {
            public PropSheet resolveReference(String referencedPropSheetId) {
                return PropSheetFactoryRegistry.getFactory().getPropSheetForId(UUID.fromString(referencedPropSheetId));
            }
        });
    }

    /**
     * Gives a new, unstored sheet with the same definition holding every value that applies to
     * this one: the definition's non-empty defaults, replaced by the (flattened) template's
     * values, replaced by this sheet's own. Then each property sheet reference (a PROP_SHEET_REF
     * property of the definition, or of the template's where this sheet has none, holding a sheet
     * id) adds the values of the referenced sheet, flattened and dereferenced the same way, where
     * the result has no non-empty value of that name.
     */
    public PropSheet getFlatDereferencedPropSheet(PropSheetResolver resolver) {
        return flatten(resolver, new ArrayList<PropSheet>());
    }

    private PropSheet flatten(PropSheetResolver resolver, List<PropSheet> visiting) {
        PropSheet result = new PropSheet();
        result.name = name;
        result.propSheetDef = propSheetDef;
        visiting.add(this);
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                if (StringUtils.isNotEmpty(propDef.getDefaultValue())) {
                    result.setPropValue(propDef.getName(), propDef.getDefaultValue());
                }
            }
        }
        PropSheetDef referencingDef = propSheetDef;
        if (template != null && !visiting.contains(template)) {
            PropSheet flatTemplate = template.flatten(resolver, visiting);
            result.putCopies(flatTemplate.propValues, true);
            if (referencingDef == null) {
                referencingDef = flatTemplate.propSheetDef;
            }
        }
        result.putCopies(propValues, true);
        if (referencingDef != null) {
            for (PropDef propDef : referencingDef.getPropDefList()) {
                String reference = result.getPropValue(propDef.getName());
                if (propDef.getType() == PropDef.PropDefType.PROP_SHEET_REF && StringUtils.isNotBlank(reference)) {
                    PropSheet referenced = resolver.resolveReference(reference);
                    if (referenced != null && !visiting.contains(referenced)) {
                        result.putCopies(referenced.flatten(resolver, visiting).propValues, false);
                    }
                }
            }
        }
        visiting.remove(this);
        return result;
    }

    /**
     * Puts copies of the values into this sheet, replacing existing ones only if asked to (or
     * if they are empty).
     */
    private void putCopies(List<PropValue> values, boolean replace) {
        for (PropValue value : values) {
            PropValue existing = getPropValueObject(value.getName());
            if (existing == null || replace || StringUtils.isEmpty(existing.getValue())) {
                propValues.remove(existing);
                addPropValue(new PropValue(value));
            }
        }
    }

    @Override
    public String toString() {
        return "PropSheet[" + name + "]";
    }
}
