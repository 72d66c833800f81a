package com.torrotix.ubuild.web.clipboard;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of Entries grouped by some string.
 */
public class EntryGroup implements Serializable {

    private static final long serialVersionUID = -6399528208213272616L;
    
    private final String uniqueName;
    private final String displayName;
    /**
     * Kept in insertion order, and entries equal by Entry.equals are never stored twice.
     */
    private final List<Entry> entries;
    
    /**
     * Constructor.
     * @param uniqueName the unique name of this group in the containing Clipboard instance
     * @param displayName the display name of this group in the containing Clipboard instance
     * @throws ClipboardException if anything goes wrong
     */
    EntryGroup(String uniqueName, String displayName) throws ClipboardException {
        entries = new ArrayList<Entry>();
        // Null names are rejected so equals and hashCode, which read uniqueName, never see null.
        if (uniqueName == null) {
            throw new ClipboardException(TranslateMessage.translate("NullUniqueNamePassedException"));
        }
        if (displayName == null) {
            throw new ClipboardException(TranslateMessage.translate("NullDisplayNamePassedException"));
        }
        this.uniqueName = uniqueName;
        this.displayName = displayName;
    }

    /**
     * Add an entry to this group.  Checks to make sure no duplicate entries.
     * @param entry the Entry to add
     */
    public void add(Entry entry) {
        // Make sure no duplicate entries
        if (!entries.contains(entry)) {
            // Of two equal entries, the first is kept along with its display name. The contains
            // check makes each add linear in group size.
            entries.add(entry);
        }
    }

    /**
     * Get the list of Objects in this group.
     * @throws ClipboardException thrown if an Object of this group cannot be retrieved
     */
    public List<Serializable> getObjectList() throws ClipboardException {
        List<Serializable> objectList = new ArrayList<Serializable>();
        
        for (Entry entry : entries) {
            try {
                // Any PersistenceException aborts the whole list wrapped in ClipboardException, so
                // no partial list is returned.
                objectList.add(entry.getObject());
                
            } catch (PersistenceException e) {
                throw new ClipboardException(e);
            }
        }
        
        return objectList;
    }
    
    /**
     * Get the list of Object display names in this group.
     * @return this entry group Object display name list
     */
    public List<String> getObjectDisplayNameList() {
        List<String> objectList = new ArrayList<String>();
        
        for (Entry entry : entries) {
            objectList.add(entry.getDisplayName());
        }
        
        return objectList;
    }
    
    /**
     * Get a String representation of the list of Object display names in this group.
     * @return this entry group Object display names string
     */
    public String getObjectDisplayNameString() {
        String nameString = ""; //$NON-NLS-1$
        for (String name : getObjectDisplayNameList()) {
            nameString += name + ", "; //$NON-NLS-1$
        }
        if (nameString.length() > 0) {
            // Strips the last ", " separator. Names A and B build "A, B, " and return "A, B",
            // while an empty group returns "".
            nameString = nameString.substring(0, nameString.length() - 2);
        }
        return nameString;
    }
    
    @Override
    public synchronized String toString() {
        // The entry count is passed to the translated message as a string.
        return getDisplayName()+" "+TranslateMessage.translate("ItemsNumberOf", entries.size()+""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the display name of this group
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the programmatic name of this group
     */
    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * Indicates whether this group contains entries.
     * @return true if no entries
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * @return the number of Entries in the list
     */
    public int getSize() {
        return entries.size();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EntryGroup)) {
            return false;
        }
        EntryGroup objEntryGroup = (EntryGroup)obj;
        
        // Identity is the unique name only, so groups with the same name but different display
        // names or entries are equal.
        return objEntryGroup.uniqueName.equals(uniqueName);
    }
    
    @Override
    public int hashCode() {
        // Hashes only uniqueName to stay consistent with equals.
        return 13 * uniqueName.hashCode();
    }
}
