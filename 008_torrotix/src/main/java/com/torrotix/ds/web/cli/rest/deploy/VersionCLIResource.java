/*
 * Exposes REST endpoints for the command line that create, copy, delete, archive and inspect
 * component versions, and manage their statuses, links, properties and artifacts. Most endpoints
 * take a version string and an optional component string and resolve them through JSONResolver.
 * They then pass a VersionParam built from the resolved version's ID to the shared
 * VersionResource, which does the actual work and builds the JSON. The z/OS path reads an uploaded
 * package manifest once, stores it as a Codestation artifact, and records the file metadata it
 * lists. Archiving runs on one static single-thread executor that all instances share, and the
 * caller waits for it to finish.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.cleanup.ArtifactCleanupCLIEvent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.cli.rest.zos.ZOSPackageXmlParser;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.deploy.VersionWithLockParam;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.wadl.annotation.CLIOnly;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.NotDocumented;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityUser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Access to a component's version
 */
@Path("/version")
@Summary("Resources for manipulating component versions.")
public class VersionCLIResource {
    /**
     * Class-wide logger; in the shown code it is used only for the debug message when a version
     * string is not a valid UUID.
     */
    private static final Logger log = Logger.getLogger(VersionCLIResource.class);

    /**
     * Version property that records where a z/OS version's files live; createZOSVersion creates
     * its definition on the component if it does not exist yet.
     */
    private final static String ZOS_REPOSITORY_TYPE_PROP = "ucd.repository.type";
    /**
     * Used both as the default value of the created property definition and as the repository type
     * when the caller gives none.
     */
    private final static String ZOS_REPOSITORY_TYPE_DEFAULT_VALUE = "HFS";
    /**
     * Appended after every manifest line that is read, so the rebuilt manifest has uniform line
     * endings whatever the upload used.
     */
    private final static String ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER = "\n";
    /**
     * Builds the threads for the archive executor with a fixed name and in the factory's DAEMON
     * mode.
     */
    private static final ThreadFactory cleanupThreadFactory = new NamedThreadFactory(
            "CleanupVersionCLI",
            NamedThreadFactory.ThreadMode.DAEMON);
    /**
     * One worker thread shared by every instance, so archive requests run one after another in
     * submission order rather than in parallel.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor(cleanupThreadFactory);

    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on each call; apart from the static executor and templates, instances
     * keep no state between calls.
     */
    public static VersionCLIResource getInstance() {
        return new VersionCLIResource();
    }

    @PUT
    @Path("/deleteVersion")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Delete a version from a component")
    public Response deleteVersion(@Description("Name or ID of the component") @QueryParam("component") ComponentParam compPar,
                                  @Required @Description("Name or ID of the version(s) to be deleted. This option can be repeated to delete multiple versions.") @QueryParam("version") List<String> versionNameOrIdList) throws Exception {
        // Filled in request order; each entry is deleted and reported separately below.
        List<VersionParam> versionsToDelete = new ArrayList<VersionParam>();

        // With a component, each name is resolved through that component first, and a UUID lookup
        // is the fallback. Without one, each string is handed to VersionParam as it is.
        if (compPar != null) {
            Component component = compPar.getValue();

            for (String versionNameOrId : versionNameOrIdList) {
                // A name match on the component wins; the ID fallback below runs only when this
                // returns null.
                Version ver = component.getVersion(versionNameOrId);

                if (ver == null) {
                    // UUID.fromString throws IllegalArgumentException for any string not in UUID
                    // form, such as "1.0". That case is only logged, and ver stays null.
                    try {
                        UUID verUUID = UUID.fromString(versionNameOrId);
                        // The ID lookup goes through the version factory rather than the
                        // component, so it finds the version by its ID alone.
                        ver = getVersionFactory().getVersionForId(verUUID);
                    } catch (IllegalArgumentException e) {
                        if (log.isDebugEnabled()) {
                            log.debug("Could not convert " + versionNameOrId + " to UUID.");
                        }
                    }

                    // Reached when the string is neither a version name on the component nor the
                    // ID of a known version; the whole request fails before anything is deleted.
                    if (ver == null) {
                        throw new TranslatableException("No version with name '%1' found for component '%2'.", versionNameOrId, component.getName());
                    }
                }

                VersionParam verPar = new VersionParam(ver);
                versionsToDelete.add(verPar);
            }
        } else {
            for (String versionNameOrId : versionNameOrIdList) {
                // Resolution is left to VersionParam's string constructor, so an unknown version
                // is reported from there when getValue is called in the delete loop.
                VersionParam verPar = new VersionParam(versionNameOrId);
                versionsToDelete.add(verPar);
            }
        }

        JSONArray versionStatuses = new JSONArray();

        // Deletes in list order. A failure part way through throws out of the loop, so versions
        // after it are not processed and no status array is returned.
        for (VersionParam versionParam : versionsToDelete) {
            // The Version is fetched before the delete call, so the entity is already in hand for
            // the status entry built after the deletion.
            Version version = versionParam.getValue();
            JSONObject deleteCheck = VersionResource.getInstance().deleteVersion(versionParam);

            // Give more info for successfull deletion, versionId currently the only other piece of info
            deleteCheck.put("version", VersionResource.getInstance().toJSON(version));
            // Each status object holds whatever VersionResource.deleteVersion returned, plus the
            // serialized version under "version".
            versionStatuses.put(deleteCheck);
        }
        // Returns 200 with one status object per requested version, in request order.
        return Response.ok().entity(versionStatuses).build();
    }

