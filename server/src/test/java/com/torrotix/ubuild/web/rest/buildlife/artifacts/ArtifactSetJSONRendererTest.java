/*
 * Registers a file-backed repository in a temporary folder and commits one file under each of two
 * top-level folders in a single change set. It then renders the artifact sets named after those
 * folders. Each set must list only its own file, with a path relative to the set.
 */
package com.torrotix.ubuild.web.rest.buildlife.artifacts;

import static org.junit.Assert.assertEquals;

import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.util.VFSHelper;

import java.util.Arrays;

import org.codehaus.jettison.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The artifact sets of a build life, as its artifactsets resource lists them from the build
 * life's repository.
 */
public class ArtifactSetJSONRendererTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsEachOfTwoSetsWithItsOwnFiles() throws Exception {
        VFSHelper vfs = VFSHelper.getInstance();
        // The repository lives in a fresh temporary folder, so no files from other runs are
        // present.
        vfs.registerVFSRepository(folder.newFolder(), "codestation", new NonCopyingStagingDirectoryFactory(), false);
        Repository repository = vfs.getRepositoryFactory("codestation").createRepository();
        // Both files go in one change set; the numbers passed per file differ, 1 and 2.
        repository.commitChangeSet("admin", "", new PathEntry[] {
                PathEntry.createFile("dist/a.jar", null, 1, 0, null, null),
                PathEntry.createFile("dist-src/A.java", null, 2, 0, null, null)},
                vfs.getFileStore("codestation").beginTransaction());

        // The test reads index 0 as dist and index 1 as dist-src, the order in which the names are
        // given.
        JSONArray sets = new ArtifactSetJSONRenderer().artifactSetsToJSON(Arrays.asList("dist", "dist-src"), repository);
        JSONArray dist = sets.getJSONObject(0).getJSONArray("artifacts");
        JSONArray distSrc = sets.getJSONObject(1).getJSONArray("artifacts");
        assertEquals(1, dist.length());
        // The path is a.jar, not dist/a.jar, so each path is relative to its set's folder.
        assertEquals("a.jar", dist.getJSONObject(0).getString("path"));
        assertEquals(1, distSrc.length());
        assertEquals("A.java", distSrc.getJSONObject(0).getString("path"));
    }
}
