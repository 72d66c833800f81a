/*
 * Handles uploads to a Maven or Ivy style repository path that is scoped to one build life. PUT
 * delegates to POST, which checks the user, splits the request path into group, artifact, version,
 * filename and build life id, and then either records metadata as build life properties or stores
 * the uploaded artifact. When the stored file is a .pom or an ivy*.xml descriptor, pomPublished
 * reads it back from the file store. setBuildLifeDependencies then resolves each declared
 * dependency to a local build life, or to one fetched from external repositories, and pomPublished
 * syncs the profile's dependencies using the configured trigger type. Changes are committed
 * through the current UnitOfWork.
 */
package com.torrotix.ubuild.web.restlet.maven;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.store.FileStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* Implements REST web services resource for Apache Maven repositories.
* <p>Uploaded .pom files are parsed and used to establish Build Life dependencies.
*
*/
public class Maven2DistResource extends Maven2Resource {

    /**
     * Prefix that parsePath and parseVersionMetadataPath require and strip; the path segment right
     * after it must be the numeric build life id.
     */
    protected static final String RESOURCE_PATH = "/rest/maven2dist/";

    /**
     * Services a HTTP Put request.
     *
     * @return The resource content as a Representation.
     */
    @Put
    public Representation putArtifact(Representation input) {
        // PUT and POST share one code path, so a client may use either verb for the same upload.
        return postArtifact(input);
    }

