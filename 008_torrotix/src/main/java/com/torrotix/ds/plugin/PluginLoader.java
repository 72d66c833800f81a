package com.torrotix.ds.plugin;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginDependency;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;
import com.torrotix.air.plugin.server.ud.ext.AllowedParentRole;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroupSpecialType;
import com.torrotix.air.plugin.server.xml.UDServerPluginXmlParser;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.Extension;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.xml.PluginUpgradeMarshallEngine;
import com.torrotix.air.plugin_command.validation.PluginUpgradeValidator;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.commons.xml.marshall.MarshallingContext;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.PluginSignatureValidator;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.license.LicenseValidationException;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Helper base class for loading a plugin file
 */
public abstract class PluginLoader<T extends Plugin> {

    /**
     * Result of getLoadType. It decides whether loadPlugin skips the load, creates a plugin,
     * migrates to a new version or only updates metadata.
     */
    public static enum LoadType {
        NEW, NO_CHANGE, API_CHANGE, IMPL_CHANGE
    }

    private static final Logger log = Logger.getLogger(PluginLoader.class);

    public static final String PLUGIN_SERVER_NS = "http://www.torrotix.com/PluginServerXMLSchema_v1";

    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";

	public static final String PLUGIN_INFO_XML = "info.xml";

	public static final String PLUGIN_INFO_RELEASE_VERSION = "release-version";

    public static final String PLUGIN_SIG_FILE = "plugin.sig";

    public static final String PLUGIN_UPGRADE_FILE = "upgrade.xml";

    public static final String DIGEST_ALG = "SHA-256";

    /**
     * Zip entry name prefixes. The trailing slash matches how directory entries are named inside a
     * zip.
     */
    public static final String IMPORTS_ROOT          = "imports/"; 
    public static final String IMPORTS_COMPONENTS          = "imports/components/";
    public static final String IMPORTS_COMPONENTTEMPLATES  = "imports/componenttemplates/";
    public static final String IMPORTS_APPLICATIONS        = "imports/applications/"; 
    public static final String IMPORTS_PROCESSES           = "imports/processes/";
    
    /**
     * The plug-in file.
     */
    protected File pluginFile;

    private final ApplicationFactory applicationFactory =
        FactoryLookup.getApplicationFactory();
    
    private final ResourceFactory resourceFactory =
        FactoryLookup.getResourceFactory();
        
    private final ComponentFactory componentFactory =
        FactoryLookup.getComponentFactory();

    private final ProcessFactory processFactory = 
        FactoryLookup.getProcessFactory();
    
    /**
     * Creates a SHA-256 hash for a given plugin.
     *
     * @return The hex digest.
     * @throws IOException Trouble reading the file.
     */
    protected String getPluginHash()
            throws IOException {
        String result = null;

        try {
            result = getDigestFactory().getHexDigest(pluginFile, DIGEST_ALG);
        }
        catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is not expected in practice.
            throw new TranslatableException("Algorithm %s not found", e, DIGEST_ALG);
        }

