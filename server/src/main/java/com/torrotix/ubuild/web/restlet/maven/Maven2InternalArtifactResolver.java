/*
 * Answers Maven and Ivy repository requests from build lives stored on this server. A request is
 * first matched to projects by group and artifact id. Version-less metadata requests are answered
 * from the versions of all matching projects. Any other request is tried against each project in
 * turn: the build life for the version is resolved, a proxied build life may be checked against
 * its remote repository, the requesting build may be recorded as depending on it, and the file is
 * streamed from the file store by content hash. When a proxied build life lacks a file, it can be
 * fetched from an external repository first.
 */
package com.torrotix.ubuild.web.restlet.maven;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.maven.repository.MavenRepository;
import com.torrotix.ubuild.domain.maven.repository.MavenRepositoryFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.data.Disposition;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds no per-request state; the only field is the lookup helper given at construction, so each
 * call builds its result from fresh lookups.
 */
public class Maven2InternalArtifactResolver
        implements Maven2ArtifactResolver, Maven2Constants {

    protected static Logger log = Logger.getLogger(Maven2InternalArtifactResolver.class);
    
    /**
     * Supplies project, build life, artifact set and artifact lookups, and is also handed to every
     * external resolver created here, so both resolvers look data up the same way.
     */
    protected Maven2LookupHelper lookupHelper;
    
    public Maven2InternalArtifactResolver(Maven2LookupHelper lookupHelper) {
        this.lookupHelper = lookupHelper;
    }
    
    /**
     * Chooses the branch by version and filename. A request with no version whose name starts with
     * "maven-metadata.xml" gets metadata merged from all matching projects. A request with no
     * version for "ivy-metadata.xml" gets Ivy metadata. Every other request is searched project by
     * project. Maven2NotFoundException is thrown when no project matches or when no project yields
     * the file.
     */
    public Representation getArtifact(Maven2RequestAttributes attribs) throws Maven2NotFoundException, Exception {
        Representation result = null;

        // first check to see if any projects match the groupId,artifact
        CodestationCompatibleProject[] projects = lookupHelper.lookupProjects(attribs.getGroupId(), attribs.getArtifactId());
        
        // An empty match stops here, so the branches below can rely on at least one project.
        if (projects.length == 0) {
            throw new Maven2NotFoundException(
                    TranslateMessage.translate("MavenVersionNotFoundForGroupAndArtifactError", attribs.getGroupId() + "|" + attribs.getArtifactId()));
        }
        
        log.info("Found maven projects locally for groupId '" + attribs.getGroupId() + "' and artifactId '" + attribs.getArtifactId() + "'.");

        // Names such as "maven-metadata.xml.sha1" pass this prefix test and are then split by
        // exact name below. Any other suffix, for example "maven-metadata.xml.asc", ends in a
        // plain Exception rather than a not-found.
        if (attribs.getVersion() == null && attribs.getFilename().startsWith("maven-metadata.xml")) {
            // handle metadata files
            Maven2MetadataSaxRepresentation metadataRep = getMavenMetaData(projects, attribs.getGroupId(), attribs.getArtifactId());
            
            if (attribs.getFilename().equals("maven-metadata.xml")) {
                result = metadataRep;
            }
            else if (attribs.getFilename().equals("maven-metadata.xml.sha1")) {
                // The checksum is computed over the XML generated for this request, not over a
                // stored file, so it follows the version list as it stands at request time.
                Hash hash = Hash.hashForInputStream(metadataRep.getStream(), "SHA-1"); //NON-NLS
                // Hex.encodeHex gives lowercase hex, 40 characters for SHA-1 and 32 for MD5,
                // returned as the plain text body.
                String hex = new String(Hex.encodeHex(hash.getBytes()));
                result = new StringRepresentation(hex);
            }
            else if (attribs.getFilename().equals("maven-metadata.xml.md5")) {
                Hash hash = Hash.hashForInputStream(metadataRep.getStream(), "MD5"); //NON-NLS
                String hex = new String(Hex.encodeHex(hash.getBytes()));
                result = new StringRepresentation(hex);
            }
            else {
                throw new Exception(
                        TranslateMessage.translate("UnrecognizedMavenMetadataFileError", attribs.getFilename()));
            }
        }
        else if (attribs.getVersion() == null && attribs.getFilename().equals("ivy-metadata.xml")) {
            // Unlike the Maven branch, this considers only active build lives of Anthill projects
            // (see getIvyMetaData).
            result = getIvyMetaData(projects, attribs.getGroupId(), attribs.getArtifactId());
        }
        else {
            // find the appropriate BuildLife
            for (CodestationCompatibleProject project : projects) {
                // A not-found from one project only moves the search on to the next project. Any
                // other exception ends the whole request.
                try {
                    log.debug("Searching Codestation project " + project.getName() + " for artifact " + attribs.getFilename());
                    result = getArtifactForProject(attribs, project, lookupHelper);
                    log.debug("Found Codestation project for " + attribs.getFilename());
                }
                catch (Maven2NotFoundException e) {
                    // this means the artifact was not in the current project, so we should keep looking.
                }
                // The first project that yields a representation wins, so the order returned by
                // lookupProjects decides which copy is served when several projects hold the same
                // version.
                if (result != null) {
                    break;
                }
            }
            // Reached only when every project threw not-found, because getArtifactForProject
            // either returns a representation or throws.
            if (result == null) {
                throw new Maven2NotFoundException(
                        TranslateMessage.translate("MavenVersionNotFoundForVersionError", attribs.getVersion()));
            }
        }
        
        return result;
    }
    
    /**
     * Serves one request from one project. It resolves the build life for the requested version,
     * may re-check a proxied build life against its remote repository, and may record the context
     * build life as depending on it, committing the current unit of work. It then returns either
     * per-version metadata built from that single build life, or the stored file with a
     * disposition. Maven2NotFoundException tells the caller to try the next project. Other
     * exceptions abort the request.
     */
    protected Representation getArtifactForProject(Maven2RequestAttributes attribs, CodestationCompatibleProject project, Maven2LookupHelper lookupHelper2) throws Maven2NotFoundException, Exception {
        Representation result;
        {
            // find the appropriate BuildLife
            Representation rep = null;
            {
                // A null here means this project has no build life for the version. The not-found
                // below sends the caller on to the next project.
                CodestationCompatibleBuildLife buildLife = lookupHelper.lookupBuildLife(project, attribs.getVersion());
                
                if (buildLife == null) {
                    throw new Maven2NotFoundException(TranslateMessage.translate("MavenVersionNotFoundForVersionError", attribs.getVersion()));
                }
                
                // This runs before anything is served. If a proxied build life's remote copy was
                // republished, it throws not-found after re-stamping the build life, so the caller
                // moves on. The returned build life is not used; the one already in hand is kept.
                checkForExternalArtifactUpdates(buildLife, attribs);
                
                // A .pom request first records the dependency for the context build life, then is
                // served as any other file of the set.
                if (StringUtils.endsWithIgnoreCase(attribs.getFilename(), ".pom")) { //NON-NLS
                    // register as dependent
                    if (attribs.getContextBuildLifeId() != null) {
                        // The context id names the build that makes the request. An id that
                        // restores to nothing is a hard error, not a not-found, so the project
                        // loop stops instead of continuing.
                        BuildLife contextBuildLife = BuildLifeFactory.getInstance().restore(attribs.getContextBuildLifeId());
                        
                        if (contextBuildLife == null) {
                            throw new Exception(TranslateMessage.translate("BuildLifeNotFoundForError", String.valueOf(attribs.getContextBuildLifeId())));
                        }
                        
                        // The dependency is recorded before the file is looked up, so it stays
                        // registered even if the .pom lookup below then fails.
                        pomRequested(contextBuildLife, buildLife);
                    }
                }

                // Metadata under a version path is built from this one build life only, so its
                // version list has at most one entry.
                if (attribs.getFilename().startsWith("maven-metadata.xml")) {
                    // maven-metadata.xml type file
                    Maven2MetadataSaxRepresentation metadataRep = getMavenMetaData(buildLife, attribs.getGroupId(), attribs.getArtifactId());
                    
                    if (attribs.getFilename().equals("maven-metadata.xml")) {
                        rep = metadataRep;
                        // Only the plain XML request records a dependency; the .sha1 and .md5
                        // requests for the same file do not.
                        if (attribs.getContextBuildLifeId() != null) {
                            BuildLife contextBuildLife = BuildLifeFactory.getInstance().restore(attribs.getContextBuildLifeId());
                            
                            if (contextBuildLife == null) {
                                throw new Exception(TranslateMessage.translate("BuildLifeNotFoundForError", String.valueOf(attribs.getContextBuildLifeId())));
                            }
                            versionMetaDataXmlRequested(contextBuildLife, buildLife);
                        }
                    }
                    else if (attribs.getFilename().equals("maven-metadata.xml.sha1")) {
                        Hash hash = Hash.hashForInputStream(metadataRep.getStream(), "SHA-1"); //NON-NLS
                        String hex = new String(Hex.encodeHex(hash.getBytes()));
                        rep = new StringRepresentation(hex);
                    }
                    else if (attribs.getFilename().equals("maven-metadata.xml.md5")) {
                        Hash hash = Hash.hashForInputStream(metadataRep.getStream(), "MD5"); //NON-NLS
                        String hex = new String(Hex.encodeHex(hash.getBytes()));
                        rep = new StringRepresentation(hex);
                    }
                    else {
                        throw new Exception(TranslateMessage.translate("UnrecognizedMavenMetadataFileError", attribs.getFilename()));
                    }
                }
                else {
                    // the actual file
                    CodestationCompatibleArtifactSet artifactSet = lookupHelper.lookupPublishedMavenArtifactSet(buildLife);
                    
                    // A build life with no published Maven artifact set is treated as lacking the
                    // file, so the search moves on to the next project.
                    if (artifactSet == null) {
                        throw new Maven2NotFoundException(TranslateMessage.translate("MavenArtifactSetNotFoundForVersionError", attribs.getVersion()));
                    }
                    
                    if ("maven-metadata.xml".equals(attribs.getFilename())) {
                        // the metadata
                        ArrayList<String> versionList = new ArrayList<String>();
                        versionList.add(attribs.getVersion());
                        rep = new Maven2MetadataSaxRepresentation(attribs.getGroupId(), attribs.getArtifactId(), buildLife.getStartDate(), versionList);
                    }
                    else {
                        // load the artifact from the BuildLife
                        PathEntry entry = null;
                        // lookupArtifact reports absence with FileNotFoundException. In that case
                        // the file may be fetched from the build life's external repository and
                        // looked up a second time.
                        try {
                            entry = lookupHelper.lookupArtifact(buildLife, artifactSet, attribs.getFilename());
                        }
                        catch (FileNotFoundException e) {
                            // not found in this artifact set
                            try {
                                // try to see if it needs imported
                                entry = getAdditionalExternalArtifact(buildLife, artifactSet, attribs);
                            }
                            catch (FileNotFoundException e2) {
                                // A second miss after the external fetch becomes a not-found, so
                                // the caller can try the next project.
                                throw new Maven2NotFoundException(
                                        TranslateMessage.translate("MavenArtifactNotFoundForNameError", attribs.getFilename()));
                            }
                        }
                        // getAdditionalExternalArtifact returns null for build lives that are not
                        // proxied, so that case ends here as not-found.
                        if (entry == null) {
                            throw new Maven2NotFoundException(
                                    TranslateMessage.translate("MavenArtifactNotFoundForNameError", attribs.getFilename()));
                        }
                        
                        // add the BuildLife as a dependency if needed
                        if (attribs.getFilename().startsWith("ivy") && attribs.getFilename().endsWith(".xml") && //NON-NLS //NON-NLS
                                attribs.getContextBuildLifeId() != null) {
                            // register as dependent
                            BuildLife contextBuildLife = BuildLifeFactory.getInstance().restore(attribs.getContextBuildLifeId());
                            
                            if (contextBuildLife == null) {
                                throw new Exception(TranslateMessage.translate("BuildLifeNotFoundForError", String.valueOf(attribs.getContextBuildLifeId())));
                            }
                            // Ivy descriptors, meaning names that start with "ivy" and end with
                            // ".xml" such as "ivy-1.2.xml", are tracked like version metadata
                            // requests. The dependency is recorded before the file is opened.
                            versionMetaDataXmlRequested(contextBuildLife, buildLife);
                        }
                    
                        // File bodies are kept in the FileStore keyed by content hash. The path
                        // entry supplies that hash plus the name, time and size used in the
                        // disposition.
                        FileStore fileStore = ServiceRegistry.getInstance().getInstance(FileStore.class);
                        File file = fileStore.getFile(entry.getContentHash());
                        
                        // The stream is handed to the returned representation and left open for it
                        // to read. It is closed here only when building the representation throws.
                        InputStream fileInput = new FileInputStream(file);
                        try {
                            InputRepresentation inputRep = new InputRepresentation(fileInput);
                            Disposition fileDisp = new Disposition();
                            fileDisp.setFilename(entry.getName());
                            // The entry's last-modified value is taken as epoch milliseconds, so
                            // clients see the stored artifact's time, name and length rather than
                            // the file store's.
                            fileDisp.setModificationDate(new Date(entry.getLastModified()));
                            fileDisp.setSize(entry.getLength());
                            inputRep.setDisposition(fileDisp);
                            rep = inputRep;
                        }
                        catch (Exception e) {
                            fileInput.close();
                            throw e;
                        }
                    }
                }
            }
            
            result = rep;
        }
        return result;
    }
    
    protected PathEntry getAdditionalExternalArtifact(CodestationCompatibleBuildLife buildLife, CodestationCompatibleArtifactSet artifactSet, Maven2RequestAttributes attribs) throws FileNotFoundException, Exception {
        // Only a CodestationBuildLife carrying the "maven.proxiedRepository" property is handled;
        // any other build life gets null. The file is fetched either from the configured
        // repository whose URL matches that property or, when none matches, from all repositories.
        // The same lookup is then repeated, and a FileNotFoundException from that second lookup
        // reaches the caller.
        PathEntry entry = null;
        // this can happen when some of the artifacts aren't Codestation
        // but rather were acquired through an external repository
        // So, if we are looking at an HTTPFetched BuildLife that is from an external maven repo
        // then we need to get (fetch) the external artifact first
        // then try to find it again.
        if (buildLife instanceof CodestationBuildLife) {
            CodestationBuildLife csBuildLife = (CodestationBuildLife) buildLife;
            
            Property repoProperty = csBuildLife.getProperty("maven.proxiedRepository");
            if (repoProperty != null) {
                // found a repository
                MavenRepository originalRepo = null;
                
                Maven2ExternalArtifactResolver extResolver = new Maven2ExternalArtifactResolver(lookupHelper);
                
                MavenRepository[] mavenRepositoryArray = MavenRepositoryFactory.getInstance().restoreAll();
                for (MavenRepository repo : mavenRepositoryArray) {
                    // The match ignores case only, so URLs that differ in any other way, such as a
                    // trailing slash, find no repository and fall back to trying all of them.
                    if (repo.getUrl().equalsIgnoreCase(repoProperty.getValue())) {
                        originalRepo = repo;
                        break;
                    }
                }
                
                // The external resolver's return value is not used. Success is decided by the
                // lookup that follows, which throws FileNotFoundException if the file still is not
                // in the artifact set.
                if (originalRepo != null) {
                    // get the artifact from the original external repository
                    extResolver.getArtifact(originalRepo, attribs);
                }
                else {
                    // we didn't find the repo, so just try all of them
                    extResolver.getArtifact(attribs);
                }
                
                // we fetched it from a repo, 
                // now try to find the file again.
                entry = lookupHelper.lookupArtifact(buildLife, artifactSet, attribs.getFilename());
                return entry;
            }
        }
        return entry;
    }
    
    /**
     * Given a set of projects which match the groupId,artifactId, this method will gather a list of version
     * identifiers and create a MavenMetaData object from them.
     */
    protected Maven2MetadataSaxRepresentation getMavenMetaData(
            CodestationCompatibleProject[] projects,
            String groupId,
            String artifactId) throws PersistenceException {
        // Per project kind, version entries are gathered differently. For an Anthill project,
        // every build life of its build profile that has "maven.version" adds its version, with
        // duplicates dropped. For a Codestation project, every build life adds its latest stamp,
        // with no dedupe. The metadata date is the latest date found across all of them.
        Maven2MetadataSaxRepresentation result = null;
        
        // gather up the version info
        Date lastUpdatedDate = null;
        // Versions keep the order in which projects and build lives were restored; no sorting
        // happens here.
        ArrayList<String> versionList = new ArrayList<String>();
        for (CodestationCompatibleProject project : projects) {
            // Any project that is not an AnthillProject is cast to CodestationProject.
            if (project instanceof AnthillProject) {
                AnthillProject ahProject = (AnthillProject) project;
                // All build lives of the profile are used, not only active ones, unlike
                // getIvyMetaData.
                BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllForProfile(ahProject.getBuildProfile());
                for (BuildLife buildLife : buildLives) {
                    // A build life without "maven.version" is skipped entirely, so it neither adds
                    // a version nor moves the date.
                    if (buildLife.hasPropertyValue("maven.version")) {
                        Date blDate = getBuildLifeLastUpdatedDate(buildLife);
                        
                        // Keeps the latest date seen; null dates from unparsable properties are
                        // ignored. For example, dates in the order A, C, B with C the latest leave
                        // C.
                        if (blDate != null && (lastUpdatedDate == null || lastUpdatedDate.before(blDate))) {
                            lastUpdatedDate = blDate;
                        }
                                    
                        String version = buildLife.getPropertyValue("maven.version").getValue();
                        // Dedupe by list scan. With two Anthill build lives at "1.0" and one at
                        // "1.1", the list becomes ["1.0", "1.1"].
                        if (!versionList.contains(version)) {
                            versionList.add(version);
                        }
                    }
                }
            }
            else {
                CodestationProject csProject = (CodestationProject) project;
                CodestationBuildLife[] buildLives = CodestationBuildLifeFactory.getInstance().restoreAllForProject(csProject);
                for (CodestationBuildLife buildLife : buildLives) {
                    Date blDate = getCodestationBuildLifeLastUpdatedDate(buildLife);
                    
                    if (blDate != null && (lastUpdatedDate == null || lastUpdatedDate.before(blDate))) {
                        lastUpdatedDate = blDate;
                    }
                    
                    // No dedupe on this path, so two Codestation build lives whose latest stamp is
                    // "1.0" add "1.0" twice.
                    versionList.add(buildLife.getLatestStampValue());
                }
            }
        }
        
        // The date may be null when no build life supplied one, and the version list may be empty;
        // both are passed on as they are.
        result = new Maven2MetadataSaxRepresentation(groupId, artifactId, lastUpdatedDate, versionList);
        
        return result;
    }
    
    /**
     * Given a set of projects which match the groupId,artifactId, this method will gather a list of version
     * identifiers and create an IvyMetaData object from them.
     */
    protected IvyMetadataSaxRepresentation getIvyMetaData(
            CodestationCompatibleProject[] projects,
            String groupId,
            String artifactId) throws PersistenceException {
        // Same gathering rules as the Maven variant, except that Anthill projects contribute only
        // active build lives.
        IvyMetadataSaxRepresentation result = null;
        
        // gather up the version info
        Date lastUpdatedDate = null;
        ArrayList<String> versionList = new ArrayList<String>();
        for (CodestationCompatibleProject project : projects) {
            if (project instanceof AnthillProject) {
                AnthillProject ahProject = (AnthillProject) project;
                // Active build lives only, so versions from inactive build lives are left out of
                // Ivy metadata but still appear in Maven metadata.
                BuildLife[] buildLives = BuildLifeFactory.getInstance().restoreAllActiveForProfile(ahProject.getBuildProfile());
                for (BuildLife buildLife : buildLives) {
                    if (buildLife.hasPropertyValue("maven.version")) {
                        Date blDate = getBuildLifeLastUpdatedDate(buildLife);
                        
                        if (blDate != null && (lastUpdatedDate == null || lastUpdatedDate.before(blDate))) {
                            lastUpdatedDate = blDate;
                        }
                                    
                        String version = buildLife.getPropertyValue("maven.version").getValue();
                        if (!versionList.contains(version)) {
                            versionList.add(version);
                        }
                    }
                }
            }
            else {
                CodestationProject csProject = (CodestationProject) project;
                CodestationBuildLife[] buildLives = CodestationBuildLifeFactory.getInstance().restoreAllForProject(csProject);
                for (CodestationBuildLife buildLife : buildLives) {
                    Date blDate = getCodestationBuildLifeLastUpdatedDate(buildLife);
                    
                    if (blDate != null && (lastUpdatedDate == null || lastUpdatedDate.before(blDate))) {
                        lastUpdatedDate = blDate;
                    }
                    
                    // As in the Maven variant, Codestation stamps are appended without a duplicate
                    // check.
                    versionList.add(buildLife.getLatestStampValue());
                }
            }
        }
        
        result = new IvyMetadataSaxRepresentation(groupId, artifactId, lastUpdatedDate, versionList);
        
        return result;
    }
    
    /**
     * Takes "maven.lastUpdated" when present, as 14 digits of year, month, day, hour, minute and
     * second, read in the server's default time zone. If the property is absent it falls back to
     * the start date. A value that is present but unparsable gives null, not the start date, so
     * such build lives drop out of date comparisons.
     */
    protected Date getBuildLifeLastUpdatedDate(BuildLife buildLife) {
        Date lastUpdated = null;
        if (buildLife.hasPropertyValue("maven.lastUpdated")) {
            // A new formatter is built per call, so no SimpleDateFormat instance is shared between
            // threads.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss"); //NON-NLS
            try {
                // DateFormat.parse reads from the start of the text and the formatter is lenient
                // by default, so trailing characters are ignored and out-of-range fields roll
                // over, for example month 13 into the next year.
                lastUpdated = df.parse(buildLife.getPropertyValue("maven.lastUpdated").getValue());
            }
            catch (ParseException e) {
                log.warn("Error parsing MAVEN_LAST_UPDATED_PROPERTY to a date. Returning null.");
                lastUpdated = null;
            }
        }
        else {
            lastUpdated = buildLife.getStartDate();
        }
        return lastUpdated;
    }
    
    /**
     * Follows the same rules as getBuildLifeLastUpdatedDate, for Codestation build lives, whose
     * property presence is tested by a non-null getProperty.
     */
    protected Date getCodestationBuildLifeLastUpdatedDate(CodestationBuildLife buildLife) {
        Date lastUpdated = null;
        if (buildLife.getProperty("maven.lastUpdated") != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss"); //NON-NLS
            try {
                lastUpdated = df.parse(buildLife.getProperty("maven.lastUpdated").getValue());
            }
            catch (ParseException e) {
                log.warn("Error parsing MAVEN_LAST_UPDATED_PROPERTY to a date. Returning null.");
                lastUpdated = null;
            }
        }
        else {
            lastUpdated = buildLife.getStartDate();
        }
        return lastUpdated;
    }
    
    /**
     * Given a specific BuildLife, this method will gather the version identifier and create a MavenMetaData
     * object from it.
     */
    protected Maven2MetadataSaxRepresentation getMavenMetaData(
            CodestationCompatibleBuildLife buildLife,
            String groupId,
            String artifactId) throws PersistenceException {
        // The version list holds the one version of this build life; its date comes from the
        // matching last-updated helper.
        Maven2MetadataSaxRepresentation result = null;
        
        // get the version and last updated info
        Date lastUpdatedDate = null;
        ArrayList<String> versionList = new ArrayList<String>();
        // A build life of neither type gives an empty version list and a null date.
        if (buildLife instanceof BuildLife) {
            BuildLife ahBuildLife = (BuildLife) buildLife;
            versionList.add(ahBuildLife.getPropertyValue("maven.version").getValue());
    
            lastUpdatedDate = getBuildLifeLastUpdatedDate(ahBuildLife);
        }
        else {
            if (buildLife instanceof CodestationBuildLife) {
                CodestationBuildLife csBuildLife = (CodestationBuildLife) buildLife;
                versionList.add(csBuildLife.getLatestStampValue());
        
                lastUpdatedDate = getCodestationBuildLifeLastUpdatedDate(csBuildLife);
            }
        }
        
        result = new Maven2MetadataSaxRepresentation(groupId, artifactId, lastUpdatedDate, versionList);
        
        return result;
    }
    
    /**
     * Track pom requests by registering the requested BuildLife as a dependency of the context.
     * 
     * @param context the dependent BuildLife
     * @param buildLife the requested BuildLife
     */
    protected void pomRequested(BuildLife context, CodestationCompatibleBuildLife buildLife) {
        // Nothing is recorded without a context, or when the requested build life is a BuildLife
        // of the same profile as the context. Otherwise the dependency is added and the current
        // unit of work is committed at once, so the record persists even if serving the file fails
        // afterwards. A commit failure is rethrown unchecked and so ends the request rather than
        // counting as not-found.
        if (context != null) {
            if (buildLife instanceof BuildLife) {
                BuildLife ahBuildLife = (BuildLife) buildLife;
                if (context.getProfile().equals(ahBuildLife.getProfile())) {
                    return;
                }
            }
            // getCodestationProject is called on every path that reaches here, so the requested
            // build life must have a project.
            log.debug("Adding dependency of " + buildLife.getCodestationProject().getName() + " (" + buildLife.getId() + ")."); //NON-NLS
            context.addDependencyBuildLife(buildLife);
            
            try {
                UnitOfWork.getCurrent().commit();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Track requests for the version meta data.
     * 
     * @param context the dependent BuildLife
     * @param buildLife the requested BuildLife
     */
    protected void versionMetaDataXmlRequested(BuildLife context, CodestationCompatibleBuildLife buildLife) {
        // The body matches pomRequested. Because the two are separate protected methods, a
        // subclass can change how metadata requests are tracked without touching .pom tracking.
        if (context != null) {
            if (buildLife instanceof BuildLife) {
                BuildLife ahBuildLife = (BuildLife) buildLife;
                if (context.getProfile().equals(ahBuildLife.getProfile())) {
                    return;
                }
            }
            log.debug("Adding dependency of " + buildLife.getCodestationProject().getName() + " (" + buildLife.getId() + ")."); //NON-NLS
            context.addDependencyBuildLife(buildLife);
            
            try {
                UnitOfWork.getCurrent().commit();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Only a CodestationBuildLife that has both "maven.proxiedRepository" and a usable local date
     * is checked. The remote version-level maven-metadata.xml is downloaded, and its
     * versioning/lastUpdated is read. If the remote date is strictly later, the build life is
     * re-stamped, committed and detached, and not-found is thrown. Download, database and parse
     * failures are logged and treated as up to date. The same build life is always returned.
     */
    protected CodestationCompatibleBuildLife checkForExternalArtifactUpdates(CodestationCompatibleBuildLife buildLife, Maven2RequestAttributes attribs) throws Maven2NotFoundException {
        log.debug("Checking for external artifact updates for " + attribs.getFilename());
        // for a BuildLife proxied from an external maven repo, compare the local last updated date
        // with the one in the remote maven-metadata.xml to detect republished artifacts
        if (buildLife instanceof CodestationBuildLife) {
            try {
                CodestationBuildLife csBuildLife = (CodestationBuildLife) buildLife;
                Date localLastUpdated = getCodestationBuildLifeLastUpdatedDate(csBuildLife);
                
                Property repoProperty = csBuildLife.getProperty("maven.proxiedRepository");
                // Without a local date there is nothing to compare, so no remote request is made.
                if (repoProperty != null && localLastUpdated != null) {
                    // found a repository
                    MavenRepository originalRepo = null;
                    
                    MavenRepository[] mavenRepositoryArray = MavenRepositoryFactory.getInstance().restoreAll();
                    for (MavenRepository repo : mavenRepositoryArray) {
                        if (repo.getUrl().equalsIgnoreCase(repoProperty.getValue())) {
                            originalRepo = repo;
                            break;
                        }
                    }
                    
                    // A proxied build life whose URL matches no configured repository is not
                    // checked. Unlike getAdditionalExternalArtifact, this does not fall back to
                    // trying every repository.
                    if (originalRepo != null) {
                        log.debug("Checking original repo (" + originalRepo.getName() + ") for updated version of artifact: " + attribs.getFilename());
                        
                        //download maven-metadata.xml for this repo
                        Maven2ExternalArtifactResolver extResolver = new Maven2ExternalArtifactResolver(lookupHelper);
                        
                        // The request keeps the group, artifact and version but asks for
                        // "maven-metadata.xml", so the path points at the version-level metadata
                        // of the same artifact.
                        Maven2RequestAttributes metaDataAttribs = new Maven2RequestAttributes(attribs.getGroupId(), attribs.getArtifactId(), attribs.getVersion(), "maven-metadata.xml", null);
                        String urlToArtifact = extResolver.getMavenRepoPathToArtifact(originalRepo, metaDataAttribs);
                        // The repository's own proxy and credentials are used, so a repository
                        // that needs login is checked with its stored account.
                        File artifactFile = extResolver.downloadArtifactFromRemoteRepository(urlToArtifact, originalRepo.getProxy(), originalRepo.getUsername(), originalRepo.getPassword());
                        // A null download is logged and counts as up to date, the same outcome as
                        // a failed check.
                        if (artifactFile != null) {
                            log.debug("Found artifact " + artifactFile.getName());
                            //if the remote date is newer, throw not found exception
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss"); //NON-NLS
                            Date remoteLastUpdated = null;
                            
                            String metadatafile = IO.readTextFile(artifactFile);
                            log.debug("Maven Metadata File : \n" + metadatafile); //NON-NLS
                            
                            // load the XML doc
                            Document metadataDoc = DOMUtils.loadDocument(metadatafile);
                            Element versioning = DOMUtils.getFirstChild(metadataDoc.getDocumentElement(), "versioning"); //NON-NLS
                            
                            if (versioning != null) {
                                String lastUpdatedString = DOMUtils.getFirstChildText(versioning, "lastUpdated"); //NON-NLS
                                if (lastUpdatedString != null) {
                                    // The remote value uses the same 14-digit pattern and default
                                    // time zone as the local property, so the two dates compare on
                                    // equal terms.
                                    remoteLastUpdated = df.parse(lastUpdatedString);
                                }
                            }
                            if (remoteLastUpdated != null) {
                                // An equal or earlier remote date counts as up to date; only a
                                // strictly later one marks the artifacts as republished.
                                if (localLastUpdated.before(remoteLastUpdated)) {
                                    log.debug("Remote Maven repo republished the same version of artifacts.");
                                    // The stamp gets " - " plus the local date's toString text, so
                                    // a stamp of "1.0" becomes "1.0 - " followed by that date
                                    // text.
                                    csBuildLife.setStamp(csBuildLife.getStamp() + " - " + localLastUpdated);
                                    // The commit happens before the throw so the new stamp is
                                    // kept, and the build life is detached from the unit of work
                                    // whether or not the commit succeeds.
                                    commitAndSeparate(csBuildLife);
                                    throw new Maven2NotFoundException(TranslateMessage.translate("MavenRepositoryRepublishedFilesError"));
                                }
                            }
                        }
                        else {
                            log.debug("Didn't find artifact " + attribs.getFilename());
                        }
                    }
                    else {
                        // we didn't find the repo
                        log.debug("No original repo found while checking for external updates for " + attribs.getFilename());
                    }
                }
            }
            catch (IOException e) {
                // Every catch below ends the check without throwing, so an unreachable or
                // malformed remote repository never blocks serving the local copy.
                log.warn("Unable to download the maven-metadata.xml from the remote Maven repository for a proxied build life to validate if it is up to date. Assuming it is up to date.", e);
            }
            catch (PersistenceException e) {
                log.error("Unable to restore Maven repositories from the database to assist in checking if a proxied Codestation build life is up to date.", e);
            }
            catch (ParseException e) {
                log.warn("Unable to parse the last updated date for a proxied build life to validate if it is up to date. Assuming it is up to date.");
            }
            catch (ParserConfigurationException e) {
                log.warn("Unable to parse the last updated date for a proxied build life to validate if it is up to date. Assuming it is up to date.");
            }
            catch (SAXException e) {
                log.warn("Unable to parse the last updated date for a proxied build life to validate if it is up to date. Assuming it is up to date.");
            }
            
        }
        log.debug("Finished checking for external artifact updates for artifact " + attribs.getFilename());
        // The argument is returned unchanged; callers use this method for its side effects and its
        // possible not-found.
        return buildLife;
    }
    
    /**
     * The finally block detaches the object even when commit throws, while a commit failure still
     * propagates to the caller.
     */
    protected void commitAndSeparate(AbstractPersistent persistent) throws PersistenceException {
        try {
            UnitOfWork.getCurrent().commit();
        }
        finally {
            persistent.separateFromCurrentUnitOfWork();
        }
    }
    
}
