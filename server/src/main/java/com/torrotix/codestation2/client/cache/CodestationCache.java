package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.common.ArtifactSetDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The local copy of downloaded artifact sets, one directory a set:
 * {@code <root>/<project>/<build life id>/<set name>}. Sets of one build life share the build
 * life directory as their lock.
 */
public class CodestationCache {

    /**
     * Read and write locks on cache directories within this process. The end of a write is
     * recorded as the directory's last access time.
     */
    public static class Sync {
        private static final String ACCESS_FILE = ".last-write";

        private final Map<String, ReentrantReadWriteLock> locks = new HashMap<String, ReentrantReadWriteLock>();

        private synchronized ReentrantReadWriteLock lockFor(File directory) throws IOException {
            String key = directory.getCanonicalPath();
            ReentrantReadWriteLock lock = locks.get(key);
            if (lock == null) {
                lock = new ReentrantReadWriteLock();
                locks.put(key, lock);
            }
            return lock;
        }

        public void beginReadAction(File directory) throws InterruptedException, IOException {
            lockFor(directory).readLock().lockInterruptibly();
        }

        public void endReadAction(File directory) {
            try {
                lockFor(directory).readLock().unlock();
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public void beginWriteAction(File directory) throws InterruptedException, IOException {
            lockFor(directory).writeLock().lockInterruptibly();
        }

        public void endWriteAction(File directory) {
            try {
                File accessFile = new File(directory, ACCESS_FILE);
                if (!accessFile.createNewFile()) {
                    accessFile.setLastModified(System.currentTimeMillis());
                }
            }
            catch (IOException ignored) {
                // the write still ends; only its time is not recorded
            }
            try {
                lockFor(directory).writeLock().unlock();
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * @return when the last write action on the directory ended, 0 if never.
         */
        public long getLastAccessTime(File directory) {
            return new File(directory, ACCESS_FILE).lastModified();
        }
    }

    public static final Sync sync = new Sync();

    private final File root;

    public CodestationCache(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    public CachedArtifactSet getArtifactSet(ArtifactSetDescriptor descriptor)
    throws InterruptedException, IOException {
        return new CachedArtifactSet(this, descriptor);
    }

    File newBuildLifeDir(String project, Long buildLifeId) {
        return new File(new File(root, project), String.valueOf(buildLifeId));
    }

    File newArtifactSetDir(String project, Long buildLifeId, String setName) {
        return new File(newBuildLifeDir(project, buildLifeId), setName);
    }
}
