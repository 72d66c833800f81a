/*
 * Copies a source folder into a target that already holds a file, through NativeFileTransfer's
 * shell command templates, and checks that the result lists only the copied file, not the one
 * already there.
 */
package com.torrotix.codestation2.client.transfer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeFileTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsOnlyTheCopiedFiles() throws Exception {
        File source = folder.newFolder("source");
        Files.write(new File(source, "a.txt").toPath(), "a".getBytes());
        File target = folder.newFolder("target");
        Files.write(new File(target, "old.txt").toPath(), "old".getBytes());

        // {0} and {1} stand for the source and target folders; the trailing /. makes cp copy the
        // folder's contents, not the folder itself.
        FileTransferResult result = new NativeFileTransfer(source, "cp -R {0}/. {1}", "cp -pR {0}/. {1}")
                .transferTo(target, null, false, false, false, false, false, false);

        assertEquals(Arrays.asList(new File(target, "a.txt")), result.getTarget2Files().get(target));
    }
}
