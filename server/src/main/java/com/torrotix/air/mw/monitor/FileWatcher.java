/*
 * Polls a list of files from its own daemon thread and, on each poll, calls every listener for
 * each file that exists. A listener therefore hears about the same file again every interval for
 * as long as it exists. Files and listeners are kept in copy-on-write lists, so other threads can
 * add or remove entries while a poll iterates over a snapshot.
 */
package com.torrotix.air.mw.monitor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Checks a set of files at a fixed interval on a daemon thread and tells every listener about
 * each file that exists.
 */
public class FileWatcher {

    private static final Logger log = Logger.getLogger(FileWatcher.class);

    private final List<File> files = new CopyOnWriteArrayList<File>();
    private final List<FileWatcherListener> listeners = new CopyOnWriteArrayList<FileWatcherListener>();
    private final long interval;

    /**
     * @param interval milliseconds between checks
     */
    public FileWatcher(long interval) {
        // Assigned before the thread starts, so watch sees the value.
        this.interval = interval;
        Thread thread = new Thread("FileWatcher") {
            @Override
            public void run() {
                watch();
            }
        };
        // Daemon, so the watcher never keeps the JVM running; no reference to the thread is kept,
        // so nothing here can interrupt it.
        thread.setDaemon(true);
        thread.start();
    }

    public void addFile(File file) {
        files.add(file);
    }

    public void addFileWatcherListener(FileWatcherListener listener) {
        listeners.add(listener);
    }

    public void removeFileWatcherListener(FileWatcherListener listener) {
        listeners.remove(listener);
    }

    private void watch() {
        try {
            while (true) {
                // Sleeping first means the first check comes one interval after construction. An
                // interval of 0 polls without pause, and a negative one makes sleep throw
                // IllegalArgumentException, which ends the thread.
                Thread.sleep(interval);
                for (File file : files) {
                    if (file.exists()) {
                        for (FileWatcherListener listener : listeners) {
                            try {
                                listener.fileExists(file);
                            }
                            catch (RuntimeException e) {
                                // A failing listener is logged and the remaining listeners still
                                // run; an Error is not caught and ends the thread.
                                log.error("File watcher listener failed for " + file, e);
                            }
                        }
                    }
                }
            }
        }
        catch (InterruptedException e) {
            // exiting
        }
    }
}
