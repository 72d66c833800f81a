/*
 * Reads z/OS artifact metadata (FileMetadata entries whose paths name datasets, members and USS
 * files) and turns it into display names, artifact types, deploy actions and JSON comparison rows.
 * Path helpers recognise the "_DELETE" container suffix and the current-directory placeholder, and
 * the naming and typing methods build on them. The comparison methods combine those names with
 * property maps merged from user attributes. Version-level methods fetch metadata through the
 * ServiceRegistry's VersionArtifactService, keep only meta-only entries, and key artifacts by path
 * so that each artifact gathers the versions that carry it. The component-level methods walk
 * inventory in the order given and keep a version only when it brings an artifact, or a deploy
 * type and property set, not seen before.
 */
package com.torrotix.ds.util.zos;

import com.google.common.collect.MapDifference;
import com.google.common.collect.MapDifference.ValueDifference;
import com.google.common.collect.Maps;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.FileMetadata.Type;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Component.ComponentType;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.util.Validation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds only static members and no instance state; each call builds its own maps, so results
 * depend only on the arguments and the services queried.
 */
public class ZOSComponentVersionsUtils {
    public static final String ZOS_SEQUENTIAL_DATASET_TYPE = "sequential";

    public static final String ZOS_USS_DIRECTORY_TYPE = "directory";

    public static final String ZOS_USS_FILE_TYPE = "file";

    public static final String ZOS_GENERIC_TYPE = "GENERIC";

    public static final String ZOS_PDS_MEMBER_TYPE = "PDS MEMBER";

    public static final String ZOS_GENERIC_MEMBER_TYPE = "GENERIC ARTIFACT";

    public static final String ZOS_DEPLOY_DELETE_ACTION = "DELETE";

    public static final String ZOS_DEPLOY_ADD_ACTION = "ADD";

    /**
     * Appended to a container name in a path to mark it deleted, as in "HLQ.LIB_DELETE/MEM1";
     * isZosDeletedArtifact and the path-stripping helpers search for it with lastIndexOf.
     */
    public static final String DELETE_CONTAINER_PATH_SUFFIX = "_DELETE";

    /**
     * Name given to the deploy-type row in property-difference JSON, so it sits alongside the
     * user-attribute rows.
     */
    public static final String ZOS_DEPLOY_TYPE_KEY = "zosDeployType";
    
    /**
     * Used by getContainerType when a meta-only directory carries no container type.
     */
    public static final String ZOS_DEFAULT_CONTAINER_TYPE = "PDS";

    /**
     * Path segment that convertCurrentDirectoryName swaps for "." when building display names.
     */
    public static final String ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER = "CURRENT_DIRECTORY_PLACEHOLDER";
    
    public static final String ZOS_USS_CURRENTLY_DIRECTORY = ".";
    
    public static final String ZOS_VERSION_PACKAGE_FILE_NAME = "packageManifest.xml";

	/**
	 * Charset for encoding and reading the package manifest text through the stream helpers below.
	 */
	public static final String ZOS_VERSION_PACKAGE_FILE_ENCODING = "UTF-8";

	/**
	 * Charset used only by createByteArrayInputStreamForZOSwithCsEncoding.
	 */
	public static final String ZOS_VERSION_PACKAGE_FILE_CS_ENCODING = "IBM-1047";

