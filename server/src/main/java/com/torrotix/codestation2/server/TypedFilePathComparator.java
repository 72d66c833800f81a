/*
 * Orders TypedFile objects by their path() values, using the natural ordering that compareTo
 * defines for them.
 */
package com.torrotix.codestation2.server;

import com.torrotix.integration.origami.commons.fileutils.filelister.TypedFile;

import java.util.Comparator;

class TypedFilePathComparator implements Comparator<TypedFile> {

    @Override
    public int compare(TypedFile o1, TypedFile o2) {
        return o1.path().compareTo(o2.path());
    }
}
