/*
 * Computes the repository directory of a build life, and of one artifact set within it, choosing a
 * layout by the build life's runtime type. A CodestationBuildLife maps to the codestation
 * repository placeholder followed by its project id and its own id. Any other build life is
 * treated as a BuildLife and maps to the artifact repository placeholder followed by project,
 * profile and build life ids, each zero-padded and split into two folders. A set path is the base
 * path plus the set id, and every returned path ends with a separator and stays unresolved.
 */
package com.torrotix.ubuild.runtime.paths;

import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.buildlife.BuildLife;

import java.io.File;

public class CodestationPathHelper {

    private static CodestationPathHelper instance = new CodestationPathHelper();
    
    public static CodestationPathHelper getInstance() {
        return instance;
    }

    private CodestationPathHelper() {
    }

    /**
     * Callers must pass a CodestationBuildLife or a BuildLife; any other implementation fails the
     * BuildLife cast with ClassCastException.
     */
    public String getBasePath(CodestationCompatibleBuildLife codestationbuildlife) {
        String result = null;

        if (codestationbuildlife instanceof CodestationBuildLife) {
            result = getCodestationBasePath((CodestationBuildLife) codestationbuildlife);
        }
        else {
            result = getBaseArtifactPath((BuildLife) codestationbuildlife);
        }

        return result;
    }

    /**
     * Checks the build life, the set and both ids up front, then casts the set to ArtifactSet in
     * either branch, so the set must be an ArtifactSet.
     */
    public String getSetPath(CodestationCompatibleBuildLife codestationbuildlife, CodestationCompatibleArtifactSet set) {
        if (codestationbuildlife == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must be non-null.");
        }

        if (codestationbuildlife.getId() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must have a non-null id.");
        }

        if (set == null) {
            throw new IllegalArgumentException("The parameter set must be non-null.");
        }

        if (set.getId() == null) {
            throw new IllegalArgumentException("The parameter set must have a non-null id.");
        }

        String result = null;

        if (codestationbuildlife instanceof CodestationBuildLife) {
            result = getCodestationSetPath((CodestationBuildLife) codestationbuildlife, (ArtifactSet) set);
        }
        else {
            result = getArtifactPath((BuildLife) codestationbuildlife, (ArtifactSet) set);
        }

        return result;
    }

    private String getCodestationBasePath(CodestationBuildLife codestationbuildlife) {
        if (codestationbuildlife == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must be non-null.");
        }

        if (codestationbuildlife.getId() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must have an id assigned.");
        }

        if (codestationbuildlife.getCodestationProject() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife [" 
                    + codestationbuildlife.getId()
                    + "] must be associated with a CodestationProject.");
        }

        if (codestationbuildlife.getCodestationProject().getId() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must be associated with a CodestationProject with a non-null id.");
        }

        Long blId = codestationbuildlife.getId();
        Long prjId = codestationbuildlife.getCodestationProject().getId();
        
        // With project 7 and build life 42 this gives ${server/codestation.repository.dir}/7/42/,
        // using the platform separator.
        return "${server/codestation.repository.dir}" + File.separator
                + prjId + File.separator
                + blId + File.separator;
    }

    private String getCodestationSetPath(CodestationBuildLife codestationbuildlife, ArtifactSet set) {
        if (codestationbuildlife == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must be non-null.");
        }

        if (codestationbuildlife.getId() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must have an id assigned.");
        }

        if (set == null) {
            throw new IllegalArgumentException("The parameter set must be non-null.");
        }

        if (set.getId() == null) {
            throw new IllegalArgumentException("The parameter set must have an id assigned.");
        }

        // Relies on the trailing separator of the base path, so set 3 in the example above gives
        // .../7/42/3/.
        return getCodestationBasePath(codestationbuildlife) + set.getId() + File.separator;
    }

    /**
     * Each Long id is unboxed into the long parameter of idToPath, so a null id throws
     * NullPointerException.
     */
    private String getBaseArtifactPath(BuildLife buildLife) {
        Long buildLifeId = buildLife.getId();
        Long profileId = buildLife.getProfile().getId();
        Long projectId = buildLife.getProfile().getProjectNamedHandle().getId();

        // Project 12, profile 345 and build life 1234567 give /0000/0012/0000/0345/0123/4567/
        // before the separators are converted.
        String path = "/"
                + idToPath(projectId) + "/"
                + idToPath(profileId) + "/"
                + idToPath(buildLifeId) + "/";

        // Converts every slash, including the ones idToPath inserts, so the whole path uses the
        // platform separator.
        path = path.replace("/", File.separator);

        return "${server/artifact.repository.dir}" + path;
    }

    private String getArtifactPath(BuildLife buildLife, ArtifactSet set) {
        return getBaseArtifactPath(buildLife) + set.getId() + File.separator;
    }

    /**
     * Accepts only 0 through 99999999, the largest value that fits eight digits, and splits the
     * zero-padded text into two four-digit folders; 42 becomes 00000042 and then 0000/0042.
     */
    private String idToPath(long id) {
        if (id < 0) {
            throw new IllegalArgumentException("ID is less than zero");
        }

        if (id > 99999999L) {
            throw new IllegalArgumentException("ID is larger than 99999999");
        }

        String idString = String.format("%08d", id);

        return idString.substring(0, 4) + "/" + idString.substring(4);
    }
}
