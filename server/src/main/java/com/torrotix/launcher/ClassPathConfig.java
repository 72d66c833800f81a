/*
 * The constructor reads the XML once and turns it into an ordered list of URLs, which getURLs
 * copies into an array. Each child element is trimmed, resolved against the folder of the file and
 * made canonical. It is then either added as it is or expanded into the jars it holds. Any other
 * element name fails the whole construction.
 */
package com.torrotix.launcher;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class path read from an XML file, in order:
 * <pre>
 * &lt;classpath&gt;
 *   &lt;path&gt;conf&lt;/path&gt;   a folder or a jar
 *   &lt;jars&gt;lib&lt;/jars&gt;    every jar in a folder, by name
 * &lt;/classpath&gt;
 * </pre>
 * Relative paths are taken from the folder of the XML file.
 */
public class ClassPathConfig {

    private final List<URL> urls = new ArrayList<URL>();

    public ClassPathConfig(File file) throws IOException {
        // Making the file absolute first ensures that a bare file name still has a parent folder.
        File base = file.getAbsoluteFile().getParentFile();
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        }
        catch (IOException e) {
            // Read errors pass through unchanged, while parser setup and XML syntax errors are
            // wrapped so the message names the file.
            throw e;
        }
        catch (Exception e) {
            throw new IOException("Invalid class path configuration " + file + ": " + e.getMessage(), e);
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Whitespace text and comments between the elements are skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            File path = new File(node.getTextContent().trim());
            if (!path.isAbsolute()) {
                // For example, <jars>lib</jars> in /opt/app/classpath.xml resolves to
                // /opt/app/lib.
                path = new File(base, path.getPath());
            }
            path = path.getCanonicalFile();
            if ("path".equals(node.getNodeName())) {
                // The entry is added without checking that it exists.
                urls.add(path.toURI().toURL());
            }
            else if ("jars".equals(node.getNodeName())) {
                // listFiles returns null when the path is not a readable folder.
                File[] jars = path.listFiles();
                if (jars == null) {
                    throw new IOException("Not a folder: " + path);
                }
                // Sorting by path name makes the order of the jars, and so the order of the class
                // path search, independent of the folder listing.
                Arrays.sort(jars);
                for (File jar : jars) {
                    // The suffix test is case-sensitive, and subfolders are not searched.
                    if (jar.getName().endsWith(".jar")) {
                        urls.add(jar.toURI().toURL());
                    }
                }
            }
            else {
                throw new IOException("Unknown element <" + node.getNodeName() + "> in " + file);
            }
        }
    }

    public URL[] getURLs() {
        return urls.toArray(new URL[urls.size()]);
    }
}
