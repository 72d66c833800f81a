/*
 * Declares the operations for managing property sheet definitions: creating them either plainly or
 * under a version-control path within an optional group, looking them up one at a time or in
 * batches, copying property definitions between sheets, and deleting them. Single lookups go by
 * UUID or by version-control Handle. Batch lookups go by paths, or return maps keyed by id or by
 * Handle.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Handle;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface PropSheetDefFactory {
    public PropSheetDef createPropSheetDef(PropSheetGroup group, String name);
    
    public PropSheetDef createVersionedPropSheetDef(String path, PropSheetGroup group, String name);
    
    public PropSheetDef getPropSheetDefForId(UUID id);
    
    public Map<UUID, PropSheetDef> getPropSheetDefsForIds(List<UUID> ids);
    
    public PropSheetDef getPropSheetDefForHandle(Handle handle);
    
    public PropSheetDef getPropSheetDefForHandleNoSecurity(Handle handle);
    
    public List<PropSheetDef> getPropSheetDefsForPaths(List<String> paths, boolean skipVersionCount);

    public void copyPropDefsFromAndToPropSheetDef(PropSheetDef copyFrom, PropSheetDef copyTo);
    
    public void deletePropSheetDef(PropSheetDef propSheetDef);
    
    public Map<Handle, PropSheetDef> restoreWithHandlesIntoMap(Collection<Handle> handles);
}
