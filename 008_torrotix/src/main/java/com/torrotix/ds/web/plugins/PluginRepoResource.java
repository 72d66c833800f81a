/*
 * Serves files from the plugin directory as binary downloads, returning 404 when the requested
 * name does not resolve to an existing file whose parent is that directory.
 */
package com.torrotix.ds.web.plugins;

import com.torrotix.ds.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;

@Path("/")
public class PluginRepoResource {

    /**
     * Get a plugin file from the plugin directory by filename.
     */
    @GET
    @Path("{pluginFilename}")
    @Produces("application/octet-stream")
    public Response getPluginFile(@PathParam("pluginFilename") String pluginFilename)
            throws IOException {
        
        File pluginDir = Plugin.getPluginDir();
        // The name is resolved against the plugin directory, so a name containing a separator,
        // such as "sub/x.jar", gets the parent pluginDir/sub and fails the parent check below.
        File pluginFile = new File(pluginDir, pluginFilename);
        
        Response.ResponseBuilder builder;
        
        // Only serve files located directly in the plugin directory
        if (pluginFile.exists() && ObjectUtils.equals(
                pluginFile.getParentFile(), pluginDir)) {
            // The name is URL-encoded as UTF-8 for both the plain filename and the filename*
            // parameter of the header.
            builder = Response.ok(pluginFile, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma","public")
                .header("Cache-Control","max-age=0")
                .header("Content-disposition","attachment; filename=\""
                        + URLEncoder.encode(pluginFilename, "UTF-8") + "\"; filename*=UTF-8''"
                        + URLEncoder.encode(pluginFilename, "UTF-8"));
        }
        else {
            // Missing files and rejected names get the same 404.
            builder = Response.status(Response.Status.NOT_FOUND);
        }
        
        // Mark the response as having been produced by the server.
        builder = builder.header("X-UCD-Server-Contacted", "true");
        
        // Both branches reach here, so the 404 response carries the server-contacted header too.
        return builder.build();
    }
}
