/*
 * Serves the REST endpoints for component versions: filtered listing, JSON views at several levels
 * of detail, browsing and comparing a version's stored files, downloading artifacts, managing
 * statuses and links, checking and carrying out deletion, restoring archived versions, importing
 * versions with their files, and starting upgrades to Codestation storage. Path ids arrive as
 * VersionParam objects whose getValue yields the Version, and JSON is produced through toJSON
 * calls that name JSONOutputType values, with the get*JSON overrides here supplying the basic,
 * export, linked and extended parts. File metadata comes from the VersionArtifactService held in
 * the ServiceRegistry, while file bytes, geo tags and artifact-set deletion go through the
 * CodestationService. Two endpoints step outside the request transaction: restoring artifacts
 * commits and ends it before unpacking and begins a new one afterwards, and deletion queues its
 * file cleanup to run only after commit.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetDiffReport;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.logs.CompositeDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.DiffGenerationException;
import com.torrotix.ds.subsys.deploy.logs.DiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.OrderedLineDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.ResourceTreeDiffGenerator;
import com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationFileHelper;
import com.torrotix.ds.subsys.deploy.repo.vfs.LocalVersionArtifactService;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.deploy.VersionWithLockParam;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Holds no instance fields beyond the static logger, so an object from getInstance behaves the
 * same as one the JAX-RS runtime creates.
 */
@Path("/deploy/version")
public class VersionResource extends AbstractResource<Version> {
    /**
     * Used for debug traces of file-tree metadata and restore paths, and for the error logged when
     * post-commit archiving or deletion of version files fails.
     */
    private static final Logger log = Logger.getLogger(VersionResource.class);
    
    public static VersionResource getInstance() {
        // Returns a new object on every call rather than a shared one; this is safe only because
        // the class keeps no per-instance state.
        return new VersionResource();
    }
    
    private VersionFactory getVersionFactory() {
        // Looked up again on every call, so no factory reference is cached across requests.
        return FactoryLookup.getVersionFactory();
    }
    
