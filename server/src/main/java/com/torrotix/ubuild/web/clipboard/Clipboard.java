package com.torrotix.ubuild.web.clipboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A generic clipboard hashed on group names.
 */
public class Clipboard {
    /**
     * This class does not implement Serializable itself; the groups it holds do.
     */
    private static final long serialVersionUID = 6685163265370727199L;
    
    /**
     * Keyed by group unique name. Hashtable rejects null keys, so a null group name throws
     * NullPointerException on lookup.
     */
    private final Hashtable<String, EntryGroup> contents;

    
    /**
     * Constructor.
     */
    public Clipboard() {
        contents = new Hashtable<>();
    }
    
    /**
     * Get the contents of the Clipboard.
     * @return the contents
     */
    protected Hashtable<String, EntryGroup> getContents() {
        // Returns the live map, not a copy, so changes made through it alter this clipboard.
        return contents;
    }
    
    /**
     * Add an object into the specified group.  Create the group if necessary.
     * If the added object is Persistent, it must not be New.
     * @param groupUniqueName the unique name of the group
     * @param groupDisplayName the display name of the group
     * @param serializable an instance of Object that implements Serializable
     * @param displayName the display name for this Object
     * @throws ClipboardException if anything goes wrong
     */
    public void add(String groupUniqueName, String groupDisplayName, Serializable serializable, 
            String displayName) 
    throws ClipboardException {
        // The group display name is used only when the group is first created. Later adds to an
        // existing group ignore it, and a null display name fails only at creation.
        EntryGroup group = getContents().get(groupUniqueName);
        if (group == null) {
            group = new EntryGroup(groupUniqueName, groupDisplayName);
            getContents().put(groupUniqueName, group);
        }
        // Entry rejects null and unsaved Persistent objects. The group silently drops an entry
        // equal to one it already holds.
        group.add(new Entry(serializable, displayName));
    }
    
    /**
     * Add an object into the specified group.  Create the group if necessary.
     * If the added object is Persistent, it must not be New.
     * @param groupUniqueName the unique name of the group
     * @param serializable an instance of Object that implements Serializable
     * @param displayName the display name for this Object
     * @throws ClipboardException if anything goes wrong
     */
    public void add(String groupUniqueName, Serializable serializable, String displayName) 
    throws ClipboardException {
        // The unique name doubles as the display name for groups created through this overload.
        add(groupUniqueName, groupUniqueName, serializable, displayName);
    }
    
    /**
     * Get the list of Objects stored in the entry for the specified group.
     * If the group does not exist, return an empty List.
     * @param groupName the group name
     * @return the list of Objects (an empty list if the group does not exist)
     * @throws ClipboardException
     */
    public List<Serializable> getObjectList(String groupName) throws ClipboardException {
        // A missing group gives a new empty list. For an existing group, one failed lookup fails
        // the whole call.
        List<Serializable> result = new ArrayList<Serializable>();
        EntryGroup group = getContents().get(groupName);
        if (group != null) {
            result = group.getObjectList();
        }
        return result;
    }
    
    /**
     * Get the list of Object display names stored in the entry for the 
     * specified group.  If the group does not exist, return an empty List.
     * @param groupName the group name
     * @return the list of Object display names (an empty list if the group does not exist)
     */
    public List<String> getObjectDisplayNameList(String groupName) {
        List<String> result = new ArrayList<String>();
        EntryGroup group = getContents().get(groupName);
        if (group != null) {
            result = group.getObjectDisplayNameList();
        }
        return result;
    }
    
    /**
     * Get the list of group names in this Clipboard.
     * @param onlyNonEmpty indicates whether only non-empty groups should be included
     * @return the list of group names
     */
    public List<String> getGroupNames(boolean onlyNonEmpty) {
        // Order follows Hashtable iteration, not insertion order, so callers must not rely on it.
        List<String> groupNames = new ArrayList<String>();
        if (!onlyNonEmpty) {
            groupNames.addAll(getContents().keySet());
        }
        else {
            for (String groupName : getContents().keySet()) {
                if (!getContents().get(groupName).isEmpty()) {
                    groupNames.add(groupName);
                }
            }
        }
        return groupNames;
    }
    
    /**
     * Get the list of groups in this Clipboard.
     * @param onlyNonEmpty indicates whether only non-empty groups should be included
     * @return the list of groups
     */
    public List<EntryGroup> getGroups(boolean onlyNonEmpty) {
        List<EntryGroup> groups = new ArrayList<EntryGroup>();
        if (!onlyNonEmpty) {
            groups.addAll(getContents().values());
        }
        else {
            for (EntryGroup group : getContents().values()) {
                if (!group.isEmpty()) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }
    
    /**
     * Get the list of group names in this Clipboard.
     * Use only the group names starting with namePrefix.
     * @param namePrefix the naming prefix to only look at
     * @param onlyNonEmpty indicates whether only non-empty groups should be included
     * @return the list of group names
     */
    public List<String> getGroupNames(String namePrefix, boolean onlyNonEmpty) {
        List<String> groupNames = new ArrayList<String>();
        for (String groupName : getContents().keySet()) {
            // A null prefix throws NullPointerException, and an empty prefix matches every group.
            if (groupName.startsWith(namePrefix)) {
                EntryGroup group = getContents().get(groupName);
                if (!onlyNonEmpty) {
                    groupNames.add(groupName);
                }
                else {
                    if (!group.isEmpty()) {
                        groupNames.add(groupName);
                    }
                }
            }
        }
        return groupNames;
    }
    
    /**
     * Get the list of groups in this Clipboard.
     * Use only the group names starting with namePrefix.
     * @param namePrefix the naming prefix to only look at
     * @param onlyNonEmpty indicates whether only non-empty groups should be included
     * @return the list of groups
     */
    public List<EntryGroup> getGroups(String namePrefix, boolean onlyNonEmpty) {
        List<EntryGroup> groups = new ArrayList<EntryGroup>();
        for (String groupName : getContents().keySet()) {
            if (groupName.startsWith(namePrefix)) {
                EntryGroup group = getContents().get(groupName);
                if (!onlyNonEmpty) {
                    groups.add(group);
                }
                else {
                    if (!group.isEmpty()) {
                        groups.add(group);
                    }
                }
            }
        }
        return groups;
    }
    
    /**
     * Get the specified group.
     * @param name the name of the group to get
     * @return the EntryGroup, or null if it is not present
     */
    public EntryGroup getGroup(String name) {
        // Returns the stored group itself, so its entries are shared with this clipboard.
        return getContents().get(name);
    }


    /**
     * Remove the specified group.
     * @param name the name of the group to remove
     */
    public void removeGroup(String name) {
        // Removing an absent name does nothing.
        getContents().remove(name);
    }
    
    /**
     * Indicates whether this Clipboard has any groups.
     * @return true if empty
     */
    public boolean isEmpty() {
        // True only when no groups exist. A clipboard holding only empty groups is not empty.
        return getContents().isEmpty();
    }
}
