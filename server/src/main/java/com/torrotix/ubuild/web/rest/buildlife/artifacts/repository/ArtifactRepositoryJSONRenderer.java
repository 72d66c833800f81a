/*
 * Turns artifact repositories into JSON for the REST resources: a list becomes an array of
 * per-repository objects, and each object carries the id, name, artifact list, a location link and
 * a nested "urls" object. It also builds the paged envelope used when a client asks for artifacts
 * page by page.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts.repository;

import com.torrotix.ubuild.domain.artifacts.repository.ArtifactRepository;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.web.rest.BaseJSONRenderer;

import java.io.IOException;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ArtifactRepositoryJSONRenderer extends BaseJSONRenderer {
    public JSONArray artifactRepositoriesToJSON(List<ArtifactRepository> repositories) throws IOException, JSONException, PersistenceException {
        JSONArray array = new JSONArray();
        for (ArtifactRepository repository : repositories) {
            JSONObject artifactRepositoryJson = artifactRepositoryToJSON(repository);
            array.put(artifactRepositoryJson);
        }
        return array;
    }

    public JSONObject artifactRepositoryToJSON(ArtifactRepository repository) throws IOException, JSONException, PersistenceException {
        JSONObject json = new JSONObject();
        String id = repository.getId().toString();
        Long buildLifeId = repository.getBuidLifeId();
        put(json, "id", id);
        put(json, "name", repository.getName());
        put(json, "artifacts", repository.getArtifacts());
        // The link is assembled from the build life id and the repository UUID, for example build
        // life 42 gives ".../build-lives/42/artifactRepositories/<uuid>".
        put(json, "location", "/rest2/build-lives/" + buildLifeId + "/artifactRepositories/" + id);
        JSONObject urlsJson = new JSONObject();
        put(urlsJson, "listArtifactsUrl", repository.getListArtifactsUrl());
        put(urlsJson, "downloadSingleArtifactUrl", repository.getDownloadSingleArtifactUrl());
        put(urlsJson, "downloadAllArtifactsUrl", repository.getDownloadAllArtifactsUrl());
        put(json, "urls", urlsJson);
        return json;
    }

    /**
     * page is 1-based, and totalRecords always reports the full count, not the size of the slice.
     * Example with 25 artifacts and 10 per page: page 2 gives start 10 and end 20, page 3 gives
     * start 20 and end min(30, 25) = 25, so 5 records. A page past the end leaves start at or
     * beyond end, so records is empty. Null artifacts yield totalRecords 0 and an empty records
     * array.
     */
    JSONObject getRecordsJSON(JSONArray artifacts, int page, int numPerPage) throws JSONException, PersistenceException, IOException {
        JSONObject result = new JSONObject();
        int totalRecords = 0;
        JSONArray filteredArtifacts = new JSONArray();
        if (artifacts != null) {
            totalRecords = artifacts.length();
            int start = (page - 1) * numPerPage;
            int end = Math.min(start + numPerPage, artifacts.length());
            for (int i = start; i < end; i++) {
                filteredArtifacts.put(artifacts.getJSONObject(i));
            }
        }
        put(result, "totalRecords", totalRecords);
        put(result, "records", filteredArtifacts);
        return result;
    }
}
