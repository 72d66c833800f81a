/*
 * Parses the XML metadata file, walks the root's child elements in document order and, for each
 * whose path passes the filter, creates directories or symbolic links and sets POSIX permission
 * bits, owner and group on the target copy as the flags allow. Created directories and links are
 * appended to the caller's list so a failed transfer can remove them. After the last entry the
 * metadata file is deleted.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Restores what the file metadata (written by FileMetadataWriter) records for a transferred
 * tree: directories and symbolic links, Unix permission bits, owners and groups, as asked. The
 * metadata file is removed afterwards.
 */
class FileMetaDataHandler {

    /**
     * Index i is bit i of the octal mode, so mode 755 (binary 111 101 101) sets bits 0, 2, 3, 5,
     * 6, 7 and 8: others execute and read, group execute and read, and all three owner bits.
     */
    private static final PosixFilePermission[] MODE_BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };

    private final File metadataFile;
    private final File target;
    private final List<File> createdFiles;
    private final ArtifactFilterSpecifier filter;
    private final Logger logger;
    private final boolean includeDirsAndSymlinks;
    private final boolean includePermissions;
    private final boolean includeOwner;
    private final boolean includeGroup;

    FileMetaDataHandler(File metadataFile, File target, List<File> createdFiles, ArtifactFilterSpecifier filter,
            Logger logger, boolean includeDirsAndSymlinks, boolean includePermissions, boolean includeOwner,
            boolean includeGroup) {
        this.metadataFile = metadataFile;
        this.target = target;
        this.createdFiles = createdFiles;
        this.filter = filter;
        this.logger = logger;
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
        this.includePermissions = includePermissions;
        this.includeOwner = includeOwner;
        this.includeGroup = includeGroup;
    }

    void handleMetaData() throws IOException {
        Element root;
        try {
            // Parser setup failures and malformed XML both surface as IOException, the latter
            // prefixed so the message names the metadata.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(metadataFile).getDocumentElement();
        }
        catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
        catch (SAXException e) {
            throw new IOException("Invalid file metadata: " + e.getMessage(), e);
        }
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                handleEntry((Element) node);
            }
        }
        // Reached only after every entry is handled; an exception from an entry leaves the file in
        // place.
        Files.delete(metadataFile.toPath());
    }

    private void handleEntry(Element entry) throws IOException {
        String path = childText(entry, "path");
        // Entries without a path element, or rejected by JavaFileCopier.accepts for this filter,
        // are skipped.
        if (path == null || !JavaFileCopier.accepts(filter, path)) {
            return;
        }
        File file = new File(target, path);
        // A directory entry creates the directory, then falls through so its permissions are set
        // too.
        if (includeDirsAndSymlinks && "directory".equals(entry.getNodeName())) {
            IO.mkdirs(file, createdFiles);
        }
        else if (includeDirsAndSymlinks && "symlink".equals(entry.getNodeName())) {
            IO.mkdirs(file.getParentFile(), createdFiles);
            // The link target is used as written, relative or absolute, and the return below means
            // the link's own permissions are never set.
            Files.createSymbolicLink(file.toPath(), Paths.get(childText(entry, "link-path")));
            createdFiles.add(file);
            return;
        }
        Element unix = firstChild(firstChild(entry, "permissions"), "unix");
        // Paths the copy did not produce are left alone; a file system without POSIX attributes
        // only logs a warning.
        if (unix != null && file.exists()) {
            try {
                setPermissions(file.toPath(), unix);
            }
            catch (UnsupportedOperationException e) {
                logger.warn("Cannot set the permissions of " + file + ": " + e.getMessage());
            }
        }
    }

    private void setPermissions(Path path, Element unix) throws IOException {
        // Null where the file system offers no POSIX view; the thrown exception is caught and
        // logged by handleEntry.
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (view == null) {
            throw new UnsupportedOperationException("no POSIX file attributes");
        }
        UserPrincipalLookupService users = path.getFileSystem().getUserPrincipalLookupService();
        if (includePermissions) {
            // The mode text is read as octal, so "644" gives 420.
            int mode = Integer.parseInt(childText(unix, "mode"), 8);
            Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
            for (int bit = 0; bit < MODE_BITS.length; bit++) {
                if ((mode & (1 << bit)) != 0) {
                    permissions.add(MODE_BITS[bit]);
                }
            }
            view.setPermissions(permissions);
        }
        // Owner and group change only when asked for and named; names are looked up on the
        // target's file system.
        if (includeOwner && childText(unix, "user") != null) {
            view.setOwner(users.lookupPrincipalByName(childText(unix, "user")));
        }
        if (includeGroup && childText(unix, "group") != null) {
            view.setGroup(users.lookupPrincipalByGroupName(childText(unix, "group")));
        }
    }

    private static Element firstChild(Element parent, String name) {
        // A null parent yields null, which lets lookups chain, as in firstChild(firstChild(entry,
        // "permissions"), "unix").
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        Element child = firstChild(parent, name);
        // Trimmed so whitespace around values in the XML does not reach number parsing or name
        // lookups.
        return child == null ? null : child.getTextContent().trim();
    }
}
