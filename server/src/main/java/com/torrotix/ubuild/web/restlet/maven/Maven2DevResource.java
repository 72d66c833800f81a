package com.torrotix.ubuild.web.restlet.maven;

import com.torrotix.air.i18n.TranslateMessage;

/**
 * The difference between this class and Maven2Resource
 * is the way to parse the urlPath: paths are expected
 * directly under /rest/maven2/.
 *
 */
public class Maven2DevResource extends Maven2Resource {

    /**
     * Prefix that every parsed request path must start with.
     */
    private final static String RESOURCE_PATH = "/rest/maven2/";

    /**
     * Split up the pathInfo into parts that are useful to the resource.
     *
     * @param urlPath Ex- /rest/maven2/path/to/artifactId/version/artifactId-version.type
     */
    @Override
    protected Maven2RequestAttributes parsePath(String urlPath) {
        // Always null in this class and passed through unchanged.
        Long packagingOverride = null;

        // The guard skips building the message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("ParsePath():method=" + getMethod().getName()
                    + ", path=" + getReference().getPath());
        }

        // reject paths outside the resource path
        if (!urlPath.startsWith(RESOURCE_PATH)) {
            throw new IllegalArgumentException(TranslateMessage.translate("UnableToParsePathMaven2Error",
                (urlPath + "|" + RESOURCE_PATH)));
        }

        // For example, "/rest/maven2/org/foo/bar/1.0/bar-1.0.jar" becomes
        // "org/foo/bar/1.0/bar-1.0.jar".
        urlPath = urlPath.substring(RESOURCE_PATH.length());

        String groupId = null;
        String artifactId = null;
        String version = null;
        String ext = null;

        // A trailing slash means a directory listing, answered with Ivy metadata. For
        // "org/foo/bar/", the artifactId is "bar" and the groupId is "org.foo". With only one
        // segment, the separator index is -1 and substring throws.
        if (urlPath.lastIndexOf("/") == urlPath.length() - 1) {
            ext = Maven2Constants.IVY_METADATA_XML;

            // parse the ivy request path
            int artifactIdSep = urlPath.lastIndexOf("/", urlPath.lastIndexOf("/") - 1);
            artifactId = urlPath.substring(artifactIdSep + 1, urlPath.lastIndexOf("/"));

            groupId = urlPath.substring(0, artifactIdSep);
            groupId = groupId.replace('/', '.');
        } else {
            // parse the request path
            int fileSep = urlPath.lastIndexOf("/");
            ext = urlPath.substring(fileSep + 1);

            int artifactIdSep;
            // Metadata files and their checksums sit at artifact level with no version directory,
            // so version stays null. For "org/foo/bar/maven-metadata.xml", the artifactId is
            // "bar".
            if (ext.startsWith(Maven2Constants.MAVEN_METADATA_XML)) {
                artifactIdSep = urlPath.lastIndexOf("/", fileSep - 1);
                artifactId = urlPath.substring(artifactIdSep + 1, fileSep);
            } else {
                // Otherwise the file sits under a version directory. For
                // "org/foo/bar/1.0/bar-1.0.jar", the version is "1.0" and the artifactId is "bar".
                int versionSep = urlPath.lastIndexOf("/", fileSep - 1);
                version = urlPath.substring(versionSep + 1, fileSep);

                artifactIdSep = urlPath.lastIndexOf("/", versionSep - 1);
                artifactId = urlPath.substring(artifactIdSep + 1, versionSep);
            }

            // The remaining directories form the groupId, with slashes turned into dots, so
            // "org/foo" becomes "org.foo".
            groupId = urlPath.substring(0, artifactIdSep);
            groupId = groupId.replace('/', '.');
        }

        return new Maven2RequestAttributes(groupId, artifactId, version, ext, packagingOverride);
    }

    /**
     * Split up the pathInfo into parts that are useful to the resource.
     *
     * @param urlPath Ex- /rest/maven2/path/to/artifactId/version/filename
     */
    @Override
    protected Maven2RequestAttributes parseVersionMetadataPath(String urlPath) {
        if (log.isDebugEnabled()) {
            log.debug("method=" + getMethod().getName() + ", path=" + getReference().getPath());
        }

        // reject paths outside the resource path
        if (!urlPath.startsWith(RESOURCE_PATH)) {
            throw new IllegalArgumentException(TranslateMessage.translate("UnableToParsePathMaven2Error",
                (urlPath + "|" + RESOURCE_PATH)));
        }

        urlPath = urlPath.substring(RESOURCE_PATH.length());

        // parse the request path
        int fileSep = urlPath.lastIndexOf("/");
        String filename = urlPath.substring(fileSep + 1);

        // Uses the same groupId/artifactId/version/file layout. Fewer than four segments make a
        // separator index -1 and substring throws.
        int versionSep = urlPath.lastIndexOf("/", fileSep - 1);
        String version = urlPath.substring(versionSep + 1, fileSep);

        int artifactIdSep = urlPath.lastIndexOf("/", versionSep - 1);
        String artifactId = urlPath.substring(artifactIdSep + 1, versionSep);

        String groupId = urlPath.substring(0, artifactIdSep);
        groupId = groupId.replace('/', '.');

        // The filename goes in the extension slot, and no packaging override is set.
        return new Maven2RequestAttributes(groupId, artifactId, version, filename, null);
    }

}
