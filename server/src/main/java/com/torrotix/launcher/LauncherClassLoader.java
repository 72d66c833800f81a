package com.torrotix.launcher;

import java.net.URLClassLoader;

/**
 * Loads a worker's classes from a {@link ClassPathConfig}, after the launcher's own class path.
 */
public class LauncherClassLoader extends URLClassLoader {

    public LauncherClassLoader(ClassPathConfig config) {
        super(config.getURLs(), LauncherClassLoader.class.getClassLoader());
    }
}
