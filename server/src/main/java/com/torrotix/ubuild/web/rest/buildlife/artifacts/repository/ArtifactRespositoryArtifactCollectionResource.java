package com.torrotix.ubuild.web.rest.buildlife.artifacts.repository;

import com.torrotix.ubuild.domain.artifacts.repository.ArtifactRepository;
import com.torrotix.ubuild.web.wadl.annotation.Description;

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
import org.codehaus.jettison.json.JSONArray;

/**
 * Lists a repository's artifacts, either as the plain array or, when paging parameters are
 * present, as the paged envelope with a total count built by ArtifactRepositoryJSONRenderer; a
 * path sub-segment hands off to ArtifactRepositoryArtifactResource for one artifact.
 */
public class ArtifactRespositoryArtifactCollectionResource {
    private final ArtifactRepository repository;

    public ArtifactRespositoryArtifactCollectionResource(ArtifactRepository repository) {
        this.repository = repository;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArtifactsForRepository(
            @Description("The number of artifacts to return per page.") @QueryParam("rowsPerPage") String rowsPerPage,
            @Description("The page of artifacts that should be returned.") @QueryParam("pageNumber") String pageNumber,
            @Context UriInfo uriInfo) throws Exception {

        // Paging applies as soon as either parameter is non-blank, and then rows per page defaults
        // to 10; for example pageNumber=3 alone yields items 20 to 29.
        boolean pagingResponseRequested = StringUtils.isNotBlank(pageNumber) || StringUtils.isNotBlank(rowsPerPage);
        int defaultNumPerPage = pagingResponseRequested ? 10 : -1;
        // Integer.valueOf throws NumberFormatException on a non-numeric value, which escapes this
        // method uncaught.
        int numPerPage = StringUtils.isBlank(rowsPerPage) ? defaultNumPerPage : Integer.valueOf(rowsPerPage);
        int pageNum = StringUtils.isBlank(pageNumber) ? 1 : Integer.valueOf(pageNumber);
        // Zero or a negative page is treated as page 1, so the start offset computed by the
        // renderer cannot go below zero.
        pageNum = (pageNum <= 0) ? 1 : pageNum;

        ArtifactRepositoryJSONRenderer renderer = new ArtifactRepositoryJSONRenderer();
        JSONArray artifacts = repository.getArtifacts();
        Object json = artifacts;
        if (pagingResponseRequested) {
            json = renderer.getRecordsJSON(repository.getArtifacts(), pageNum, numPerPage);
        }

        return Response.ok().entity(json).build();
    }

    @Path("/{path}")
    public ArtifactRepositoryArtifactResource getArtifact(@PathParam("path") String path) {
        return new ArtifactRepositoryArtifactResource(repository, path);
    }
}