    /**
     * Services a HTTP Post request.
     *
     * @return The resource content as a Representation.
     */
    @Post
    public Representation postArtifact(Representation input) {
        // Only the error branches assign a text body, so a successful upload returns null.
        Representation result = null;
        try {
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // Only users for whom isAdmin or isUBuild is true may upload; anyone else gets an
            // exception that the catch below turns into a 500 response.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate("UserNeedsPermissionToUploadArtifactsToMaven2RepoError"));
            }

            // A path outside RESOURCE_PATH or with a non-numeric build life id makes parsePath
            // throw, which also ends in the 500 handler.
            Maven2RequestAttributes attribs = parsePath(getReference().getPath());
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(attribs.getContextBuildLifeId());
            if (buildLife == null) {
                String errorMsg = "Build life not found for '" + attribs.getContextBuildLifeId() + "'.";
                log.error(errorMsg);
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                result = new StringRepresentation(errorMsg);
            } else {
                // The startsWith test also matches side files such as maven-metadata.xml.sha1.
                // Only the exact name is parsed for lastUpdated; the other variants are stored
                // verbatim under a property named after the file.
                if (attribs.getFilename().startsWith("maven-metadata.xml")) {
                    String content = input.getText();
                    log.debug(attribs.getFilename() + ":\n" + content);
                    if (attribs.getFilename().equals("maven-metadata.xml")) {
                        // Parse and store lastUpdated field
                        Document doc = DOMUtils.loadDocument(content);
                        Element docElement = doc.getDocumentElement();
                        Element versioningElement = DOMUtils.getFirstChild(docElement,
                                "versioning");
                        final String lastUpdated = DOMUtils.getFirstChildText(
                                versioningElement,
                                "lastUpdated");
                        buildLife.setPropertyValue("maven.lastUpdated",
                                lastUpdated,
                                false);
                    } else {
                        // Store the metadata content as a build life property named after the file
                        buildLife.setPropertyValue(
                                attribs.getFilename(),
                                content,
                                false);
                    }
                } else {
                    log.debug("publishing " + attribs.getFilename() + " on build life " +
                            attribs.getContextBuildLifeId());

                    // The artifact set comes from the build life's own profile, not from the
                    // groupId and artifactId in the path; those two values are used only in the
                    // error message.
                    AnthillProject project = new AnthillProject(buildLife.getProfile());
                    Maven2LookupHelper lookupHelper = new Maven2LookupHelper();
                    CodestationCompatibleArtifactSet artifactSet = lookupHelper.lookupMavenArtifactSet(project);
                    if (artifactSet == null) {
                        String errorMsg = "Maven artifact set not found for groupId '" + attribs.getGroupId()
                                + "', artifactId '" + attribs.getArtifactId() + "'.";
                        log.error(errorMsg);
                        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                        result = new StringRepresentation(errorMsg);
                    } else {
                        // A null input is replaced by an empty stream, so storeArtifact still
                        // records a zero-length file.
                        InputStream artifactStream = input == null ? new ByteArrayInputStream(
                                new byte[0],
                                0,
                                0) : input.getStream();
                        storeArtifact(buildLife, artifactSet, attribs.getFilename(), artifactStream);
                        
                        // maven.version is written only once, by the first non-metadata upload.
                        // Later uploads that carry a different version do not overwrite it.
                        if (!buildLife.hasPropertyValue("maven.version")) {
                            log.debug("Setting maven.version on the build life to '" + attribs.getVersion() + "'");
                            buildLife.setPropertyValue("maven.version", attribs.getVersion(), false);
                        }

                        // Maven .pom files and Ivy descriptors such as ivy-1.0.xml go to the same
                        // handler; setBuildLifeDependencies tells them apart by the document's
                        // root tag.
                        if (attribs.getFilename().endsWith(".pom")) {
                            pomPublished(attribs, buildLife, artifactSet, lookupHelper);
                        } else if (attribs.getFilename().endsWith(".xml") &&
                                attribs.getFilename().startsWith("ivy")) {
                            pomPublished(attribs, buildLife, artifactSet, lookupHelper);
                        }
                    }
                }

                // The commit happens only when the build life was modified. pomPublished may
                // already have committed its own profile changes.
                if (buildLife.isDirty()) {
                    UnitOfWork.getCurrent().commit();
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and its message goes into both the 500 status and the
            // response body.
            log.error(e, e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new StringRepresentation("Error occurred: '" + e.getMessage() + "'.");
        }
        return result;
    }

    /**
     * Used to set build life dependencies.
     * 
     * @param buildLife The <code>BuildLife</code> whose dependencies are set or being set.
     * @param pomDoc The .pom file to read for more dependency info.
     * @return The array of dependency build lives found.
     * @throws PersistenceException 
     */
    protected CodestationCompatibleBuildLife[] setBuildLifeDependencies(BuildLife buildLife,
            Document pomDoc) throws PersistenceException {
        // Only a dependencies element that is a direct child of the root is read. With none, the
        // method returns an empty array and changes nothing.
        Element dependenciesElement = DOMUtils.getFirstChild(pomDoc.getDocumentElement(), "dependencies");
        List<CodestationCompatibleBuildLife> blList = new ArrayList<CodestationCompatibleBuildLife>();
        if (dependenciesElement != null) {
            Element[] dependencyElements = DOMUtils.getChildElementArray(dependenciesElement, "dependency");
            for (Element dependencyElement : dependencyElements) {
                String depGroupId;
                String depArtifactId;
                String depVersion;
                // A root tag containing ivy-module means Ivy attributes org, name and rev are
                // read; otherwise the Maven child elements groupId, artifactId and version are
                // used.
                if (pomDoc.getDocumentElement().getTagName().contains("ivy-module")) {
                    depGroupId    = DOMUtils.getAttribute(dependencyElement, "org");
                    depArtifactId = DOMUtils.getAttribute(dependencyElement, "name");
                    depVersion    = DOMUtils.getAttribute(dependencyElement, "rev");
                } else {
                    depGroupId    = DOMUtils.getFirstChildText(dependencyElement, "groupId");
                    depArtifactId = DOMUtils.getFirstChildText(dependencyElement, "artifactId");
                    depVersion    = DOMUtils.getFirstChildText(dependencyElement, "version");
                }
                Maven2LookupHelper lookupHelper = new Maven2LookupHelper();
                CodestationCompatibleBuildLife depBuildLife = null;
                CodestationCompatibleProject[] depProjects =
                        lookupHelper.lookupProjects(depGroupId, depArtifactId);
                log.debug("found " + depProjects.length + " potential dep projects for groupId: " +
                        depGroupId + ", artifactId: " + depArtifactId);

                // Candidate projects are tried in order. If the build life already depends on a
                // project, the existing dependency build life for that project is reused and
                // depVersion is ignored. Otherwise a build life is looked up by version. The first
                // match ends the search.
                for (CodestationCompatibleProject depProject : depProjects) {
                    if (buildLife.hasDependencyOnProject(depProject)) {
                        for (CodestationCompatibleBuildLife depBuildLifeLoopIterator :
                            buildLife.getDependencyBuildLifeArray()) {
                            if (depProject.equals(depBuildLifeLoopIterator.getCodestationProject())) {
                                depBuildLife = depBuildLifeLoopIterator;
                                break;
                            }
                        }
                    } else {
                        depBuildLife = lookupHelper.lookupBuildLife(depProject, depVersion);
                    }

                    if (depBuildLife != null) {
                        break;
                    }
                }

                // The external fallback runs only when no local match was found. A
                // Maven2NotFoundException is logged as a warning and any other exception as an
                // error. In both cases depBuildLife stays null and the next dependency is
                // processed.
                if (depBuildLife == null) {
                    // Not found locally, try the external Maven repositories
                    Maven2RequestAttributes attribs = new Maven2RequestAttributes(
                            depGroupId, depArtifactId, depVersion, null, null);
                    try {
                        depBuildLife = downloadExternalBuildLife(lookupHelper, attribs);
                    } catch (Maven2NotFoundException e) {
                        log.warn("Maven project published .pom file depends on a project that " +
                                "could not be found locally or in external Maven repositories. " +
                                "groupId: " + depGroupId + ", artifactId: " + depArtifactId +
                                ", version: " + depVersion);
                    } catch (Exception e) {
                        log.error("Error looking up a dependency in external Maven repositories " +
                                "from a parsed .pom file that could not be found locally.",
                                e);
                    }
                }

                if (depBuildLife != null) {
                    log.debug("Adding dependency of " + depBuildLife.getCodestationProject().getName() +
                            " (" + depBuildLife.getId() + ").");
                    // Each found build life is both returned to the caller and attached to the
                    // context build life.
                    blList.add(depBuildLife);
                    buildLife.addDependencyBuildLife(depBuildLife);
                } else {
                    log.warn("Maven dependency for build life " + buildLife.getId() +
                            " not found for groupId: " + depGroupId +
                            ", artifactId: " + depArtifactId +
                            ", version: " + depVersion);
                }
            }
        }
        return blList.toArray(new CodestationCompatibleBuildLife[0]);
    }

    /**
     * Fetches artifactId-version.pom from external repositories, for example commons-io and 2.4
     * giving commons-io-2.4.pom, then fetches the packaged artifact. The value returned by the
     * second fetch is not used. Instead, the build life is found afterwards by taking the first
     * Codestation project for the group and artifact that has a build life for the version.
     * Returns null when the pom fetch returns null or no project has that version.
     */
    protected CodestationCompatibleBuildLife downloadExternalBuildLife(
            Maven2LookupHelper lookupHelper,
            Maven2RequestAttributes attribs) throws Maven2NotFoundException, Exception {
        CodestationCompatibleBuildLife buildLife = null;
        Maven2ExternalArtifactResolver resolver = new Maven2ExternalArtifactResolver(
                lookupHelper);
        String pomFileName = attribs.getArtifactId() + "-"
                + attribs.getVersion() + ".pom";
        Maven2RequestAttributes pomAttribs = new Maven2RequestAttributes(
                attribs.getGroupId(),
                attribs.getArtifactId(),
                attribs.getVersion(),
                pomFileName,
                null);
        Representation pomRep = resolver.getArtifact(pomAttribs);
        if (pomRep != null) {
            Document pomDoc = DOMUtils.loadDocument(pomRep.getReader());

            String packaging = DOMUtils.getFirstChildText(
                    pomDoc.getDocumentElement(),
                    "packaging");
            if (packaging == null) {
                // A pom without packaging defaults to jar, as Maven does. Any other value is used
                // literally as the extension, so war with lib and 1.0 gives lib-1.0.war.
                packaging = "jar";
            }
            String artifactFileName = attribs.getArtifactId() + "-"
                    + attribs.getVersion() + "." + packaging;
            Maven2RequestAttributes artifactAttribs = new Maven2RequestAttributes(
                    attribs.getGroupId(),
                    attribs.getArtifactId(),
                    attribs.getVersion(),
                    artifactFileName,
                    null);
            resolver.getArtifact(artifactAttribs);
            CodestationProject[] projects = lookupHelper.lookupCodestationProject(
                    attribs.getGroupId(),
                    attribs.getArtifactId());
            for (CodestationProject project : projects) {
                buildLife = lookupHelper.lookupBuildLife(
                        project,
                        attribs.getVersion());
                if (buildLife != null) {
                    break;
                }
            }
        }
        return buildLife;
    }

    /**
     * Parses paths relative to the resource.
     *
     * @param path The path to be parsed relative to the context.
     * @return The BuildLifeId, organization, artifactId, version, and filename.
     */
    @Override
    protected Maven2RequestAttributes parsePath(String path) {
        String groupId;
        String artifactId;
        String version = null;
        String filename;
        Long contextBuildLifeId;

        if (log.isDebugEnabled()) {
            log.debug("method=" + getMethod().getName() + ", path=" + getReference().getPath());
        }
        // Example: /rest/maven2dist/42/org/example/lib/1.0/lib-1.0.pom is stripped to
        // 42/org/example/lib/1.0/lib-1.0.pom. That gives build life 42, filename lib-1.0.pom,
        // version 1.0, artifactId lib and groupId org.example. With no slash after the id, indexOf
        // returns -1 and the substring call throws.
        if (path.startsWith(RESOURCE_PATH)) {
            // Strip off the resource path.
            path = path.substring(RESOURCE_PATH.length());

            // Get the build life id.
            int buildLifeSep = path.indexOf("/");
            contextBuildLifeId = Long.parseLong(path.substring(0, buildLifeSep));

            // A trailing slash yields the fixed filename ivy-metadata.xml and a null version. For
            // example, 42/org/example/lib/ gives artifactId lib and groupId org.example. In
            // postArtifact that name starts with ivy and ends with .xml, so it takes the
            // descriptor path.
            if (path.lastIndexOf("/") == path.length() - 1) {
                // It ends with a slash so it should be a directory listing of the artifactId or group id
                filename = "ivy-metadata.xml";
                int artifactIdSep = path.lastIndexOf("/", path.lastIndexOf("/") - 1);
                artifactId = path.substring(artifactIdSep + 1, path.lastIndexOf("/"));
                groupId = path.substring(buildLifeSep + 1, artifactIdSep).replace('/', '.');
            } else {
                int fileSep = path.lastIndexOf("/");
                filename = path.substring(fileSep + 1);
                int artifactIdSep;
                // Metadata files sit directly under the artifact directory with no version
                // directory, so version stays null. For example,
                // 42/org/example/lib/maven-metadata.xml.sha1 gives artifactId lib and groupId
                // org.example.
                if (filename.startsWith("maven-metadata.xml")) {
                    artifactIdSep = path.lastIndexOf("/", fileSep - 1);
                    artifactId = path.substring(artifactIdSep + 1, fileSep);
                } else {
                    int versionSep = path.lastIndexOf("/", fileSep - 1);
                    version = path.substring(versionSep + 1, fileSep);
                    artifactIdSep = path.lastIndexOf("/", versionSep - 1);
                    artifactId = path.substring(artifactIdSep + 1, versionSep);
                }
                // Every segment between the build life id and the artifact directory belongs to
                // the group, and the slashes become dots.
                groupId = path.substring(buildLifeSep + 1, artifactIdSep).replace('/', '.');
            }
        } else {
            throw new IllegalArgumentException(TranslateMessage.translate("UnableToParsePathMaven2Error",
                    path + "|" + RESOURCE_PATH));
        }

        return new Maven2RequestAttributes(groupId, artifactId, version, filename, contextBuildLifeId);
    }

    @Override
    protected Maven2RequestAttributes parseVersionMetadataPath(String path) {
        // Unlike parsePath, this always expects group/artifact/version/file, with no special case
        // for metadata names or a trailing slash. A trailing slash would give an empty filename
        // and treat the last directory as the version.
        String groupId;
        String artifactId;
        String version;
        String filename;
        Long contextBuildLifeId;

        if (log.isDebugEnabled()) {
            log.debug("method=" + getMethod().getName() + ", path=" + getReference().getPath());
        }
        if (path.startsWith(RESOURCE_PATH)) {
            // Strip off the resource path.
            path = path.substring(RESOURCE_PATH.length());

            // Get the build life id.
            int buildLifeSep = path.indexOf("/");
                contextBuildLifeId = Long.parseLong(path.substring(0, buildLifeSep));

            int fileSep = path.lastIndexOf("/");
            filename = path.substring(fileSep + 1);

            int versionSep = path.lastIndexOf("/", fileSep - 1);
            version = path.substring(versionSep + 1, fileSep);

            int artifactIdSep = path.lastIndexOf("/", versionSep - 1);
            artifactId = path.substring(artifactIdSep + 1, versionSep);

            groupId = path.substring(buildLifeSep + 1, artifactIdSep).replace('/', '.');
        } else {
            throw new IllegalArgumentException(TranslateMessage.translate("UnableToParsePathMaven2Error",
                    path + "|" + RESOURCE_PATH));
        }

        return new Maven2RequestAttributes(groupId, artifactId, version, filename, contextBuildLifeId);
    }

    /**
     * Do what needs to be done once a pom is published.
     * @param attribs The attributes of the request.
     * @param buildLife the context build life
     * @param artifactSet The maven artifact set containing this pom.
     * @param lookupHelper The lookup helper.
     * @throws Exception
     */
    protected void pomPublished(Maven2RequestAttributes attribs, BuildLife buildLife,
            CodestationCompatibleArtifactSet artifactSet, Maven2LookupHelper lookupHelper) throws Exception {
        // The descriptor is read back from the file store through the content hash of the entry
        // just stored, rather than from the request stream.
        log.debug("Parsing " + attribs.getFilename() + " for build life dependencies...");
        PathEntry entry = lookupHelper.lookupArtifact(
                buildLife,
                artifactSet,
                attribs.getFilename());
        FileStore fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
        File file = fileStore.getFile(entry.getContentHash());
        Document pomDoc;
        // try-with-resources closes the file stream once parsing finishes, even if parsing throws.
        try (InputStream pomStream = new FileInputStream(file)) {
            pomDoc = DOMUtils.loadDocument(pomStream);
        }
        // Build life dependencies are recorded before the trigger setting is checked, so they are
        // kept even when profile triggers are disabled.
        CodestationCompatibleBuildLife[] blDeps = setBuildLifeDependencies(
                buildLife,
                pomDoc);
        log.debug("Completed parsing " + attribs.getFilename() + " for build life dependencies.");

        ServerSettings settings = ServerSettingsFactory.getInstance().restore();
        DependencyTriggerType mavenDepTriggerType = settings.getMavenDependencyTriggerType();

        // Neither push nor pull returns here without committing; the profile stays unchanged and
        // postArtifact commits the build life if it is dirty.
        if (!mavenDepTriggerType.isPush() && !mavenDepTriggerType.isPull()) {
            log.debug("Maven integration not configured to create build triggers from dependency triggers.");
            return;
        }

        BuildProfile profile = buildLife.getProfile();
        Dependency[] currentDeps = profile.getDependencyArray();

        // Map from the dependency's BuildProfile to the profile's Dependency instance.
        HashMap<BuildProfile, Dependency> profile2depMap = new HashMap<BuildProfile, Dependency>();
        // Dependencies on Codestation projects are dropped from the profile. Every other
        // dependency is indexed by its target build profile, so the map ends up holding the
        // candidates for later removal.
        for (Dependency currentDep : currentDeps) {
            // Dependencies on Codestation projects are removed from the profile.
            if ((currentDep.getDependency() instanceof CodestationProject)) {
                profile.removeDependency(currentDep);
            } else {
                AnthillProject dep = (AnthillProject) currentDep.getDependency();
                // If two dependencies share a target profile, the later one replaces the earlier
                // in the map, so only the later can be matched or removed below.
                profile2depMap.put(dep.getBuildProfile(), currentDep);
            }
        }

        // Loop through all build life dependencies of our context build life.
        for (CodestationCompatibleBuildLife depBuildLife : blDeps) {
            // Only dependency build lives that are BuildLife instances affect profile
            // dependencies; other kinds are skipped. Removing a match from the map marks it as
            // kept, and a missing one is created and stored.
            if (depBuildLife instanceof BuildLife) {
                BuildProfile depProfile = ((BuildLife)depBuildLife).getProfile();
                Dependency dependency = profile2depMap.remove(depProfile);
                if (dependency == null) {
                    dependency = Dependency.createDependency(
                            new AnthillProject(profile),
                            new AnthillProject(depProfile));
                    dependency.store();
                    log.debug("Adding Dependency " + depProfile.getName() +
                            " for profile dependencies.");
                }
                // Both new and kept dependencies take the server-wide Maven trigger type, and
                // clearAllSet2Dir is called on each.
                dependency.setTriggerType(mavenDepTriggerType);
                dependency.clearAllSet2Dir();
                log.debug("Keeping Dependency " + dependency.getDependency().getName() +
                        " for profile dependencies.");
            }
        }

        // Remove any trigger we had that no longer appears as a build life dependency in this build life.
        for (Dependency dependencyToRemove : profile2depMap.values()) {
            log.debug("Removing Dependency " + dependencyToRemove.getDependency().getName() +
                    " for profile dependencies.");
            profile.removeDependency(dependencyToRemove);
            profile.setDirty();
            dependencyToRemove.delete();
        }

        // One commit persists the new build life dependencies together with the profile dependency
        // changes.
        UnitOfWork.getCurrent().commit();
    }
}
