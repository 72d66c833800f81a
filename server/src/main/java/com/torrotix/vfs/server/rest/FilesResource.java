/*
 * Serves POST /files: takes a JSON array of hash strings and returns the matching stored files,
 * which FileListMessageBodyWriter streams in the v1 media type. The FileStore comes from the
 * ServletContext attribute set at startup. Result positions match input positions, with null
 * wherever the store has no regular file for a hash.
 */
package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

@Path("/files")
public class FilesResource {
    private static Logger log = Logger.getLogger(FilesResource.class);
    
    @Context ServletContext context;
    
    @POST
    @Consumes("application/json")
    @Produces(FileListMessageBodyWriter.V1_TYPE_STRING)
    public List<File> getFiles(JSONArray hashes) {
        if (log.isDebugEnabled()) {
            log.debug("Trying to getFiles using hashes: " + hashes);
        }
        List<File> result = new ArrayList<File>();
        // Looked up on every request from the attribute published under the class name.
        FileStore fileStore = (FileStore) context.getAttribute(FileStore.class.getName());
        try {
            for (int i = 0; i < hashes.length(); i++) {
                String hashStr = hashes.getString(i);
                Hash hash = Hash.hashForString(hashStr);
                if (log.isDebugEnabled()) {
                    log.debug("Trying to read hash " + hash);
                }
                
                File file = fileStore.getFile(hash);
                // Directories and missing paths become null, so the response still has one slot
                // per requested hash, e.g. three hashes with one unknown give a list of three with
                // one null.
                if (file != null && file.isFile()) {
                    result.add(file);
                }
                else {
                    result.add(null);
                }
            }
            return result;
        }
        catch (JSONException e) {
            Response response = Response.status(Response.Status.BAD_REQUEST)
                        .entity("Invalid format: " + e.getMessage()).build();
            throw new WebApplicationException(response);
        }
        catch (Exception e) {
            log.error("Failure in getFiles()", e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
