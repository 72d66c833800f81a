/*
 * Supports plugin tests by locating a built plugin zip, reading its version from the plugin.xml
 * inside it, running one plugin step through the command-line runtime, and checking the lines of
 * the output log. The runner writes the input and environment properties to files, passes their
 * paths with the other locations as CLI options, runs the step, and then echoes the output log to
 * standard out. The lookAhead assertions read a caller's reader forward, so repeated calls on one
 * reader search from where the previous call stopped.
 */
package com.torrotix.airplugins.test;

import com.torrotix.air.plugin_command.cli.PluginCommandRuntimeCli;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TstHelper {
    
    
    public static String getVersionFromPluginZip(File pluginFile) throws Exception {
        String version = null;
        InputStream inStream = null;
        ZipInputStream zipStream = null;
        try {
            inStream = new FileInputStream(pluginFile);
            zipStream = new ZipInputStream(inStream);
            // loop over zipEntries until plugin.xml is found
            ZipEntry entry = null;
            // The empty loop body only advances the stream. When it stops on plugin.xml, the
            // stream is positioned at that entry's data, which is why parse can read straight from
            // zipStream.
            while ((entry = zipStream.getNextEntry()) != null
                    && !entry.getName().equals("plugin.xml")) {
            }
            // A null entry means the archive ended without a plugin.xml.
            if (entry == null) {
                throw new RuntimeException("Could not find plugin.xml in plugin file!");
            }
            DocumentBuilderFactory dbFac = DocumentBuilderFactoryBuilder.newBuilder()
                    .newDocumentBuilderFactory();
            DocumentBuilder db = dbFac.newDocumentBuilder();
            Document doc = db.parse(zipStream);
            NodeList nl = doc.getElementsByTagName("identifier");
            // Exactly one identifier element is required; zero or several are rejected rather than
            // picking one.
            if (nl.getLength() != 1) {
                throw new RuntimeException(
                        "Plugin.xml has more or less than one identifier tag!");
            }
            NamedNodeMap nnm = nl.item(0).getAttributes();
            if (nnm == null) {
                throw new RuntimeException("No attributes on the identifier tag!");
            }
            Node versionNode = nnm.getNamedItem("version");
            if (versionNode == null) {
                throw new RuntimeException("No version attribute on identifier tag!");
            }
            version = versionNode.getNodeValue();
        }
        finally {
            // Close failures are swallowed so they cannot replace an exception thrown from the try
            // block.
            try {
                if (zipStream != null) {
                    zipStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            }
            catch (Exception e) {
            }
        }
        
        return version;
    }
    
    public static File findDevPlugin(File pluginBaseDir, FileFilter filter) throws Exception {
        return findPlugin(pluginBaseDir, filter, "dev");
    }

    public static File findProdPlugin(File pluginBaseDir, FileFilter filter) throws Exception {
        return findPlugin(pluginBaseDir, filter, "prod");
    }
    
    /**
     * Searches the subdirectory named by type under pluginBaseDir and returns the first file the
     * filter accepts. The order of listFiles is not specified, so with several matches the chosen
     * file is not fixed.
     */
    public static File findPlugin(File pluginBaseDir, FileFilter filter, String type) throws Exception {
        File pluginFile = null;
        // find the plugin zip file
        File devPluginDir = new File(pluginBaseDir, type);
        if (!devPluginDir.exists()) {
            throw new RuntimeException("Could not find dev plugin directory "
                    + devPluginDir.getCanonicalPath());
        }
        File[] pluginFileArray = devPluginDir.listFiles(filter);
        if (pluginFileArray.length == 0) {
            throw new RuntimeException("Could not find dev plugin zip in "
                    + devPluginDir.getCanonicalPath());
        }
        pluginFile = new File(devPluginDir, pluginFileArray[0].getName());
        return pluginFile;
    }

    /**
     * Performs the same search as the three-argument form, but in pluginBaseDir itself, with no
     * type subdirectory.
     */
    public static File findPlugin(File pluginBaseDir, FileFilter filter) throws Exception {
        File pluginFile = null;
        // find the plugin zip file
        File devPluginDir = pluginBaseDir;
        if (!devPluginDir.exists()) {
            throw new RuntimeException("Could not find dev plugin directory "
                    + devPluginDir.getCanonicalPath());
        }
        File[] pluginFileArray = devPluginDir.listFiles(filter);
        if (pluginFileArray.length == 0) {
            throw new RuntimeException("Could not find dev plugin zip in "
                    + devPluginDir.getCanonicalPath());
        }
        pluginFile = new File(devPluginDir, pluginFileArray[0].getName());
        return pluginFile;
    }

    public static void lookAheadAssert(String toFind, BufferedReader reader) throws Exception {
        lookAheadAssert(toFind, reader, false);
    }

    /**
     * Reads lines until one matches, leaving the reader just past that line, or exhausted if none
     * matches. Unless useEqualsOnly is set, toFind is tried as a regular expression against the
     * whole line, with exact equality as a fallback. For example, "a(b)" as a pattern only matches
     * "ab", yet still finds a line reading a(b).
     */
    public static void lookAheadAssert(String toFind, BufferedReader reader, boolean useEqualsOnly)
            throws Exception {
        String line = null;
        boolean found = false;
        
        int firstLine = -1;
        int lastLine = -1;
        String previousLine = null;
        
        // Line numbers are only available from a LineNumberReader; for other readers both stay -1
        // and the shorter message is used.
        if (reader instanceof LineNumberReader) {
            firstLine = ((LineNumberReader) reader).getLineNumber();
        }
        
        while (!found && (line = reader.readLine()) != null) {
            if (useEqualsOnly) {
                if (line.equals(toFind)) {
                    found = true;
                }
            }
            else {
                if (line.matches(toFind) || line.equals(toFind)) {
                    found = true;
                }
            }
            // Kept so a failure message can show the last line read, which on failure is the final
            // line of the input.
            previousLine = line;
        }
        
        if (reader instanceof LineNumberReader) {
            lastLine = ((LineNumberReader) reader).getLineNumber();
        }
        
        String msg = "Did not find line matching :" + toFind;
        if (firstLine != -1 || lastLine != -1) {
            msg = String.format("Checked lines %d through %d, last line=\"%s\", did not find line matching : %s", firstLine, lastLine, String.valueOf(previousLine), toFind);
        }
        
        Assert.assertTrue(msg, found);
    }

    public static void lookAheadAssertFalse(String toFind, BufferedReader reader)
            throws Exception {
        lookAheadAssertFalse(toFind, reader, false);
    }

    /**
     * Stops at the first match, so on failure the reader is left just past that line. When the
     * assertion passes, the reader has been read to its end, and later lookAhead calls on it will
     * find nothing.
     */
    public static void lookAheadAssertFalse(String toFind, BufferedReader reader,
            boolean useEqualsOnly) throws Exception {
        String line = null;
        boolean found = false;
        while (!found && (line = reader.readLine()) != null) {
            if (useEqualsOnly) {
                if (line.equals(toFind)) {
                    found = true;
                }
            }
            else {
                if (line.matches(toFind) || line.equals(toFind)) {
                    found = true;
                }
            }
        }
        Assert.assertFalse("Found line matching :" + toFind, found);
    }

    public static void runner(Properties inProps, File inPropsFile, File pluginFile,
            String pluginId, String version, String stepName, File envPropsFile,
            File outPropsFile, File workDir, File outLogFile, File errLogFile, File cacheDir,
            BufferedReader reader) throws Exception {
        runner(inProps, new Properties(), inPropsFile, pluginFile, pluginId, version, stepName, envPropsFile,
                outPropsFile, workDir, outLogFile, errLogFile, cacheDir,
                reader);
    }
    
    /**
     * Order matters here. Both property files must be written before the CLI runs, since it
     * receives only their paths, and the output log is read only after run returns.
     */
    public static void runner(Properties inProps, Properties envProps, File inPropsFile, File pluginFile,
            String pluginId, String version, String stepName, File envPropsFile,
            File outPropsFile, File workDir, File outLogFile, File errLogFile, File cacheDir,
            BufferedReader reader) throws Exception {
        // Sets the ShellHelper instance on every call, before the step runs.
        ShellHelper.setInstance(new ShellHelper(IO.utf8()));
        
        // Properties.store writes escaped key=value lines; passing null omits a comment line, but
        // a timestamp comment line is still written.
        OutputStream out = new FileOutputStream(inPropsFile);
        inProps.store(out, null);
        out.close();
        
        // GROOVY_HOME is always written into the caller's envProps object, overwriting any value
        // it held. The environment value is used when it is non-blank, otherwise
        // /usr/share/groovy.
        if(System.getenv("GROOVY_HOME") != null && !System.getenv("GROOVY_HOME").trim().equals("")) {
            envProps.setProperty("GROOVY_HOME", System.getenv("GROOVY_HOME"));
        }
        else {
            envProps.setProperty("GROOVY_HOME", "/usr/share/groovy");    
        }
        System.out.println(System.getenv("GROOVY_HOME"));
        
        out = new FileOutputStream(envPropsFile);
        envProps.store(out, null);
        out.close();
        
        // Each option flag is followed by its value, and getPath keeps every file path exactly as
        // the caller built it, relative or absolute.
        String[] commandArgs = new String[] { "-z", pluginFile.getPath(), "-p", pluginId, "-v",
                version, "-s", stepName, "-ip", inPropsFile.getPath(), "-ep",
                envPropsFile.getPath(), "-op", outPropsFile.getPath(), "-w", workDir.getPath(),
                "-ol", outLogFile.getPath(), "-el", errLogFile.getPath(), "-c", cacheDir.getPath() };
        PluginCommandRuntimeCli cli = new PluginCommandRuntimeCli(commandArgs);
        cli.run();

        // Echoes the whole output log to standard out after the step finishes, using a new reader
        // that is closed here.
        reader = new BufferedReader(new FileReader(outLogFile));
        String line = null;
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }
        reader.close();
    }
}
