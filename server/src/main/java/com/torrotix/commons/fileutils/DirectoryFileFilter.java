package com.torrotix.commons.fileutils;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.integration.origami.commons.util.FileFilterToRegex;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Accepts the files below a base directory whose relative path matches an include pattern and no
 * exclude pattern. Patterns are glob style ("**&#47;*.jar"), with '/' or '\' as separator.
 */
public class DirectoryFileFilter implements FileFilter {

    /**
     * @return a filter for files below the directory, with no patterns yet
     */
    public static DirectoryFileFilter getFilter(File baseDirectory) {
        return new DirectoryFileFilter(baseDirectory);
    }

    private final File baseDirectory;
    private final List<Pattern> includes = new ArrayList<Pattern>();
    private final List<Pattern> excludes = new ArrayList<Pattern>();

    private DirectoryFileFilter(File baseDirectory) {
        this.baseDirectory = baseDirectory.getAbsoluteFile();
    }

    public void addInclude(String pattern) {
        includes.add(FileFilterToRegex.convert(pattern.replace('\\', '/')));
    }

    public void addExclude(String pattern) {
        excludes.add(FileFilterToRegex.convert(pattern.replace('\\', '/')));
    }

    @Override
    public boolean accept(File file) {
        String path = FileUtils.getRelativeFileName(baseDirectory, file).replace('\\', '/');
        boolean included = false;
        for (Pattern include : includes) {
            if (include.matcher(path).matches()) {
                included = true;
                break;
            }
        }
        if (included) {
            for (Pattern exclude : excludes) {
                if (exclude.matcher(path).matches()) {
                    return false;
                }
            }
        }
        return included;
    }
}
