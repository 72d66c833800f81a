package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.File;

/**
 * Provides convenient access to the binaries in the
 * Java distribution.
 */
@BridgeMethodsAdded
public class JdkUtil {

    private static JdkUtil jdkUtil = null;

    /**
     * Lazily creates one shared instance; setJavaHome on it changes every later lookup.
     */
    public static JdkUtil getInstance() {
        if (jdkUtil == null) {
            jdkUtil = new JdkUtil();
        }
        return jdkUtil;
    }

    private String javaHome;

    private JdkUtil() {
        javaHome = System.getProperty("java.home");
    }

    /**
     * For testing, set the root/java.home where the JDK resides.
     *
     * @param javaHome - the path.
     */
    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
    }

    /**
     * Query the location of the Java executable in the JDK.
     *
     * @param command - name of the executable.
     * @return String - the absolute path to this executable;
     * or if not found, the result of looking it up in the JRE.
     */
    public String getJdkExecutable(String command) {
        // java.home names the runtime directory. Its parent's bin is tried first, so tools that
        // exist only in an enclosing JDK, such as javac, are found there.
        File executable = findInDir(javaHome + "/../bin", command);
        if (executable != null) {
            return executable.getAbsolutePath();
        }
        else {
            return getJreExecutable(command);
        }
    }

    /**
     * Query the location of the Java executable in the JRE.
     *
     * @param command - name of the executable.
     * @return String - the absolute path to this executable;
     * or if not found, the simple name.
     */
    public String getJreExecutable(String command) {
        File executable = findInDir(javaHome + "/bin", command);
        if (executable != null) {
            return executable.getAbsolutePath();
        }
        else {
            // When nothing is found the bare name is returned, e.g. "javac.exe" on Windows, and
            // the caller must resolve it.
            return addExtension(command);
        }
    }

    /**
     * Returns null if either the directory or the file is missing.
     */
    private static File findInDir(String dirName, String commandName) {
        File dir = new File(dirName);
        File executable = null;
        if (dir.exists()) {
            executable = new File(dir, addExtension(commandName));
            if (!executable.exists()) {
                executable = null;
            }
        }
        return executable;
    }

    private static String addExtension(String command) {
        // Matches "windows" anywhere in os.name, ignoring case.
        return command + ((System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) ? ".exe" : "");
    }
}
