package com.torrotix.ubuild.domain.xml;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.exception.ProcessResult;
import com.torrotix.ubuild.exception.ProcessResultException;
import com.torrotix.ubuild.exception.Severity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * XMLImportContext is the context used in the import of XML.  It has
 * facilities for persistent lookup and handle management.
 */
public class XMLImportContext {
    /**
     * Keys are handles as read from the file (class plus old id); values are handles of the
     * objects created by this import.
     */
    private HashMap<Handle, Handle> handleMap;
    private HashMap<Handle, Persistent> persistentMap;
    private HashMap<String, PropSheet> propSheetMap;
    private ProcessResultException exception;
    private List<Object> objectList;

    public XMLImportContext() {
        this.handleMap = new HashMap<>();
        this.persistentMap = new HashMap<>();
        this.propSheetMap = new HashMap<>();
        // One exception object collects every result for the whole import; it is never null, so
        // callers must look at its results rather than test for null.
        this.exception = new ProcessResultException();
        this.objectList = new ArrayList<>();
    }

    /**
     * Map a persistent instance to an old id.
     *
     * @param persistent The persistent object to be mapped.
     * @param oldId The old id of the persistent object in the XML file.
     */
    public void mapPersistent(Persistent persistent, Long oldId) {
        // The class comes from the new object, so old and new handles differ only in id, e.g. old
        // id 12 and new id 40 map (C, 12) to (C, 40).
        Handle newHandle = Handle.valueOf(persistent);
        Handle oldHandle = new Handle(newHandle.getTargetClass(), oldId);
        // The overload below writes the handleMap entry again with new Handle(persistent),
        // replacing the one just put.
        mapHandle(oldHandle, newHandle);
        mapPersistent(oldHandle, persistent);
    }

    /**
     * Map a handle to an instance.
     *
     * @param oldHandle The old handle from the XML file.
     * @param newHandle The new handle to be mapped to.
     */
    public void mapHandle(Handle oldHandle, Handle newHandle) {
        handleMap.put(oldHandle, newHandle);
    }

    /**
     * Map a handle to an instance.
     *
     * @param oldHandle The old handle from the XML file.
     * @param persistent The persistent that will be mapped to the handle.
     */
    public void mapPersistent(Handle oldHandle, Persistent persistent) {
        // A later mapping for the same old handle replaces the earlier one in both maps.
        handleMap.put(oldHandle, new Handle(persistent));
        persistentMap.put(oldHandle, persistent);
    }
    
    /**
     * Map a property sheet id to a property sheet.
     * 
     * @param propSheetId The old property sheet id.
     * @param propSheet The new property sheet.
     */
    public void mapPropertySheet(String propSheetId, PropSheet propSheet) {
        // The key is the sheet id as written in the file; a repeated id replaces the earlier
        // sheet.
        propSheetMap.put(propSheetId, propSheet);
    }

    /**
     * Lookup a property sheet.
     * 
     * @param propSheetId The old property sheet id.
     * 
     * @return The new property sheet.
     */
    public PropSheet lookupPropSheet(String propSheetId) {
        // Null when the id was never mapped.
        return propSheetMap.get(propSheetId);
    }

    /**
     * Look up a new handle, given an old handle.
     *
     * @param oldHandle The old handle.
     *
     * @return The new handle to be used in place of the old one.
     */
    public Handle lookupHandle(Handle oldHandle) {
        // Null for a null argument and null for an unmapped handle, so callers cannot tell the two
        // apart.
        Handle handle = null;
        if (oldHandle != null) {
            handle = handleMap.get(oldHandle);
        }
        return handle;
    }

    /**
     * Look up a persistent, given an old handle.
     *
     * @param oldHandle The old handle.
     *
     * @return The new persistent object, or null if not found.
     */
    public Persistent lookupPersistent(Handle oldHandle) {
        Persistent persistent = null;
        if (oldHandle != null) {
            persistent = persistentMap.get(oldHandle);
        }

        return persistent;
    }

    /**
     * Add an imported object to the list of imported objects.
     *
     * @param obj The imported object itself.
     */
    public void addImportedObject(Object obj) {
        // Nulls are kept too; list order is the order in which top-level elements were imported.
        objectList.add(obj);
    }

    /**
     * Get the list of imported objects.
     *
     * @return The imported objects.
     */
    public Object[] getImportedObjects() {
        // A new array on every call; changing it does not change the list.
        return objectList.toArray(new Object[objectList.size()]);
    }

    /**
     * Get any exceptions from the import process.
     * 
     * @return The exceptions.
     */
    public ProcessResultException getResultException() {
        return exception;
    }
    
    /**
     * Add a process result to the import context
     * 
     * @param processResult The result to add.
     */
    public void addProcessResult(ProcessResult processResult) {
        exception.addProcessResult(processResult);
    }

    /**
     * Add a process result to the import context
     * 
     * @param description  Description of the message.
     * @param severity The message severity
     */
    public void addProcessResult(String description, Severity severity) {
        exception.addProcessResult(description, severity);
    }

    /**
     * Add a process result to the import context
     * 
     * @param description  Description of the message.
     * @param severity The message severity
     * @param e The root exception
     */
    public void addProcessResult(String description, Severity severity, Exception e) {
        exception.addProcessResult(description, severity, e);
    }
}