    /**
     * Checks whether the artifact is marked for deletion.
     * 
     * @param meta
     * @return
     */
    public static boolean isZosDeletedArtifact(FileMetadata meta) {
        boolean ret = false;
        // Directories and other entries are judged differently. A directory is deleted when its
        // deploy action equals DELETE, ignoring case. Any other entry is deleted when its last
        // "_DELETE" sits directly before the final slash.
        if (meta.getType() == FileMetadata.Type.DIRECTORY) {
            if (StringUtils.equalsIgnoreCase(ZOS_DEPLOY_DELETE_ACTION, meta.getZosDeployAction())) {
                ret = true;
            }
        }
        else {
            // For "HLQ.LIB_DELETE/MEM1" the suffix starts at 7 and the last slash is at 14, which
            // is 7 plus the suffix length 7, so the member is deleted; a path starting with the
            // suffix (index 0), or with text between the suffix and the slash, is not.
            int deleteFlagLocation = meta.getPath().lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
            if (deleteFlagLocation > 0) {
                int locationOfStartMember = meta.getPath().lastIndexOf("/");
                if (locationOfStartMember == (deleteFlagLocation + DELETE_CONTAINER_PATH_SUFFIX.length())) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns everything before the last slash, so "HLQ.LIB/MEM1" gives "HLQ.LIB". A path without
     * a slash, such as the sequential dataset "HLQ.SEQ", comes back unchanged, which lets it find
     * its own directory entry as its container.
     */
    public static String getZosContainerMetaPath(String path) {
        String containerName = path;
        int slashIndex = path.lastIndexOf("/");
        if (slashIndex > -1) {
            containerName = path.substring(0, slashIndex);
        }
        return containerName;
    }

    /**
     * Strips the delete marker whether it ends the path or precedes the member: "HLQ.LIB_DELETE"
     * becomes "HLQ.LIB" and "HLQ.LIB_DELETE/MEM1" becomes "HLQ.LIB/MEM1". Other paths come back as
     * given.
     */
    public static String removeZosArtifactActionSuffixFromMetaPath(String fullPath) {
        String resultPath = fullPath;
        if (fullPath.endsWith(DELETE_CONTAINER_PATH_SUFFIX)) {
            int locationOfSuffix = fullPath.lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
            resultPath = fullPath.substring(0, locationOfSuffix);
        }
        else {
            int locationOfSuffix = fullPath.lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
            if (locationOfSuffix > 0) {
                int locationOfStartMember = fullPath.lastIndexOf("/");
                if (locationOfStartMember == (locationOfSuffix + DELETE_CONTAINER_PATH_SUFFIX.length())) {
                    // Splicing from the slash index keeps the slash and the member and drops only
                    // the seven suffix characters.
                    resultPath = fullPath.substring(0, locationOfSuffix) + fullPath.substring(locationOfStartMember);
                }
            }
        }
        return resultPath;
    }
    
    /**
     * Applies only when the name is exactly the placeholder or starts with it plus a slash, so
     * "CURRENT_DIRECTORY_PLACEHOLDER/bin" becomes "./bin". A name that holds the placeholder only
     * later on is left alone, and null passes through unchanged.
     */
    public static String convertCurrentDirectoryName(String displayName) {
    	String ret = displayName;
    	if (StringUtils.equals(displayName, ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER) || StringUtils.startsWith(displayName, ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER + "/")) {
    		// String.replace rewrites every occurrence in a matching name, not only the leading
    		// one.
    		ret = displayName.replace(ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER, ZOS_USS_CURRENTLY_DIRECTORY);
    	}
    	return ret;
    }

    /**
     * Builds a "type,ACTION" label. A sequential-dataset directory yields its stored container
     * type, for example "sequential,ADD". A file yields "GENERIC ARTIFACT", "file" or "PDS MEMBER"
     * according to its container's type. Other directories, and null metadata, give "".
     * containerMetadata is dereferenced for files and whenever a label is produced, so callers
     * pass the directory entry; for a sequential dataset that entry is itself.
     */
    public static String getDisplayZosAtifactType(FileMetadata metadata, FileMetadata containerMetadata) {
        String result = "";
        if (null != metadata) {
            if (metadata.getType() == FileMetadata.Type.DIRECTORY && StringUtils.equalsIgnoreCase(ZOS_SEQUENTIAL_DATASET_TYPE, metadata.getZosContainerType())) {
                result += metadata.getZosContainerType();
            }
            else
            if (metadata.getType() == FileMetadata.Type.FILE) {
                if (StringUtils.equalsIgnoreCase(ZOS_GENERIC_TYPE, containerMetadata.getZosContainerType())) {
                    result += ZOS_GENERIC_MEMBER_TYPE;
                } else if (StringUtils.equalsIgnoreCase(ZOS_USS_DIRECTORY_TYPE, containerMetadata.getZosContainerType())) {
                    result += ZOS_USS_FILE_TYPE;
                } else {
                    result += ZOS_PDS_MEMBER_TYPE;
                }
            }
            // Entries whose container is GENERIC carry no action part; char plus String
            // concatenation yields ",DELETE" or ",ADD".
            if (!StringUtils.isEmpty(result) && !(StringUtils.equalsIgnoreCase(ZOS_GENERIC_TYPE, containerMetadata.getZosContainerType()))) {
                if (isZosDeletedArtifact(metadata)) {
                    result += ',' + ZOS_DEPLOY_DELETE_ACTION;
                }
                else {
                    result += ',' + ZOS_DEPLOY_ADD_ACTION;
                }
            }
        }
        return result;
    }

    /**
     * Only meta-only directories have a container type here: one without a stored type reports
     * "PDS", and everything else gives "".
     */
    public static String getContainerType(FileMetadata metadata) {
        String containerType = "";
        if (metadata.isMetaOnly() && metadata.getType() == FileMetadata.Type.DIRECTORY) {
            if (metadata.getZosContainerType() != null) {
                containerType = metadata.getZosContainerType();
            }
            else {
                containerType = ZOS_DEFAULT_CONTAINER_TYPE;
            }
        }
        return containerType;
    }

    /**
     * Finds where the container name ends: at the "_DELETE" marker for a deleted file, at the last
     * slash for a live file, and at the marker, if present, for a deleted directory. A live
     * directory keeps its whole path, as does any path where the cut point is -1 or 0. For
     * example, "HLQ.LIB_DELETE/MEM1" and "HLQ.LIB/MEM1" both give "HLQ.LIB".
     */
    public static String getContainerName(FileMetadata meta) {
        String containerName = "";
        int containerBitIndex = 0;
        if (meta.getType() == FileMetadata.Type.FILE) {
            if (isZosDeletedArtifact(meta)) {
                containerBitIndex = meta.getPath().lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
            }
            else {
                containerBitIndex = meta.getPath().lastIndexOf("/");
            }
        }
        else if (meta.getType() == FileMetadata.Type.DIRECTORY) {
            if (isZosDeletedArtifact(meta)) {
                containerBitIndex = meta.getPath().lastIndexOf(DELETE_CONTAINER_PATH_SUFFIX);
            }
        }
        if (containerBitIndex > 0) {
            containerName = meta.getPath().substring(0, containerBitIndex);
        }
        else {
            containerName = meta.getPath();
        }
        // Placeholder conversion runs after the cut, so USS container paths are shown with ".".
        containerName = convertCurrentDirectoryName(containerName);
        return containerName;
    }
        
    /**
     * Returns the text after the last slash, for example "MEM1" from "HLQ.LIB/MEM1". With no slash
     * the index becomes 0 and the result is ""; a path ending in a slash also gives "".
     */
    private static String getContainerMemberName(FileMetadata meta) {
        String memberName = "";
        int lastDotIndex = meta.getPath().lastIndexOf("/");
        lastDotIndex++;
        int lengthIndex = meta.getPath().length();
        if (lastDotIndex > 0 && lengthIndex > lastDotIndex) {
            memberName = meta.getPath().substring(lastDotIndex, lengthIndex);
        }
        return memberName;
    }
    
    /**
     * Picks the display name by kind. Directories use their container name. USS-type files use
     * their full path without the delete marker and with "." for the placeholder. Other files show
     * as "CONTAINER(MEMBER)", so "HLQ.LIB_DELETE/MEM1" shows as "HLQ.LIB(MEM1)". Metadata of any
     * other type keeps its raw path.
     */
    public static String getZosArtifactName(FileMetadata meta) {
        String artifactName = meta.getPath();
        if (meta.getType() == FileMetadata.Type.DIRECTORY) {
            artifactName = ZOSComponentVersionsUtils.getContainerName(meta);
        }
        else if (meta.getType() == FileMetadata.Type.FILE) {
            if (StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, meta.getZosContainerType())) {
                artifactName = ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath(meta.getPath());
                artifactName = ZOSComponentVersionsUtils.convertCurrentDirectoryName(artifactName);
            }
            else {
                String containerName = ZOSComponentVersionsUtils.getContainerName(meta);
                String memberName = ZOSComponentVersionsUtils.getContainerMemberName(meta);
                artifactName = containerName + "(" + memberName + ")";
            }
        }
        return artifactName;
    }

    /**
     * ADD unless isZosDeletedArtifact reports a deletion.
     */
    public static String getZosArtifactAction(FileMetadata meta) {
        String action = ZOS_DEPLOY_ADD_ACTION;
        if (isZosDeletedArtifact(meta)) {
            action = ZOS_DEPLOY_DELETE_ACTION;
        }
        return action;
    }
    
    
    /**
     * Two members differ when their effective deploy types differ, ignoring case, or when their
     * merged user-attribute maps differ. Both containers must be non-null, because each supplies
     * the inherited deploy type and the base properties.
     */
    public static boolean isMembersDifferent(final FileMetadata metaV1, final FileMetadata metaV1Container, final FileMetadata metaV2,
            final FileMetadata metaV2Container) {
        String metaV1DeployType = metaV1Container.getZosDeployType();
        // A member's own deploy type, when present, overrides the one inherited from its
        // container.
        if (null != metaV1.getZosDeployType()) {
            metaV1DeployType = metaV1.getZosDeployType();
        }
        String metaV2DeployType = metaV2Container.getZosDeployType();
        if (null != metaV2.getZosDeployType()) {
            metaV2DeployType = metaV2.getZosDeployType();
        }
        // StringUtils.equalsIgnoreCase treats two nulls as equal, so members with no deploy type
        // at all still go on to the property check.
        if (!StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType)) {
            return true;
        }

        Map<String, String> metaV1Properties = new HashMap<String, String>();        
        // Container attributes go in first, so member attributes with the same key overwrite them;
        // a container {RECFM=FB} and a member {RECFM=VB} merge to {RECFM=VB}.
        extractPropertiesFromFileMetadata(metaV1Container, metaV1Properties);
        extractPropertiesFromFileMetadata(metaV1, metaV1Properties);

        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV2Container, metaV2Properties);
        extractPropertiesFromFileMetadata(metaV2, metaV2Properties);
        MapDifference<String, String> diffHandler = Maps.difference(metaV1Properties, metaV2Properties);
        // Maps.difference compares values with equals, so property values are case-sensitive even
        // though deploy types are not.
        return !diffHandler.areEqual();
    }

