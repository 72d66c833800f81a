package com.torrotix.integration.origami.commons.fileutils.event;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches a {@link File File} and fires {@link FileEvent FileEvents} when activity 
 * is detected on the file.
 * <p>
 * After the object is constructed, this class should not be used directly, but through a thread.
 * This setup allows for a {@link FileObserverThread FileObserverThread} that also implements 
 * sleep interval functionality.
 * <p>
 * Be wary of using this class directly because the sleep interval functionality is encapsulated 
 * in the wrapper thread.  If you would like the threaded implementation with customizable sleep 
 * intervals like in {@link FileObserverThread FileObserverThread}, just create your own wrapper.
 * 
 */
public class FileObserver {
    
    private File observed;
    private boolean isDirectory;
    /**
     * Maps each normalized file name to the Long last-modified time seen when it was last
     * reported. Having an entry means an added event has already fired.
     */
    private Map observedMap;
    private FileFilter filter;
    
    private List listeners;
    
    /** Convenience constructor.
     * 
     */
    public FileObserver(File observed) {
        this(observed, null);
    }

    /**
     * Constructor.
     * 
     * @param observed the {@link File File} to observe.  Can not be null.
     * @param filter the filter used to determine what files will be observed underneath the 
     *               observed file if it is a directory.
     * @throws IllegalArgumentException if the observed file is null
     * @throws IllegalArgumentException if the observed file does not exist
     */
    public FileObserver(File observed, FileFilter filter) {
        observedMap = new HashMap();

        this.observed = observed;
        this.filter = filter;
        
        listeners = new CopyOnWriteArrayList();
        
        if (observed == null) {
            throw new IllegalArgumentException("Observed file can not be null.");
        }
        
        if (!observed.exists()) {
            throw new IllegalArgumentException("Observed file must exist.");
        }
        
        // Fixed at construction. If the path later changes between file and directory, the
        // scanning mode stays the same.
        isDirectory = observed.isDirectory();
    }
    
    /**
     * Run a check on the state of the observed file and fire appropriate events based on 
     * activity detected.
     */
    public void run() {
        // check observed directory files for changes
        if (isDirectory) {
            // build a list of files that should be observed
            List shouldBeObservedFiles = new ArrayList();
            // The directory is listed afresh on every run. Names are normalized so that the same
            // file always maps to one map key.
            Iterator fileItr = FileUtils.getDirectoryFilesAndDirectories(observed);
            while (fileItr.hasNext()) {
                File file = (File) fileItr.next();
                
                boolean addIt = true;
                if (filter != null) {
                    addIt = filter.accept(file);
                }
                
                if (addIt) {
                    shouldBeObservedFiles.add(FileUtils.getNormalizedName(file));
                }
            }
            
            // compare the built list to our list of observed files and figure out what is 
            // missing or different 
            List observedFileList = new ArrayList();
            // The keys are copied first because removeObservedFile changes observedMap, which
            // would break an iterator over its live key set.
            observedFileList.addAll(observedMap.keySet());
            
            // check observed files to determine if they should still be on the list
            Iterator observedFileItr = observedFileList.iterator();
            // All removals fire before any additions, so a renamed file is reported as removed and
            // then added.
            while (observedFileItr.hasNext()) {
                String observedName = (String) observedFileItr.next();
                if (!shouldBeObservedFiles.contains(observedName)) {
                    // name doesn't exist in the newly built file list - remove it
                    File removedFile = new File(observedName);
                    removeObservedFile(removedFile);
                }
            }
            
            // check should be observed files to determine what is missing and what has changed
            Iterator shouldBeObservedItr = shouldBeObservedFiles.iterator();
            while (shouldBeObservedItr.hasNext()) {
                String shouldBeObservedName = (String) shouldBeObservedItr.next();
                
                File shouldBeObservedFile = new File(shouldBeObservedName);
                if (isObserved(shouldBeObservedFile)) {
                    Long lastModified = getLastModified(shouldBeObservedFile);
                    // Only a strictly newer time counts. A file replaced with an equal or older
                    // timestamp fires no modified event.
                    if (shouldBeObservedFile.lastModified() > lastModified.longValue()) {
                        // updated observed file
                        observedFileModified(shouldBeObservedFile);
                    }
                } else {
                    // new file to observe
                    File addFile = new File(shouldBeObservedName);
                    // Every file present on the first run is reported as added, because the map
                    // starts empty.
                    addObservedFile(addFile);
                }
            }
        } else {
            // not a directory - check if it existed last time this was run
            if (observed.exists()) {
                // The first run that finds the file reports it as added, just like a new file.
                if (isObserved(observed)) {
                    Long lastModified = getLastModified(observed);
                    if (observed.lastModified() > lastModified.longValue()) {
                        // updated observed file
                        observedFileModified(observed);
                    }
                } else {
                    addObservedFile(observed);
                }
            } else {// doesn't exist, check if it used to
                // Only a file that was previously reported is removed. A file missing on the first
                // run fires nothing, and if it reappears later it is reported as added.
                if (isObserved(observed)) {
                    removeObservedFile(observed);
                }
            }
        }
    }

