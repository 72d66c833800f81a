/*
 * Accepts an entry only when dir's named child is a directory.
 */
package com.torrotix.integration.origami.commons.fileutils;

import java.io.File;
import java.io.FilenameFilter;

public class DirectoryOnlyFilenameFilter 
implements FilenameFilter {
	public boolean accept(File dir,String fileName) {
		// A null name tests dir itself.
		if (fileName == null) {
			return dir.isDirectory();
		}
		return new File(dir, fileName).isDirectory();
    }
}
