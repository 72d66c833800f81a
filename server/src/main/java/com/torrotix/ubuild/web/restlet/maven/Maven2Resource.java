/*
 * Serves Maven repository GET requests by turning the request path into Maven2RequestAttributes
 * through the subclass's parsePath. It resolves the file internally first and, if that throws
 * Maven2NotFoundException, through an external resolver. Metadata requests get a second internal
 * try before going external, using attributes from parseVersionMetadataPath. A missing result
 * becomes a 404 and any other failure a 500, each with an empty body, rather than an exception
 * leaving the method. Subclasses can also store uploaded files into a build life's artifact set
 * through storeArtifact.
 */
package com.torrotix.ubuild.web.restlet.maven;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationFileAccess;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;

public abstract class Maven2Resource extends UBuildServerResource implements Maven2Constants {
    protected static final Logger log = 
        Logger.getLogger(Maven2Resource.class);

    @Get
    public Representation getArtifact() {
        Representation result = null;
        Object artifact;
        
        try {
            // Blank debug lines bracket each request in the log.
            log.debug("");
            Maven2RequestAttributes attribs = parsePath(getReference().getPath());
            log.debug("Attempting to get artifact: " + attribs.getFilename());
            
            Maven2LookupHelper lookupHelper = new Maven2LookupHelper();
            // Both resolvers share the one lookup helper created for this request.
            Maven2InternalArtifactResolver resolver = new Maven2InternalArtifactResolver(lookupHelper);
            Maven2ExternalArtifactResolver extResolver = new Maven2ExternalArtifactResolver(lookupHelper);

            try {
                log.debug("Attempting to get Artifact internally");
                artifact = resolver.getArtifact(attribs);
            }
            catch (Maven2NotFoundException e) {
                log.debug("Artifact not found internally...");
                Maven2RequestAttributes versionMetaDataAttribs;
                try {
                    // If parseVersionMetadataPath throws IndexOutOfBoundsException, the plain
                    // attributes are used instead.
                    versionMetaDataAttribs = parseVersionMetadataPath(getReference().getPath());
                } catch (IndexOutOfBoundsException ex) {
                    versionMetaDataAttribs = attribs;
                }
                // The prefix test also matches companion files, so a request for
                // maven-metadata.xml.sha1 takes this branch too.
                if (attribs.getFilename().startsWith("maven-metadata.xml")) {
                    log.debug("Artifact recognized as a metadata file, attempting to retreive...");
                    
                    try {
                        log.debug("Attempting to resolve artifact's metadata internally");
                        // This retry differs from the first attempt only in using
                        // versionMetaDataAttribs.
                        artifact = resolver.getArtifact(versionMetaDataAttribs);
                    } catch (Maven2NotFoundException e2) {
                        log.debug("Metadata not found internally, checking external repo...");
                        artifact = extResolver.getArtifact(versionMetaDataAttribs);
                        
                        if (artifact == null) {
                            log.debug("Metadata not found.");
                        } else {
                            log.debug("Found metadata");
                        }
                    }
                    
                } else {
                    log.debug("Attempting to get artifact externally");
                    // Ordinary files also go external with versionMetaDataAttribs, which are the
                    // same object as attribs whenever the alternate parse failed.
                    artifact = extResolver.getArtifact(versionMetaDataAttribs);
                    
                    if (artifact != null) {
                        log.debug("Artifact found externally.");
                    } else {
                        log.debug("Artifact not found externally");
                    }
                }
            }

            // Either external lookup may leave artifact null. The message joins the four path
            // parts with bars, such as grp|lib|1.0|lib-1.0.jar.
            if (artifact == null) {
                String msg = TranslateMessage.translate("ArtifactNotFoundForRequestError", 
                    attribs.getGroupId() + "|" + attribs.getArtifactId() + "|" + 
                    attribs.getVersion() + "|" + attribs.getFilename());
                throw new Maven2NotFoundException(msg);
            }
            
            log.debug("Finished getting artifact: " + attribs.getFilename());
            log.debug("");
        }
        catch (Maven2NotFoundException e) {
            // Not-found yields a 404 carrying the translated message, and the body is replaced
            // with an empty representation.
            log.error(e.toString());
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, e.getMessage());
            artifact = new EmptyRepresentation();
        }
        catch (Exception e) {
            // Any other failure, including an exception from parsePath, becomes a 500 with an
            // empty body.
            log.error(e, e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            artifact = new EmptyRepresentation();
        }
        
        return (Representation) artifact;
    }

    /**
     * Adds the specified file to the artifact set of the build life.
     * @param buildLife
     * @param set
     * @param fileName
     * @param input
     * @throws Exception
     */
    protected void storeArtifact(CodestationCompatibleBuildLife buildLife, 
                                    CodestationCompatibleArtifactSet set,
                                    String fileName, 
                                    InputStream input)
        throws IOException, Exception {

        CodestationFileAccess codestation = new CodestationFileAccess();
        // Each call builds a new acquirer keyed by a random UUID, so stores never share a client
        // identity.
        CodestationClientAcquirer acquirer = new CodestationClientAcquirer(UUID.randomUUID());
        codestation.addFile(acquirer, buildLife, set.getName(), fileName, input);
    }
    
    /**
     * Parse the specified path, extracting the information that is
     * encoded there.
     * @param path the path to parse
     * @return a Maven2RequestAttributes instance encapsulating the 
     *         parsed information
     */
    protected abstract Maven2RequestAttributes parsePath(String path);
    
    /**
     * Parse the specified path, extracting the information that is
     * encoded there.
     * @param path the path to parse
     * @return a Maven2RequestAttributes instance encapsulating the 
     *         parsed information
     */
    protected abstract Maven2RequestAttributes parseVersionMetadataPath(String path);
}
