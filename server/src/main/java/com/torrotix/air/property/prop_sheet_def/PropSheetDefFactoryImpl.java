/*
 * Implements the property sheet definition factory on top of AbstractPropertyFactory. It uses the
 * inherited database session for unversioned definitions and the version-control session for
 * versioned ones. Both creation methods link the new definition and its group in both directions
 * before saving. Lookups delegate to the inherited entity and restore helpers. Only the single
 * lookup by UUID passes its result through the read interceptor registry.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.persistence.AbstractPropertyFactory;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PropSheetDefFactoryImpl 
extends AbstractPropertyFactory<PropSheetDef>
implements PropSheetDefFactory {
    
    @Override 
    public PropSheetDef createPropSheetDef(PropSheetGroup group, String name) {
        PropSheetDef result = new PropSheetDef(name);
        
        // The link is set on both sides so the definition and the group's collection agree before
        // the save.
        if (group != null) {
            result.setPropSheetGroup(group);
            group.addPropSheetDef(result);
        }
        
        getDBSession().save(result);

        return result;
    }
    
    @Override
    public PropSheetDef createVersionedPropSheetDef(String path, PropSheetGroup group, String name) {
        // A versioned group overrides the caller's path: with a group path of /groups/a, the
        // definition path becomes /groups/a/propSheetDefs/{id}.
        if (group != null && group.isVersioned()) {
            path = group.getPersistenceData().getPath() + "/propSheetDefs/{id}";
        }
        
        PropSheetDef result = new PropSheetDef(name);
        
        // The placeholder is filled with the id the new definition generated for itself, so that
        // path ends in its UUID. A caller path without {id} is stored unchanged.
        path = path.replace("{id}",  result.getId().toString());
        
        result.getPersistenceData().setPath(path);
        
        if (group != null) {
            result.setPropSheetGroup(group);
            group.addPropSheetDef(result);
        }
        
        // Saved through the version-control session, whereas createPropSheetDef uses the database
        // session.
        getVCSession().saveOrUpdate(result);
        
        return result;
    }

    @Override
    public PropSheetDef getPropSheetDefForId(UUID id) {
        PropSheetDef result = null;
        
        try {
            // An IllegalArgumentException from the lookup is swallowed, so the method returns null
            // instead of throwing.
            result = getEntityForId(PropSheetDef.class, id, "PropSheetDef");
        }
        catch (IllegalArgumentException e) {}
        
        // Only a found definition is handed to the read interceptors; the batch lookup by ids does
        // not call them.
        if (result != null) {
            interceptRead(result);
        }
        
        return result;
    }
    
    @Override
    public Map<UUID, PropSheetDef> getPropSheetDefsForIds(List<UUID> ids) {
        return getEntitiesForIds(PropSheetDef.class, ids, "PropSheetDef");
    }
    
    @Override
    public PropSheetDef getPropSheetDefForHandle(Handle handle) {
        return restore(handle);
    }
    
    @Override
    public PropSheetDef getPropSheetDefForHandleNoSecurity(Handle handle) {
        // Delegates to the same restore as getPropSheetDefForHandle, so both variants behave
        // identically here.
        return getPropSheetDefForHandle(handle);
    }
    
    @Override
    public Map<Handle, PropSheetDef> restoreWithHandlesIntoMap(Collection<Handle> handles) {
        return restoreWithHandlesIntoMap(handles, true);
    }
    
    @Override
    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean skipVersionCount) {
        return restoreLatestWithPaths(paths, skipVersionCount);
    }
    
    @Override 
    public void copyPropDefsFromAndToPropSheetDef(PropSheetDef copyFrom, PropSheetDef copyTo) {
        // Nothing happens when either side is null or the two definitions are equal.
        if ((copyFrom != null) && (copyTo != null) && (!copyTo.equals(copyFrom))) {
            List<PropDef> propDefList = copyFrom.getPropDefList();

            for (PropDef copyFromPropDef : propDefList) {
                // A same-named definition on the target is removed first, so the copy replaces it
                // rather than sitting beside it. Target definitions with other names are kept.
                PropDef existingPropDef = copyTo.getPropDef(copyFromPropDef.getName());
                if (existingPropDef != null) {
                    copyTo.removePropDef(existingPropDef);
                }

                // Each copy is a new PropDef built for the target sheet from the source one, then
                // added to the target.
                PropDef newPropDef = new PropDef(copyTo, copyFromPropDef);
                
                copyTo.addPropDef(newPropDef);
            }

        }
        
    }

    @Override
    public void deletePropSheetDef(PropSheetDef propSheetDef) {
        // Versioned definitions are only flagged deleted in their persistence data, while others
        // are removed through the database session.
        if (propSheetDef.isVersioned()) {
            propSheetDef.getPersistenceData().setDeleted(true);
        }
        else {
            getDBSession().delete(propSheetDef);
        }
    }

    private void interceptRead(PropSheetDef propSheetDef) {
        InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(propSheetDef);
    }
}
