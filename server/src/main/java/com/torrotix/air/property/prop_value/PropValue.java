/*
 * Holds one named property value on a property sheet as a JPA entity, keeping secure values
 * encrypted at rest and text over 4000 characters in separate LOB columns. Values enter through
 * setValue, which validates them against the PropDef found by name in the sheet's definition,
 * encrypts them when secure, and splits storage by length. getValue reverses this: it picks the
 * long column, decrypts, and maps null to an empty string. Setters mark the owning sheet's
 * persistence data dirty, and a sheet can be attached only once.
 */
package com.torrotix.air.property.prop_value;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The unique constraint allows one value per name within a sheet. Because the name and sheet
 * columns are not updatable, a persisted value keeps both.
 */
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Entity
@Table(name = "ps_prop_value",
       uniqueConstraints = { @UniqueConstraint(columnNames = {"name", "prop_sheet_id"}) })
public class PropValue 
extends AbstractEntity<UUID> 
implements Comparable<PropValue> {

    private static final long serialVersionUID = -6676786342302221908L;
    
    // Returned by getSafeValue in place of a secure value. setValue ignores this exact string for
    // secure values, so a masked value sent back does not overwrite the stored one.
    public static final String SECURE_MASK_VALUE = "****";
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    UUID id;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    PropSheet propSheet;
    
    @NotNull
    @Column(name = "name", updatable = false)
    @Length(min = 1, max = 256)
    String name;
    
    // Holds values of up to 4000 characters. setValueProperty moves longer ones to longValue and
    // nulls this field, so it fills only one of the two.
    @Column(name = "value")
    @Length(max = 4000)
    String value;

    @Lob
    @Column(name = "long_value")
    String longValue;

    @Column(name = "label")
    @Length(max = 4000)
    String label;
    
    @Lob
    @Column(name = "long_label")
    String longLabel;
    
    @Column(name = "description")
    @Length(max = 4000)
    String description;
    
    // Only this value's own flag; isSecure also treats the value as secure when its PropDef is.
    @NotNull
    @Column(name = "secure")
    @Type(type = "yes_no")
    Boolean secure = false;
    
    protected PropValue() {
        // Default constructor needed by hibernate
    }
    
    public PropValue(String name, String value, boolean secure) {
        this.id = IDGenerator.createID();
        
        this.name = name;
        // Secure is set before the value so that setValue already sees the flag and stores the
        // encrypted form. With no sheet attached yet there is no PropDef, so validation here only
        // rejects null.
        this.setSecure(secure);
        this.setValue(value);
    }
    
    /**
     * Constructs an insecure PropValue.
     */
    public PropValue(String name, String value) {
        this(name, value, false);
    }
    
    // Copies the stored fields as they are, so a secure value stays encrypted. The copy gets a
    // fresh id and has no sheet until setPropSheet is called.
    public PropValue(PropValue copy) {
        this.id = IDGenerator.createID();
        
        this.name = copy.name;
        this.value = copy.value;
        this.longValue = copy.longValue;
        this.label = copy.label;
        this.longLabel = copy.longLabel;
        this.secure = copy.secure;
        this.description = copy.description;
    }
    
    @Override
    public UUID getId() {
        return this.id;
    }
    
    public PropSheet getPropSheet() {
        return this.propSheet;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Note: Will return clear text, regardless of whether this is a secure value 
     */
    public String getValue() {
        // The long column wins when it is non-empty, matching setValueProperty, which fills only
        // one of the two.
        String result = StringUtils.isEmpty(this.longValue) ? this.value : this.longValue;
        if (result == null) {
            result = "";
        }
        else {
            try {
                // Only strings CryptStringUtil recognises as encrypted are decrypted; clear text
                // is returned as it is.
                if (CryptStringUtil.isEncrypted(result)) {
                    result = CryptStringUtil.decrypt(result);
                }
            }
            catch (GeneralSecurityException e) {
                throw new TranslatableException("Error decrypting value", e);
            }
        }
        
        return result;
    }
    
    /** 
     * Note: Raw values may be either clear text or encrypted
     */
    public String getRawValue() {
        // Prefers the short column, the opposite order to getValue. Since setValueProperty keeps
        // only one of them filled, both methods then read the same field.
        String result = this.value;
        if (StringUtils.isEmpty(result)) {
            result = this.longValue;
        }
        
        return result;
    }
    
    /**
     * Gets the value of this PropValue, but contains a string instead of 
     * the real value if this PropValue is secure.
     * @return the value of this PropValue, but a string mask if secure is true
     */
    public String getSafeValue() {
        // The value is decrypted before the secure check, so a decryption failure throws here even
        // though the result would be masked.
        String result = getValue();
        if (isSecure()) {
            result = SECURE_MASK_VALUE;
        }
        return result;
    }
    
    public boolean isUsingDefault() {
        // Without a PropDef there is no default, so the result stays false. An empty value counts
        // as using the default; any other value must equal the default exactly, case included.
        boolean result = false;
        
        PropDef propDef = getPropDef();
        if (propDef != null) {
            String value = getValue();
            if (StringUtils.isEmpty(value)) {
                result = true;
            }
            else {
                result = StringUtils.equals(value, propDef.getDefaultValue());
            }
        }
        
        return result;
    }
    
    public PropDef getPropDef() {
        PropDef result = null;
        
        // The PropDef is found by this value's name in the sheet's definition, so an unattached
        // value or a sheet without a definition yields null.
        if (this.propSheet != null) {
            PropSheetDef propSheetDef = this.propSheet.getPropSheetDef();
            if (propSheetDef != null) {
                result = propSheetDef.getPropDef(this.name);
            }
        }
        
        return result;
    }
    
    private boolean isValidValue(String value) {
        boolean result = true;
        
        PropDef propDef = getPropDef();
        
        // A required property with an empty value throws at once rather than returning false,
        // giving a more specific message than setValue's pattern error.
        if (propDef != null 
        	&& propDef.isRequired()
        	&& StringUtils.isEmpty(value)) {
        	throw new TranslatableException("Value for property named %s is required but was empty.", this.name);
        }
        
        // With no PropDef, every value is accepted.
        if (propDef != null && !propDef.isValidValue(value)) {
            result = false;
        }
        
        return result;
    }
    
    public void setValue(String value) {
        if (value == null) {
            throw new TranslatableException("Null value not allowed. Remove the PropValue instead.");
        }
        
        if (!isValidValue(value)) {
            throw new TranslatableException("Value for property named %s is not valid. Check that it matches "
                    + "any pattern defined by the property definition!", this.name);
        }
        
        String newValue = null;
        // For secure values, the mask string leaves newValue null, so nothing is stored and the
        // sheet is not marked dirty. Any other input is encrypted.
        if (isSecure()) {
            if (!SECURE_MASK_VALUE.equals(value)) {
                try {
                    newValue = CryptStringUtil.encrypt(value);
                } 
                catch (Exception e) {
                    throw new TranslatableException("Error encrypting value", e);
                }
            }
        }
        else {
            newValue = value;
        }
        
        if (newValue != null) {
            // Storing and dirtying happen only when the new stored form differs from the raw
            // current one. For secure values, that comparison is between encrypted forms.
            if (!newValue.equals(getRawValue())) {
                setValueProperty(newValue);
                
                if (this.propSheet != null) {
                    this.propSheet.getPersistenceData().setDirty(true);
                }
            }
        }
    }
    
    private void setValueProperty(String newValue) {
        // The limit matches the 4000-character column length. A 4001-character string goes to
        // longValue and value becomes null, while a 4000-character one stays in value. For secure
        // values, the length checked is that of the encrypted text.
        if (newValue.length() > 4000) {
            this.longValue = newValue;
            this.value = null;
        }
        else {
            this.longValue = null;
            this.value = newValue;
        }
    }
    
    public String getLabel() {
        // Uses the same column choice as getValue, but null stays null and nothing is decrypted.
        String result = StringUtils.isEmpty(this.longLabel) ? this.label : this.longLabel;
        
        return result;
    }
    
    public void setLabel(String label) {
        // Null clears both columns; otherwise the same 4000-character split as for values applies.
        // Unlike setValue, the sheet is marked dirty even when the label is unchanged.
        if (label == null) {
            this.longLabel = null;
            this.label = null;
        }
        else {
            if (label.length() > 4000) {
                this.longLabel = label;
                this.label = null;
            }
            else {
                this.label = label;
                this.longLabel = null;
            }
        }
        
        if (this.propSheet != null) {
            this.propSheet.getPersistenceData().setDirty(true);
        }
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
        
        if (this.propSheet != null) {
            this.propSheet.getPersistenceData().setDirty(true);
        }
    }
    
    public Boolean isSecure() {
        // A null flag counts as false. The PropDef's flag is consulted only when the own flag is
        // not true, so a secure PropDef makes the value secure whatever the field holds.
        Boolean result = Boolean.TRUE.equals(this.secure);
        
        if (!result) {
            PropDef propDef = getPropDef();
            if (propDef != null) {
                result = propDef.isSecure();
            }
        }
        
        return result;
    }
    
    public void setSecure(Boolean secure) {
        // Compared against the own field, not isSecure, so a PropDef-driven secure state does not
        // block a change.
        if (!ObjectUtil.isEqual(this.secure, secure)) {
            // The clear value is read before the flag changes so it can be stored again under the
            // new setting.
            String value = getValue();
            
            this.secure = secure;
            
            if (secure) {
                this.setValue(value); // encrypts the value
            }
            else {
                // Turning security off discards the value and stores an empty string instead of
                // the decrypted text.
                this.setValue("");
            }
            
            if (this.propSheet != null) {
                this.propSheet.getPersistenceData().setDirty(true);
            }
        }
    }
    
    public void setPropSheet(PropSheet propSheet) {
        // A value belongs to one sheet for its lifetime, matching the non-updatable join column.
        if (this.propSheet != null) {
            throw new TranslatableException("Cannot set PropSheet when it has already been set.");
        }
        
        // Checked against the new sheet's definition. An empty required value is left to
        // PropSheetDefValidator, which a form may tell to skip a property (a template's "repo").
        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        PropDef propDef = propSheetDef == null ? null : propSheetDef.getPropDef(this.name);
        // getValue is checked, so a secure value is validated in its decrypted form.
        if (propDef != null && !propDef.isValidValue(getValue())) {
            throw new TranslatableException("Value for property named %s is not valid. Check "
                    + "that it matches any pattern defined by the property definition!", this.name);
        }
        
        this.propSheet = propSheet;
        // The new sheet is marked dirty, as with the other changes to a value.
        propSheet.getPersistenceData().setDirty(true);
    }
    
    @Override
    public int compareTo(PropValue other) {
        // Orders by name ignoring case, so "alpha" sorts before "Beta", and names differing only
        // in case compare as 0.
        return this.name.compareToIgnoreCase(other.name);
    }
}
