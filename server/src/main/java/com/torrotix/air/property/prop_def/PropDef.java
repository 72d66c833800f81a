package com.torrotix.air.property.prop_def;

import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The definition of one property of a property sheet definition: its name, type, label,
 * default value and rules.
 */
@Entity
@Table(name = "ps_prop_def")
public class PropDef extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    /**
     * How a property is entered and stored. Multi-valued properties hold their selected values
     * joined by commas.
     */
    public enum PropDefType {
        TEXT, TEXTAREA, SELECT, MULTI_SELECT, CHECKBOX, SECURE, PROP_SHEET_REF;

        public boolean isMultiValued() {
            return this == MULTI_SELECT;
        }

        /**
         * @return whether values must come from the definition's allowed values
         */
        public boolean hasAllowedValues() {
            return this == SELECT || this == MULTI_SELECT;
        }
    }

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_sheet_def_id", updatable = false)
    PropSheetDef propSheetDef;

    @Column(name = "seq")
    int seq;

    @NotNull
    @Column(name = "name", updatable = false)
    @Length(min = 1, max = 256)
    String name;

    @NotNull
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    PropDefType type;

    @Column(name = "label")
    @Length(max = 4000)
    String label;

    @Column(name = "description")
    @Length(max = 4000)
    String description;

    @Column(name = "default_value")
    @Length(max = 4000)
    String defaultValue;

    @Column(name = "pattern")
    @Length(max = 4000)
    String pattern;

    @Column(name = "hidden")
    @Type(type = "yes_no")
    Boolean hidden = false;

    @Column(name = "required")
    @Type(type = "yes_no")
    Boolean required = false;

    @ManyToOne
    @JoinColumn(name = "allowed_prop_sheet_def_id")
    PropSheetDef allowedPropSheetDef;

    @OneToMany(mappedBy = "propDef", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("seq")
    List<PropDefAllowedValue> allowedValues = new ArrayList<PropDefAllowedValue>();

    protected PropDef() {
        // Default constructor needed by hibernate
    }

    /**
     * Use {@link PropSheetDef#createPropDef}.
     */
    public PropDef(PropSheetDef propSheetDef, PropDefType type, String name) {
        this.id = IDGenerator.createID();
        this.propSheetDef = propSheetDef;
        // definitions are kept in the order they were made
        this.seq = propSheetDef.getPropDefList().size();
        this.type = type;
        this.name = name;
    }

    /**
     * Copies another definition (with its allowed values) into the given sheet definition.
     */
    public PropDef(PropSheetDef propSheetDef, PropDef copy) {
        this(propSheetDef, copy.type, copy.name);
        this.label = copy.label;
        this.description = copy.description;
        this.defaultValue = copy.defaultValue;
        this.pattern = copy.pattern;
        this.hidden = copy.hidden;
        this.required = copy.required;
        this.allowedPropSheetDef = copy.allowedPropSheetDef;
        for (PropDefAllowedValue allowedValue : copy.allowedValues) {
            addAllowedValue(allowedValue.getValue(), allowedValue.getLabel());
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public String getName() {
        return name;
    }

    public PropDefType getType() {
        return type;
    }

    public String getTypeName() {
        return type.name();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sheets still holding the old default get the new one (through the
     * PropDefDefaultValueEvent sent).
     */
    public void setDefaultValue(String defaultValue) {
        String oldValue = this.defaultValue;
        this.defaultValue = defaultValue;
        EventSender sender = PropertyConfiguration.getInstance().getEventSender();
        if (sender != null && !StringUtils.equals(oldValue, defaultValue)) {
            sender.sendEvent(new PropDefDefaultValueEvent(this, oldValue, defaultValue));
        }
    }

    /**
     * @param pattern a regular expression every non-empty value must match, or null
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isHidden() {
        return Boolean.TRUE.equals(hidden);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isRequired() {
        return Boolean.TRUE.equals(required);
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSecure() {
        return type == PropDefType.SECURE;
    }

    /**
     * @return the definition whose sheets a PROP_SHEET_REF property may refer to, or null
     */
    public PropSheetDef getAllowedPropSheetDef() {
        return allowedPropSheetDef;
    }

    public void setAllowedPropSheetDef(PropSheetDef allowedPropSheetDef) {
        this.allowedPropSheetDef = allowedPropSheetDef;
    }

    public List<PropDefAllowedValue> getAllowedValues() {
        return new ArrayList<PropDefAllowedValue>(allowedValues);
    }

    public List<String> getAllowedValueStrings() {
        List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue allowedValue : allowedValues) {
            result.add(allowedValue.getValue());
        }
        return result;
    }

    public List<String> getAllowedValueLabels() {
        List<String> result = new ArrayList<String>();
        for (PropDefAllowedValue allowedValue : allowedValues) {
            result.add(allowedValue.getLabel());
        }
        return result;
    }

    public void addAllowedValue(String value, String label) {
        allowedValues.add(new PropDefAllowedValue(this, allowedValues.size(), value, label));
    }

    public void removeAllAllowedValues() {
        allowedValues.clear();
    }

    /**
     * An empty value is valid here (whether one is required is checked apart). Otherwise a
     * checkbox takes "true" or "false", and a value must match the pattern if there is one.
     */
    public boolean isValidValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        if (type == PropDefType.CHECKBOX && !"true".equals(value) && !"false".equals(value)) {
            return false;
        }
        return pattern == null || value.matches(pattern);
    }

    @Override
    public String toString() {
        return "PropDef[" + name + "]";
    }
}
