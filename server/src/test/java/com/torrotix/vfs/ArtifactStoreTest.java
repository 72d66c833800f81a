/*
 * Registers a VFS repository named "codestation" under a fresh temporary folder before each test,
 * then commits one file through a staging transaction. One test checks that the stored content is
 * keyed by the SHA-256 hash of its bytes and reads it back. It then deletes the two repositories
 * that share that content and checks the file stays until the last one is gone. The other test
 * zips a stored change set below "dist/" and checks that the entry name loses that prefix.
 */
package com.torrotix.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.ubuild.web.util.Zipper;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.util.FileDeletionReferenceListener;
import com.torrotix.vfs.util.VFSHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Stores artifacts as the server's startVFS sets the store up and its file access adds them, and
 * zips a stored change set below a base folder as the zip downloads do.
 */
public class ArtifactStoreTest {
    private static final byte[] CONTENT = "artifact".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so every test starts
     * with an empty store.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FileStore fileStore;
    private RepositoryFactory factory;

    @Before
    public void startStore() throws Exception {
        // The store and repository factory below are looked up by this same name, so registration
        // must come first.
        VFSHelper.getInstance().registerVFSRepository(folder.getRoot(), "codestation",
                new NonCopyingStagingDirectoryFactory(), false);
        fileStore = VFSHelper.getInstance().getFileStore("codestation");
        factory = VFSHelper.getInstance().getRepositoryFactory("codestation");
    }

    /**
     * Every call makes a new repository but stages the same bytes, so repeated calls give
     * repositories that share one content hash. The repository is closed before it is returned, so
     * callers use only its id.
     */
    private Repository storeContent() throws Exception {
        Repository repository = factory.createRepository();
        FileStoreTransaction transaction = fileStore.beginTransaction();
        Hash hash = transaction.getStagingDirectory().stageFileContent("dist/a.txt", new ByteArrayInputStream(CONTENT));
        File staged = transaction.getStagingDirectory().getStagedFile("dist/a.txt");
        PathEntry entry = PathEntry.createFile("dist/a.txt", hash, staged.length(), staged.lastModified(), null, null);
        repository.commitChangeSet("admin", "Adding dist/a.txt", new PathEntry[] {entry}, transaction);
        repository.close();
        return repository;
    }

    @Test
    public void storesReadsBackAndReleasesContentWithTheLastRepository() throws Exception {
        // Only this test adds the listener, before any repository exists. It is what the final
        // assertion relies on to remove the stored file.
        factory.addReferenceListener(new FileDeletionReferenceListener(fileStore));

        Repository first = storeContent();
        Repository second = storeContent();
        // Reopened by id because storeContent closed the repository it returned.
        Repository reopened = factory.getRepository(first.getId());
        Hash hash = reopened.getLatestChangeSet().getEntry("dist/a.txt").getContentHash();
        reopened.close();
        // The entry's hash equals the SHA-256 of the raw bytes, so `getFile(hash)` finds the
        // content by that hash.
        assertEquals(Hash.hashForInputStream(new ByteArrayInputStream(CONTENT), "SHA-256"), hash);
        File stored = fileStore.getFile(hash);
        assertArrayEquals(CONTENT, Files.readAllBytes(stored.toPath()));

        factory.deleteRepository(first.getId());
        // Both repositories reference the same hash, so deleting only the first must leave the
        // file in place.
        assertTrue(stored.isFile());
        factory.deleteRepository(second.getId());
        assertFalse(stored.exists());
    }

    @Test
    public void zipsAStoredChangeSetBelowItsBaseDirectory() throws Exception {
        // The change set is read from a reopened repository, before the repository is closed
        // again.
        Repository repository = factory.getRepository(storeContent().getId());
        ChangeSet changeSet = repository.getLatestChangeSet();
        repository.close();

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // With base "dist/", the entry "dist/a.txt" is written as "a.txt".
        new Zipper(fileStore, changeSet, "dist/").zip(zip);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            ZipEntry entry = in.getNextEntry();
            // The null check turns a missing entry into a failed assertion instead of a
            // NullPointerException.
            assertEquals("a.txt", entry == null ? null : entry.getName());
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }
}