    @PUT
    @Path("/addStatus")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Add a status to a version")
    public void addVersionStatus(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                                 @Required @Description("Name or ID of the version") @QueryParam("version") String versionString,
                                 @Required @Description("Name of the status to apply") @QueryParam("status") String statusName) throws Exception {
        // Packs the two query strings into the argument form that JSONResolver reads; the
        // component may be null when the version is given by ID.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        // Unlike the other endpoints, this one resolves through getLockedVersion before adding the
        // status.
        Version version = resolver.getLockedVersion();

        // Only the resolved ID is passed on, so VersionWithLockParam can find the version without
        // the component.
        VersionWithLockParam versionParam = new VersionWithLockParam(version.getId().toString());
        VersionResource.getInstance().addStatus(versionParam, statusName);
    }

    @DELETE
    @Path("/status")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Remove a status from a version")
    public void removeVersionStatus(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                                    @Required @Description("Nameor ID of the version") @QueryParam("version") String versionString,
                                    @Required @Description("Name of the status to apply") @QueryParam("status") String statusName) throws Exception {
        // Same resolution as addVersionStatus, but through getVersion, with a plain VersionParam
        // for the removal.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        VersionParam versionParam = new VersionParam(version.getId().toString());
        VersionResource.getInstance().removeStatus(versionParam, statusName);
    }

    public static final JSONObject CREATE_MANY_VERSIONS_JSON_TEMPLATE = new JSONObject();