        return result;
    }

    /**
     * If the plugin file is signed, makes sure the signature can be validated.
     *
     * @param pluginZip The zipfile being read.
     * @throws IOException
     * @throws LicenseValidationException The signature is not able to be validated.
     * @throws GeneralSecurityException The signature is not able to be validated.
     */
    protected void assertSigned(ZipFile pluginZip)
    throws IOException, LicenseValidationException, GeneralSecurityException {
        PluginSignatureValidator validator = new PluginSignatureValidator(pluginZip);

        // Unsigned archives are accepted. Only a signature that is present must validate.
        if (validator.isSigned()) {
            validator.validateSignature();
        }
    }

    /**
     * Makes sure that the plugin file is not loaded from within the AutomationPlugin directory.  This prevents deleting the
     * plugin when we assert that LoadType.NO_CHANGE means no processing is needed.
     *
     * @throws IOException
     */
    protected void assertValidFileLocation()
    throws IOException {
        // A NO_CHANGE load deletes the staged file. A file sitting directly in the plugin
        // directory would be the installed copy itself, so that delete would remove it.
        if (AutomationPlugin.getPluginDir().equals(pluginFile.getParentFile())) {
            throw new TranslatableException("AutomationPlugin can not be loaded " +
                    "from directly within the AutomationPlugin directory");
        }
    }

    /**
     * Gets an input stream for the plugin XML file.
     *
     * @param zip The zipfile being read.
     * @throws IOException Missing plugin descriptor.
     */
    protected InputStream getPluginStream(ZipFile zip)
            throws IOException {
        // Check for plugin xml file.
        ZipEntry entry = zip.getEntry(PLUGIN_DESCRIPTOR_FILE);
        if (entry == null) {
            throw new TranslatableException("The file %s was not found "
                    + "within the root directory of the zip file.", PLUGIN_DESCRIPTOR_FILE);
        }

        // The stream is returned open. Closing the ZipFile also closes the streams it handed out.
        InputStream stream = zip.getInputStream(entry);
        return stream;
    }
	
	/**
	 * Gets a Document for the plugin info.xml file.
	 *
	 * @param zip The zipfile being read.
	 * @return Document for the plugin info.xml file.
	 * @throws ParserConfigurationException Trouble parsing the XML.
	 * @throws SAXException Trouble parsing the XML.
	 * @throws IOException Trouble parsing the XML.
	 */
	protected Document getPluginInfoDocument(ZipFile zip)
	throws ParserConfigurationException, SAXException, IOException {
		Document doc = null;
		// Check for plugin info.xml file.
		ZipEntry entry = zip.getEntry(PLUGIN_INFO_XML);
		if (entry == null) {
            throw new TranslatableException("The file %s was not found "
                    + "within the root directory of the zip file.", PLUGIN_INFO_XML);
		}

		if (entry != null) {
	        InputStream stream = zip.getInputStream(entry);
	        try {
	        	doc = getPluginDOMFactory().loadDocument(stream);
	        }
	        finally {
	        	// Closed even when parsing fails.
	        	stream.close();
	        }
		}
		return doc;
	}

	/**
	 * Gets the release version from the passed-in document.
	 *
	 * @param pluginInfoDoc XML document, or null.
	 * @return The release version, or null if not found or the document was null.
	 */
	protected String getReleaseVersion(Document pluginInfoDoc) {
		String releaseVersion = null;
		if (pluginInfoDoc != null) {
			Element pluginElement = pluginInfoDoc.getDocumentElement();
			if (pluginElement != null) {
				releaseVersion = getPluginDOMFactory().getFirstChildText(pluginElement, PLUGIN_INFO_RELEASE_VERSION);
			}
		}
		return releaseVersion;
	}

    /**
     * Imports all of the configuration files contained in the imports directory of the plugin archive. If an import fails
     * an exception will be thrown.
     * 
     * @throws IOException
     */
    public void importConfigurationFiles() throws IOException {
        // The staged plugin file is deleted in finally whether or not the imports succeed.
        ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
        try {
            // Check for imports folder in the plugin
            if (pluginZip.getEntry(IMPORTS_ROOT) != null) {
                log.debug("Found imports folder");
                Enumeration<? extends ZipEntry> entries = pluginZip.entries();
                // Loop through the entries of the plugin and call the appropriate load method for each one.
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    
                    // Skip if the entry is a directory or not in the imports directory
                    if (entry.isDirectory() || !entry.getName().startsWith(IMPORTS_ROOT)) {
                        continue;
                    }
                    
                    // Entries are imported in archive order and the first failure stops the loop.
                    // Entries imported before it are not undone here.
                    try {
                        // Make sure the file is a json type
                        if (entry.getName().endsWith(".json")) {
                            String jsonString = getContentsOfZipEntry(pluginZip, entry);
                            JSONObject json = new JSONObject(jsonString);
                            // Every JSON file must carry a string "name". JSONObject.getString
                            // throws otherwise, and that is wrapped below with the entry name.
                            String name = json.getString("name");
                            
                            if (log.isTraceEnabled()) {
                                log.trace("Resulting JSON:\n" + jsonString);
                            }
                            
                            // Application
                            if (entry.getName().startsWith(IMPORTS_APPLICATIONS)) {
                                // Check to see if the application already exists
                                Application application = applicationFactory.getApplicationForName(name);
                                // Assign boolean isUpgrade to whether the application was found (not null)
                                Boolean isUpgrade = application != null;
                                
                                // isUpgrade is true exactly when an application with this name
                                // already exists.
                                ApplicationResource.getInstance().importApplicationFromJSON(json, isUpgrade, 
                                                        ApplicationResource.ComponentUpgradeType.UPGRADE_IF_EXISTS,
                                                        ApplicationResource.ApplicationTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                                        ComponentResource.ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                                        ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS,
                                                        ResourceTemplateResource.ResourceTemplateUpgradeType.UPGRADE_IF_EXISTS);
                            }
                            // Component
                            else if (entry.getName().startsWith(IMPORTS_COMPONENTS)) {
                                // Check to see if the component already exists
                                Component component = componentFactory.getComponentForName(name);
                                // Assign boolean isUpgrade to whether the component was found (not null)
                                Boolean isUpgrade = component != null;
                                
                                ComponentResource.getInstance().importComponentFromJSON(json, isUpgrade,
                                            ComponentResource.ComponentTemplateUpgradeType.UPGRADE_IF_EXISTS,
                                            ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS);
                            }
                            // Component Template
                            else if (entry.getName().startsWith(IMPORTS_COMPONENTTEMPLATES)) {
                                ComponentTemplate componentTemplate = getComponentTemplateFactory().getComponentTemplateForName(name);
                                Boolean isUpgrade = componentTemplate != null;

                                ComponentTemplateResource.getInstance().importTemplateFromJSON(json, isUpgrade, ProcessResource.ProcessUpgradeType.UPGRADE_IF_EXISTS);
                            }
                            // Process
                            else if (entry.getName().startsWith(IMPORTS_PROCESSES)) {
                                SecuredPersistentProcess process = processFactory.getProcess(name);
                                Boolean isUpgrade =  process != null;
                                
                                ProcessResource.getInstance().importProcessFromJSON(json, isUpgrade);
                            }
                            else {
                                log.debug("Directory not recognized, did not import: " + entry.getName());
                            }
                        }
                        else {
                            log.debug("File in imports ignored: " + entry.getName());
                        }
                    }
                    catch (Exception e) {
                        throw new TranslatableException("An error occurred while importing entity from \"%s\".", e,
                                entry.getName());
                    }
                }
            }
        }
        finally {
            IO.close(pluginZip);
            deletePluginFile();
        }
    }

    /**
     * Gets the contents of a zip entry in a string.
     *
     * @param zipFile The zip file.
     * @param zipEntry The zip entry.
     * @return The contents.
     * @throws IOException Trouble reading the file.
     */
    private String getContentsOfZipEntry(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        // importConfigurationFiles skips directory entries before calling, so it never gets this
        // null.
        if (zipEntry.isDirectory()) {
            return null;
        }
        String result = null;

        Reader reader = null;
        try {
            reader = IO.reader(zipFile.getInputStream(zipEntry));
            StringWriter stringWriter = new StringWriter();
            IO.copy(reader, stringWriter);
            result = stringWriter.toString();
        }
        finally {
            IO.close(reader);
        }

        return result;
    }

    /**
     * Reads the plugin XML file.
     *
     * @param xmlStream The input stream from reading the XML.
     * @return The parsed plugin.
     * @throws IOException Trouble reading the file.
     * @throws ParserConfigurationException Trouble parsing the XML.
     * @throws SAXException Trouble parsing the XML.
     */
    protected com.torrotix.air.plugin_command.AutomationPlugin readPlugin(InputStream xmlStream)
            throws IOException, ParserConfigurationException, SAXException {
        com.torrotix.air.plugin_command.AutomationPlugin result = null;

        // Parse the XML to get an Automation Plugin POJO
        UDServerPluginXmlParser parser = getPluginXmlFactory().getParser();
        result = parser.parse(xmlStream);

        return result;
    }

    /**
     * Sets the DB plugin data into a plugin object from a raw plugin.
     *
     * @param plugin The DB-persistable plugin object.
     * @param rawPlugin The raw plugin data.
     * @param hash The plugin hash.
     */
    protected void setPluginMetadata(Plugin plugin,
                                     com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
                                     String hash) {
        plugin.setPluginId(rawPlugin.getId());
        plugin.setName(rawPlugin.getName());
        plugin.setDescription(rawPlugin.getDescription());
        plugin.setPluginHash(hash);
    }

    /**
     * Gets a DOM document (if possible) representation of the upgrade XML.  This can be used to check version compatibilities etc. 
     *
     * @param zip The ZipFile.
     * @return The validated upgrade document, or null if the upgrade file is missing.
     * @throws XPathExpressionException Trouble reading the file.
     * @throws DOMException Trouble reading the file.
     * @throws IOException Trouble reading the file.
     * @throws com.torrotix.air.plugin_command.schema_migration.SchemaValidationException Trouble reading the file.
     */
    public Document getUpgradeDocument(ZipFile zip)
    throws XPathExpressionException, DOMException, IOException, SchemaValidationException {
        Document result = null;
        // Check for plugin upgrade file
        ZipEntry entry = zip.getEntry(PLUGIN_UPGRADE_FILE);
        if (entry != null) {
            InputStream stream = zip.getInputStream(entry);
            PluginUpgradeValidator validator = new PluginUpgradeValidator();

            // The stream is not closed here and is closed along with the zip.
            result = validator.validateAndTransform(stream);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("The file " + PLUGIN_UPGRADE_FILE + " was not found " +
                        "within the root directory of the zip file");
            }
        }

        return result;

    }

    /**
     * Reads the plugin upgrade data from the given upgrade document.
     *
     * @param document The upgrade document
     * @return The parsed upgrade data.
     * @throws IOException Trouble reading the file.
     * @throws XPathExpressionException Trouble reading the file.
     * @throws com.torrotix.air.plugin_command.schema_migration.SchemaValidationException Trouble reading the file.
     */
    public PluginUpgrade readUpgradeData(Document document)
    throws IOException, XPathExpressionException, SchemaValidationException {
        PluginUpgrade result = null;

        MarshallingContext context = new MarshallingContext();

        // The XML has already been validated by the XSL transformation
        Element rootElement = document.getDocumentElement();

        // Unmarshall the plugin upgrade xml
        PluginUpgradeMarshallEngine.getInstance().unmarshall(rootElement, context);

        // The marshall engine leaves the parsed PluginUpgrade in the context.
        result = (PluginUpgrade) context.get();

        return result;
    }

    /**
     * Determines whether or not the upgrade data is valid in conjunction with the raw plugin and an
     * existing (previous) version of the plugin.
     *
     * @param rawPlugin the new version of the plugin
     * @param latestPlugin the current version of the plugin
     * @param upgradeData the upgrade data associated with the new version of the plugin
     * @throws com.torrotix.air.plugin_command.schema_migration.SchemaValidationException
     */
    protected void verifyValidUpgrade(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
                                      Plugin latestPlugin,
                                      PluginUpgrade upgradeData)
    throws SchemaValidationException {
        // Make sure that there are no invalid command name upgrades
        // These are valid if they are a new name or an old name that does
        // not exist in the new plugin version.

        // Get the command names from the new plugin version
        Collection<Command> commands = rawPlugin.getCommands();
        Set<String> commandNames = new HashSet<String>();
        for (Command command : commands) {
            commandNames.add(command.getName());
        }

        // latestPlugin is dereferenced without a null check. The only caller runs on the
        // API_CHANGE path, which is reached only after an older version was found.
        long oldVersion = latestPlugin.getVersion();
        long newVersion = rawPlugin.getVersion();

        // Get the applicable migrations for the old and new version
        List<PluginVersionMigration> migrations = upgradeData
                .getMigrationsForVersions(oldVersion, newVersion);

        // A rename is rejected when its old name is still a command in the new plugin.xml, since
        // both names would then exist. A migration renaming "Deploy" to "Install" throws while the
        // new plugin still defines "Deploy". Renaming to the same name, or from a name the new
        // plugin no longer has, passes.
        for (PluginVersionMigration migration : migrations) {
            for (CommandUpgrade commandUpgrade : migration.getCommandUpgradeList()) {
                String oldName = commandUpgrade.getOldName();
                String newName = commandUpgrade.getName();

                // Make sure this step name change is a valid one
                if (oldName != null && !newName.equals(oldName)
                        && commandNames.contains(oldName)) {
                    throw new TranslatableException("Plugin upgrade is attempting an invalid " +
                            "step name change on step name %s. Please correct your plugin.xml or upgrade.xml " +
                            "and try again.", oldName);
                }
            }
        }
    }

    /**
     * Converts the given String-based PropertyUI type into a proper PropDef type.
     *
     * @param typeString The type string
     * @return The PropDefType
     */
    protected PropDef.PropDefType convertPropType(String typeString) {
        PropDef.PropDefType result = null;

        // Matching ignores case, and any other type string yields null.
        if (typeString.equalsIgnoreCase("textBox")) {
            result = PropDef.PropDefType.TEXT;
        }
        else if (typeString.equalsIgnoreCase("textAreaBox")) {
            result = PropDef.PropDefType.TEXTAREA;
        }
        else if (typeString.equalsIgnoreCase("selectBox")) {
            result = PropDef.PropDefType.SELECT;
        }
        else if (typeString.equalsIgnoreCase("checkBox")) {
            result = PropDef.PropDefType.CHECKBOX;
        }
        else if (typeString.equalsIgnoreCase("secureBox")) {
            result = PropDef.PropDefType.SECURE;
        }

        return result;
    }

    /**
     * Used to verify that a new plugin can be loaded. If the plugin already exists exactly, then
     * the LoadType.NO_CHANGE is returned indicating that no action needs to be taken. When no
     * previous version of the plugin exists, then LoadType.NEW is returned indicating that this
     * is a new plugin and can be loaded into the system. When an older version of a similar plugin
     * is being loaded (the plugin ID is the same, but the version is newer) LoadType.API_CHANGE is
     * returned indicating that the new plugin requires special processing to be loaded atomically.
     * In the case of an API change, the new plugin definition will be used to create a new plugin
     * database entity.
     *
     * Otherwise, if the plugin ID and version are exactly the same as an existing plugin, then
     * LoadType.IMPL_CHANGE is returned, provided the API is unchanged; only the plugin metadata
     * is updated on the previously loaded plugin.
     *
     * @param rawPlugin Used to get the plugin ID and version
     * @param hash to compare with other plugins
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @return The loadtype
     */
    private LoadType getLoadType(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
                                 String hash)
    throws IOException, SAXException, ParserConfigurationException {
        LoadType result;

        String pluginId = rawPlugin.getId();
        Long pluginVersion = rawPlugin.getVersion();

        // Does a plugin with this ID and Version already exist?
        Plugin existingVersionMatch = getPlugin(pluginId, pluginVersion);

        if (existingVersionMatch == null) {
            // No matching Plugin ID and Version, so we do not have this plugin
            Plugin oldVersion = getLatestPluginVersion(pluginId);
            // Reached only when no plugin has this exact id and version. Loading a version at or
            // below the latest installed one throws. With latest 7, loading 5 throws and loading 8
            // gives API_CHANGE.
            if (oldVersion == null) {
                // There is no older version here, so this is brand new
                result = LoadType.NEW;
            }
            else {
                // An older version exists in the system
                if (oldVersion.getPluginVersion() >= pluginVersion) {
                    // downgrading is not supported
                    throw new TranslatableException("Illegal attempt to load an " +
                            "old version of %s (Current loaded version is %s)", pluginId,
                            oldVersion.getPluginVersion());
                }
                else {
                    // An upgrade
                    result = LoadType.API_CHANGE;
                }
            }
        }
        else {
            // We have a previous version of this plugin

            if (existingVersionMatch.getPluginHash().equals(hash) &&
                    existingVersionMatch.pluginFilesExist()) {
                // This is the exact same file we recognize. If the plugin files
                // exist we can skip all other loading steps.
                result = LoadType.NO_CHANGE;
            }
            else {
                // The hash is different or the plugin files are missing. The files
                // must be put in place.  We need to check if the plugin's API has changed.

                String pluginFileName = Plugin.getPluginFileName(pluginId, pluginVersion);
                File pluginFile = new File(Plugin.getPluginDir(), pluginFileName);
                // Fall back to the file name form using ".anthill3." instead of ".air.".
                if (!pluginFile.exists() && pluginId.contains(".air.")) {
                    // Every ".air." in the file name is replaced. This fallback looks in
                    // AutomationPlugin's plugin directory rather than Plugin's.
                    String oldPluginFileName = pluginFileName.replace(".air.", ".anthill3.");
                    pluginFile = new File(AutomationPlugin.getPluginDir(), oldPluginFileName);
                }
                // With no installed file there is no old API to compare against. The load is then
                // treated as an implementation change without any API check.
                if (!pluginFile.exists()) {
                    // There is no plugin file currently so there isn't even an API to compare.
                    result = LoadType.IMPL_CHANGE;
                }
                else {
                    // Compare APIs

                    ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
                    // The installed archive's plugin.xml is parsed only to compare APIs, and the
                    // zip is closed before the comparison.
                    com.torrotix.air.plugin_command.AutomationPlugin oldRawPlugin;
                    try {
                        InputStream xmlStream = getPluginStream(pluginZip);

                        oldRawPlugin = readPlugin(xmlStream);
                    }
                    finally {
                        IO.close(pluginZip);
                    }

                    // Check the API to see what kind of change it is
                    if (oldRawPlugin.apiEquals(rawPlugin)) {
                        // The API of the old plugin matches
                        result = LoadType.IMPL_CHANGE;
                    }
                    else {
                        // The same id and version with a different API is refused. A plugin whose
                        // API changes must raise its version so it goes through the API_CHANGE
                        // path.
                        throw new TranslatableException("An API change was detected without " +
                        		"a corresponding version change while loading a plugin.");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Performs an API upgrade. If step migrations or properties need to be
     * changed, then that action will be performed during this method.
     *
     * @param pluginZip The plugin zip file.
     * @param rawPlugin The parsed XML file into a POJO
     * @param hash The hash of the plugin
     * @return The new plugin.
     * @throws com.torrotix.air.plugin_command.schema_migration.SchemaValidationException
     * @throws XPathExpressionException
     * @throws IOException
     */
    private T upgradePlugin(ZipFile pluginZip,
                                                    com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
                                                    String hash)
            throws XPathExpressionException, IOException, SchemaValidationException {
        String pluginId = rawPlugin.getId();
        // Starts with an empty PluginUpgrade so that, without upgrade.xml, verification and the
        // upgrade processes still receive a non-null object.
        PluginUpgrade upgradeData = new PluginUpgrade();

        // Check for an upgrade file in the plugin
        Document upgradeDocument = getUpgradeDocument(pluginZip);
        if (upgradeDocument != null) {
            // If there is an upgrade file specified use it to read in the data
            upgradeData = readUpgradeData(upgradeDocument);
        }

        // Get the most recent plugin that is being upgraded, if there is one
        Plugin latestPlugin = getLatestPluginVersion(pluginId);

        // Verify that this upgrade can be executed successfully
        verifyValidUpgrade(rawPlugin, latestPlugin, upgradeData);

        // Create the new plugin from the POJO
        T newPlugin = createNewPlugin(rawPlugin, hash);

        // Run the processes specified in the upgrade data
        runUpgradeProcesses(newPlugin, upgradeData);

        return newPlugin;
    }

    /**
     * Creates a new plugin from the raw plugin data, including its resource roles and commands.
     *
     * @param rawPlugin The parsed plugin data.
     * @param hash The hash of the plugin.
     * @return The new plugin.
     * @throws IOException
     * @throws XPathExpressionException
     * @throws com.torrotix.air.plugin_command.schema_migration.SchemaValidationException
     */
    private T createNewPlugin(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin,
                                                      String hash)
            throws IOException, XPathExpressionException, SchemaValidationException {
        // The entity comes from the subclass first. Metadata, resource roles and commands are then
        // applied to it in that order.
        T result = createPlugin(rawPlugin);

        // Set plugin metadata
        setPluginMetadata(result, rawPlugin, hash);

        addOrUpdateResourceRoles(result, rawPlugin);

        // Process commands
        for (Command rawCommand : rawPlugin.getCommands()) {
            createNewCommand(result, rawCommand);
        }

        return result;
    }

    /**
     * Add or update a single resource role for a plugin given a resource role property group. 
     * If a resource role for the given name already exists the existing resource role 
     * is updated.  Otherwise a new one is created.
     *
     * @param resRoleGroup
     * @return resourceRole
     */
    private ResourceRole addOrUpdateResourceRole(UDPluginPropertyGroup resRoleGroup) {

        String roleName = resRoleGroup.getName();
        if (log.isTraceEnabled()) {
            log.trace("Creating role: " + roleName);
        }
        
        // A role with the same name is reused and updated rather than duplicated, regardless of
        // which plugin created it.
        ResourceRole role = resourceFactory.getResourceRoleForName(roleName);
        if (role == null) {
            role = resourceFactory.createResourceRole(roleName);
        }
        if (log.isTraceEnabled()) {
            log.trace("Role object: " + role);
        }

        UDPluginPropertyGroupSpecialType pluginSpecialType = resRoleGroup.getSpecialType();
        ResourceRole.ResourceRoleSpecialType specialType = null;
        if (pluginSpecialType != null) {
            // The plugin-side special type is mapped by constant name, so both enums must share
            // names. A name missing from ResourceRoleSpecialType makes valueOf throw
            // IllegalArgumentException.
            specialType = ResourceRole.ResourceRoleSpecialType.valueOf(pluginSpecialType.toString());
        }
        role.setSpecialType(specialType);

        role.setDefaultNameProperty(resRoleGroup.getDefaultNameProperty());
        // Every role this plugin declares gets its ghosted date reset to 0, including reused ones.
        role.setGhostedDate(0L);
        
        if (log.isTraceEnabled()) {
            log.trace("Set role default name property: " + resRoleGroup.getDefaultNameProperty());
        }
        
        PropSheetDef propSheet = role.getPropSheetDef();
        // Starts as every existing property definition. Each one the plugin still declares is
        // struck from this list, leaving only those dropped by the new version to be removed
        // below.
        List<PropDef> propDefsToDelete = propSheet.getPropDefList();
        
        for (PropertyGroupProperty prop : resRoleGroup.getProperties()) {
            PropDef property = propSheet.getPropDef(prop.getName());
            if (property == null) {
                // The type is applied only when the definition is created. An existing definition
                // keeps its type even if plugin.xml now gives a different one.
                PropDef.PropDefType propType = convertPropType(prop.getPropertyUI()
                        .getType().toString());
                property = propSheet.createPropDef(propType, prop.getName());
            }

            property.setDescription(prop.getPropertyUI().getDescription());
            property.setDefaultValue(prop.getPropertyUI().getDefaultValue());
            property.setLabel(prop.getPropertyUI().getLabel());
            property.setHidden(prop.getPropertyUI().isHidden());
            property.setRequired(prop.isRequired());
            
            // Allowed values are rebuilt from scratch, so values removed from plugin.xml disappear
            // from the definition.
            property.removeAllAllowedValues();
            if (prop.getAllowedValues() != null) {
                for (SelectValue value : prop.getAllowedValues()) {
                    property.addAllowedValue(value.getValue(),
                            value.getLabel());
                }
            }
            propDefsToDelete.remove(property);
        }
        for (PropDef propDef : propDefsToDelete) {
            propSheet.removePropDef(propDef);
        }

        return role;
    }
    
    /**
     * Add or update all resource roles for a plugin given the property groups.
     *
     * @param plugin
     * @param rawPlugin
     */
    private void addOrUpdateResourceRoles(Plugin plugin, com.torrotix.air.plugin_command.AutomationPlugin rawPlugin) {
        Map<String, ResourceRole> roleNameToRole = new HashMap<String, ResourceRole>();
        PluginExtension ext = (PluginExtension) rawPlugin.getExtension();
        
        TxManager txman = UDTxManagerLookup.get();
        Session sess = txman.getSession();
                
        FlushMode mode = sess.getFlushMode();
        try {
        
            // With COMMIT flush mode Hibernate does not auto-flush before queries, so the role
            // lookups below don't write half-built roles. The explicit flush at the end writes
            // them. The previous mode is restored in finally, even on failure.
            sess.setFlushMode(FlushMode.COMMIT);
            
            // Create a mapping of roles to names and add roles to plugin 
            for (PluginPropertyGroup group : ext.getPropertyGroups()) {
                UDPluginPropertyGroup udGroup = (UDPluginPropertyGroup) group;
        
                if (group.getType().equals(PropertyGroupType.ResourceRole)) {
                    ResourceRole role = addOrUpdateResourceRole(udGroup); 
                    // Keyed by role name. If two groups share a name, only the last role is kept
                    // in the map and in the plugin's role list.
                    roleNameToRole.put(role.getName(), role);
                }
            }
            
            // Add the resource roles to the plugin
            if (plugin instanceof AutomationPlugin) {
                List<ResourceRole> resourceRoles = 
                        new ArrayList<ResourceRole>(roleNameToRole.values());
                ((AutomationPlugin) plugin).setResourceRoles(resourceRoles);
            }
            
            // Set the allowed parent roles for each resource role
            for (PluginPropertyGroup group : ext.getPropertyGroups()) {
                UDPluginPropertyGroup udGroup = (UDPluginPropertyGroup) group;
        
                if (group.getType().equals(PropertyGroupType.ResourceRole)) {
                    List<AllowedParentRoleMapping> allowedParentResourceRoles = 
                            new ArrayList<AllowedParentRoleMapping>();
                    ResourceRole role = roleNameToRole.get(udGroup.getName());
                    // Existing parent mappings are cleared so the role ends up with exactly the
                    // set declared in this plugin version.
                    role.clearAllowedParentRoles();
                    Collection<AllowedParentRole> aprs = udGroup.getAllowedParentRoles();
                    for (Iterator<AllowedParentRole> iter = aprs.iterator(); iter.hasNext();) {
                        AllowedParentRole apr = iter.next();
        
                        String allowedParentRoleName = apr.getName();
                        Set<String> folders = apr.getParentFolders();
                        Set<String> allowedNames = apr.getAllowedNames();
        
                        // Parent roles declared in this plugin take precedence. Otherwise an
                        // existing role is looked up by name, and a name found in neither place
                        // aborts the load.
                        ResourceRole parentRole = roleNameToRole.get(allowedParentRoleName);
                        if (parentRole == null) {
                            parentRole = resourceFactory
                                    .getResourceRoleForName(allowedParentRoleName, true);
                        }
                        if (parentRole == null) {
                            throw new TranslatableException(
                                "This plugin includes a reference to a nonexistent resource role: %s",
                                allowedParentRoleName);
                        }
                        // Mappings are the cross product of folders and allowed names, where an
                        // empty or null set contributes a single null. 2 folders and 3 names give
                        // 6 mappings, 2 folders and no names give 2, and neither gives 1 mapping
                        // with both null.
                        if (folders == null || folders.size() == 0) {
                            if (allowedNames == null || allowedNames.size() == 0) {
                                allowedParentResourceRoles.add(new AllowedParentRoleMapping(role,
                                        parentRole, null, null));
                            }
                            else {
                                for (String name : allowedNames) {
                                    allowedParentResourceRoles.add(new AllowedParentRoleMapping(role,
                                            parentRole, null, name));
                                }
                            }
                        }
                        else {
                            for (String folder : folders) {
                                if (allowedNames == null || allowedNames.size() == 0) {
                                    allowedParentResourceRoles.add(new AllowedParentRoleMapping(role,
                                            parentRole, folder, null));
                                }
                                else {
                                    for (String name : allowedNames) {
                                        allowedParentResourceRoles.add(new AllowedParentRoleMapping(role,
                                                parentRole, folder, name));
                                    }
                                }
                            }
                        }
                    }
                    role.setAllowedParentResourceRoles(allowedParentResourceRoles);
                    role.setDefaultChildFolders(udGroup.getDefaultChildFolders());
                    if (log.isTraceEnabled()) {
                        log.trace("Role "+role.getName()+" has allowed parents: "+allowedParentResourceRoles);
                    }
                }
            }
            sess.flush();
        }
        finally {
            sess.setFlushMode(mode);
        }
    }

    /**
     * Loads the plug-in file as a plug-in if possible and installed.  The details of the plugin are persisted and the file is stored in the 
     * file system for later use by the application.
     * 
     * @return The loaded plugin.
     * @throws Exception Trouble loading the plug-in.
     */
    public T loadPlugin() throws Exception {
        LoadType loadType = null;
        // The hash covers the whole staged file and is computed before the archive is opened.
        String hash = getPluginHash();

        ZipFile pluginZip = getFileFactory().createZipFile(pluginFile);
        T result;
        try {
            // Check for signature
            assertSigned(pluginZip);

            // Make sure the plugin is not loaded from within the AutomationPlugin directory
            assertValidFileLocation();

            // Read the plugin definition xml file
            InputStream xmlStream = getPluginStream(pluginZip);
            com.torrotix.air.plugin_command.AutomationPlugin rawPlugin = readPlugin(xmlStream);

            Extension ext = rawPlugin.getExtension();
            if (ext instanceof PluginExtension) {
                PluginExtension plugExt = (PluginExtension) ext;
                Set<PluginDependency> deps = plugExt.getPluginDependencies();
                Set<PluginDependency> missingDeps = new HashSet<PluginDependency>();
                // All dependencies are checked before failing, so the message lists every missing
                // or too-old one. A dependency without a minimum version is satisfied by any
                // installed version.
                for (PluginDependency dep : deps) {
                    String id = dep.getPluginId();
                    Integer minVers = dep.getMinVersion();

                    T curPlug = getPluginFactory().getLatestPluginVersion(id);
                    if (curPlug == null) {
                        missingDeps.add(dep);
                    }
                    else if (minVers != null) {
                        // Compares against the latest installed version only. A minimum of 3 is
                        // met when version 4 is installed and fails when only 2 is.
                        if (curPlug.getPluginVersion() < minVers) {
                            missingDeps.add(dep);
                        }
                    }
                }
                if (missingDeps.size() > 0) {
                    StringBuilder exception = new StringBuilder();
                    boolean first = true;
                    for (PluginDependency dep : missingDeps) {
                        if (first) {
                            first = false;
                            exception.append(
                                TranslateUtil.i18n("Missing plugin dependencies: "));
                        }
                        else {
                            exception.append(", ");
                        }

                        if (dep.getMinVersion() != null) {
                            exception.append(TranslateUtil.i18n("%1 minimum version %2",
                                    dep.getPluginId(), dep.getMinVersion()));
                        }
                        else {
                            exception.append(TranslateUtil.i18n("%1", dep.getPluginId()));
                        }
                    }
                    // Thrown before the load type is computed or any file is copied, so nothing on
                    // disk has changed.
                    throw new RuntimeException(exception.toString());
                }
            }

            // Detect plugin type mismatch
            checkPluginType(rawPlugin);

            // Detect what kind of api change is needed (if needed at all)
            loadType = getLoadType(rawPlugin, hash);

            // Order matters. The dependency, type, load-type and server-version checks all run
            // before the copy below, so a rejected plugin never overwrites the installed file or
            // its hash file.
            enforceRequiredServerVersion(rawPlugin);

            String pluginId = rawPlugin.getId();
            long pluginVersion = rawPlugin.getVersion();
            T existingPlugin = getPlugin(pluginId, pluginVersion);

            // NO_CHANGE skips the copy. For IMPL_CHANGE the target has the same id and version as
            // the installed file, so that file is overwritten in place. The hash file is rewritten
            // next to it.
            if (!loadType.equals(LoadType.NO_CHANGE)) {
                // Copy plugin to plugin directory, potentially overwriting an
                // existing but different plugin with the same ID and version.
                String targetFileName = Plugin.getPluginFileName(pluginId, pluginVersion);
                File targetFile = new File(Plugin.getPluginDir(), targetFileName);

                try  {
                    // Copy the plugin file to its final location.
                    getFileFactory().copyFile(pluginFile, targetFile);
                    // Create a file containing the plugin hash.
                    String loadedHashName = Plugin.getPluginHashName(pluginId, pluginVersion);
                    File finalStepTypeHash = new File(Plugin.getPluginDir(), loadedHashName);
                    getFileFactory().writeTextFile(finalStepTypeHash, hash);
                }
                catch (IOException e) {
                    throw new TranslatableException(
                            "Failed to copy staged plugin file (%s) to its final location (%s)",
                            e, pluginFile, targetFile);
                }
            }

            switch (loadType) {
                case NO_CHANGE:
                    log.debug("Newly loaded plugin " + pluginId + " was identical to the existing plugin. No action needed.");
                    // existingPlugin is non-null for NO_CHANGE and IMPL_CHANGE. getLoadType
                    // returns those only after finding a plugin with this id and version.
                    result = existingPlugin;
                    break;
                case NEW:
                    log.debug("Loading new plugin " + pluginId);
                    result = createNewPlugin(rawPlugin, hash);
                    break;
                case API_CHANGE:
                    log.debug("Performing upgrade and automated migration of plugin " + pluginId);
                    // Must run inside the try, because upgradePlugin reads upgrade.xml from
                    // pluginZip, which the finally closes.
                    result = upgradePlugin(pluginZip, rawPlugin, hash);
                    break;
                case IMPL_CHANGE:
                    log.debug("Updating plugin contents and metadata for an implementation change to " + pluginId + ".");
                    // Only id, name, description and hash are updated. The existing plugin's roles
                    // and commands are left as they are.
                    setPluginMetadata(existingPlugin, rawPlugin, hash);
                    result = existingPlugin;
                    break;
                default:
                    throw new RuntimeException("Invalid load type: " + loadType);
            }

            // update the installed release version unless this is a no-change
            if (!LoadType.NO_CHANGE.equals(loadType)) {
                Document pluginInfoDoc = pluginZip.getEntry(PLUGIN_INFO_XML) != null
                        ? this.getPluginInfoDocument(pluginZip) : null;
                String releaseVersion = getReleaseVersion(pluginInfoDoc);
                result.setReleaseVersion(releaseVersion);
            }
        }
        finally {
            IO.close(pluginZip);
        }    
        // Only a NO_CHANGE load deletes the staged file here. For every other load type the staged
        // file stays in place. importConfigurationFiles later reads that same file and deletes it
        // in its finally block.
        if (LoadType.NO_CHANGE.equals(loadType) || loadType == null) {
            deletePluginFile();
        }
            
        return result;
    }

    /**
     * Deletes the plugin from the temp location
     */
    protected void deletePluginFile() {
        // A file that is already gone is not an error.
        if (!FileUtils.deleteFile(pluginFile) && pluginFile.exists()) {
            log.error("Failed to delete staged plugin file " + pluginFile);
        }
    }

    /**
     * Checks the plugin's required server version.  If the server version is older than
     * the required version, an exception is thrown.
     * 
     * @param rawPlugin - The plugin being checked
     */
    protected void enforceRequiredServerVersion(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin) {
        
        String reqVersion = rawPlugin.getRequiredServerVersion();
        
        if (!StringUtil.isEmpty(reqVersion)) {
            String version = InstalledVersion.getInstance().getVersion();
            // A server reporting version "dev" skips enforcement entirely.
            if (!"dev".equals(version)) {

                String[] reqVersionArr = reqVersion.split("\\.");
                String[] versionArr = version.split("\\.");
                
                // Components are compared left to right and the first differing pair decides.
                // Server 6.2.1 passes a requirement of 6.1.5 at the second component, while 6.0.9
                // fails a requirement of 6.1 there. If all shared components are equal the loop
                // ends and the plugin is accepted, so server 6.1 passes a requirement of 6.1.3.
                for (int i = 0; i < Math.min(versionArr.length, reqVersionArr.length); i++) {

                    Integer currentServerVersion;
                    try {
                        // An unparseable server component disables the check with only a warning.
                        // An unparseable required component, below, is treated as an error in the
                        // plugin.
                        currentServerVersion = Integer.valueOf(versionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        // Unable to determine current version, so don't throw an error
                        log.warn("Loading Plugin " + rawPlugin.getName() 
                                + " - Unable to parse current server version, so unable to enforce plugin's required server version", e);
                        return;
                    }
                    
                    Integer requiredServerVersion;
                    try {
                        requiredServerVersion = Integer.valueOf(reqVersionArr[i]);
                    }
                    catch (NumberFormatException e) {
                        throw new TranslatableException(
                            "Loading Plugin %s - Unable to parse the required server version: %s",
                            e, rawPlugin.getName(), reqVersion);
                    }
                    catch (IndexOutOfBoundsException e) {
                        // server version is too specific to the comparison, return as valid
                        return;
                    }
                    
                    if (currentServerVersion > requiredServerVersion) {
                        // current version is more recent, return as valid
                        return;
                    }
                    
                    if (currentServerVersion < requiredServerVersion) {
                        throw new TranslatableException(
                            "Failed to load plugin \"%s\". It requires %s server version %s " + 
                            "(current version: %s).",
                            rawPlugin.getName(), "TorroTix Deploy", reqVersion, version);
                    }
                        
                }

            }
            else {
                log.warn("Loading Plugin " + rawPlugin.getName() + " - Plugin requires server version " + reqVersion 
                        + "; however, since server is \"dev\", ignoring version enforcement.");
            }
        }
        
    }
    
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }
    
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
    
    private DigestFactory getDigestFactory() {
        return FactoryLookup.getDigestFactory();
    }

    private PluginXmlParserFactory getPluginXmlFactory() {
        return FactoryLookup.getPluginXmlParserFactory();
    }
    
    private PluginDOMFactory getPluginDOMFactory() {
        return FactoryLookup.getPluginDOMFactory();
    }

    public abstract T getPlugin(String pluginId,
                                         Long pluginVersion);

    public abstract T getLatestPluginVersion(String pluginId);

    public abstract void runUpgradeProcesses(Plugin newPlugin,
                                             PluginUpgrade upgradeData);

    public abstract T createPlugin(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin);

    public abstract void createNewCommand(Plugin result,
                                                 Command rawCommand);

    public abstract void checkPluginType(com.torrotix.air.plugin_command.AutomationPlugin rawPlugin);

    public abstract PluginFactory<T> getPluginFactory();
}