    @Override
    protected JSONObject getBasicJSON(Version version) throws Exception {
        // Flat summary of the version. A sizeOnDisk of -1 is what upgradeVersionArtifacts treats
        // as not yet upgraded to Codestation, so clients can see that state here.
        JSONObject result = new JSONObject();
        
        result.put("id", version.getId());
        result.put("name", version.getName());
        result.put("description", version.getDescription());
        result.put("type", version.getType());
        result.put("created", version.getCreatedTime());
        result.put("active", version.isActive());
        result.put("archived", version.isArchived());
        result.put("sizeOnDisk", version.getSizeOnDisk());
        
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(Version version) throws Exception {
        // Same fields as the basic view, except that the name passes through trimToEmpty:
        // surrounding whitespace is removed and a null name becomes an empty string.
        JSONObject result = new JSONObject();
        
        result.put("id", version.getId());
        result.put("name", StringUtils.trimToEmpty(version.getName()));
        result.put("description", version.getDescription());
        result.put("type", version.getType());
        result.put("created", version.getCreatedTime());
        result.put("active", version.isActive());
        result.put("archived", version.isArchived());
        result.put("sizeOnDisk", version.getSizeOnDisk());
        
        return result;
    }
    
    @Override
    protected JSONObject getLinkedJSON(Version version) throws Exception {
        // Adds the related objects: the owning component (basic and security views), the creator's
        // display name, the latest status, and the full status history.
        JSONObject result = new JSONObject();
        
        Component component = version.getComponent();
        result.put("component", ComponentResource.getInstance().toJSON(component,
                JSONOutputType.BASIC,
                JSONOutputType.SECURITY));
        result.put("creator", version.getUser().getDisplayName());
        
        VersionStatus latestStatus = version.getLatestStatus();
        result.put("latestStatus", VersionStatusResource.getInstance().toJSON(latestStatus));
        
        // VersionStatus entries wrap a Status; they are unwrapped so StatusResource can render the
        // plain Status objects. The list keeps the order of getStatusList.
        List<com.torrotix.ds.subsys.deploy.status.Status> statuses = new ArrayList<>();
        for (VersionStatus status : version.getStatusList()) {
            statuses.add(status.getStatus());
        }
        result.put("statuses", StatusResource.getInstance().toJSON(statuses));
        
        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(Version version) throws Exception {
        // Extended view: version properties, every property sheet of the version in full, and
        // totals computed from the stored file metadata, with a much finer breakdown for z/OS
        // components.
        JSONObject result = new JSONObject();
        
        PropSheet componentPropSheet = version.getComponentPropSheet();
        // Versions without a component property sheet simply omit the "properties" key.
        if (componentPropSheet != null) {
            result.put("properties", PropSheetResource.getInstance().getPropValues(componentPropSheet));
        }
        
        JSONArray propSheets = new JSONArray();
        PropSheetGroup propSheetGroup = version.getPropSheetGroup();
        for (PropSheet propSheet : propSheetGroup.getPropSheetSet()) {
            JSONObject propSheetJson = PropSheetResource.getInstance().
                    toJSON(propSheet, JSONOutputType.ALL);
            propSheets.put(propSheetJson);
        }
        
        result.put("propSheets", propSheets);
        
        // The component type decides which counting scheme below runs; both share totalSize and
        // totalCount and the single metadata list fetched here.
        boolean isZosComponent = version.getComponent().getComponentType().equals(Component.ComponentType.ZOS);
        long totalSize = 0;
        long totalCount = 0;
        List<FileMetadata> meta = getMetadataForVersion(version);
        // In z/OS metadata, DIRECTORY entries stand for containers (sequential data sets, PDSs,
        // USS directories, generic containers) and meta-only FILE entries stand for members.
        // Containers are counted by kind and by added or deleted, members are tallied per
        // container path, and the tallies are then summed into the category their container falls
        // in. Example: one added PDS entry at path P plus two meta-only files whose container path
        // is P gives totalZosAddPdsCount 1, totalZosAddPdsMemberCount 2 and totalCount 2.
        if (isZosComponent) {
            long totalZosAddSequentialCount = 0;
            long totalZosDelSequentialcount = 0;
            long totalZosAddPdsCount = 0;
            long totalZosDelPdsCount = 0;
            long totalZosAddPdsMemberCount = 0;
            long totalZosDelPdsMemberCount = 0;
            long totalZosAddUssDirectoryCount = 0;
            long totalZosDelUssDirectoryCount = 0;
            long totalZosAddUssFileCount = 0;
            long totalZosDelUssFileCount = 0;
            long totalZosGenericCount = 0;
            long totalZosGenericMemberCount = 0;
            // The path sets remember which container paths belong to each category so member
            // counts can be summed after the loop, when every file has been tallied; a path listed
            // twice is summed once.
            Set<String> addPdsPathSet = new HashSet<>();
            Set<String> delPdsPathSet = new HashSet<>();
            Set<String> addUssDirectorySet = new HashSet<>();
            Set<String> delUssDirectorySet = new HashSet<>();
            Set<String> genericPathSet = new HashSet<>();
            // Maps a container path, as returned by getZosContainerMetaPath, to the number of
            // meta-only files found under it.
            Map<String, Long> containerMemberNumberMap = new HashMap<>();
            
            for (FileMetadata m : meta) {
                if (m.getType() == FileMetadata.Type.FILE) {
                    // Every FILE contributes its length to totalSize, but only meta-only files are
                    // counted as members and added to totalCount.
                    totalSize += m.getLength();
                    if (m.isMetaOnly()) {
                        // The container key must equal the DIRECTORY entry's own path for the
                        // member count to be attributed to that container in the summing loops.
                        String containerName = ZOSComponentVersionsUtils.getZosContainerMetaPath(m.getPath());
                        // First member of a container starts at 1; each later one increments, so
                        // three members of one PDS end with the value 3.
                        if (containerMemberNumberMap.containsKey(containerName)) {
                            long currentPdsMemberNum = containerMemberNumberMap.get(containerName) + 1;
                            containerMemberNumberMap.put(containerName, currentPdsMemberNum);
                        } else {
                            containerMemberNumberMap.put(containerName, (long) 1);
                        }
                        totalCount++;
                    }
                } else if (m.getType() == FileMetadata.Type.DIRECTORY) {
                    // StringUtils.equalsIgnoreCase accepts null, so a directory entry without a
                    // container type matches no branch and is not counted anywhere.
                    if (StringUtils.equalsIgnoreCase(m.getZosContainerType(), "sequential")) {
                        // Sequential data sets are only counted as added or deleted; their paths
                        // are not kept, so no member totals are derived for them.
                        if (ZOSComponentVersionsUtils.isZosDeletedArtifact(m) == true) {
                            totalZosDelSequentialcount++;
                        } else {
                            totalZosAddSequentialCount++;
                        }
                    } else if (StringUtils.equalsIgnoreCase(m.getZosContainerType(), "GENERIC")) {
                        // Generic containers are not split into added and deleted; all of them go
                        // into one count.
                        totalZosGenericCount++;
                        genericPathSet.add(m.getPath());
                    } else if (StringUtils.equalsIgnoreCase(m.getZosContainerType(), "directory")) {
                        if (ZOSComponentVersionsUtils.isZosDeletedArtifact(m) == true) {
                            totalZosDelUssDirectoryCount++;
                            delUssDirectorySet.add(m.getPath());
                        } else {
                            totalZosAddUssDirectoryCount++;
                            addUssDirectorySet.add(m.getPath());
                        }
                    } else if (StringUtils.equalsIgnoreCase(m.getZosContainerType(), "PDS")) {
                        if (ZOSComponentVersionsUtils.isZosDeletedArtifact(m) == true) {
                            totalZosDelPdsCount++;
                            delPdsPathSet.add(m.getPath());
                        } else {
                            totalZosAddPdsCount++;
                            addPdsPathSet.add(m.getPath());
                        }
                    }
                }
            }
            // Only containers seen as added PDS entries contribute; members whose container path
            // matched no directory entry remain in totalCount but appear in no member category.
            for (String addPath : addPdsPathSet) {
                if (containerMemberNumberMap.containsKey(addPath)) {
                    totalZosAddPdsMemberCount += containerMemberNumberMap.get(addPath);
                }
            }
            for (String delPath : delPdsPathSet) {
                if (containerMemberNumberMap.containsKey(delPath)) {
                    totalZosDelPdsMemberCount += containerMemberNumberMap.get(delPath);
                }
            }
            for (String genericPath : genericPathSet) {
                if (containerMemberNumberMap.containsKey(genericPath)) {
                    totalZosGenericMemberCount += containerMemberNumberMap.get(genericPath);
                }
            }
            for (String addPath : addUssDirectorySet) {
                if (containerMemberNumberMap.containsKey(addPath)) {
                    totalZosAddUssFileCount += containerMemberNumberMap.get(addPath);
                }
            }
            for (String delPath : delUssDirectorySet) {
                if (containerMemberNumberMap.containsKey(delPath)) {
                    totalZosDelUssFileCount += containerMemberNumberMap.get(delPath);
                }
            }
            // These keys are written into the response exactly as spelled, so renaming any of them
            // changes the JSON a caller receives.
            result.put("totalZosAddSequentialCount", totalZosAddSequentialCount);
            result.put("totalZosDelSequentialcount", totalZosDelSequentialcount);
            result.put("totalZosAddPdsCount", totalZosAddPdsCount);
            result.put("totalZosDelPdsCount", totalZosDelPdsCount);
            result.put("totalZosAddPdsMemberCount", totalZosAddPdsMemberCount);
            result.put("totalZosDelPdsMemberCount", totalZosDelPdsMemberCount);
            result.put("totalZosGenericCount", totalZosGenericCount);
            result.put("totalZosGenericMemberCount", totalZosGenericMemberCount);
            result.put("totalZosAddUssDirectoryCount", totalZosAddUssDirectoryCount);
            result.put("totalZosDelUssDirectoryCount", totalZosDelUssDirectoryCount);
            result.put("totalZosAddUssFileCount", totalZosAddUssFileCount);
            result.put("totalZosDelUssFileCount", totalZosDelUssFileCount);
        } else {
            // Non-z/OS rule: each regular file adds its length and one to the count, a symlink
            // adds one to the count but nothing to the size, and directories are ignored. Example:
            // two files of 10 and 30 bytes plus one symlink give totalSize 40 and totalCount 3.
            for (FileMetadata m : meta) {
                if (m.getType() == FileMetadata.Type.FILE) {
                    totalSize += m.getLength();
                    totalCount++;
                } else if (m.getType() == FileMetadata.Type.SYMLINK) {
                    totalCount++;
                }
            }
        }
                
        result.put("totalSize", totalSize);
        result.put("totalCount", totalCount);
        
        return result;
    }
    
    @Override
    public Version restore(Object id) {
        // Only UUID ids are accepted; any other id type raises IllegalArgumentException naming its
        // class.
        if (id instanceof UUID) {
            Version result = getVersionFactory().getVersionForId((UUID) id);
            return result;
        }
        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersions(@Context HttpServletRequest request, @Context UriInfo uriInfo)
            throws Exception {
        
        // Paging, sorting and the generic column filters come from the query string through
        // DeployTableFilter.
        DeployTableFilter<Version> filter = new DeployTableFilter<Version>(uriInfo, request,
                Version.class);

        Criteria criteria = filter.createCriteria();
        // Restricts results to versions whose component id is among the ids selected by the
        // component factory's detached criteria on Component.
        DetachedCriteria compCriteria =
                FactoryLookup.getComponentFactory().generateDetachedCriteria(Component.class);
        compCriteria.setProjection(Projections.id());
        criteria.add(Subqueries.propertyIn("component.id", compCriteria));

        // The "statuses" filter is handled here by hand because it needs a subquery over the
        // status collection.
        QueryFilter.Filter statusFilter = filter.getFilter("statuses");
        if (statusFilter != null) {
            for (Object rawStatusName : statusFilter.getValues()) {
                String statusName = (String) rawStatusName;
                // Each requested status name adds its own EXISTS subquery, and they are combined
                // with AND, so statuses A and B together return only versions that carry both. The
                // correlation names the outer alias parentEntity, so the criteria from
                // filter.createCriteria must carry that alias.
                DetachedCriteria statusCriteria = DetachedCriteria.forClass(
                                Version.class, "versionEntity");
                statusCriteria.setProjection(Projections.property("id"));
                statusCriteria.add(
                        Restrictions.eqProperty("versionEntity.id", "parentEntity.id"));
                statusCriteria.createCriteria("statuses")
                        .add(Restrictions.ilike("statusName", statusName));
                criteria.add(Subqueries.exists(statusCriteria));
            }
            // Removed once turned into subqueries so getResult does not try to apply "statuses"
            // again as an ordinary column filter.
            filter.removeFilter("statuses");
        }

        // Without an explicit order the list is sorted by creation date, newest first.
        if (filter.getOrderField() == null) {
            filter.setOrderField("dateCreated");
            filter.setDescending(true);
        }

        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
    
    @GET
    @Path("/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getVersion(@PathParam("versionId") VersionParam versionParam) 
            throws Exception {
        Version version = versionParam.getValue();
        // The single-version endpoint returns every output type, including the file totals
        // computed in getExtendedJSON.
        return toJSON(version, JSONOutputType.ALL);
    }
    
    @GET
    @Path("/{versionId}/fileCompare/{otherVersionId}/{filePath:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject compareVersionFiles(
            @PathParam("versionId") VersionParam versionParam,
            @PathParam("otherVersionId") VersionParam otherVersionParam,
            @PathParam("filePath") String filePath) 
            throws Exception {
        // The same relative path is read from both versions; either read can fail with 400 for a
        // non-file or 404 for a missing file before any diff is attempted.
        byte[] file1 = getFilesForCompare(versionParam, filePath);
        byte[] file2 = getFilesForCompare(otherVersionParam, filePath);
        return generateDifferences(file1, file2);
    }
    
    private JSONObject generateDifferences(byte[] file1, byte[] file2) throws DiffGenerationException, IOException {
        // Both inputs are screened for NUL bytes first, so binary content yields a 400 error
        // rather than a diff.
        isInvalidFile(file1);
        isInvalidFile(file2);

        // The resource-tree and ordered-line generators are both handed to CompositeDiffGenerator,
        // whose generateDiff output is returned unchanged as the response.
        DiffGenerator resGen = new ResourceTreeDiffGenerator(file1, file2);
        DiffGenerator lineGen = new OrderedLineDiffGenerator(file1, file2);
        DiffGenerator composite = new CompositeDiffGenerator(resGen, lineGen); 
        return composite.generateDiff();
    }

    private byte[] getFilesForCompare(VersionParam versionParam, String filePath) 
            throws Exception {
        // Codestation paths are looked up without leading or trailing slashes, so "/lib/a.jar/"
        // becomes "lib/a.jar"; a path made only of slashes becomes empty.
        while (filePath.startsWith("/")) {
            filePath = filePath.substring(1);
        }
        while (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }
        Version version = versionParam.getValue();
        CodestationService cs = CodestationServiceLookup.get();
        CodestationInputStream in = null;
        try {              
            in = cs.openFile(version.getId(), filePath);
            // Directories and symlinks are rejected with 400 since only a regular file has bytes
            // to compare.
            if (in.getMeta().getType() != FileMetadata.Type.FILE) {
                throw new TranslatableException("Not a regular file").setStatus(400);
            }
            
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The byte limit is read from the system property server.compare.filesize.limit,
            // defaulting to 2 * 1024 * 1024 = 2,097,152 bytes, and passed to IO.copy. A limit of
            // zero or below skips reading entirely and returns an empty array.
            long byteLimit = Long.getLong("server.compare.filesize.limit", 2 * 1024 * 1024);
            if (byteLimit > 0) {
                IO.copy(in, out, byteLimit);               
                return out.toByteArray();
            } else {
                return new byte[0];
            }
        }
        catch (FileNotFoundException e) {
            throw new TranslatableException("File not found").setStatus(404);
        }
        finally {
            // The stream is closed on every exit path, including the 400 and 404 errors thrown
            // above.
            if (in != null) {
                in.close();
            }
        }
    }

    private void isInvalidFile(byte[] input) throws IOException, DiffGenerationException {
        // Scans every byte; the first NUL aborts with 400. An empty array passes. Despite the
        // name, it returns nothing and signals failure only by throwing.
        for (int i = 0; i < input.length; i++) {
            if (input[i] == '\0') {
                throw new TranslatableException(
                        "One or more files to be compared could not be read as a text file.")
                        .setStatus(400);
            }
        }
    }

    @GET
    @Path("/{versionId}/fileTree/")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionFiles(@PathParam("versionId") VersionParam versionParam) 
            throws Exception {
        // The root of the tree is requested with an empty path, which the nested method treats the
        // same as "/".
        return getVersionFilesUnderPath(versionParam, "");
    }
    
    @GET
    @Path("/{versionId}/fileTree/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionFilesUnderPath(@PathParam("versionId") VersionParam versionParam, 
            @PathParam("path") String path) throws JSONException, IOException, URISyntaxException,
            ParseException {
        Version version = versionParam.getValue();
        // Resolves the version from the path parameter and hands off; the nested method does all
        // the work.
        return getVersionFilesUnderPathNested(version, path);
    }

    private JSONArray getVersionFilesUnderPathNested(Version version, String path)
            throws JSONException, IOException, URISyntaxException, ParseException {
        
        Component component = version.getComponent();
        
        // If using the VFS, just use our service to get the metadata
        boolean useVfs = component.isUseVfs();
        // If the component isn't using the VFS, we need to pull the
        // metadata out of other sources depending on component
        // configuration
        SourceConfigPlugin plugin = component.getSourceConfigPlugin();
        // Stays null when the component has no source config plugin, which routes to the metadata
        // branch below.
        String pluginName = null;
        boolean isZosComponent = component.getComponentType().equals(Component.ComponentType.ZOS);
        if (plugin != null) {
            pluginName = plugin.getName();
        }
        // Components that do not store files in the VFS and come from the AnthillPro or uBuild
        // plugins are listed by their retrievers, and only the "children" array of the retrieved
        // object is returned; all other components use the version's stored metadata.
        if (!useVfs && "AnthillPro".equals(pluginName)) {
            AnthillArtifactRetriever retriever = new AnthillArtifactRetriever(version, path);
            
            return retriever.retrieve()
                .getJSONArray("children");
        }
        else if (!useVfs && "uBuild".equals(pluginName)) {
            UBuildArtifactRetriever retriever = new UBuildArtifactRetriever(version, path);
            
            return retriever.retrieve()
                .getJSONArray("children");
        }
        // For z/OS components only the metadata-only entries are listed
        List<FileMetadata> meta = getMetadataForVersion(version);
        if (isZosComponent) {
            List<FileMetadata> tmpMeta = new ArrayList<>();
            for (FileMetadata fileMetadata : meta) {
                if (fileMetadata.isMetaOnly() == true) {
                    tmpMeta.add(fileMetadata);
                }
            }
            meta = tmpMeta;
        }
        
        // Both debug blocks run before the path is trimmed, so the logged path is the raw request
        // value.
        if (log.isDebugEnabled()) {
            log.debug("Metadata content:");
            if (meta.size() == 0) {
                log.debug("  NO ENTRIES");
            }
            for (FileMetadata m : meta) {
                log.debug("  " + m.getPath());
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Checking for entries under path " + path);
        }
        
        // We want to handle the path without / in front or back
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        
        List<JSONObject> files = new ArrayList<JSONObject>();
        // Each TreeItem exposes name, path, dir, parent, size and count fields and an optional
        // metadata entry, all read below to build one JSON node.
        for (TreeItem i : new LazyLoadTreeFilter(meta, path, isZosComponent).getItems()) {
            JSONObject file = new JSONObject();
            String name = i.name;
            // For z/OS folders the displayed name is rebuilt from the full path by the two z/OS
            // utilities instead of using the item's own name.
            if (isZosComponent && i.dir) {
                name = ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath(i.path);
                name = ZOSComponentVersionsUtils.convertCurrentDirectoryName(name);
            }
            file.put("name", name);
            file.put("path", i.path);
            // Every node gets version 1 and a "$ref" of its path plus a trailing slash, e.g. path
            // "src/main" gives "$ref" "src/main/".
            file.put("version", 1);
            file.put("$ref", i.path + "/");
            
            if (!i.dir) {
                file.put("type", "file");
                file.put("children", false);
            }
            else {
                file.put("type", "folder");
                // For folders the "children" value is taken from the item's parent flag, while
                // files always carry false.
                file.put("children", i.parent);
                file.put("totalSize", i.totalSize);
                file.put("totalCount", i.totalCount);
            }
            
            // Items without metadata carry only the fields set above.
            if (i.meta != null) {
                if (i.meta.getType() == FileMetadata.Type.SYMLINK) {
                    file.put("isSymlink", true);
                }
                file.put("lastModified", i.meta.getLastModified()); 
                file.put("length", i.meta.getLength());

                if (i.meta.getZosDeployType() != null) {
                    file.put("deployType", i.meta.getZosDeployType());
                }
                // Only meta-only directories get z/OS action and container fields; when the
                // metadata lacks them, ADD and PDS are filled in.
                if (i.meta.isMetaOnly() == true && i.meta.getType().equals(FileMetadata.Type.DIRECTORY)) {
                    if (i.meta.getZosDeployAction() != null) {
                        file.put("zosDeployAction", i.meta.getZosDeployAction());
                    } else {
                        file.put("zosDeployAction", "ADD");
                    }
                    if (i.meta.getZosContainerType() != null) {
                        file.put("zosContainerType", i.meta.getZosContainerType());
                    } else {
                        file.put("zosContainerType", "PDS");
                    }
                }
                // User attributes take three shapes. z/OS meta-only entries with a version key
                // keep their object, with customer properties converted to name/value pairs and
                // input names collected; z/OS meta-only entries without one are rebuilt as version
                // "0" objects; all other entries become a plain name/value array that is omitted
                // when empty.
                JSONObject userAttributes = i.meta.getUserAttributes();
                if (null != userAttributes) {
                    if( isZosComponent == true && i.meta.isMetaOnly() == true) {
                        StringBuilder inputsNames = new StringBuilder();
                        // Versioned attributes: convert customer properties and collect the input names
                        if (userAttributes.has("zOSFileUserAttributesVersion")) {
                            if (userAttributes.has("zOSCustomerPropertiesKey")) {
                                // The customer-properties value must be a JSONObject; its keys are
                                // replaced in place by a name/value array on the object returned
                                // by getUserAttributes, and non-string values are dropped.
                                JSONObject customerProperties = (JSONObject)userAttributes.get("zOSCustomerPropertiesKey");
                                Iterator<?> customerPropertyKeyIterator = customerProperties.keys();
                                if( null != customerPropertyKeyIterator ) {
                                    JSONArray customerPropertiesArray = new JSONArray();
                                    while(customerPropertyKeyIterator.hasNext()) {
                                        String attributeName = (String)customerPropertyKeyIterator.next();
                                        Object attributeValue = customerProperties.get(attributeName);
                                        if (attributeValue instanceof String) {
                                            JSONObject propertyPair = new JSONObject();
                                            propertyPair.put("name", attributeName);
                                            propertyPair.put("value", attributeValue);
                                            customerPropertiesArray.put(propertyPair);
                                        }
                                    }
                                    userAttributes.put("zOSCustomerPropertiesKey", customerPropertiesArray);
                                }                       
                            }
                            if (userAttributes.has("zOSResourceInputsKey")) {
                                JSONObject zosInputsObject = (JSONObject)userAttributes.get("zOSResourceInputsKey");
                                if(zosInputsObject.has("zOSResourceInputs")) {
                                    JSONArray inputsArray = (JSONArray)zosInputsObject.get("zOSResourceInputs");
                                    // Input names are joined with a comma after each one, so
                                    // inputs named A and B give "A,B,". Entries without a name are
                                    // skipped.
                                    for (int inputIndex = 0; inputIndex < inputsArray.length(); inputIndex++) {
                                        JSONObject input = (JSONObject) inputsArray.getJSONObject(inputIndex);
                                        if (input.has("name")) {
                                            inputsNames.append(input.getString("name"));
                                            inputsNames.append(",");
                                        }  
                                    }  
                                 }
                            }
                        } else  {
                            // Attributes without a version marker are treated as version "0":
                            // every string-valued attribute becomes a name/value pair under
                            // zOSCustomerPropertiesKey, and all other keys are dropped.
                            JSONArray userAttributesArray = new JSONArray();
                            Iterator<?> userAttrKeyIterator = userAttributes.keys();
                            if(null != userAttrKeyIterator) {
                                while(userAttrKeyIterator.hasNext()) {
                                    String attributeName = (String)userAttrKeyIterator.next();
                                    Object attributeValue = userAttributes.get(attributeName);
                                    if( attributeValue instanceof String) {                             
                                        JSONObject propertyPair = new JSONObject();
                                        propertyPair.put("name", attributeName);
                                        propertyPair.put("value", attributeValue);
                                        userAttributesArray.put(propertyPair);                          
                                    }
                                }
                            }
                            userAttributes = new JSONObject();
                            userAttributes.put("zOSFileUserAttributesVersion", "0");
                            userAttributes.put("zOSCustomerPropertiesKey", userAttributesArray);
                        }
                        file.put("userAttributes", userAttributes);
                        // Always written for z/OS meta-only entries with attributes, as an empty
                        // string when no input names were found.
                        file.put("inputNames", inputsNames.toString());
                    } else { 
                        JSONArray userAttributesArray = new JSONArray();
                        Iterator<?> userAttrKey = userAttributes.keys();
                        if(null != userAttrKey) {
                            while(userAttrKey.hasNext()) {
                                String attributeName = (String)userAttrKey.next();
                                Object attributeValue = userAttributes.get(attributeName);
                                if( attributeValue instanceof String) {                             
                                    JSONObject propertyPair = new JSONObject();
                                    propertyPair.put("name", attributeName);
                                    propertyPair.put("value", attributeValue);
                                    userAttributesArray.put(propertyPair);                          
                                }
                            }
                        }
                        // For non-z/OS entries the key appears only when at least one
                        // string-valued attribute exists.
                        if (userAttributesArray.length() > 0) {
                            file.put("userAttributes", userAttributesArray);
                        }
                    }               
                }
                file.put("metaOnly", i.meta.isMetaOnly());
            }

            files.add(file);
        }
        return new JSONArray(files); 
    }
    
    private List<FileMetadata> getMetadataForVersion(Version version) {
        // Goes through the overridable getServiceRegistry, so a subclass can substitute the
        // artifact service that supplies metadata.
        ServiceRegistry reg = getServiceRegistry();
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
        return vas.getMetadata(version);
    }

    public JSONObject checkDeletable(Version version) throws Exception {
        // Runs all three checks even after one fails, so the result lists every blocker at once:
        // snapshots containing the version, resources whose inventory holds it, and any component
        // or application process requests that reference it. "passed" is always set; the offending
        // keys appear only when something was found.
        Component component = version.getComponent();
        boolean passed = true;
        JSONObject result = new JSONObject();
        
        JSONArray offendingSnapshotJsonArray = new JSONArray();
        // Only snapshots that include the version's component are loaded, then each is checked for
        // this exact version.
        for (Snapshot snapshot : getSnapshotFactory().getSnapshotsWithComponent(component)) {
            if (snapshot.getVersionList().contains(version)) {
                offendingSnapshotJsonArray.put(SnapshotResource.getInstance().toJSON(snapshot, JSONOutputType.BASIC));
            }
        }
        if (offendingSnapshotJsonArray.length() > 0) {
            result.put("offendingSnapshots", offendingSnapshotJsonArray);
            passed = false;
        }
        
        // resources that have this version in their inventory block the delete
        List<ResourceInventoryEntry> resourceEntries =
                getInventoryService().getResourceEntriesForVersion(version.getId().toString());
        // Each inventory entry's resource UUID is resolved to a full Resource so the response can
        // show the resource rather than just its id.
        if(resourceEntries.size() > 0) {
            passed = false;
            JSONArray offendingResourceJsonArray = new JSONArray();
            
            for(ResourceInventoryEntry entry : resourceEntries) {
                Resource resource = getResourceFactory().getResourceForId(entry.getResourceUuid());
                JSONObject resourceJson = ResourceResource.getInstance().toJSON(resource); 
                
                offendingResourceJsonArray.put(resourceJson);
            }
            
            result.put("offendingResources", offendingResourceJsonArray);
        }
        
        List<ComponentProcessRequest> compProcessRequests =
                getDeployRuntimeFactory().getComponentProcessRequestsForVersion(version);
        List<ApplicationProcessRequest> appProcessRequests =
                getDeployRuntimeFactory().getApplicationProcessRequestsForVersion(version);
        // Process requests are reported only as a true flag, not as a list.
        if (compProcessRequests.size() > 0 || appProcessRequests.size() > 0) {
            result.put("offendingProcesses", true);
            passed = false;
        }

        result.put("passed", passed);
        return result;
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveVersion(String input) throws Exception {
        // Resolves the version type in priority order: the type of the version named by copyId,
        // else the submitted type string, else the type of the existing version named by
        // existingId. An unknown type string makes valueOf throw IllegalArgumentException.
        JSONObject submittedJson = new JSONObject(input);
        Version.VersionType type = null;
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");
        if (copyId != null) {
            type = getVersionFactory().getVersionForId(copyId).getType();

        }
        else {
            String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "type");     
             if (typeString == null) {
                 type = getVersionFactory().getVersionForId(existingId).getType();                 
             }
             else {
                 type = Version.VersionType.valueOf(typeString);
             }

        }
             
        // The factory receives both ids; the response combines the basic and extended views of the
        // saved version.
        Version version = 
                getVersionFactory().createOrUpdateVersion(name, description, type, copyId, existingId);
        return toJSON(version, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    @PUT
    @Path("/{versionId}/restoreArtifacts")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject restoreVersionArtifacts(@PathParam("versionId") VersionParam versionParam,
            String input) throws Exception {
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        // Requires the Manage Versions action on the owning component before anything else, and
        // only archived versions may be restored.
        component.assertAction("Manage Versions");
        
        if (!version.isArchived()) {
            throw new UnsupportedOperationException(
                    "Cannot restore files for a version which is not archived.");
        }
        
        JSONObject submittedJson = new JSONObject(input);
        String path = JSONUtilities.getStringFromJsonObject(submittedJson, "path");
        
        // Execute bits are kept by default; when a source config plugin exists, the
        // saveFileExecuteBits property of its sheet decides, and a missing value parses as false.
        boolean saveFileExecuteBits = true;
        SourceConfigPlugin sourceConfig = component.getSourceConfigPlugin();
        if (sourceConfig != null) {
            String propSheetName = sourceConfig.getComponentPropSheetDef().getName();
            PropSheet sourceConfigPropSheet = component.getPropSheetGroup().getPropSheet(propSheetName);
            String executeBitsString = sourceConfigPropSheet.getPropValue("saveFileExecuteBits");
            saveFileExecuteBits = Boolean.parseBoolean(executeBitsString);
        }
        
        // The current work is committed and the transaction ended before the potentially long
        // unzip and file copy, and a new one is begun only after the temporary directory has been
        // removed.
        TxManager txman = UDTxManagerLookup.get();
        txman.commit();
        txman.forceEnd();

        File tempDir = unzipFileToTempDir(path);
        
        try {
            // A valid backup holds exactly one top-level directory, whose contents are added to
            // the repository. Zero entries means an empty backup and nothing is added; two
            // entries, or a single plain file, is an unexpected format.
            File[] childDirs = tempDir.listFiles();
            
            if (childDirs.length == 0) {
                // An empty backup has no files to restore.
            }
            else {
                if (childDirs.length != 1
                            || childDirs.length == 1 && !childDirs[0].isDirectory()) {
                    throw new TranslatableException("Version backup in an unexpected format. "
                            + "Cannot restore version.");
                }
                
                RepoIntegrationFileHelper helper = 
                        createRepoIntegrationFileHelper(saveFileExecuteBits);
                helper.addFilesToRepository(version, childDirs[0], log);
            }
        }
        finally {
            // The temporary directory is removed whether or not adding files succeeded.
            getFileFactory().delete(tempDir);
        }
        
        txman.forceBegin();

        // The version is loaded again by id in the new transaction and changed there, rather than
        // modifying the instance read before the commit. Restoring clears the archived flag and
        // reactivates the version.
        UUID versionId = version.getId();
        version = getVersionFactory().getVersionForId(versionId);
        version.setArchived(false);
        version.setActive(true);
        
        return new JSONObject();
    }

    protected RepoIntegrationFileHelper createRepoIntegrationFileHelper(boolean saveFileExecuteBits) {
        // Protected so a subclass can supply its own helper; the flag decides whether file execute
        // bits are stored.
        return new RepoIntegrationFileHelper(saveFileExecuteBits);
    }
    
    File unzipFileToTempDir(String zipPath) throws Exception {
        // Unpacks an archived backup into a new temporary directory and returns it; the caller
        // owns that directory and must delete it.
        if (log.isDebugEnabled()) {
            log.debug("Recovering backup version from: " + zipPath);
        }
        FileFactory fileFactory = getFileFactory();
        
        // The submitted path is made relative and checked by isPathSafe, and it is only ever
        // resolved under the configured archive directory; a rejected path yields 400.
        zipPath = Paths.forceRelativePath(zipPath);
        if (!Paths.isPathSafe(zipPath)) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        String archivePath = sysConfig.getArtifactCleanupArchivePath();

        // The archive directory setting must be non-empty, and the literal text "null" is treated
        // the same as unset.
        if (archivePath == null || archivePath.length() == 0 || archivePath.equals("null")) {
            throw new TranslatableException("No component version archive directory configured.");
        }
        
        File file = fileFactory.createFile(archivePath, zipPath);
        if (!file.exists()) {
            throw new TranslatableException("The provided zip filepath does not exist.");
        }
        
        if (file.isDirectory()) {
            throw new TranslatableException("The given path does not point to a zip file.");
        }
        
        // A unique temporary file is created and then replaced by a directory of the same name;
        // failure of either step stops with an error.
        File tempDir = fileFactory.createTempFile("temp", UUID.randomUUID().toString());

        if (!tempDir.delete() || !tempDir.mkdir()) {
            throw new TranslatableException("Unable to unpack the backup version file.");
        }
        else if (file.length() == 0) {
            return tempDir;
        }
        
        try {
            // Opening and immediately closing the file as a zip checks the format before any
            // unpacking; a ZipException removes the temporary directory and reports that the path
            // is not a zip file.
            fileFactory.createZipFile(file).close();
        } 
        catch (ZipException e) {
            FileUtils.deleteFile(tempDir);
            throw new TranslatableException("The given path does not point to a zip file.");
        }

        try {
            // Any failure while unpacking also removes the temporary directory before the
            // exception is passed on unchanged.
            tempDir = fileFactory.unzip(file, tempDir);
        }
        catch (Exception e) {
            FileUtils.deleteFile(tempDir);
            throw e;
        }
        
        return tempDir;
    }
    
    @DELETE
    @Path("/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject deleteVersion(@PathParam("versionId") VersionParam versionParam)
            throws Exception {
        Version version = versionParam.getValue();
        
        // The deletability report is computed first and is returned as the response whether or not
        // the version was removed.
        JSONObject deleteCheck = checkDeletable(version);

        Boolean isDeletable = JSONUtilities.getBooleanFromJsonObject(deleteCheck, "passed");
        
        // "passed" is always present in the report, so unboxing it here cannot meet a missing
        // value.
        if (isDeletable) {
            Component component = version.getComponent();
            component.removeVersion(version);
            
            // Everything the deferred task needs is read into final locals now, while the version
            // and system configuration are available inside the current transaction.
            final UUID versionId = version.getId();
            final String versionName = version.getName();
            final String componentName = version.getComponent().getName();
            final String archivePathString = 
                    SystemConfiguration.getInstance().getArtifactCleanupArchivePath();
            final VersionArtifactService artifactService = getServiceRegistry().
                    getInstance(VersionArtifactService.class);
            // The file work runs only after the transaction commits, so a rolled-back removal
            // leaves the stored files intact.
            getTxManager().queuePostCommitWork(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Files are archived only when an archive path is configured, and the
                        // Codestation artifact set is deleted in either case. Both steps share one
                        // try, so an IOException while archiving also skips the deletion.
                        if (!StringUtil.isEmpty(archivePathString)) {
                            artifactService.archiveVersionFiles(
                                    versionName, 
                                    versionId, 
                                    archivePathString,
                                    componentName);
                        }
                        CodestationService cs = CodestationServiceLookup.get();
                        cs.deleteArtifactSet(versionId);
                    }
                    catch (IOException e) {
                        // Failures are only logged, because the response has already been decided
                        // by the time this runs.
                        log.error("VersionResource failed to archive or delete version files", e);
                    }
                }
            });
        }
        
        return deleteCheck;
    }
    
    @GET
    @Path("/{versionId}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getStatusList(@PathParam("versionId") VersionParam versionParam) 
            throws Exception {
        Version version = versionParam.getValue();
        // Returns the version's full status history, rendered by VersionStatusResource.
        return VersionStatusResource.getInstance().toJSON(version.getStatusList());
    }
    
    @GET
    @Path("/{versionId}/possibleStatuses")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPossibleStatusList(@PathParam("versionId") VersionParam versionParam) 
            throws Exception {
        Version version = versionParam.getValue();
        // Collects statuses with no role requirement, then adds those tied to any role the current
        // user holds in any team that contains the component's security resource. contains
        // prevents duplicates when several roles or teams yield the same status, and the result is
        // sorted by the natural ordering of Status.
        List<Status> possibleStatuses = new ArrayList<Status>();
        List<TeamSpace> teamsForComponent = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(
                version.getComponent().getSecurityResource());
        possibleStatuses.addAll(getStatusFactory().getAllVersionStatusesWithRole(null));
        for (TeamSpace team : teamsForComponent) {
            List<Role> rolesForUser = 
                    SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, UserLookup.getUser());
            for (Role role : rolesForUser) {
                List<Status> versionStatuses = getStatusFactory().getAllVersionStatusesWithRole(role.getId());
                for (Status status : versionStatuses) {
                    if (!possibleStatuses.contains(status)) {
                        possibleStatuses.add(status);
                    }
                }
            }
        }
        Collections.sort(possibleStatuses);
        return StatusResource.getInstance().toJSON(possibleStatuses);
    }
    
    @PUT
    @Path("/{versionId}/status/{statusName}")
    public void addStatus(@PathParam("versionId") VersionWithLockParam versionParam,
            @PathParam("statusName") String statusName) throws Exception {
        // Requires Manage Versions; the status must exist and not be deleted.
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        Status status = getStatusFactory().getVersionStatus(statusName);
        if (status == null || status.isDeleted()) {
            throw new TranslatableException("The version status %s does not exist", statusName);
        }

        // A role-restricted status needs the current user to hold that role in at least one team
        // that contains the component's security resource; otherwise an error names the user,
        // component, status and version.
        if (status.getRoleId() != null) {
            boolean hasRequiredRole = false;
            List<TeamSpace> teamsForComponent = SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(
                    component.getSecurityResource());
            for (TeamSpace team : teamsForComponent) {
                List<Role> rolesForUser = 
                        SecurityConfiguration.getRoleFactory().getAllRolesForUserInTeam(team, UserLookup.getUser());
                for (Role role : rolesForUser) {
                    if (role.getId().equals(status.getRoleId())) {
                        hasRequiredRole = true;
                    }
                }
            }
            if (!hasRequiredRole) {
                throw new TranslatableException(
                        "The user %s does not have the required role on component %s to add the status %s to version %s",
                        UserLookup.getUser(), component.getName(), statusName,
                        version.getName());
            }
        }

        // Besides the database link, the status name is mirrored into the Codestation geo tags of
        // the artifact set when that service is available; tags are written back only if the name
        // was not already present.
        version.addStatus(status);
        
        CodestationService csService = CodestationServiceLookup.get();
        if (csService != null) {
            UUID id = version.getId();
            Set<String> tags = new HashSet<String>(csService.getGeoTags(id));
            if (tags.add(status.getName())) {
                csService.setGeoTags(id, tags);
            }
        }
    }
    
    @DELETE
    @Path("/{versionId}/status/{statusName}")
    public void removeStatus(@PathParam("versionId") VersionParam versionParam, 
            @PathParam("statusName") String statusName) throws Exception {
        // Mirrors addStatus but only rejects unknown names, so a deleted status can still be
        // removed; the geo tag is dropped only when present, and tags are written only in that
        // case.
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        Status status = getStatusFactory().getVersionStatus(statusName);
        if (status == null) {
            throw new TranslatableException("The version status %s does not exist", statusName);
        }
        version.removeStatus(status);
        
        CodestationService csService = CodestationServiceLookup.get();
        if (csService != null) {
            UUID id = version.getId();
            Set<String> tags = new HashSet<String>(csService.getGeoTags(id));
            if (tags.remove(status.getName())) {
                csService.setGeoTags(id, tags);
            }
        }
    }
    
    @PUT
    @Path("/{versionId}/link")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addLink(@PathParam("versionId") VersionParam versionParam, String input) 
            throws Exception {
        // Requires Manage Versions; the request body is echoed back unchanged as the response.
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String url = JSONUtilities.getStringFromJsonObject(submittedJson, "url");
        
        version.addLink(name, url);
        
        return submittedJson;
    }
    
    @GET
    @Path("/{versionId}/link")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getLinks(@PathParam("versionId") VersionParam versionParam) throws Exception {
        // Each link becomes a name/value object, in the iteration order of the map returned by
        // getLinks.
        Version version = versionParam.getValue();
        Map<String,String> links = version.getLinks();
        JSONArray results = new JSONArray();
        for (String key:links.keySet()) {
            JSONObject result = new JSONObject();
            result.put("name", key);
            result.put("value", links.get(key));
            results.put(result);
        }
        return results;
    }
    
    @GET
    @Path("/{versionId}/link/{linkName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getLink(@PathParam("versionId") VersionParam versionParam, 
            @PathParam("linkName") String linkName) throws Exception {
        // Returns the requested name together with whatever value getLink yields for it.
        Version version = versionParam.getValue();
        String link = version.getLink(linkName);
        JSONObject result = new JSONObject();
        result.put("name", linkName);
        result.put("value", link);
        return result;
    }
    
    @DELETE
    @Path("/{versionId}/link/{linkName}")
    public void removeLink(@PathParam("versionId") VersionParam versionParam, 
            @PathParam("linkName") String linkName) throws Exception {
        // Requires Manage Versions before removing the named link.
        Version version = versionParam.getValue();  
        Component component = version.getComponent();
        component.assertAction("Manage Versions");

        version.removeLink(linkName);
    }
    
    @GET
    @Path("/{versionId}/propComparison/{otherVersionId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getVersionPropertiesComparison(
            @PathParam("versionId") VersionParam ver1Param,
            @PathParam("otherVersionId") VersionParam ver2Param) throws Exception {
        // The diff report is built from the full property sheet sets of both versions, the first
        // version's sets passed first.
        Version ver1 = ver1Param.getValue();
        Version ver2 = ver2Param.getValue();
        
        PropSheetDiffReport propSheetDiffReport = new PropSheetDiffReport(
                ver1.getPropSheetGroup().getPropSheetSet(),
                ver2.getPropSheetGroup().getPropSheetSet());
        
        return propSheetDiffReport.toJSON();
    }

    public List<Version> importVersions(JSONArray versionsJson, List<File> versionDirs)
            throws Exception {
        // Imports each entry in array order and returns the versions in the same order.
        List<Version> result = new ArrayList<Version>();
        
        for (int i = 0; i < versionsJson.length(); i++) {
            JSONObject versionJson = versionsJson.getJSONObject(i);

            result.add(importVersionWithArtifacts(versionJson, versionDirs));
        }
        
        return result;
    }
    
    public List<Version> importVersions(JSONArray versionsJson, Map<String, File> versionDirs)
            throws Exception {
        // Same as the List overload, but each version's artifact directory is found by key lookup
        // instead of scanning.
        List<Version> result = new ArrayList<Version>();
        
        for (int i = 0; i < versionsJson.length(); i++) {
            JSONObject versionJson = versionsJson.getJSONObject(i);

            result.add(importVersionWithArtifacts(versionJson, versionDirs));
        }
        
        return result;
    }

    public Version importVersionWithArtifacts(JSONObject versionJson, List<File> versionDirs) 
            throws Exception {
        // Artifact directories are matched by the name "<versionName>-<versionId>", e.g. version
        // "1.0" with id "v1" matches a directory named "1.0-v1". Every matching directory is
        // loaded; with no match, the version is created or updated without files.
        Version version = parseVersionJson(versionJson);
        String versionId = JSONUtilities.getStringFromJsonObject(versionJson, "id");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");
        
        for (File versionDir : versionDirs) {
            if (versionDir.getName().equals(versionName + "-" + versionId)) {
                LocalVersionArtifactService localVersionArtifactService = 
                        new LocalVersionArtifactService();
                localVersionArtifactService.addFilesToVersion(version, versionDir);
            }
        }
        
        return version;
    }

    public Version importVersionWithArtifacts(JSONObject versionJson, Map<String, File> versionDirs)
            throws Exception {
        // Uses the same "<versionName>-<versionId>" key, but as a direct map lookup that passes
        // the result straight to addFilesToVersion.
        Version version = parseVersionJson(versionJson);
        String versionId = JSONUtilities.getStringFromJsonObject(versionJson, "id");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");
        File versionDir = versionDirs.get(versionName + "-" + versionId);
        
        LocalVersionArtifactService localVersionArtifactService = 
                new LocalVersionArtifactService();
        localVersionArtifactService.addFilesToVersion(version, versionDir);
        
        return version;
    }
    
    // ---------------------------------------------------------------------- //
    // Methods for directly upgrading a version in old repo to codestation     //
    // ---------------------------------------------------------------------- //
    
    @GET
    @Path("{versionId}/upgrade")
    @Produces(MediaType.TEXT_PLAIN)
    public Response upgradeVersionArtifacts(@PathParam("versionId") VersionParam versionParam) 
            throws Exception {
        // Requires Manage Versions. Only versions whose sizeOnDisk is -1 are treated as not yet
        // upgraded; anything else is refused, and the upgrader is started by version id.
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        component.assertAction("Manage Versions");
        
        if (version.getSizeOnDisk() != -1) {
            throw new TranslatableException("Version " + version.getName() + " already marked as upgraded.");
        }
        
        CodestationUpgrader.getInstance().upgrade(version.getId());
        
        return Response.ok().build();
    }
    
    @GET
    @Path("upgrades")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getUpgradeProgress() throws Exception {
        // "total" counts non-archived versions and "remaining" those still needing an upgrade, so
        // progress is total minus remaining.
        long total = getVersionFactory().getNonArchivedVersionCount();
        long need = getVersionFactory().getVersionsNeedingUpgradeCount();
        JSONObject result = new JSONObject();
        result.put("total", total);
        result.put("remaining", need);
        return result;
    }
    
    // ---------------------------------------------------------------------- //
    // Private Helpers                                                        //
    // ---------------------------------------------------------------------- //
    
    private Version parseVersionJson(JSONObject versionJson) throws Exception {
        // The component is found by the name in the nested "component" object and must exist on
        // this server; the "properties" array is read into a name-to-value map.
        String componentName = JSONUtilities.getJsonObjectFromJsonObject(
                versionJson, "component").getString("name");
        String versionName = JSONUtilities.getStringFromJsonObject(versionJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(versionJson, "description");
        Long created = JSONUtilities.getLongFromJsonObject(versionJson, "created");
        String versionType = JSONUtilities.getStringFromJsonObject(versionJson, "type");
        
        JSONArray versionPropertiesJson = JSONUtilities.getJsonArrayFromJsonObject(versionJson, "properties");
        Map<String, String> versionProperties = new HashMap<String, String>();
        for (int i = 0; i < versionPropertiesJson.length(); i++) {
            JSONObject property = versionPropertiesJson.getJSONObject(i);
            
            String name = JSONUtilities.getStringFromJsonObject(property, "name");
            String value = JSONUtilities.getStringFromJsonObject(property, "value");

            versionProperties.put(name, value);
        }
        
        Component component = getComponentFactory().getComponentForName(componentName);
        if (component == null) {
            throw new TranslatableException("Could not import version %s because it belongs to a " +
            		"component that does not exist on this server and was not included in the " +
            		"imported information. Make sure to provide all necessary components in your " +
            		"application.", versionName);
        }
        
        // An existing version of the same name is reused, and then only its description, type and
        // creation date are overwritten; the imported properties are applied only when the version
        // is newly created. An unknown type name makes valueOf throw IllegalArgumentException.
        Version version = component.getVersion(versionName);
        if (version == null) {
            version = getVersionFactory().createVersion(
                    component, 
                    versionName, 
                    versionProperties);
        }
        version.setDescription(description);
        version.setType(Version.VersionType.valueOf(versionType));
        version.setDateCreated(created);
        
        return version;
    }
    
    // ---------------------------------------------------------------------- //
    // Artifact downloads                                                     //
    // ---------------------------------------------------------------------- //
    
    @GET
    @Path("/{versionId}/downloadArtifacts/{bogusName}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAllVersionArtifacts(
            @PathParam("versionId") VersionParam versionParam,
            @QueryParam("encoding") String encoding,
            @SuppressWarnings("unused")
            @PathParam("bogusName") String bogusName
            )
            throws IOException {
        // The trailing path segment is accepted and ignored; the request is served exactly like
        // the plain downloadArtifacts path.
        return downloadAllVersionArtifacts(versionParam, encoding);
    }
    
    @GET
    @Path("/{versionId}/downloadArtifacts")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadAllVersionArtifacts(
            @PathParam("versionId") VersionParam versionParam,
            @QueryParam("encoding") String encoding)
            throws IOException {
        // Streams the whole artifact set of the version as a zip built by
        // CodestationZipStreamingOutput, passing along the optional encoding query parameter.
        Version version = versionParam.getValue();
        Component component = version.getComponent();
        
        // Slashes and backslashes in both names become underscores, so component "web/app" with
        // version "1.0" yields "web_app_1.0_artifacts".
        String fileName = component.getName().replaceAll("/|\\\\","_") + "_" +
                          version.getName().replaceAll("/|\\\\","_") + "_artifacts";

        CodestationZipStreamingOutput zip = new CodestationZipStreamingOutput(
                CodestationServiceLookup.get(), version.getId(), encoding);
        
        // Caching is disabled, and the download name is given twice, as a plain filename and as a
        // UTF-8 filename*; URLEncoder turns spaces into plus signs in both.
        Response.ResponseBuilder builder = Response.ok(zip, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header(
                        "Content-disposition", 
                        "attachment; filename=\"" 
                        + URLEncoder.encode(fileName, "UTF-8") + ".zip\"; "
                        + "filename*=UTF-8''" 
                        + URLEncoder.encode(fileName + ".zip", "UTF-8")
                );
        
        return builder.build();
    }
    
    @GET
    @Path("/{versionId}/downloadArtifact/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadVersionArtifact(
            @PathParam("versionId") VersionParam versionParam,
            @PathParam("path") String artifactPath)
            throws IOException {
        // Unlike the comparison path, the artifact path is passed to Codestation without trimming
        // slashes.
        Version version = versionParam.getValue();
        
        CodestationService cs = CodestationServiceLookup.get();
        
        CodestationInputStream in;
        try {
            in = cs.openFile(version.getId(), artifactPath);
            // A non-file entry has its stream closed before the 400 error, since no response will
            // take ownership of it.
            if (in.getMeta().getType() != FileMetadata.Type.FILE) {
                in.close();
                throw new TranslatableException("Not a regular file").setStatus(400);
            }
        }
        catch (IllegalArgumentException e) {
            throw (TranslatableException) new TranslatableException(
                    "Invalid path").setStatus(400).initCause(e);
        }
        catch (FileNotFoundException e) {
            throw (TranslatableException) new TranslatableException(
                    "File not found").setStatus(404).initCause(e);
        }
        
        // The download name is the last path segment, e.g. "lib/ext/a.jar" becomes "a.jar"; a path
        // without a slash is used whole.
        String name = artifactPath;
        int i = artifactPath.lastIndexOf('/');
        if (i >= 0) {
            name = artifactPath.substring(i + 1);
        }
        
        // The open stream is handed to the response as its entity rather than being read here.
        Response.ResponseBuilder builder = Response.ok(in, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header(
                        "Content-disposition", 
                        "attachment; filename=\"" 
                        + URLEncoder.encode(name, "UTF-8") + "\"; "
                        + "filename*=UTF-8''" 
                        + URLEncoder.encode(name, "UTF-8")
                );
        
        return builder.build();
    }

    // ---------------------------------------------------------------------- //
    // Factories                                                              //
    // ---------------------------------------------------------------------- //
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        // Each of these factory getters looks the factory up through FactoryLookup on every call
        // and keeps no reference.
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
    
    // ---------------------------------------------------------------------- //
    // Protecteds                                                             //
    // ---------------------------------------------------------------------- //
    
    protected ServiceRegistry getServiceRegistry() {
        // This getter and the two below are protected so a subclass can supply different service
        // and transaction instances.
        return ServiceRegistry.getInstance();
    }
    
    protected InventoryService getInventoryService() {
        // Supplies the inventory lookups used by checkDeletable.
        return InventoryService.getInstance();
    }

    protected TxManager getTxManager() {
        // Used by deleteVersion to queue post-commit work; restoreVersionArtifacts calls
        // UDTxManagerLookup directly instead.
        return UDTxManagerLookup.get();
    }
    
    
}
