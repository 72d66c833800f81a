/*
 * Finds a build life's artifact repositories by scanning its property names for the repository key
 * and treating each matching property's value as a property sheet UUID. Those ids are then wrapped
 * into ArtifactRepository objects bound to a handle of the build life, in the order
 * getPropertyNames returns them.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts.repository;

import com.torrotix.ubuild.domain.artifacts.repository.ArtifactRepository;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.persistent.Handle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;

public class ArtifactRepositoryHelper {
    public static final String ARTIFACT_REPOSITORY_PROPERTY = "artifact.repository.prop.sheet";

    public boolean buildLifeHasArtifactRepositories(BuildLife buildLife) {
        return !getRepositoryArtifactPropertySheetIds(buildLife).isEmpty();
    }

    public List<UUID> getRepositoryArtifactPropertySheetIds(BuildLife buildLife) {
        List<UUID> propSheetIds = new ArrayList<UUID>();
        String[] properties = buildLife.getPropertyNames();
        for (String propName : properties) {
            // contains rather than equals, so any name holding the key counts, such as
            // "x.artifact.repository.prop.sheet.2"; this is how one build life can carry several
            // repositories.
            if (propName.contains(ARTIFACT_REPOSITORY_PROPERTY)) {
                String propSheetId = buildLife.getPropertyValue(propName).getValue();
                // A value that is not a valid UUID makes fromString throw
                // IllegalArgumentException, which stops the whole scan instead of skipping that
                // property.
                propSheetIds.add(UUID.fromString(propSheetId));
            }
        }
        return propSheetIds;
    }

    public List<ArtifactRepository> getArtifactRepositories(BuildLife buildLife) throws IOException, JSONException {
        List<ArtifactRepository> artifactRepositories = new ArrayList<ArtifactRepository>();
        List<UUID> propSheetIds = getRepositoryArtifactPropertySheetIds(buildLife);
        for (UUID propSheetId : propSheetIds) {
            ArtifactRepository repository = new ArtifactRepository(propSheetId, Handle.valueOf(buildLife));
            artifactRepositories.add(repository);
        }
        return artifactRepositories;
    }
}
