package com.torrotix.ubuild.web.rest.buildlife.artifacts;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

public class ArtifactsCollectionResource {
    
    private final String artifactSet;
    private final BuildLife buildLife;
    
    
    public ArtifactsCollectionResource(String artifactSet, BuildLife buildLife) {
        this.artifactSet = artifactSet;
        this.buildLife = buildLife;
    }
    
    /**
     * This resource handles the request for all the artifacts an artifact set. The resource is sorted alphabetically.
     * 
     * For e.g. When a GET request is made at URL:
     * http://[host]:[port]/rest/buildlife/[buildlife id]/artifactsets/1-FooBar/artifacts
     * 
     * Response: [
     *              { 
     *                  "path":"bin/admin/activemq.xml",
     *                  "size":219,
     *                  "hashes": [...],
     *                  "lastModified": ...
     *              },...
     *           ], or 
     *           {
     *              "totalRecords": 200,
     *              "records": [
     *                  { 
     *                      "path":"bin/admin/activemq.xml",
     *                      "size":219,
     *                      "hashes": [...],
     *                      "lastModified": ...
     *                  },...
     *              ] 
     *           }
     * 
     * If neither paging parameter is given, all the artifacts for the artifact set are returned.
     * 
     * @param rowsPerPage [optional] The number of rows to show in the grid
     * @param pageNumber [optional] The page of results to retrieve
     * @param uriInfo The request URI information, supplied by Jersey; not used.
     * @return The {@link Response} with entity being the JSON representation of the set of artifacts, or a paged result.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllArtifacts(
                @Description("The number of artifacts to return per page.") @QueryParam("rowsPerPage") String rowsPerPage,
                @Description("The page of artifacts that should be returned.") @QueryParam("pageNumber") String pageNumber,
                @Context UriInfo uriInfo) throws Exception {
        // Paging is chosen when either parameter is non-blank; otherwise a plain array is returned
        // instead of the totalRecords/records object.
        boolean pagingResponseRequested = StringUtils.isNotBlank(pageNumber) || StringUtils.isNotBlank(rowsPerPage);
        // 10 applies when only pageNumber is given; -1 is never used for slicing because the
        // unpaged branch ignores numPerPage.
        int defaultNumPerPage = pagingResponseRequested ? 10 : -1;     // By default return all results
        int numPerPage = StringUtils.isBlank(rowsPerPage) ? defaultNumPerPage : Integer.valueOf(rowsPerPage).intValue();
        int pageNum = StringUtils.isBlank(pageNumber) ? 1 : Integer.valueOf(pageNumber).intValue();
        // Pages are 1-based; a zero or negative page number falls back to the first page.
        pageNum = pageNum <= 0 ? 1 : pageNum;
        
        Repository repository = buildLife.getCodestationRepository();
        ArtifactSetJSONRenderer setRenderer = new ArtifactSetJSONRenderer();
        // Entries are sorted by path ignoring case, so page boundaries do not shift between
        // requests against the same change set.
        PathEntry[] entries;
        try {
            entries = setRenderer.getSortedPathEntries(repository);
        }
        finally {
            repository.close();
        }
        
        ArtifactsJSONRenderer renderer = new ArtifactsJSONRenderer();
        Object json;
        if (pagingResponseRequested) {
            // Slicing happens after filtering to this set's regular files, so totalRecords counts
            // only those.
            json = renderer.getRecordsJSON(artifactSet, entries, pageNum, numPerPage);
        }
        else {
            json = renderer.artifactListToJSON(artifactSet, entries);
        }
        return Response.ok().entity(json).build();
    }
    
    /**
     * This resource handles the request for an artifact in an artifact set. The path is not sanitized.
     * 
     * For e.g. When a GET request is made for the URL:
     * http://[host]:[port]/rest/buildlife/[buildlife id]/artifactsets/1-FooBar/artifacts/blazeds-console.xml
     * 
     * @param path The name and relative path of the artifact to view.
     * @return  The artifact resource corresponding to the artifact set and path.
     */
    @Path("/{path}")
    public ArtifactsResource getArtifact(@PathParam("path") String path) throws Exception {
        // The path segment is handed on as given; the lookup happens when ArtifactsResource serves
        // the GET.
        return new ArtifactsResource(artifactSet, buildLife, path);
    }
    
}