    static {
        // JSONException is checked, so it is wrapped; if it were thrown here, class initialization
        // would fail and the resource could not load.
        try {
            JSONObject mainObject = new JSONObject();
            mainObject.put("version", "Version name to create");
            mainObject.put("componentName", "Component name. If not specified componentId is required");
            mainObject.put("componentId", "Component identifier. If not specified componentName is required");

            JSONObject linksObject = new JSONObject();
            linksObject.put("name", "Link name");
            linksObject.put("link", "Link url");
            // Links and statuses are arrays of objects, each holding one sample element.
            mainObject.put("links", new JSONArray().put(linksObject));

            JSONObject statusObject = new JSONObject();
            statusObject.put("name", "Status name");
            mainObject.put("status", new JSONArray().put(statusObject));

            JSONArray wrappedArray = new JSONArray().put(mainObject);
            CREATE_MANY_VERSIONS_JSON_TEMPLATE.put("wrappedArray", wrappedArray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @POST
    @Path("/createVersion")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Create a component version")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public JSONObject createVersion(@Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
                                    @Required @Description("Name of the new version") @QueryParam("name") String name,
                                    @Description("Description of the new version") @QueryParam("description") String description,
                                    @Description("Type to use for the new version (incremental or full) - full is the default.") @QueryParam("type") String versionTypeString) throws Exception {
        // componentParam is marked @Required; the name is passed straight to the factory with null
        // as the property map.
        Component component = componentParam.getValue();
        Version version = getVersionFactory().createVersion(component, name, null);
        version.setDescription(description);

        // A null type leaves whatever type createVersion gave the version. Otherwise the string is
        // uppercased, so "incremental" becomes INCREMENTAL; any name that is not a VersionType
        // constant makes valueOf throw IllegalArgumentException.
        if (versionTypeString != null) {
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }

        // Returns both the BASIC and the EXTENDED JSON views of the new version.
        return VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @POST
    @Path("/createManyVersions")
    @Summary("Create multiple component versions")
    @Template("CREATE_MANY_VERSIONS_JSON_TEMPLATE")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public void createManyVersions(String versionList) throws Exception {
        // The request body is raw JSON text, read by this method instead of bound from query
        // parameters.
        JSONArray jsonArray;

        // Try pure JSONArray, if fails, try in wrapped format
        try {
            // A bare array such as [{...}] parses here. A wrapped object fails, so the body is
            // parsed again below as an object and its "wrappedArray" is used. If that also fails,
            // its JSONException is what the caller sees.
            jsonArray = new JSONArray(versionList);
        } catch (Exception e) {
            JSONObject contents = new JSONObject(versionList);
            jsonArray = contents.getJSONArray("wrappedArray");
        }

        // Entries are created one at a time in array order; an exception at entry i stops the
        // loop, and entries after i are not processed.
        int i = 0;
        while(i < jsonArray.length()) {
            JSONObject submittedJson = jsonArray.getJSONObject(i);
            String versionNm = JSONUtilities.getStringFromJsonObject(submittedJson, "version");
            String componentNm = JSONUtilities.getStringFromJsonObject(submittedJson, "componentName");
            String componentId = JSONUtilities.getStringFromJsonObject(submittedJson, "componentId");

            Component component = null;

            // When both fields are present, componentId takes precedence and componentName is
            // ignored.
            if (componentId != null) {
                //If componentId is specified, ignore componentName
                component = getComponentFactory().getComponentForId(JSONUtilities.attemptUUIDConversion(componentId));
            } else {
                component = getComponentFactory().getComponentForName(componentNm);
            }

            // Link names become map keys, so if two links share a name, the later entry's URL
            // replaces the earlier one.
            JSONArray linksJSONArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "links");
            HashMap<String, String> linksMap = new HashMap<String, String>();
            // A missing or empty "links" array leaves the map empty rather than null, so
            // createVersion always receives a map.
            if (linksJSONArray != null && linksJSONArray.length() > 0) {
                int j=0;
                while(j < linksJSONArray.length()) {
                    String name = JSONUtilities.getStringFromJsonObject(linksJSONArray.getJSONObject(j), "name");
                    String link = JSONUtilities.getStringFromJsonObject(linksJSONArray.getJSONObject(j), "link");
                    linksMap.put(name, link);
                    j = j+1;
                }
            }

            // Each status entry contributes only its "name" field, and order and duplicates are
            // kept in the list.
            JSONArray submitJSONArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "status");
            List<String> statusList = new ArrayList<String>();
            if (submitJSONArray != null && submitJSONArray.length() > 0) {
                int j=0;
                while(j < submitJSONArray.length()) {
                    statusList.add(JSONUtilities.getStringFromJsonObject(submitJSONArray.getJSONObject(j), "name"));
                    j = j+1;
                }
            }
            // Unlike createVersion above, this passes the links and statuses with a null property
            // map.
            getVersionFactory().createVersion(component, versionNm, null, linksMap, statusList);
            i = i+1;
        }
    }
    
    @POST
    @Path("/copyVersion")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Copy a component version with all of its properties")
    @Description("Do not use the keywords latest, latestVersion, or newest as the version name.")
    public JSONObject copyVersion(@Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
                                    @Required @Description("Name of the new version") @QueryParam("name") String name,
                                    @Required @Description("Name of the version to copy") @QueryParam("from") String from,
                                    @Description("Description of the new version") @QueryParam("description") String description,
                                    @Description("Type to use for the new version (incremental or full); the default is the default version type for the component") @QueryParam("type") String versionTypeString) throws Exception {
        // The source version is looked up by name on this component only; an ID in "from" is not
        // tried as a fallback.
        Component component = componentParam.getValue();
        
        Version origVersion = component.getVersion(from);
        if (origVersion == null) {
            throw new TranslatableException("No version with name '%1' found for component '%2'.", from, component.getName());
        }
        
        // Starts empty, so a source without a property sheet produces a copy with no property
        // values.
        Map<String,String> props = new HashMap<String, String>(); 
        PropSheet origPS = origVersion.getComponentPropSheet();
        if (origPS != null) {
            // Only the source's direct values are copied, each as its raw value. For example, a
            // source with directly set key=1 yields {key: "1"}, which createVersion applies to the
            // new version.
            List<PropValue> listPV = origPS.getDirectPropValueList();
            for (PropValue pv : listPV) {
                props.put(pv.getName(), pv.getRawValue());
            }
        }
        
        // The description and type are set after creation, the same way as in createVersion.
        Version version = getVersionFactory().createVersion(component, name, props);
        version.setDescription(description);

        // Null keeps the type createVersion assigned; otherwise the name is uppercased and passed
        // to VersionType.valueOf, as in createVersion.
        if (versionTypeString != null) {
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }

        return VersionResource.getInstance().toJSON(version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @POST
    @Path("/createZOSVersion")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Create a version for a z/OS package")
    @Description("This command creates version files based on a packageManifest.xml. No files are uploaded for security reasons.")
    @NotDocumented
    public JSONObject createZOSVersion(@Required @Description("Name or ID of the component.") @QueryParam("component") ComponentParam componentParam,
                                   @Required @Description("Name of the version to be created.") @QueryParam("version") String versionString,
                                   @Description("Type of version e.g. (INCREMENTAL or FULL).") @QueryParam("type") String versionTypeString,
                                   @Description("Type of repository e.g. ('CODESTATION' or 'HFS').") @QueryParam("repositoryType") String repositoryType,
                                   @Required @Description("The Package Manifest file (e.g. packageManifest.xml).") @QueryParam("file") String packageManifest,
                                   InputStream input) throws Exception {
        // Steps in order: create the version, make sure the repository-type property exists and
        // set it, read the uploaded manifest, store it as an artifact, then record the file
        // metadata it lists.
        ZOSPackageXmlParser zosXmlParser = new ZOSPackageXmlParser();
        Component component = componentParam.getValue();
        // Passes an empty map, not null, for the initial property values.
        Version version = getVersionFactory().createVersion(component, versionString, new HashMap());
        if (versionTypeString != null) {
            version.setType(Version.VersionType.valueOf(versionTypeString.toUpperCase()));
        }

        // With no repository type given, the version is marked with the same default as the
        // property definition's default value.
        if (null == repositoryType) {
            repositoryType = ZOS_REPOSITORY_TYPE_DEFAULT_VALUE;
        }
        PropSheet versionProps = version.getComponentPropSheet();

        //check if we have this property defined
        //If not, add it to the version's PropSheetDef.
        if(versionProps.getPropSheetDef().getPropDef(ZOS_REPOSITORY_TYPE_PROP) == null) {
            // The property definition is added while running as the system user. The caller's user
            // is restored in the finally block, so the request thread does not keep system rights
            // even if adding the definition throws.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                PropSheetDef componentVersionPropSheetDef = version.getComponent().getVersionPropSheetDef();
                PropDef newPropDef = new PropDef(componentVersionPropSheetDef, ZOS_REPOSITORY_TYPE_PROP);
                newPropDef.setLabel(ZOS_REPOSITORY_TYPE_PROP);
                newPropDef.setDefaultValue(ZOS_REPOSITORY_TYPE_DEFAULT_VALUE);
                newPropDef.setDescription("Do not modify or delete");
                componentVersionPropSheetDef.addPropDef(newPropDef);
            } finally {
                UserLookup.setUser(currentUser);
            }
        }
        // Set on every call, including when the definition already existed, so the version always
        // records the chosen type.
        versionProps.setPropValue(ZOS_REPOSITORY_TYPE_PROP, repositoryType);

        // Read the manifest, then re-encode it once for Codestation and once for parsing
        BufferedReader pkgManifestBufferedReader = createBufferedReaderForZOS(input);
        StringBuffer pkgManifestStrBuff = new StringBuffer();
        String strTmp="";
        try {
            while ((strTmp=pkgManifestBufferedReader.readLine())!=null) {
                pkgManifestStrBuff.append(strTmp);
                pkgManifestStrBuff.append(ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER);
            }
        } finally {
            // Closing in finally releases the reader even if a read fails; the request stream is
            // fully consumed before any Codestation call.
            pkgManifestBufferedReader.close();
        }
        String pkgManifestString = pkgManifestStrBuff.toString();
        // Fetched once and shared by the artifact step and the metadata step below.
        CodestationService cs = CodestationServiceLookup.get();
        // First copy, encoded for Codestation, becomes the stored manifest artifact. It is a
        // separate stream because the artifact builder reads it to the end.
        InputStream pkgManifestInputStream1047 = createByteArrayInputStreamForZOSWithCsEncoding(pkgManifestString);
        try {

            // The manifest artifact set is built before the metadata is parsed, so the stored
            // manifest goes in ahead of the metadata-only items.
            buildCodestationArtifactSet(version, cs, pkgManifestInputStream1047);
        } finally {
            pkgManifestInputStream1047.close();
        }

        // Second copy of the same text, encoded for file parsing, is given to the XML parser; the
        // returned version JSON is the endpoint's result.
        InputStream pkgManifestInputStreamUtf8 = createByteArrayInputStreamForZOSFileEncoding(pkgManifestString);
        try {
            return parseZosXmlFromInputStream(zosXmlParser, version, cs, pkgManifestInputStreamUtf8);
        } finally {
            pkgManifestInputStreamUtf8.close();
        }
    }

    /**
     * Protected so a subclass can change how the upload is decoded; the shown code only delegates
     * to ZOSComponentVersionsUtils.
     */
    protected BufferedReader createBufferedReaderForZOS(InputStream input) throws UnsupportedEncodingException {
        return ZOSComponentVersionsUtils.createBufferedReaderForZOS(input);
    }

    /**
     * Builds an in-memory stream of the manifest in the encoding used for the Codestation
     * artifact.
     */
    protected ByteArrayInputStream createByteArrayInputStreamForZOSWithCsEncoding(String pkgManifestString) throws UnsupportedEncodingException {
        return ZOSComponentVersionsUtils.createByteArrayInputStreamForZOSwithCsEncoding(pkgManifestString);
    }

    /**
     * Builds an in-memory stream of the manifest in the encoding read by the XML parser.
     */
    protected ByteArrayInputStream createByteArrayInputStreamForZOSFileEncoding(String pkgManifestString) throws UnsupportedEncodingException {
        return ZOSComponentVersionsUtils.createByteArrayInputStreamForZOSFileEncoding(pkgManifestString);
    }

    /**
     * Parses the manifest into a set of FileMetadata and adds each one to a metadata-only builder
     * with null content, so only descriptions are recorded and no file bytes are sent. It commits,
     * then returns the version's JSON.
     */
    protected JSONObject parseZosXmlFromInputStream(ZOSPackageXmlParser zosXmlParser, Version version, CodestationService cs, InputStream pkgManifestInputStreamUtf8) throws IOException, ParserConfigurationException, SAXException, Exception {
        ArtifactSetBuilder metaOnlyBuilder = cs.createMetadataOnlyBuilder(version.getId());
        try {
            Set<FileMetadata> allMetadata = zosXmlParser.parse(pkgManifestInputStreamUtf8);
            for (FileMetadata fileMetadata: allMetadata) {
                metaOnlyBuilder.addItem(fileMetadata, null);
            }
            metaOnlyBuilder.commit();
            return VersionResource.getInstance().toJSON(version);
        } finally {
            // Runs on every exit path, including a parse failure before commit, so the builder is
            // never left open.
            metaOnlyBuilder.abort();
        }
    }

    /**
     * Stores the manifest itself as the one item of a normal artifact set for the version, using
     * metadata that ZOSComponentVersionsUtils builds; abort in finally runs whether or not commit
     * was reached.
     */
    protected void buildCodestationArtifactSet(Version version, CodestationService cs, InputStream pkgManifestInputStream1047) throws IOException {
        ArtifactSetBuilder builder = cs.createBuilder(version.getId());
        FileMetadata packageManifestFileMeta = ZOSComponentVersionsUtils.createFileMetadataForZOS();
        try {
            builder.addItem(packageManifestFileMeta, pkgManifestInputStream1047);
            builder.commit();
        } finally {
            builder.abort();
        }
    }

    @PUT
    @Path("/addLink")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Add a link on a version")
    @Description("This command adds an external link on the specified component version.")
    public void addVersionLink(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                               @Required @Description("Name or ID of the version") @QueryParam("version") String versionString,
                               @Required @Description("Name of the link to add") @QueryParam("linkName") String linkName,
                               @Required @Description("Value of the link to add") @QueryParam("link") String link) throws Exception {
        // Resolves the version the same way as the status endpoints, with the component needed
        // only for a version name.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        VersionParam versionParam = new VersionParam(version.getId().toString());
        // The variable is reused for the link body; the "link" query value is sent under the key
        // "url", so the body is {"name": linkName, "url": link}.
        jsonArgs = new JSONObject();
        jsonArgs.put("name", linkName);
        jsonArgs.put("url", link);
        VersionResource.getInstance().addLink(versionParam, jsonArgs.toString());
    }

    @DELETE
    @Path("/removeLink")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Remove a link from a version")
    public void removeVersionLink(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                                  @Required @Description("Name or ID of the version") @QueryParam("version") String versionString,
                                  @Required @Description("Name of the link to remove") @QueryParam("linkName") String linkName) throws Exception {
        // Resolves the version, then removes the named link through VersionResource using the
        // version's ID.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        VersionParam versionParam = new VersionParam(version.getId().toString());
        VersionResource.getInstance().removeLink(versionParam, linkName);
    }

    @GET
    @Path("/getLinks")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("List links on a version")
    @Description("This command lists all links that are associated with a specified component version.")
    public JSONArray getVersionLinks(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                                     @Required @Description("Name or ID of the version") @QueryParam("version") String versionString) throws Exception {
        // Resolves the version and returns VersionResource's list of its links.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        VersionParam versionParam = new VersionParam(version.getId().toString());
        return VersionResource.getInstance().getLinks(versionParam);
    }

    @GET
    @Path("/versionProperties")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("List the properties on a component version")
    public JSONArray getVersionProperties(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                                          @Required @Description("Name or ID of the version") @QueryParam("version") String versionString) throws Exception {
        // Resolves the version and lists the values on its component property sheet through
        // PropSheetResource.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);

        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        PropSheet versionProps = version.getComponentPropSheet();
        return PropSheetResource.getInstance().getPropValues(versionProps);
    }

    public static final JSONObject SET_VERSION_PROP_JSON_TEMPLATE;

    static {
        try {
            SET_VERSION_PROP_JSON_TEMPLATE = new JSONObject()
                .put("version", "Name or ID of the version")
                .put("component", "Name or ID of the component; this value is required if you specify the version name instead of ID")
                .put("name", "Name of the property to set")
                .put("value", "Value of the property to set (optional)")
                .put("isSecure", "Whether the property is secure; the default is the current state of the property, or false if the property is not yet specified (optional)");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    @PUT
    @Path("/versionProperties")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Set a property on a component version")
    @Template("SET_VERSION_PROP_JSON_TEMPLATE")
    public JSONObject setVersionProperty(String input) throws Exception {
        // Rejects an empty body before parsing; the next check fails the request unless both
        // "name" and "version" are present.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "version");
        String versionString = JSONUtilities.getStringFromJsonObject(inputJson, "version");
        String componentString = JSONUtilities.getStringFromJsonObject(inputJson, "component");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // Only version and component go to the resolver; the property fields are used after the
        // version is found.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();
        
        // A null result is reported as a missing component, the case where a version name cannot
        // be resolved without one.
        if (version == null) {
            throw new RuntimeException("Component is required if version name is given.");
        }
        
        Component component = version.getComponent();
        // Permission check on the owning component, made before any property definition or value
        // is changed.
        component.assertAction("Manage Versions");
        
        // create prop def if it doesn't exist
        PropSheet versionProps = version.getComponentPropSheet();
        // The definition is created when missing, on the component's shared version property sheet
        // definition, the same list getComponentVersionPropDefs returns.
        if (versionProps.getPropSheetDef().getPropDef(propName) == null) {
            
            // don't allow properties to be added if version property schema locking is enabled and the version has been marked as deployed
            boolean propSheetDefUnlocked = versionProps.getPropSheetDefHandle().getVersion().intValue() == -1;
            boolean enforcingDeployedVersionIntegrity = SystemConfiguration.getInstance().isEnforceDeployedVersionIntegrity();
            if (!propSheetDefUnlocked && enforcingDeployedVersionIntegrity) {
                throw new RuntimeException("Property cannot be set because no property with that name exists and "
                        + "new properties cannot be added to a version after the version has been deployed.");
            }
            
            PropSheetDef componentVersionPropSheetDef = version.getComponent().getVersionPropSheetDef();
            PropDef newPropDef = new PropDef(componentVersionPropSheetDef, propName);
            newPropDef.setLabel(propName);
            componentVersionPropSheetDef.addPropDef(newPropDef);
        }
        
        // determine whether property value is secure
        PropValue propValueObject = versionProps.getPropValueObject(propName);
        // Explicit isSecure wins. Otherwise an existing value keeps its current flag, and a new
        // property defaults to false. After this block isSecure is never null, so the unboxing in
        // the if below cannot fail.
        if (isSecure == null) {
            if (propValueObject != null) {
                isSecure = propValueObject.isSecure();
            }
            else {
                isSecure = false;
            }
        }
        
        // if no property value was given, use empty string
        if (propValue == null) {
            propValue = "";
        }
        
        // set property
        if (isSecure) {
            // The secure and plain setters both return the stored value object, which becomes the
            // response.
            propValueObject = versionProps.setSecurePropValue(propName, propValue);
        }
        else {
            propValueObject = versionProps.setPropValue(propName, propValue);
        }
        
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }
    
    @GET
    @Path("/versionPropDefs")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("List the version property definitions for a component")
    @Description("These properties are available to each version of the component.")
    public JSONArray getComponentVersionPropDefs(@Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam) throws Exception {
        // Returns the component's version property definitions as BASIC JSON through a new
        // PropDefResource.
        Component component = componentParam.getValue();

        PropSheetDef psDef = component.getVersionPropSheetDef();
        return new PropDefResource().toJSON(psDef.getPropDefList(), JSONOutputType.BASIC);
    }

    @DELETE
    @Path("/versionPropDefs")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Delete a component version property")
    public void deleteComponentVersionPropDef(@Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
                                              @Required @Description("Name of the property to delete") @QueryParam("name") String propName) throws Exception {
        Component component = componentParam.getValue();
        // Requires the same permission as setting properties, checked before the definition is
        // looked up and removed.
        component.assertAction("Manage Versions");
        PropSheetDef psDef = component.getVersionPropSheetDef();
        PropDef propDef = psDef.getPropDef(propName);
        psDef.removePropDef(propDef);
    }

    @GET
    @Path("/getLink")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get a link on a component version")
    public JSONObject getVersionLink(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                                     @Required @Description("Name or ID of the version") @QueryParam("version") String versionString,
                                     @Required @Description("Name of the link") @QueryParam("linkName") String linkName) throws Exception {
        // Resolves the version, then returns the single named link through VersionResource.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        VersionParam versionParam = new VersionParam(version.getId().toString());
        return VersionResource.getInstance().getLink(versionParam, linkName);
    }
    
    @POST
    @Path("/addFiles")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Upload files to a version")
    @CLIOnly
    public void addVersionFiles(@Description("Name/ID of the component (Only required if not using version ID)") @QueryParam("component") String componentString,
                                @Required @Description("Name/ID of the version") @QueryParam("version") String versionString,
                                @Required @Description("Local base directory for upload. All files inside this will be sent.") @QueryParam("base") String baseDir,
                                @Description("Target path offset (the directory in the version files to which these files should be added)") @QueryParam("offset") String offset,
                                @Description("An include file pattern for selecting files to add (may be repeated)") @QueryParam("include") String includes,
                                @Description("An exclude file pattern for excluding files (may be repeated). Overrides includes.") @QueryParam("exclude") String excludes,
                                @Description("Saves execute bits for files.") @QueryParam("saveExecuteBits") boolean saveExecuteBits,
                                InputStream input) throws Exception {
        throw new UnsupportedOperationException();
    }

    @GET
    @Path("/downloadArtifacts")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Download the artifacts of a component version")
    @Description("This command exports the artifacts of a component version into an archive file.")
    public Response downloadVersionArtifacts(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                                             @Required @Description("Name or ID of the version") @QueryParam("version") String versionString,
                                             @Required @Description("Path to download the artifacts to. You must have permission to create files in this location.") @QueryParam("location") String location,
                                             @Description("Optional path to an individual version artifact to download. If specified, only that file will be downloaded.") @QueryParam("singleFilePath") String singleFilePath,
                                             @Description("Optional character encoding to determine the file names of the artifacts. Defaults to the encoding of the file system.")@QueryParam("encoding") String encoding) throws Exception {

        // Only the version and singleFilePath choose the response; the VersionResource call that
        // is made builds it.
        Response result = null;

        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        // StringUtils.isEmpty is true for both null and "". Either case downloads all artifacts
        // with the given encoding; otherwise only the named file is downloaded.
        if (!StringUtils.isEmpty(singleFilePath)) {
            result = VersionResource.getInstance().downloadVersionArtifact(new VersionParam(version), singleFilePath);
        }
        else {
            result = VersionResource.getInstance().downloadAllVersionArtifacts(new VersionParam(version.getId().toString()), encoding);
        }

        return result;
    }

    @GET
    @Path("/getVersionId")
    @Produces(MediaType.TEXT_PLAIN)
    @Summary("Get a version ID")
    public String getVersionId(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
                               @Required @Description("Name or ID of the version") @QueryParam("version") String versionString) throws Exception {
        // Resolves a name or ID to the version's UUID and returns it as plain text; an ID input
        // comes back as the same UUID.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        UUID id = version.getId();
        return id.toString();
    }

    @GET
    @Path("/listVersionArtifacts")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get the list of artifacts for a version")
    public Response listArtifacts(@Description("Name or ID of the component; this value is required if you specify the version name instead of ID") @QueryParam("component") String componentString,
            @Required @Description("Name or ID of the version") @QueryParam("version") String versionString,
            @Description("Optional path to an individual version artifact to list.") @QueryParam("singleFilePath") String singleFilePath) throws JSONException, IOException, URISyntaxException, ParseException {
        // Resolves the version, then lists its files under the given path as a JSON array in a 200
        // response.
        JSONObject jsonArgs = new JSONObject();
        jsonArgs.put("version", versionString);
        jsonArgs.put("component", componentString);
        JSONResolver resolver = new JSONResolver(jsonArgs);
        Version version = resolver.getVersion();

        // Null becomes "", so VersionResource always receives a non-null path.
        String path = StringUtils.defaultString(singleFilePath);

        VersionParam versionParam = new VersionParam(version);
        JSONArray artifactsJson = VersionResource.getInstance().getVersionFilesUnderPath(versionParam, path);
        return Response.ok().entity(artifactsJson).build();
    }

    @PUT
    @Path("/archiveVersion")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Archive the given versions of a component")
    public Response archiveVersion(@Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam compPar,
                              @Required @Description("Name or ID of the version(s) to be archived. This option can be repeated to archive multiple versions.") @QueryParam("version") List<String> versionNameList,
                              @Description("Archive path. An absolute path which overrides the System's archive path") @QueryParam("path") String path) throws Exception {
        // Versions are gathered in a set; all names must resolve before any archiving starts.
        Set<Version> versions = new HashSet<Version>();

        Component component = compPar.getValue();
        // Permission is checked once, on the component, before any version lookup.
        component.assertAction("Manage Versions");
        for (String versionName : versionNameList) {
            // A name on the component is tried first, then an ID; attemptUUIDConversion returning
            // null means the string was not a UUID, and the ID lookup is skipped.
            Version version = component.getVersion(versionName);

            if (version == null) {
                UUID versionId = JSONUtilities.attemptUUIDConversion(versionName);

                if (versionId != null) {
                    version = getVersionFactory().getVersionForId(versionId);
                }
            }

            // One unknown entry fails the whole request, and nothing is archived.
            if (version == null) {
                throw new TranslatableException("No version with name '%1' found for component '%2'.", versionName, component.getName());
            }

            versions.add(version);
        }

        // Path selection and the current user are read here, on the request thread, and passed
        // into the event that runs on the executor thread.
        ArtifactCleanupCLIEvent artifactCleanupCLIEvent = createArtifactCleanupEvent(path, versions, component);
        // The event goes to the shared single-thread executor, and get blocks until it finishes.
        // Archive requests from all callers therefore run one at a time, and an exception thrown
        // by the event comes back from get as an ExecutionException.
        Future<?> future = executorService.submit(artifactCleanupCLIEvent);

        future.get();
        // After the run, the event holds the archivals it could not complete. Any entry turns the
        // response into a server error whose body is {"failed": [...]}.
        Set<String> failedArchivals = artifactCleanupCLIEvent.getFailedArchivals();
        if (!failedArchivals.isEmpty()) {
            JSONObject result = new JSONObject();
            result.put("failed", new JSONArray(failedArchivals));

            return Response.serverError().entity(result.toString()).build();
        }

        return Response.ok().build();
    }

    /**
     * Protected factory for the archive event, choosing the constructor by whether a path override
     * was given. With path null, the event is built without a path; otherwise the given path is
     * passed in. Both forms carry the component, the versions and the current user.
     */
    protected ArtifactCleanupCLIEvent createArtifactCleanupEvent(String path, Set<Version> versions, Component component) {
        ArtifactCleanupCLIEvent artifactCleanupCLIEvent;
        if (path == null) {
            artifactCleanupCLIEvent = new ArtifactCleanupCLIEvent(component, versions, UserLookup.getUser());
        } else {
            artifactCleanupCLIEvent = new ArtifactCleanupCLIEvent(component, versions, path, UserLookup.getUser());
        }
        return artifactCleanupCLIEvent;
    }

    /**
     * Both factory accessors fetch the current factory from FactoryLookup on every call instead of
     * caching it in a field.
     */
    private VersionFactory getVersionFactory() { return FactoryLookup.getVersionFactory(); }
    private ComponentFactory getComponentFactory() { return FactoryLookup.getComponentFactory(); }
}