    /**
     * Same test as isMembersDifferent, for two containers and without inheritance: each entry's
     * own deploy type and attributes are compared.
     */
    public static boolean isContainersDifferent(final FileMetadata metaV1, final FileMetadata metaV2) {
        String metaV1DeployType = metaV1.getZosDeployType();
        String metaV2DeployType = metaV2.getZosDeployType();
        if (!StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType)) {
            return true;
        }

        Map<String, String> metaV1Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV1, metaV1Properties);

        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV2, metaV2Properties);
        MapDifference<String, String> diffHandler = Maps.difference(metaV1Properties, metaV2Properties);
        return !diffHandler.areEqual();
    }

    /**
     * Merges each side's container and member attributes as isMembersDifferent does, member over
     * container, and emits one JSON row per property. The deploy type is not among these rows;
     * getMemberDeployTypeDifferentJson supplies that row.
     */
    public static JSONArray getPDSMemberPropertyDifferencesJson(final FileMetadata metaV1, final FileMetadata metaV1Container,
            final FileMetadata metaV2, final FileMetadata metaV2Container, boolean includeSameItems) throws JSONException {
        JSONArray result = new JSONArray();

        Map<String, String> metaV1Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV1Container, metaV1Properties);
        extractPropertiesFromFileMetadata(metaV1, metaV1Properties);

        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV2Container, metaV2Properties);
        extractPropertiesFromFileMetadata(metaV2, metaV2Properties);

        buildUpPropertiesDifferenceJson(result, metaV1Properties, metaV2Properties, includeSameItems);

        return result;
    }

    /**
     * Resolves each side's effective deploy type with member-over-container precedence. It wraps
     * the pair in one row named zosDeployType, flagged different when the two differ ignoring
     * case.
     */
    public static JSONObject getMemberDeployTypeDifferentJson(final FileMetadata metaV1, final FileMetadata metaV1Container,
            final FileMetadata metaV2, final FileMetadata metaV2Container) throws JSONException {
        String metaV1DeployType = metaV1Container.getZosDeployType();
        if (null != metaV1.getZosDeployType()) {
            metaV1DeployType = metaV1.getZosDeployType();
        }
        String metaV2DeployType = metaV2Container.getZosDeployType();
        if (null != metaV2.getZosDeployType()) {
            metaV2DeployType = metaV2.getZosDeployType();
        }
        JSONObject deploytypeJsonObject = createPropertyDifferentJson(ZOS_DEPLOY_TYPE_KEY, metaV1DeployType, metaV2DeployType,
                !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType));
        return deploytypeJsonObject;
    }

    /**
     * Appends rows in four groups: keys on both sides with different values; keys only in the
     * first map (value2 ""); keys only in the second (value1 ""); and, when includeSameItems is
     * set, shared equal entries flagged not different. For example, {A=1,B=2} against
     * {A=1,B=3,C=4} gives B(2,3) and C("",4), plus A(1,1) if requested.
     */
    @SuppressWarnings("unchecked")
    private static void buildUpPropertiesDifferenceJson(JSONArray result, Map<String, String> metaV1Properties, Map<String, String> metaV2Properties,
            boolean includeSameItems) throws JSONException {
        MapDifference<String, String> diffHandler = Maps.difference(metaV1Properties, metaV2Properties);
        Map<String, ValueDifference<String>> diffkeyValueMap = diffHandler.entriesDiffering();
        for (String propKey : diffkeyValueMap.keySet()) {
            ValueDifference<String> valueDiff = diffkeyValueMap.get(propKey);
            JSONObject propertyJsonObject = createPropertyDifferentJson(propKey, valueDiff.leftValue(), valueDiff.rightValue(), true);
            result.put(propertyJsonObject);
        }

        for (Map.Entry<String, String> onlyLeftPair : diffHandler.entriesOnlyOnLeft().entrySet()) {
            JSONObject propertyJsonObject = createPropertyDifferentJson(onlyLeftPair.getKey(), onlyLeftPair.getValue(), "", true);
            result.put(propertyJsonObject);
        }

        for (Map.Entry<String, String> onlyRightPair : diffHandler.entriesOnlyOnRight().entrySet()) {
            JSONObject propertyJsonObject = createPropertyDifferentJson(onlyRightPair.getKey(), "", onlyRightPair.getValue(), true);
            result.put(propertyJsonObject);
        }
        
        if (includeSameItems) {
            Map<String, String> samekeyValueMap = diffHandler.entriesInCommon();
            for (Map.Entry<String, String> propertyPair : samekeyValueMap.entrySet()) {
                JSONObject propertyJsonObject = createPropertyDifferentJson(propertyPair.getKey(), propertyPair.getValue(), propertyPair.getValue(), false);
                result.put(propertyJsonObject);
            }
        }
    }

    /**
     * Container-level counterpart of getPDSMemberPropertyDifferencesJson, where each side
     * contributes only its own attributes.
     */
    public static JSONArray getContainerPropertyDifferencesJson(final FileMetadata m1, final FileMetadata m2, boolean includeSameItems)
            throws JSONException {
        JSONArray result = new JSONArray();
        Map<String, String> metaV1Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(m1, metaV1Properties);
        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(m2, metaV2Properties);
        buildUpPropertiesDifferenceJson(result, metaV1Properties, metaV2Properties, includeSameItems);
        return result; 
    }

    /**
     * Compares the two containers' own deploy types, ignoring case, as a single zosDeployType row.
     */
    public static JSONObject getContainerDeployTypeDifferenceJson(final FileMetadata m1, final FileMetadata m2) throws JSONException {
        String metaV1DeployType = m1.getZosDeployType();
        String metaV2DeployType = m2.getZosDeployType();
        JSONObject deploytypeJsonObject = createPropertyDifferentJson(ZOS_DEPLOY_TYPE_KEY, metaV1DeployType, metaV2DeployType,
                !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType));
        return deploytypeJsonObject;
    }

    /**
     * Row shape shared by all property and deploy-type comparisons; null or empty values are
     * written as "", so both value keys are always present.
     */
    private static JSONObject createPropertyDifferentJson(String name, String v1, String v2, boolean different) throws JSONException {
        JSONObject deploytypeJsonObject = new JSONObject();
        deploytypeJsonObject.put("name", name);
        deploytypeJsonObject.put("value1", StringUtils.defaultIfEmpty(v1, ""));
        deploytypeJsonObject.put("value2", StringUtils.defaultIfEmpty(v2, ""));
        deploytypeJsonObject.put("different", different);
        return deploytypeJsonObject;
    }

    @SuppressWarnings("unchecked")
    private static void extractPropertiesFromFileMetadata(final FileMetadata metadata, Map<String, String> properties) {
        JSONObject userattributes = metadata.getUserAttributes();
        if (null != userattributes) {
            Iterator<String> userAttrKey = userattributes.keys();
            while (userAttrKey.hasNext()) {
                String attributeName = userAttrKey.next();
                try {
                    String attributeValue = userattributes.getString(attributeName);
                    properties.put(attributeName, attributeValue);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops up to dots leading qualifiers, each ending at a dot: removeDots("HLQ.APP.LIB", 2)
     * returns "LIB", removeDots("LIB", 3) returns "LIB", and a count of zero or less returns the
     * input. Recursion depth equals the number of qualifiers removed. Callers pass the component's
     * ignore-qualifier count, so containers that differ only in those leading qualifiers share one
     * key.
     */
    private static String removeDots(String input, int dots) {
        int nextDot = input.indexOf('.');
        if (nextDot > -1 && dots > 0) {
            return removeDots(input.substring(nextDot + 1), dots - 1);
        }
        else {
            return input;
        }
    }

	/**
	 * Encodes the manifest text as UTF-8 bytes; String.getBytes throws
	 * UnsupportedEncodingException if the charset name is not supported.
	 */
	public static ByteArrayInputStream createByteArrayInputStreamForZOSFileEncoding(String pkgManifestString)
			throws UnsupportedEncodingException {
		return new ByteArrayInputStream(pkgManifestString.getBytes(ZOS_VERSION_PACKAGE_FILE_ENCODING));
	}

	/**
	 * Decodes the stream as UTF-8 through an 8 * 1024 character buffer, matching the UTF-8 encoder
	 * above.
	 */
	public static BufferedReader createBufferedReaderForZOS(InputStream input) throws UnsupportedEncodingException {
		return new BufferedReader(new InputStreamReader(input, ZOS_VERSION_PACKAGE_FILE_ENCODING), 8 * 1024);
	}

	/**
	 * New FILE-type metadata named by ZOS_VERSION_PACKAGE_FILE_NAME.
	 */
	public static FileMetadata createFileMetadataForZOS() {
		return new FileMetadata(FileMetadata.Type.FILE, ZOS_VERSION_PACKAGE_FILE_NAME, 0);
	}

	/**
	 * Like the UTF-8 variant, but encodes with the IBM-1047 charset; the JVM must support that
	 * charset, or UnsupportedEncodingException is thrown.
	 */
	public static ByteArrayInputStream createByteArrayInputStreamForZOSwithCsEncoding(String pkgManifestString)
			throws UnsupportedEncodingException {
		return new ByteArrayInputStream(pkgManifestString.getBytes(ZOS_VERSION_PACKAGE_FILE_CS_ENCODING));
	}

    /**
     * Compares two version lists artifact by artifact. Each side becomes a map from raw metadata
     * path to the comma-joined names of the versions that carry it, and Guava's map difference
     * drives the rows. For example, a member in V1 and V2 on the left but only in V1 on the right
     * yields a row with versions1 "V1,V2", versions2 "V1" and different true.
     */
    public static JSONArray compareArtifactsBetweenVersions(List<Version> snapshotVersions, List<Version> otherSnapshotVersions, boolean includeArtifactWithSameVersions)
            throws JSONException {
        Map<String, String> snapshotArtifactsPath2VersionsMap = new HashMap<String, String>();// full members path with version
        Map<String, String> otherSnapshotArtifactsPath2VersionsMap = new HashMap<String, String>();
        Map<String, FileMetadata> snapshotFileMetaMap = new HashMap<String, FileMetadata>();
        Map<String, FileMetadata> otherSnapshotFileMetaMap = new HashMap<String, FileMetadata>();
        Map<String, FileMetadata> snapshotFileMetaContainerMap = new HashMap<String, FileMetadata>();
        Map<String, FileMetadata> otherSnapshotContainerFileMetaMap = new HashMap<String, FileMetadata>();
        analyzeArtifactsInVersions(snapshotVersions, snapshotArtifactsPath2VersionsMap, snapshotFileMetaMap, snapshotFileMetaContainerMap);
        analyzeArtifactsInVersions(otherSnapshotVersions, otherSnapshotArtifactsPath2VersionsMap, otherSnapshotFileMetaMap, otherSnapshotContainerFileMetaMap);
        
        JSONArray result = new JSONArray();
        // Version strings are compared as joined text, so the order of each input list decides
        // whether an entry counts as differing.
        MapDifference<String, String> diffHandler = Maps.difference(snapshotArtifactsPath2VersionsMap, otherSnapshotArtifactsPath2VersionsMap);
        Map<String, ValueDifference<String>> diffkeyValueMap = diffHandler.entriesDiffering();
        for (Map.Entry<String, ValueDifference<String>> diffPair : diffkeyValueMap.entrySet()) {
            JSONObject diffJson = createSnapshotFileDifferentJson(diffPair.getKey(), snapshotFileMetaMap, snapshotFileMetaContainerMap, diffPair.getValue().leftValue(),
                    diffPair.getValue().rightValue(), true);
            result.put(diffJson);
        }
        // An artifact present on one side only gets a null version string for the other side,
        // which is written as "".
        for (Map.Entry<String, String> onlyLeftPair : diffHandler.entriesOnlyOnLeft().entrySet()) {
            JSONObject diffJson = createSnapshotFileDifferentJson(onlyLeftPair.getKey(), snapshotFileMetaMap, snapshotFileMetaContainerMap, onlyLeftPair.getValue(), null, true);
            result.put(diffJson);
        }
        for (Map.Entry<String, String> onlyRightPair : diffHandler.entriesOnlyOnRight().entrySet()) {
            // Right-only paths are resolved against the right side's maps, because the left maps
            // never saw them.
            JSONObject diffJson = createSnapshotFileDifferentJson(onlyRightPair.getKey(), otherSnapshotFileMetaMap, otherSnapshotContainerFileMetaMap, null,
                    onlyRightPair.getValue(), true);
            result.put(diffJson);
        }

        if (includeArtifactWithSameVersions) {
            Map<String, String> samekeyValueMap = diffHandler.entriesInCommon();
            for (Map.Entry<String, String> propertyPair : samekeyValueMap.entrySet()) {
                // Common entries reuse the left side's metadata; their version text is identical
                // on both sides.
                JSONObject diffJson = createSnapshotFileDifferentJson(propertyPair.getKey(), snapshotFileMetaMap, snapshotFileMetaContainerMap, propertyPair.getValue(),
                        propertyPair.getValue(), false);
                result.put(diffJson);
            }
        }
        
        return result;
    }
    
    /**
     * Every key that reaches this method was inserted into its side's path map together with a
     * metadata entry, so meta is found. The container is looked up by the parent path, which for a
     * slash-free sequential dataset path is the dataset's own directory entry.
     */
    private static JSONObject createSnapshotFileDifferentJson(String metaPath, Map<String, FileMetadata> snapshotFileMetaMap, Map<String, FileMetadata> snapshotFileMetaContainerMap, String versions1, String versions2,
            boolean different) throws JSONException {
        FileMetadata meta = snapshotFileMetaMap.get(metaPath);
        String containerPath = getZosContainerMetaPath(metaPath);
        FileMetadata containerMeta = snapshotFileMetaContainerMap.get(containerPath);
        JSONObject diffJson = createSnapshotFileDifferentJson(getZosArtifactName(meta), getDisplayZosAtifactType(meta, containerMeta), versions1, versions2, different);
        return diffJson;
    }
    
    /**
     * Row shape for artifact comparisons; empty or null version strings are written as "".
     */
    private static JSONObject createSnapshotFileDifferentJson(String artifactName, String artifactType, String versions1, String versions2, boolean different)
            throws JSONException {
        JSONObject diffJson = new JSONObject();
        diffJson.put("name", artifactName);
        diffJson.put("artifactType", artifactType);
        diffJson.put("versions1", StringUtils.defaultIfEmpty(versions1, ""));
        diffJson.put("versions2", StringUtils.defaultIfEmpty(versions2, ""));
        diffJson.put("different", different);
        return diffJson;
    }

    /**
     * Fills three maps for one side. Every meta-only directory is stored by path as a container,
     * and a later version replaces an earlier entry. Every meta-only file, and every
     * sequential-dataset directory, is stored as an artifact. Paths are used raw, so
     * "HLQ.LIB/MEM1" and "HLQ.LIB_DELETE/MEM1" are separate artifacts.
     */
    private static void analyzeArtifactsInVersions(List<Version> snapshotVersions, Map<String, String> snapshotArtifactsPath2VersionsMap,
            Map<String, FileMetadata> snapshotFileMetaMap, Map<String, FileMetadata> snapshotFileMetaContainerMap) {
        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = (VersionArtifactService) reg.getInstance(VersionArtifactService.class);
        for (Version version : snapshotVersions) {
            for (FileMetadata meta : vas.getMetadata(version)) {
                if (meta.isMetaOnly()) {
                    if (meta.getType() == Type.DIRECTORY) {
                        snapshotFileMetaContainerMap.put(meta.getPath(), meta);
                        if (StringUtils.equalsIgnoreCase(ZOS_SEQUENTIAL_DATASET_TYPE, meta.getZosContainerType())) {
                            // The first sighting stores the version name and the metadata; later
                            // versions only append ",name", so the stored metadata belongs to the
                            // earliest version in list order.
                            if (snapshotArtifactsPath2VersionsMap.containsKey(meta.getPath())) {
                                String versions = snapshotArtifactsPath2VersionsMap.get(meta.getPath());
                                versions = versions + "," + version.getName();
                                snapshotArtifactsPath2VersionsMap.put(meta.getPath(), versions);
                            }
                            else {
                                snapshotArtifactsPath2VersionsMap.put(meta.getPath(), version.getName());
                                snapshotFileMetaMap.put(meta.getPath(), meta);
                            }
                        }
                    }
                    else if (meta.getType() == Type.FILE) {
                        // Files follow the same rule as sequential datasets: first metadata kept,
                        // version names appended.
                        if (snapshotArtifactsPath2VersionsMap.containsKey(meta.getPath())) {
                            String versions = snapshotArtifactsPath2VersionsMap.get(meta.getPath());
                            versions = versions + "," + version.getName();
                            snapshotArtifactsPath2VersionsMap.put(meta.getPath(), versions);
                        }
                        else {
                            snapshotArtifactsPath2VersionsMap.put(meta.getPath(), version.getName());
                            snapshotFileMetaMap.put(meta.getPath(), meta);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the artifacts directly under one path across the given versions, one JSON object per
     * suffix-stripped path. An entry sits under the path when its parent, with trailing slash,
     * equals the normalised path, so "" selects top-level containers and "HLQ.LIB" selects its
     * members. The TreeMap orders the output by path. Containers report how many distinct member
     * names any version placed in them.
     */
    public static JSONArray getArtifactsBaseOnPath4ComponentInSnapshot(Component component, List<Version> versions, String path) throws JSONException {
        if (component.getComponentType() != ComponentType.ZOS) {
            Validation.throwBadRequest("Zos component type required");
        }
        // Normalisation turns both "/HLQ.LIB/" and "HLQ.LIB" into "HLQ.LIB/", matching the parent
        // part produced by splitZosFileMetaPath.
        path = filterExcessSlash(path);

        Map<String, ZOSArtifactVersionsItem> metaPathToArtifactVersionsItemMap = new TreeMap<String, ZOSArtifactVersionsItem>();
        Map<String, Set<String>> containerMemberCountsMap = new HashMap<String, Set<String>>();
        boolean shouldIncludeMeta = false;
        Version version = null;
        for (int i = 0; i < versions.size(); ++i) {
            version = versions.get(i);
            List<FileMetadata> versionFileMetas = getMetadataForZosVersion(version);
            // Note: check meta.meta_only.false type directory and file.
            for (FileMetadata fileMetadata : versionFileMetas) {
                String[] parts = splitZosFileMetaPath(fileMetadata);

			// Member counts are gathered for every file in every version before path filtering, so
			// a container listed at the top level still gets its count. Names are counted per
			// stripped parent, so a member deleted in one version and added in another counts
			// once.
			if (fileMetadata.getType() == FileMetadata.Type.FILE) {
				Set<String> containerMembers = containerMemberCountsMap.get(parts[0]);
				if (null == containerMembers) {
					containerMembers = new HashSet<String>();
					containerMembers.add(parts[1]);
					containerMemberCountsMap.put(parts[0], containerMembers);
				} else {
					containerMembers.add(parts[1]);
				}
			}

                // USS directories are the exception: they are shown only at the top level,
                // whatever their own parent, and skipped entirely when a deeper path is requested.
                shouldIncludeMeta = StringUtils.equals(parts[0], path);
                if (fileMetadata.getType() == Type.DIRECTORY && StringUtils.equalsIgnoreCase(fileMetadata.getZosContainerType(), ZOS_USS_DIRECTORY_TYPE)) {
                    if (StringUtils.isEmpty(path)) {
                        shouldIncludeMeta = true;
                    }
                    else {
                        shouldIncludeMeta = false;
                        continue;
                    }
                }
                if (shouldIncludeMeta) {
                    // Keying by the suffix-stripped path merges the deleted and added forms of an
                    // artifact into one item, whose version list records both actions.
                    String metaPath = ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath(fileMetadata.getPath());
                    ZOSArtifactVersionsItem artifactVersionsItem = metaPathToArtifactVersionsItemMap.get(metaPath);
                    if (null == artifactVersionsItem) {
                        artifactVersionsItem = new ZOSArtifactVersionsItem();
                        // The item keeps the first matching metadata, which decides its container
                        // type and whether it is a directory.
                        artifactVersionsItem.setMeta(fileMetadata);
                        artifactVersionsItem.setPath(metaPath);
                        if (fileMetadata.getType() == Type.DIRECTORY) {
                            artifactVersionsItem.setArtifactName(ZOSComponentVersionsUtils.getContainerName(fileMetadata));
                            artifactVersionsItem.setDir(true);
                        }
                        else if (fileMetadata.getType() == Type.FILE) {
                            artifactVersionsItem.setArtifactName(parts[1]);
                            artifactVersionsItem.setDir(false);
                        }
                        metaPathToArtifactVersionsItemMap.put(metaPath, artifactVersionsItem);
                    }
                    // Runs for every matching metadata, so an artifact found in three versions
                    // ends with three version items, in version-list order.
                    artifactVersionsItem.addVersionItem(new ZosVersionItem(version, getZosArtifactAction(fileMetadata)));
                }
            }
        }
        List<JSONObject> files = new ArrayList<JSONObject>();
        for (Map.Entry<String, ZOSArtifactVersionsItem> entry : metaPathToArtifactVersionsItemMap.entrySet()) {
            // Member counts were keyed by parent with a trailing slash, so the item path "HLQ.LIB"
            // looks up "HLQ.LIB/".
            String containerPath = entry.getKey() + "/";
            ZOSArtifactVersionsItem zosArtifactVersionsItem = entry.getValue();
            Integer membersCount = 0;
            if (zosArtifactVersionsItem.isDir()) {
                Set<String> membersSet = containerMemberCountsMap.get(containerPath);
                if (null != membersSet) {
                    membersCount = membersSet.size();
                }
            }
            files.add(createSnapshotComponentArtifactJson(component, entry.getKey(), membersCount, entry.getValue()));
        }
        return new JSONArray(files);
    }

    /**
     * Strips all leading and trailing slashes and then appends one: "//HLQ.LIB//" becomes
     * "HLQ.LIB/", while "" or "///" becomes "", meaning the top level.
     */
    private static String filterExcessSlash(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.length() != 0) {
            path = path + "/";
        }
        return path;
    }

    /**
     * Sequential datasets become folders without children and list their versions. Other
     * containers become expandable folders with a member count, and files list their versions.
     * Every object carries the display name, the path plus "/" as $ref, and the component id.
     */
    private static JSONObject createSnapshotComponentArtifactJson(Component component, String path, Integer membersCount, ZOSArtifactVersionsItem zosArtifactVersionsItem) throws JSONException {
        JSONObject file = new JSONObject();
        if (zosArtifactVersionsItem.isDir()) {        
            // All metadata here is meta-only, so getContainerType returns the stored type or
            // "PDS".
            String containerType = ZOSComponentVersionsUtils.getContainerType(zosArtifactVersionsItem.getMeta());
            file.put("zosContainerType", containerType);
            file.put("type", "folder");
            if (StringUtils.equalsIgnoreCase(containerType, ZOS_SEQUENTIAL_DATASET_TYPE)) {
                file.put("children", false);
                String versionsStr = formatSnapshotComponentArtifactVersions(zosArtifactVersionsItem.getVersionItems());
                file.put("versionsWithTheArtifact", versionsStr);
            }
            else {
                file.put("children", true);
                file.put("membersCount", membersCount);
            }
        }
        else {
            file.put("type", "file");
            file.put("children", false);
            String versionsStr = formatSnapshotComponentArtifactVersions(zosArtifactVersionsItem.getVersionItems());
            file.put("versionsWithTheArtifact", versionsStr);
        }
        file.put("name", zosArtifactVersionsItem.getArtifactName());
        file.put("isZosArtifact", true);
        file.put("$ref", zosArtifactVersionsItem.getPath() + "/");
        file.put("zosComponentId", component.getId().toString());
        return file;
    }
    
    /**
     * Joins version names with commas and tags deletions, for example "V1,V2[DELETE],V3"; an empty
     * list gives "".
     */
    private static String formatSnapshotComponentArtifactVersions(List<ZosVersionItem> zosVersionItems) {
        List<String> versions = new LinkedList<String>();
        for (ZosVersionItem versionItem : zosVersionItems) {
            if (StringUtils.equalsIgnoreCase(ZOSComponentVersionsUtils.ZOS_DEPLOY_DELETE_ACTION, versionItem.getAction())) {
                versions.add(versionItem.getVersion().getName() + "[" + ZOSComponentVersionsUtils.ZOS_DEPLOY_DELETE_ACTION + "]");
            }
            else {
                versions.add(versionItem.getVersion().getName());
            }
        }
        String versionsStr = StringUtils.join(versions, ",");
        return versionsStr;
    }
    
    /**
     * Splits the suffix-stripped path into a parent with trailing slash and a leaf:
     * "HLQ.LIB_DELETE/MEM1" gives {"HLQ.LIB/", "MEM1"}, and "HLQ.SEQ" gives {"", "HLQ.SEQ"}.
     */
    private static String[] splitZosFileMetaPath(FileMetadata m) {
        String p = removeZosArtifactActionSuffixFromMetaPath(m.getPath());
        int i = p.lastIndexOf('/');
        if (i == -1) {
            return new String[] { "", p };
        }
        else {
            return new String[] { p.substring(0, i + 1), p.substring(i + 1) };
        }
    }

    /**
     * Keeps only the meta-only entries of the version's metadata, in the order returned.
     */
    private static List<FileMetadata> getMetadataForZosVersion(Version version) {
        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = (VersionArtifactService) reg.getInstance(VersionArtifactService.class);
        List<FileMetadata> metas = vas.getMetadata(version);
        List<FileMetadata> zosFileMetas = new ArrayList<FileMetadata>();
        for (FileMetadata fileMetadata : metas) {
            if (fileMetadata.isMetaOnly()) {
                zosFileMetas.add(fileMetadata);
            }
        }
        return zosFileMetas;
    }

    /**
     * Walks the resource's inventory entries for the component in the order InventoryService
     * returns them. It collects the versions of all entries after the first one matching
     * versionToCheck. For example, entries A, B, C, B, D checked against B give C, B, D: the
     * matching entry itself is left out, but later entries for the same version are kept.
     */
    public static List<Version> getVersionsDeployedAfterOneVersion(Component component, Resource resource, Version versionToCheck) {
        InventoryService inventory = InventoryService.getInstance();
        List<ResourceInventoryEntry> resourceInventoryList = inventory.getResourceEntriesForResourceAndComponent(resource.getId().toString(), component.getId().toString());
        List<Version> versionsDeployedAfterOneVersion = new LinkedList<Version>();
        boolean hitTheCheckVersion = false;

        ResourceInventoryEntry resourceInventoryEntry = null;
        for (int i = 0; i < resourceInventoryList.size(); ++i) {
            resourceInventoryEntry = resourceInventoryList.get(i);
            if (hitTheCheckVersion) {
                Version version = FactoryLookup.getDeployConfigFactory().getVersionForId(resourceInventoryEntry.getVersionUuid());
                versionsDeployedAfterOneVersion.add(version);
            }
            // The flag is set after the add check, so the first matching entry is excluded.
            if (resourceInventoryEntry.getVersionUuid().equals(versionToCheck.getId())) {
                hitTheCheckVersion = true;
            }
        }

        // If no entry matched, the version name plus " not deployed" is passed to
        // Validation.throwBadRequest.
        if (!hitTheCheckVersion) {
            Validation.throwBadRequest(versionToCheck.getName() + " not deployed");
        }
        return versionsDeployedAfterOneVersion;
    }

    /**
     * Get latest deployed versions for given component
     * 
     * @param environment
     * @param component
     * @param comparePropAndDeploytype
     *            whether deploy types and properties are compared in addition to artifact names
     * @return
     */
    public static List<Version> getNoRedundantVersionsForComponent(Environment environment, Component component, boolean comparePropAndDeploytype) {
        // Both strategies walk the desired inventory in the order returned. Each pushes a version
        // once, the first time that version contributes something not seen in earlier entries.
        // ignoreQualifiers sets how many leading dataset qualifiers are dropped when matching
        // containers.
        int ignoreQualifiers = component.getIgnoreQualifiers();
        List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);
        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = (VersionArtifactService) reg.getInstance(VersionArtifactService.class);

        Stack<Version> versionsToAddStack = new Stack<Version>();
        if (!comparePropAndDeploytype) {
            considerArtifactsNameOnly(ignoreQualifiers, entries, vas, versionsToAddStack);
        }
        else {
            considerDeployTypeAndProperties(ignoreQualifiers, entries, vas, versionsToAddStack);
        }
        
        // pop the stack to list and leaving latest version on the top.
        List<Version> noRedundantVersionsList = new ArrayList<Version>(versionsToAddStack.size());
        // Popping reverses the push order, so versions pushed as V1 then V3 come out as V3, V1.
        while (!versionsToAddStack.empty()) {
            noRedundantVersionsList.add(versionsToAddStack.pop());
        }

        return noRedundantVersionsList;
    }

    /**
     * A member counts as new when no member recorded earlier with the same name, in the same
     * qualifier-stripped container, has the same effective deploy type and properties. A
     * sequential dataset counts as new unless an earlier one at the same stripped path matches it.
     * Each new member or dataset pushes the entry's version.
     */
    private static void considerDeployTypeAndProperties(int ignoreQualifiers, List<DesiredInventoryEntry> entries,
            VersionArtifactService vas, Stack<Version> versionsToAddStack) {
        Map<String, Map<String, Set<FileMetadata>>> latestDeployedContainerMembers = new HashMap<String, Map<String, Set<FileMetadata>>>();
        Map<String, Set<FileMetadata>> latestDeployedSequentialDs = new HashMap<String, Set<FileMetadata>>();
        Map<FileMetadata, FileMetadata> latestDeployedMemberContainerPair = new HashMap<FileMetadata, FileMetadata>();

        DeployConfigFactory deployConfigFactory = FactoryLookup.getDeployConfigFactory();
        for (DesiredInventoryEntry entry : entries) {
            // Rebuilt for each version, so members are compared using their own version's
            // container metadata.
            Map<String, FileMetadata> currentContainerMap = new HashMap<String, FileMetadata>();

            Version version = deployConfigFactory.getVersionForId(entry.getVersionUuid());
            // Note: check meta.meta_only.false type directory and file.
            List<FileMetadata> meta = vas.getMetadata(version);

            // The first pass maps each directory's container name to its metadata, so the second
            // pass finds a member's container whatever the entry order.
            for (FileMetadata m : meta) {
                if (m.isMetaOnly() && m.getType() == Type.DIRECTORY) {
                    String containerPath = getContainerName(m);
                    currentContainerMap.put(containerPath, m);
                }
            }

            for (FileMetadata m : meta) {
                if (m.isMetaOnly()) {
                    String memberName = getContainerMemberName(m);
                    String containerPath = getContainerName(m);
                    // Qualifier stripping applies to every container here; with ignoreQualifiers
                    // 2, "HLQ.A.LIB" and "HLQ.B.LIB" both key as "LIB".
                    containerPath = removeDots(containerPath, ignoreQualifiers);
                    if (m.getType() == Type.FILE) {
                        // Looked up with the unstripped name, because currentContainerMap was
                        // keyed before stripping.
                        FileMetadata containerMeta = currentContainerMap.get(getContainerName(m));

                        if (latestDeployedContainerMembers.containsKey(containerPath)) {
                            // Check container members
                            Map<String, Set<FileMetadata>> containerMembers = latestDeployedContainerMembers.get(containerPath);
                            Set<FileMetadata> sameNameMembers = containerMembers.get(memberName);

                            if (null != sameNameMembers) {
                                // Check same member name
                                boolean deployedLatest = false;

                                // V1 records MEM1 in "LIB" with deploy type X; if V2's MEM1
                                // resolves to X with equal attributes, this loop finds the match
                                // and V2 is not pushed for it.
                                for (FileMetadata deployedMetadata : sameNameMembers) {
                                    // Earlier members are compared together with the container
                                    // they were recorded with, so their inherited deploy type and
                                    // properties come from that older version.
                                    FileMetadata deployedMetadataContainer = latestDeployedMemberContainerPair.get(deployedMetadata);
                                    if (!isMembersDifferent(m, containerMeta, deployedMetadata, deployedMetadataContainer)) {
                                        deployedLatest = true;
                                        break;
                                    }
                                }
                                if (!deployedLatest) {
                                    // A new variant is added beside the earlier ones rather than
                                    // replacing them, so later members are checked against every
                                    // variant seen so far.
                                    sameNameMembers.add(m);
                                    latestDeployedMemberContainerPair.put(m, containerMeta);
                                    addToVersionsStack(versionsToAddStack, version);
                                }
                            }
                            else {
                                // new member
                                Set<FileMetadata> membersSet = new HashSet<FileMetadata>();
                                membersSet.add(m);
                                containerMembers.put(memberName, membersSet);
                                latestDeployedMemberContainerPair.put(m, containerMeta);
                                addToVersionsStack(versionsToAddStack, version);
                            }
                        }
                        else {
                            // new container.
                            Set<FileMetadata> sameMembersSet = new HashSet<FileMetadata>();
                            sameMembersSet.add(m);

                            Map<String, Set<FileMetadata>> membersMap = new HashMap<String, Set<FileMetadata>>();
                            membersMap.put(memberName, sameMembersSet);

                            latestDeployedContainerMembers.put(containerPath, membersMap);
                            latestDeployedMemberContainerPair.put(m, containerMeta);

                            addToVersionsStack(versionsToAddStack, version);
                        }
                    }
                    else if (m.getType() == Type.DIRECTORY && StringUtils.equalsIgnoreCase(ZOS_SEQUENTIAL_DATASET_TYPE, m.getZosContainerType())) {
                        if (latestDeployedSequentialDs.containsKey(containerPath)) {
                            Set<FileMetadata> seqDsSet = latestDeployedSequentialDs.get(containerPath);
                            boolean deployedLatest = false;
                            for (FileMetadata deployeSeqFileMeta : seqDsSet) {
                                if (!isContainersDifferent(m, deployeSeqFileMeta)) {
                                    deployedLatest = true;
                                    break;
                                }
                            }
                            if (!deployedLatest) {
                                seqDsSet.add(m);
                                addToVersionsStack(versionsToAddStack, version);
                            }
                        }
                        else {
                            Set<FileMetadata> seqDsSet = new HashSet<FileMetadata>();
                            seqDsSet.add(m);
                            latestDeployedSequentialDs.put(containerPath, seqDsSet);
                            addToVersionsStack(versionsToAddStack, version);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks names only. A version is pushed when it brings a member name new to its container, or
     * a sequential dataset path not seen before; deploy types and attributes are ignored.
     */
    private static void considerArtifactsNameOnly(int ignoreQualifiers, List<DesiredInventoryEntry> entries,
            VersionArtifactService vas, Stack<Version> versionsToAddStack) {
        HashMap<String, Set<String>> deployedContainerMembers = new HashMap<String, Set<String>>();// Container full path as
                                                                                                   // key deployed member names
                                                                                                   // set as value
        HashMap<String, Set<String>> deployedUSSFiles = new HashMap<String, Set<String>>();// Container full path as key
                                                                                           // deployed member names set as
                                                                                           // value
        Set<String> deployedSequentialDs = new HashSet<String>();

        DeployConfigFactory deployConfigFactory = FactoryLookup.getDeployConfigFactory();
        for (DesiredInventoryEntry entry : entries) {
            Version version = deployConfigFactory.getVersionForId(entry.getVersionUuid());
            // Note: check meta.meta_only.false type directory and file.
            List<FileMetadata> meta = vas.getMetadata(version);
            for (FileMetadata m : meta) {
                if (m.isMetaOnly()) {
                    String memberName = getContainerMemberName(m);
                    String containerPath = getContainerName(m);
                    // USS files and directories keep their full path; only dataset containers drop
                    // leading qualifiers.
                    if (!StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, m.getZosContainerType()) && !StringUtils.equalsIgnoreCase(ZOS_USS_DIRECTORY_TYPE, m.getZosContainerType())) {
                        containerPath = removeDots(containerPath, ignoreQualifiers);
                    }
                    if (m.getType() == Type.FILE) {
                        HashMap<String, Set<String>> deployedResourceMap = null;
                        // USS files and dataset members are tracked in separate maps, so a USS
                        // path and a dataset name that come out as the same text don't collide.
                        if (StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, m.getZosContainerType())) {
                            deployedResourceMap = deployedUSSFiles;
                        }
                        else {
                            deployedResourceMap = deployedContainerMembers;
                        }
                        Set<String> membersSet = deployedResourceMap.get(containerPath);
                        if (null == membersSet) {
                            membersSet = new HashSet<String>();
                            membersSet.add(memberName);
                            deployedResourceMap.put(containerPath, membersSet);
                            addToVersionsStack(versionsToAddStack, version);
                        }
                        else {
                            // Set.add returns false for a name already recorded, so a repeated
                            // member leaves the stack unchanged.
                            if (membersSet.add(memberName)) {
                                addToVersionsStack(versionsToAddStack, version);
                            }
                        }
                    }
                    else if (m.getType() == Type.DIRECTORY && StringUtils.equalsIgnoreCase(ZOS_SEQUENTIAL_DATASET_TYPE, m.getZosContainerType())) {
                        // The same add-returns-false rule applies to sequential datasets, keyed by
                        // the stripped path.
                        if (deployedSequentialDs.add(containerPath)) {
                            addToVersionsStack(versionsToAddStack, version);
                        }
                    }
                }
            }
        }
    }


    /**
     * Stack.contains compares with equals, so each version sits on the stack once, at the position
     * of its first contribution; later contributions from the same version don't move it.
     */
    private static void addToVersionsStack(Stack<Version> versionsToAddStk, Version version) {
        if (!versionsToAddStk.contains(version)) {
            versionsToAddStk.push(version);
        }
    }

}
