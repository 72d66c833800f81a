/*
 * Reads a plug-in zip, records the plug-in version it describes, and puts the zip's files where
 * the server uses them. loadPlugin hashes the zip and parses plugin.xml. It then either returns
 * the version already stored under the same identifier and version, or builds a new Plugin
 * subclass and saves it in the current Hibernate session. A new plug-in gets one property sheet
 * group for all its definitions and one PluginCommand per step-type. After saving, the zip is
 * copied into the plug-in directory and, for dashboard plug-ins, its content/ entries are
 * extracted. The child, children and text helpers accept a missing element, so optional parts of
 * plugin.xml need no null checks.
 */
package com.torrotix.air.plugin.server;

import com.torrotix.air.plugin.server.ext.ubuild.PluginCommandType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.integration.origami.commons.fileutils.digest.DigestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads plug-in zips. A zip holds plugin.xml at its root, the files its commands run (for the
 * agent), optionally translations under locale/ and, for dashboard plug-ins, web content under
 * content/. plugin.xml reads:
 * <pre>
 * &lt;plugin&gt;
 *   &lt;header&gt;
 *     &lt;identifier id="com.example.fs" version="3" name="File System"/&gt;
 *     &lt;description&gt;...&lt;/description&gt;  &lt;tag&gt;Utilities/File System&lt;/tag&gt;
 *     &lt;release-version&gt;3.1&lt;/release-version&gt;          (the version when absent)
 *   &lt;/header&gt;
 *   &lt;repository-properties&gt;, &lt;source-properties&gt;  make a source plug-in
 *   &lt;repository-trigger language="beanshell" description="..."&gt;script&lt;/repository-trigger&gt;
 *   &lt;automation-properties&gt;  makes an automation plug-in; &lt;dashboard-properties&gt; a dashboard one
 *   &lt;step-type name="..." type="SCM_Populate"&gt;       (type only for source commands)
 *     &lt;description/&gt;  &lt;properties&gt;...&lt;/properties&gt;
 *     &lt;post-processing&gt;script&lt;/post-processing&gt;  &lt;validation language="..."&gt;script&lt;/validation&gt;
 *     &lt;command program="..."&gt;&lt;arg value="..."/&gt;...&lt;/command&gt;    (run by the agent)
 *   &lt;/step-type&gt;
 * &lt;/plugin&gt;
 * </pre>
 * A property reads &lt;property name="..." type="text|textarea|select|multiselect|checkbox|secure|propsheetref"
 * label="..." required="true" hidden="false" default="..." prop-sheet-def="repository"&gt; with an
 * optional &lt;description&gt; and &lt;value label="..."&gt;...&lt;/value&gt; elements for the allowed values.
 * The property definitions are named "repository", "source", "automation", "dashboard" and after
 * each command.
 */
public class PluginLoader {
    private static final Logger log = Logger.getLogger(PluginLoader.class);

    private final PluginConfiguration configuration;

