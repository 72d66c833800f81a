/*
 * Holds a named build configuration with a description, an active flag, a link to its build
 * profile and a property sheet that lives in the sheet registry and is referenced by UUID. Setters
 * mark the object dirty only when the value actually changes. Every property read and write goes
 * through getPropSheet, which looks the sheet up by id on each call, while the profile is loaded
 * lazily from its handle. Deletion is refused while build requests still use the configuration.
 */
package com.torrotix.ubuild.domain.buildconfiguration;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BuildConfiguration extends AbstractPersistent {
    private static final long serialVersionUID = 1042206635478301655L;
    private static final Logger log = Logger.getLogger(BuildConfiguration.class);

    public static final int MAX_NAME_LENGTH = 255;

    String name = null;
    String description = null;
    /**
     * Transient cache of the profile; after deserialization it is null and is rebuilt from
     * buildProfileHandle on first use.
     */
    transient private BuildProfile buildProfile = null;
    Handle buildProfileHandle = null;
    /**
     * Only the sheet's id is stored; the sheet itself is fetched from the registry on demand.
     */
    UUID propSheetId = null;
    boolean inactive = false;

    public BuildConfiguration(String name,
                              String description,
                              BuildProfile buildProfile,
                              Map<String, String> properties,
                              Map<String, String> secureProperties) {
        super(true);
        setDescription(description);
        this.buildProfileHandle = new Handle(buildProfile);
        this.buildProfile = buildProfile;

        PropSheetFactory factory = PropSheetFactoryRegistry.getFactory();
        // The sheet takes the configuration's name; plain and secure values go in through separate
        // setters so secure ones are marked as secure.
        PropSheet propSheet = factory.createPropSheet(null, name);
        if (properties != null) {
            for (Map.Entry<String, String> propertyEntry : properties.entrySet()) {
                propSheet.setPropValue(propertyEntry.getKey(), propertyEntry.getValue());
            }
        }
        if (secureProperties != null) {
            for (Map.Entry<String, String> propertyEntry : secureProperties.entrySet()) {
                propSheet.setSecurePropValue(propertyEntry.getKey(), propertyEntry.getValue());
            }
        }
        propSheetId = propSheet.getId();

        // setName runs after propSheetId is assigned so it can also rename the sheet; since name
        // is still null here, any non-null name marks the object dirty.
        setName(name);
    }

    protected BuildConfiguration(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // StringUtils.equals treats two nulls as equal, so setting null over null changes nothing
        // and marks nothing dirty.
        if (!StringUtils.equals(name, this.name)) {
            setDirty();
            this.name = name;
            PropSheet propSheet = getPropSheet();
            // When no sheet is found, only the configuration's own name is updated.
            if (propSheet != null) {
                propSheet.setName(name);
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!StringUtils.equals(description, this.description)) {
            setDirty();
            this.description = description;
        }
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        if (this.inactive != inactive) {
            setDirty();
            this.inactive = inactive;
        }
    }

    public BuildProfile getBuildProfile() {
        // Dereferences the handle once and caches the result; with no handle, null is returned.
        if (buildProfile == null && buildProfileHandle != null) {
            buildProfile = (BuildProfile) buildProfileHandle.dereference();
        }

        return buildProfile;
    }

    public Handle getBuildProfileHandle() {
        return buildProfileHandle;
    }

    public PropSheet getPropSheet() {
        return PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetId);
    }

    public String getProperty(String propName) {
        return getPropSheet().getPropValue(propName);
    }

    public String getPropertyLabel(String propName) {
        // The label comes from the template of the profile's workflow, so the property must be
        // defined there.
        return getBuildProfile().getWorkflow().getTemplate().getProperty(propName).getLabel();
    }

    public void setProperty(String propName, String propValue) {
        setProperty(propName, propValue, false);
    }

    /**
     * Property changes go straight to the sheet and do not call setDirty.
     */
    public void setProperty(String propName, String propValue, boolean secure) {
        if (!secure) {
            getPropSheet().setPropValue(propName, propValue);
        }
        else {
            getPropSheet().setSecurePropValue(propName, propValue);
        }
    }

    public void removeProperty(String propName) {
        getPropSheet().removePropValue(getPropSheet().getPropValueObject(propName));
    }

    public Map<String,String> getProperties() {
        return getPropSheet().getPropMap();
    }

    public Map<String, String> getSafeProperties() {
        Map<String, String> result = new HashMap<String, String>();
        // A property whose template marks it as an integration plugin holds a plugin sheet's UUID,
        // and the result shows that sheet's name instead; blank plugin values are left out, and
        // every other property shows its safe value.
        for (PropValue prop : getPropSheet().getPropValueList()) {
            List<ProcessLevelPropertyTemplate> tempProps = getBuildProfile().getWorkflow().
                                                                getAllTemplateProperties();
            ProcessLevelPropertyTemplate tempProp = null;
            for (ProcessLevelPropertyTemplate p : tempProps) {
                if (prop.getName().equals(p.getName())) {
                    tempProp = p;
                    break;
                }
            }
            if (tempProp != null && tempProp.getInterfaceType().isIntegrationPlugin()) {
                String propValue = prop.getValue();
                if (!StringUtils.isBlank(propValue)) {
                    UUID pluginId = UUID.fromString(propValue);
                    PropSheet pluginPropSheet = PropSheetFactoryRegistry.getFactory().
                                                                    getPropSheetForId(pluginId);
                    result.put(prop.getName(), pluginPropSheet.getName());
                }
            }
            else {
                result.put(prop.getName(), prop.getSafeValue());
            }
        }
        return result;
    }

    public boolean isPropSecure(String propName) {
        // Call only for a name that isContainsProperty confirms.
        return getPropSheet().getPropValueObject(propName).isSecure();
    }

    public boolean isContainsProperty(String propName) {
        return getPropSheet().getPropValueObject(propName) != null;
    }

    /**
     * Makes the sheet match the two maps: each plain key is written, each secure key is written
     * only when its value differs, and properties named in neither map are removed.
     */
    public void setProperties(Map<String,String> properties, Map<String,String> secureProperties) {
        PropSheet propSheet = getPropSheet();
        if (properties != null) {
            for (Map.Entry<String, String> e : properties.entrySet()) {
                propSheet.setPropValue(e.getKey(), e.getValue());
            }
        }

        if (secureProperties != null) {
            for (Map.Entry<String, String> e : secureProperties.entrySet()) {
                // Comparing first leaves an unchanged secure value alone; a key already holding s3
                // and sent again as s3 is not rewritten.
                if (!StringUtils.equals(e.getValue(), propSheet.getPropValue(e.getKey()))) {
                    propSheet.setSecurePropValue(e.getKey(), e.getValue());
                }
            }
        }

        // Runs after both write loops, so properties just written are kept; with both maps null,
        // every property is removed.
        for(PropValue propValue : propSheet.getPropValueList()) {
            if ((properties == null || !properties.containsKey(propValue.getName()))
                    && (secureProperties == null || !secureProperties.containsKey(propValue.getName()))) {
                propSheet.removePropValue(propValue);
            }
        }
    }

    /**
     * Wraps the checked persistence error in a runtime one so isDeletable and delete can call this
     * without declaring it.
     */
    private int getBuildCountUsingBuildConfiguration() {
        int requestCount = 0;
        try {
            requestCount = BuildRequestFactory.getInstance().countBuildRequestsForBuildConfiguration(this);
        } catch (PersistenceException pe) {
            throw new PersistenceRuntimeException("Error getting the number of builds using build configuration.", pe);
        }
        return requestCount;
    }

    public boolean isDeletable() {
        return getBuildCountUsingBuildConfiguration() == 0;
    }

    @Override
    public void delete() throws UnableToDeleteException {
        int buildsUsingBuildConfig = getBuildCountUsingBuildConfiguration();
        // The count goes into the message, so the error states how many builds still use the
        // configuration.
        if (buildsUsingBuildConfig > 0) {
            throw new UnableToDeleteException(TranslateMessage.translate(
                    "BuildConfigDeleteException", String.valueOf(buildsUsingBuildConfig)));
        }
        super.delete();
    }

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // Only a profile already loaded into the cache is handed back for committing first; an
        // unloaded profile is not fetched.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(buildProfile);
        return helper.getArray();
    }

}
