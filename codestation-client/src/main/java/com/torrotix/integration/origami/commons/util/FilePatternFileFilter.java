/*
 * Decides whether a file passes glob-style include and exclude lists, judging each file by its
 * path relative to a base directory. The constructor compiles each expression into a regex through
 * FileFilterToRegex once, and accept reuses those patterns. A path is kept when it fully matches
 * any include pattern, or when there are no include patterns, and is then dropped if it fully
 * matches any exclude pattern.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.integration.origami.commons.util.logging.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <p>
 * A FileFilter implementation which respects an "includes" and "excludes" file expression list.
 * </p>
 * 
 * <p>
 * Valid expressions are those understood by {@link FileFilterToRegex}.
 * </p>
 */
@BridgeMethodsAdded
public class FilePatternFileFilter
implements FileFilter {
    private final static Logger log = Logger.getLogger(FilePatternFileFilter.class);

    private final File base;
    private final List<Pattern> includePatterns = new ArrayList<Pattern>();
    private final List<Pattern> excludePatterns = new ArrayList<Pattern>();

    public FilePatternFileFilter(File base, Collection<String> includes, Collection<String> excludes) {
        this.base = base;
        
        // A match-all include empties the list and ends the loop, so includes before it are
        // discarded, later ones are never compiled, and the empty list makes accept take every
        // path before excludes.
        for (String p : includes) {
            if (FileFilterToRegex.isMatchAll(p)) {
                includePatterns.clear();
                break;
            }
            Pattern pattern = FileFilterToRegex.convert(p);
            includePatterns.add(pattern);
            LogUtil.logTrace(log, String.format("Translated include %s to %s", p, pattern));
        }
        for (String p : excludes) {
            Pattern pattern = FileFilterToRegex.convert(p);
            excludePatterns.add(pattern);
            LogUtil.logTrace(log, String.format("Translated exclude %s to %s", p, pattern));
        }
    }

    public File getBase() {
        return base;
    }

    @Override
    public boolean accept(File f) {
        // Patterns see the relative path with forward slashes, and matches() needs the whole path
        // to match, not just a part of it.
        String path = relativize(f);

        if (log.isDebugEnabled()) {
            log.debug("Matching path " + path);
        }

        boolean result = false;
        // include patterns (any)
        if (!includePatterns.isEmpty()) {
            for (Pattern pattern : includePatterns) {
                if (pattern.matcher(path).matches()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Tentatively accepting " + path);
                    }
                    result = true;
                    break;
                }
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Tentatively accepting " + path);
            }
            result = true;
        }

        // exclude patterns (any)
        if (result) {
            // Excludes are only tried on a tentatively accepted path, and one full match rejects
            // it even though an include matched.
            for (Pattern pattern : excludePatterns) {
                if (pattern.matcher(path).matches()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Discarding path " + path);
                    }
                    result = false;
                    break;
                }
            }
        }

        if (result) {
            if (log.isDebugEnabled()) {
                log.debug("Accepted path " + path);
            }
        }
        return result;
    }

    private String relativize(File f) {
        int fudge = 1; // trailing separator
        // For base "/data" and file "/data/a/b.txt", prefix is 5 + 1 = 6, leaving "a/b.txt"; the
        // file's path must begin with the base path and a separator for this cut to be right.
        int prefix = base.getPath()
                .length() + 1; // length of separators
        // root paths already end with a separator
        if (base.getPath()
                .equals("/")
                || (base.getPath()
                        .endsWith(":\\") && base.getPath()
                        .length() == 3)) {
            // A root base such as "/" or "C:\" already ends in its separator, so only its own
            // length is skipped: base "/" and file "/etc/x" give "etc/x".
            prefix -= 1;
        }
        String result = f.getPath()
                .substring(prefix);
        return result.replace('\\', '/');
    }
}
