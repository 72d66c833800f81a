package com.torrotix.ubuild.web.restlet.maven;

/**
 * Shared names for the Maven and Ivy handlers. Classes implement this interface to use the names
 * unqualified.
 */
public interface Maven2Constants {

    // an extension for an IVY file.
    public static final String IVY_XML_EXT = ".xml";

    public static final String IVY_PREFIX = "ivy";

    // a file that contains IVY metadata
    public static final String IVY_METADATA_XML = "ivy-metadata.xml";

    /**
     * Maven2DevResource matches this with startsWith, so the .sha1 and .md5 variants below take
     * the same path.
     */
    public static final String MAVEN_METADATA_XML = "maven-metadata.xml";

    public static final String MAVEN_METADATA_XML_SHA1 = "maven-metadata.xml.sha1";

    public static final String MAVEN_METADATA_XML_MD5 = "maven-metadata.xml.md5";

    // The version of a maven file
    public static final String MAVEN_VERSION_PROPERTY = "maven.version";

    // The lastUpdated property when creating the metadata
    public static final String MAVEN_LAST_UPDATED_PROPERTY = "maven.lastUpdated";

    // The groupId property when creating the metadata
    public static final String MAVEN_GROUP_ID_PROPERTY = "maven.groupId";

    // The artifactId property when creating the metadata
    public static final String MAVEN_ARTIFACT_ID_PROPERTY = "maven.artifactId";

    // The name of the repository that is proxied
    public static final String MAVEN_PROXIED_REPOSITORY_PROPERTY = "maven.proxiedRepository";

    // the lastUpdated tag
    public static final String MAVEN_LAST_UPDATED_ELEMENT = "lastUpdated";

    // the lastUpdated date format
    public static final String MAVEN_LAST_UPDATED_DATE_FORMAT = "yyyyMMddHHmmss";

    // the lastUpdated timezone
    public static final String MAVEN_LAST_UPDATED_TIME_ZONE = "GMT";

    // the dependencies tag
    public static final String MAVEN_DEPENDENCIES_ELEMENT = "dependencies";

    // the dependency tag
    public static final String MAVEN_DEPENDENCY_ELEMENT = "dependency";

    // the groupId tag
    public static final String MAVEN_GROUP_ID_ELEMENT = "groupId";

    // the artifactId tag
    public static final String MAVEN_ARTIFACT_ID_ELEMENT = "artifactId";

    // the version tag
    public static final String MAVEN_VERSION_ELEMENT = "version";

    // the packaging tag
    public static final String MAVEN_PACKAGING_ELEMENT = "packaging";

    // the default packaging extension is JAR:
    public static final String MAVEN_DEFAULT_PACKAGING = "jar";

    // a POM file extension
    public static final String MAVEN_POM_EXT = ".pom";

    // an SHA1 file extension
    public static final String MAVEN_SHA1_EXT = ".sha1";

    // an MD5 file extension
    public static final String MAVEN_MD5_EXT = ".md5";

    // a signature file extension
    public static final String MAVEN_SIG_EXT = ".asc";

}