    public PluginLoader(PluginConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Stores the plug-in the zip holds and keeps the zip in the plug-in directory. Loading a
     * version that is already loaded returns it; if the zip differs, that is refused unless API
     * changes are ignored, in which case the new zip replaces the old one.
     */
    public Plugin loadPlugin(File pluginFile) throws IOException {
        String hash;
        try {
            // The digest covers the whole zip, not just plugin.xml. It is compared with the stored
            // hash to tell a reload of the same content from different content under the same
            // version.
            hash = DigestUtil.getBase64Digest(pluginFile, "SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers handle a single checked exception type.
            throw new IOException(e);
        }
        Element root;
        ZipFile zip = new ZipFile(pluginFile);
        try {
            ZipEntry entry = zip.getEntry("plugin.xml");
            if (entry == null) {
                throw new IOException("No plugin.xml in " + pluginFile);
            }
            InputStream in = zip.getInputStream(entry);
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // These turn off external general and parameter entities and the loading of an
                // external DTD. Parsing therefore reads only the zip's own plugin.xml.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            }
            catch (Exception e) {
                // setFeature sits inside this try, so an unsupported parser feature is reported as
                // an IOException in the same way as malformed XML.
                throw new IOException("Unable to read plugin.xml of " + pluginFile + ": " + e.getMessage(), e);
            }
            finally {
                in.close();
            }
        }
        finally {
            zip.close();
        }

        // With no header element this returns null, and child(null, ...) also returns null. The
        // missing header is therefore reported by the identifier check below.
        Element header = child(root, "header");
        Element identifier = child(header, "identifier");
        if (identifier == null) {
            throw new IOException("plugin.xml of " + pluginFile + " has no header/identifier.");
        }
        String pluginId = identifier.getAttribute("id");
        Long version;
        try {
            // "3" gives 3. A decimal such as "3.1" or a missing attribute, which DOM returns as an
            // empty string, throws NumberFormatException.
            version = Long.valueOf(identifier.getAttribute("version"));
        }
        catch (NumberFormatException e) {
            throw new IOException("The plugin version must be a whole number: " + identifier.getAttribute("version"));
        }
        String name = identifier.getAttribute("name");
        // This is null when the element is absent. Both stores below then fall back to the plug-in
        // version, so version 3 gives "3".
        String releaseVersion = text(child(header, "release-version"));

        // getCurrentSession needs a session bound to the calling context, so loadPlugin must be
        // called inside the server's Hibernate session handling.
        Session session = configuration.getHibernateUtil().getCurrentSession();
        Plugin existing = (Plugin) session
            .createQuery("from Plugin p where p.pluginId = :pluginId and p.pluginVersion = :version")
            .setParameter("pluginId", pluginId)
            .setParameter("version", version)
            .uniqueResult();
        // With the same hash, the stored version is returned untouched. With a different hash and
        // ignoreAPIChanges set, only the hash, release version and stored zip are replaced.
        // Description, tag, commands and property definitions keep their earlier values.
        if (existing != null) {
            if (!hash.equals(existing.getPluginHash())) {
                if (!configuration.isIgnoreAPIChanges()) {
                    throw new IOException("Version " + version + " of plugin " + name
                            + " is loaded already with other content. Raise its version to load it.");
                }
                log.warn("Replacing the zip of " + existing + " although its content differs.");
                existing.setPluginHash(hash);
                existing.setReleaseVersion(releaseVersion == null ? String.valueOf(version) : releaseVersion);
                store(pluginFile, existing);
            }
            return existing;
        }

        Plugin plugin;
        // The checks run in this order, so a plugin.xml with both source and automation elements
        // becomes a source plug-in.
        if (child(root, "repository-properties") != null || child(root, "source-properties") != null) {
            plugin = new SourcePlugin(pluginId, version, name);
        }
        else if (child(root, "automation-properties") != null) {
            plugin = new AutomationPlugin(pluginId, version, name);
        }
        else if (child(root, "dashboard-properties") != null) {
            plugin = new DashboardPlugin(pluginId, version, name);
        }
        else {
            // If none of the type elements is present, this plain Plugin is stored with
            // discriminator "plugin".
            plugin = new Plugin(pluginId, version, name);
        }
        plugin.setDescription(text(child(header, "description")));
        plugin.setTag(text(child(header, "tag")));
        plugin.setReleaseVersion(releaseVersion == null ? String.valueOf(version) : releaseVersion);
        plugin.setPluginHash(hash);
        // One group per version holds every definition the plug-in makes. Property references are
        // looked up by name within this group, and deletion removes the group's definitions.
        PropSheetGroup group = PropSheetGroupFactoryRegistry.getFactory().createPropSheetGroup();
        plugin.setPropSheetGroup(group);

        if (plugin instanceof SourcePlugin) {
            SourcePlugin sourcePlugin = (SourcePlugin) plugin;
            // The repository definition is created before the source one so that source properties
            // with prop-sheet-def="repository" can find it in the group. A missing element still
            // produces an empty definition.
            PropSheetDef repository = propSheetDef(group, "repository", child(root, "repository-properties"));
            PropSheetDef source = propSheetDef(group, "source", child(root, "source-properties"));
            sourcePlugin.setRepositoryPropSheetDef(repository);
            sourcePlugin.setSourcePropSheetDef(source);
            // Identity comparison finds the first source property that refers to the repository
            // definition. Its name is recorded, and break keeps the first match if several refer
            // to it.
            for (PropDef propDef : source.getPropDefList()) {
                if (propDef.getAllowedPropSheetDef() == repository) {
                    sourcePlugin.setRepositoryPropSheetPropName(propDef.getName());
                    break;
                }
            }
            Element trigger = child(root, "repository-trigger");
            if (trigger != null) {
                sourcePlugin.setRepositoryTrigger(trigger.getAttribute("language"),
                        trigger.getAttribute("description"), text(trigger));
            }
        }
        else if (plugin instanceof AutomationPlugin) {
            ((AutomationPlugin) plugin).setAutomationPropSheetDef(
                    propSheetDef(group, "automation", child(root, "automation-properties")));
        }
        else if (plugin instanceof DashboardPlugin) {
            ((DashboardPlugin) plugin).setDashboardPropSheetDef(
                    propSheetDef(group, "dashboard", child(root, "dashboard-properties")));
        }

        // Numbers step-types in document order. For example, three step-types get 0, 1 and 2.
        int seq = 0;
        for (Element stepType : children(root, "step-type")) {
            String type = stepType.getAttribute("type");
            PluginCommand command = new PluginCommand(plugin, seq++, stepType.getAttribute("name"),
                    type.length() == 0 ? null : PluginCommandType.valueOf(type));
            command.setDescription(text(child(stepType, "description")));
            // Commands are created after the plug-in's own definitions, so their properties can
            // refer to "repository", "source", "automation" or "dashboard" by name.
            command.setPropSheetDef(propSheetDef(group, command.getName(), child(stepType, "properties")));
            command.setPostProcessingScript(text(child(stepType, "post-processing")));
            Element validation = child(stepType, "validation");
            if (validation != null) {
                command.setValidationScript(validation.getAttribute("language"), text(validation));
            }
            plugin.addCommand(command);
        }
        // The cascade on Plugin.commands saves the commands along with the plug-in.
        session.save(plugin);

        store(pluginFile, plugin);
        // For example, content/js/app.js goes to <content dir>/com.example.fs_3/js/app.js. Without
        // a configured content directory, nothing is extracted.
        if (plugin instanceof DashboardPlugin && configuration.getDashboardPluginContentDir() != null) {
            extract(pluginFile, "content/", new File(configuration.getDashboardPluginContentDir(),
                    pluginId + "_" + version), null);
        }
        log.info("Loaded " + plugin);
        return plugin;
    }

    /**
     * Copies the translations of a plug-in zip (locale/<name>.properties or
     * locale/<name>_<locale>.properties) to the directory, as <bundle>.properties or
     * <bundle>_<locale>.properties.
     */
    public void copyAllTranslationFilesToDirectory(File pluginFile, String bundleName, String directory)
    throws IOException {
        // Passing the bundle name makes extract keep only the properties files directly under
        // locale/ and rename them to the bundle.
        extract(pluginFile, "locale/", new File(directory), bundleName);
    }

    private void store(File pluginFile, Plugin plugin) throws IOException {
        File pluginDir = configuration.getPluginDir();
        // Creates the directory on first use. mkdirs failing on a path that is still not a
        // directory stops the load.
        if (!pluginDir.isDirectory() && !pluginDir.mkdirs()) {
            throw new IOException("Unable to create the plugin directory " + pluginDir);
        }
        // For example, plug-in com.example.fs version 3 goes to com.example.fs_3.zip, the name
        // PluginFactory.deletePlugin removes. REPLACE_EXISTING lets a replaced zip overwrite the
        // old copy.
        File target = new File(pluginDir, plugin.getPluginId() + "_" + plugin.getPluginVersion() + ".zip");
        Files.copy(pluginFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the zip's files under the prefix to the directory; with a bundle name, each
     * .properties file is renamed to the bundle with the locale suffix of its name.
     */
    private void extract(File pluginFile, String prefix, File directory, String bundleName) throws IOException {
        ZipFile zip = new ZipFile(pluginFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Skips directory entries and every entry outside the prefix, so only files below
                // content/ or locale/ are written.
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                    continue;
                }
                String path = entry.getName().substring(prefix.length());
                if (bundleName != null) {
                    if (path.contains("/") || !path.endsWith(".properties")) {
                        continue;
                    }
                    // Everything from the first underscore is kept as the locale suffix. With
                    // bundle "Foo", messages_de_DE.properties becomes "Foo_de_DE.properties", and
                    // messages.properties becomes "Foo.properties".
                    String base = path.substring(0, path.length() - ".properties".length());
                    int underscore = base.indexOf('_');
                    path = bundleName + (underscore < 0 ? "" : base.substring(underscore)) + ".properties";
                }
                File target = new File(directory, path);
                // Rejects an entry whose resolved path leaves the target directory, such as
                // content/../x. The appended separator stops a sibling directory that shares the
                // name's prefix from passing.
                if (!target.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    throw new IOException("The plugin file " + entry.getName() + " lies outside its directory.");
                }
                // Creates the parent directories of nested entries. If this fails, the
                // FileOutputStream below throws.
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                try {
                    OutputStream out = new FileOutputStream(target);
                    try {
                        in.transferTo(out);
                    }
                    finally {
                        out.close();
                    }
                }
                finally {
                    in.close();
                }
            }
        }
        finally {
            zip.close();
        }
    }

    private PropSheetDef propSheetDef(PropSheetGroup group, String name, Element properties) {
        // The definition is created even when the properties element is absent. It then has no
        // properties, because children(null, ...) is empty.
        PropSheetDef propSheetDef = PropSheetDefFactoryRegistry.getFactory().createPropSheetDef(group, name);
        for (Element property : children(properties, "property")) {
            // Hyphens and underscores are removed on both sides and case is ignored, so
            // "multi-select" and "MULTISELECT" match the same constant. An unknown or missing type
            // stays TEXT.
            String type = property.getAttribute("type").replace("-", "").replace("_", "");
            PropDef.PropDefType propDefType = PropDef.PropDefType.TEXT;
            for (PropDef.PropDefType candidate : PropDef.PropDefType.values()) {
                if (candidate.name().replace("_", "").equalsIgnoreCase(type)) {
                    propDefType = candidate;
                }
            }
            PropDef propDef = propSheetDef.createPropDef(propDefType, property.getAttribute("name"));
            // The label falls back to the property name.
            propDef.setLabel(property.hasAttribute("label") ? property.getAttribute("label") : property.getAttribute("name"));
            propDef.setDescription(text(child(property, "description")));
            // Only "true", in any case, gives true. A missing attribute reads as an empty string
            // and gives false.
            propDef.setRequired(Boolean.parseBoolean(property.getAttribute("required")));
            propDef.setHidden(Boolean.parseBoolean(property.getAttribute("hidden")));
            if (property.hasAttribute("default")) {
                propDef.setDefaultValue(property.getAttribute("default"));
            }
            // Allowed values are added in document order. Each label falls back to the value's
            // trimmed text.
            for (Element value : children(property, "value")) {
                String text = text(value);
                propDef.addAllowedValue(text, value.hasAttribute("label") ? value.getAttribute("label") : text);
            }
            if (property.hasAttribute("prop-sheet-def")) {
                // Looks up the referenced definition by name in this plug-in's group. The
                // reference only finds a definition created earlier in loadPlugin.
                propDef.setAllowedPropSheetDef(group.getPropSheetDef(property.getAttribute("prop-sheet-def")));
            }
        }
        return propSheetDef;
    }

    /**
     * Looks only at direct children, not deeper descendants, and returns the first match.
     */
    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // A null parent gives an empty list, so optional elements can be passed straight through.
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && name.equals(node.getNodeName())) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private static String text(Element element) {
        // Returns null for a missing element and trimmed text otherwise. Nested elements' text is
        // included, as getTextContent concatenates descendants.
        return element == null ? null : element.getTextContent().trim();
    }
}