    // check if the specified file was in the observed file Map
    private boolean isObserved(File file) {
        String observedName = FileUtils.getNormalizedName(file);
        // Stored values are never null, so a non-null lookup means the name is tracked.
        return (observedMap.get(observedName) != null);
    }
    
    // get value of last modified time stored in observed file map
    private Long getLastModified(File file) {
        String observedName = FileUtils.getNormalizedName(file);
        // Callers check isObserved first. For an untracked name this would return null and
        // unboxing would fail.
        return (Long) observedMap.get(observedName);
    }
    
    private void addObservedFile(File file) {
        String observedName = FileUtils.getNormalizedName(file);
        
        // The time is read here, after the directory listing. A change made between the listing
        // and this read is absorbed and never reported as modified.
        observedMap.put(observedName, new Long(file.lastModified()));
        
        // fire an event that a file was added
        fireFileAddedEvent(file);
    }
    
    private void removeObservedFile(File file) {
        String observedName = FileUtils.getNormalizedName(file);
        
        observedMap.remove(observedName);
        
        // fire an event that a file was removed
        fireFileRemovedEvent(file);
    }
    
    private void observedFileModified(File file) {
        String observedName = FileUtils.getNormalizedName(file);
        
        observedMap.put(observedName, new Long(file.lastModified()));
        
        // fire an event that a file was modified
        fireFileModifiedEvent(file);
    }
    
    public void addFileListener(FileListener listener) {
        // May be called from any thread, including a listener callback; the fire loops iterate a
        // snapshot of this list.
        listeners.add(listener);
    }

    public void removeFileListener(FileListener listener) {
        // Removes only the first equal entry, so a listener added twice keeps getting events until
        // it is removed twice.
        listeners.remove(listener);
    }
    
    private void fireFileAddedEvent(File file) {
        // A single event object is shared by every listener for this change.
        FileEvent event = new FileEvent(file);
        
        Iterator listenerItr = listeners.iterator();
        while (listenerItr.hasNext()) {
            FileListener listener = (FileListener) listenerItr.next();
            listener.fileAdded(event);
        }
    }
    
    private void fireFileModifiedEvent(File file) {
        FileEvent event = new FileEvent(file);

        Iterator listenerItr = listeners.iterator();
        while (listenerItr.hasNext()) {
            FileListener listener = (FileListener) listenerItr.next();
            listener.fileModified(event);
        }
    }

    private void fireFileRemovedEvent(File file) {
        FileEvent event = new FileEvent(file);

        Iterator listenerItr = listeners.iterator();
        while (listenerItr.hasNext()) {
            FileListener listener = (FileListener) listenerItr.next();
            listener.fileRemoved(event);
        }
    }
}
