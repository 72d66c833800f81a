/*
 * Splits a servlet path info of the form "/project/build/artifact" into three strings. It throws
 * IllegalStateException when the project or build segment cannot be found. For example,
 * "/12/34/reports/a.html" gives "12", "34" and "reports/a.html". Equality and hashing use all
 * three fields.
 */
package com.torrotix.ubuild.web.jobs;

import com.torrotix.air.i18n.TranslateMessage;

import org.apache.log4j.Logger;

final class ParsedPathInfo {
    private static final Logger log = Logger.getLogger(ParsedPathInfo.class.getName());

    private final String projectIdStr;
    private final String buildIdStr;
    private final String artifactPath;

    /**
     * The leading slash is optional. The project segment must be non-empty, because i > 0 rejects
     * "//x" as well as input with no slash at all.
     */
    ParsedPathInfo(String pathInfo) {
        log.debug("pathInfo: " + pathInfo);
        // Extract the values from the path info
        // strip off the leading slash
        if (pathInfo.startsWith("/")) {
            pathInfo = pathInfo.substring(1);
        }
        log.debug("pathInfo: " + pathInfo);
        
        int i = pathInfo.indexOf('/');
        log.debug("i: " + i);
        if (i > 0) {
            projectIdStr = pathInfo.substring(0, i);
            log.debug("projectIdStr: " + projectIdStr);
            // The search for the build separator starts after the first slash. Because j > i
            // whenever a slash is found, j > 0 only fails when there is no second slash.
            int j = pathInfo.indexOf('/', i+1);
            log.debug("j: " + j);
            if (j > 0) {
                buildIdStr = pathInfo.substring(i+1, j);
                log.debug("buildIdStr: " + buildIdStr);
                // Everything after the second slash becomes the artifact path, inner slashes
                // included; "1/2/" yields an empty path.
                artifactPath = pathInfo.substring(j+1);
                log.debug("artifactPath: " + artifactPath);
            }
            else {
                throw new IllegalStateException(TranslateMessage.translate("PathInfoBuildIdException", pathInfo));
            }
        }
        else {
            throw new IllegalStateException(TranslateMessage.translate("PathInfoProjectIdException", pathInfo));
        }
    }
    
    String getProjectIdStr() {
        return projectIdStr;
    }
    
    String getBuildIdStr() {
        return buildIdStr;
    }

    String getArtifactPath() {
        return artifactPath;
    }
    
    @Override
    public String toString() {
        String result = "ParsedPathInfo {\n";
        result += "    projectIdStr: " + projectIdStr + "\n";
        result += "    buildIdStr:   " + buildIdStr + "\n";
        result += "    artifactPath: " + artifactPath + "\n";
        result += "}";
        return result;
    }
        
    /**
     * Each field is set from a substring and is never null once constructed, so these hashCode
     * calls need no null guard. The factor 7 folds the three hashes together in order.
     */
    @Override
    public int hashCode() {
        int result = 0;
        result = result * 7 + this.projectIdStr.hashCode();
        result = result * 7 + this.buildIdStr.hashCode();
        result = result * 7 + this.artifactPath.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Starts true for any ParsedPathInfo and is cleared at the first field that differs.
        // Non-instances, including null, stay false.
        boolean result = o instanceof ParsedPathInfo;
        if (o instanceof ParsedPathInfo) {
            ParsedPathInfo c = (ParsedPathInfo) o;
            if (!projectIdStr.equals(c.projectIdStr)) {
                result = false;
            }
            else if (!buildIdStr.equals(c.buildIdStr)) {
                result = false;
            }
            else if (!artifactPath.equals(c.artifactPath)) {
                result = false;
            }
        }
        return result;
    }
}
