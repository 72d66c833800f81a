/*
 * Extends a property template with three boolean flags, cascaded, user-may-override and
 * save-to-build-config, each serialized to XML under its own element name. Setters mark the object
 * dirty only when a value actually changes. Copying, equality and hashing all cover the three
 * flags together with the inherited state.
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplate;

import org.apache.commons.lang3.builder.EqualsBuilder;

@XMLSerializableElement(name = "property")
public abstract class ProcessLevelPropertyTemplate extends PropertyTemplate {

    private static final long serialVersionUID = 1L;

    // Configuration.
    @XMLBasicElement(name = "cascaded")
    protected boolean cascaded;

    @XMLBasicElement(name = "userMayOverride")
    protected boolean userMayOverride;

    @XMLBasicElement(name = "saveToBuildConfig")
    protected boolean saveToBuildConfig;


    /**
     * Constructor.
     */
    protected ProcessLevelPropertyTemplate() {
    }

    /**
     * Constructor.
     * @param name
     * @param type
     */
    protected ProcessLevelPropertyTemplate(String name, PropertyInterfaceTypeEnum type) {
        super(name, type);
    }

    /**
     * Set the property to be cascaded to child property templates.
     *
     * @param cascaded
     */
    public void setCascaded(boolean cascaded) {
        // Comparing first means that setting the same value again leaves the dirty state
        // untouched. The object is marked dirty before the field is changed.
        if (this.cascaded != cascaded) {
            setDirty();
            this.cascaded = cascaded;
        }
    }

    /**
     * Indicate if the property is to be cascaded to child property templates.
     *
     * @return
     *   True if inheriting property templates are to receive this property's value.
     */
    public boolean isCascaded() {
        return cascaded;
    }

    public void setUserMayOverride(boolean userMayOverride) {
        if (this.userMayOverride != userMayOverride) {
            setDirty();
            this.userMayOverride = userMayOverride;
        }
    }

    public boolean isUserMayOverride() {
        return this.userMayOverride;
    }

    public void setSaveToBuildConfig(boolean saveToBuildConfig) {
        if (this.saveToBuildConfig != saveToBuildConfig) {
            setDirty();
            this.saveToBuildConfig = saveToBuildConfig;
        }
    }

    public boolean isSaveToBuildConfig() {
        return this.saveToBuildConfig;
    }

    /**
     * Copies the inherited attributes first, then the three flags through the setters, so the
     * target is marked dirty for each flag that differs from its current value.
     */
    protected void copyCommonAttributes(ProcessLevelPropertyTemplate prop) {
        super.copyCommonAttributes(prop);
        prop.setCascaded(isCascaded());
        prop.setUserMayOverride(isUserMayOverride());
        prop.setSaveToBuildConfig(isSaveToBuildConfig());
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Each flag adds one of its own pair of values to 61 times the inherited hash h. For
        // example, cascaded true, userMayOverride false and saveToBuildConfig true add 1 + 4 + 6,
        // which gives 61*h + 11.
        hash = 61 * hash
            + ((cascaded) ? 1 : 0)
            + ((userMayOverride) ? 2 : 4)
            + ((saveToBuildConfig) ? 6 : 12);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and non-template objects. Beyond that, equality requires both
        // the inherited equals and all three flags to match.
        if (!(o instanceof ProcessLevelPropertyTemplate)) {
            return false;
        }

        ProcessLevelPropertyTemplate that = (ProcessLevelPropertyTemplate) o;
        EqualsBuilder equals = new EqualsBuilder();
        equals.appendSuper(super.equals(that));
        equals.append(this.cascaded, that.cascaded);
        equals.append(this.userMayOverride, that.userMayOverride);
        equals.append(this.saveToBuildConfig, that.saveToBuildConfig);

        return equals.isEquals();
    }
}
