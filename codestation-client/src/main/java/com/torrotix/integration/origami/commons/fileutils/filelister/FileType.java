package com.torrotix.integration.origami.commons.fileutils.filelister;

/**
 * The type of a TypedFile. Depending on the file lister implementation in use the TypedFile may
 * point to a block of bits or just to a symlink.
 */
public enum FileType {
    /**
     * Standard, plain old file.
     */
    REGULAR,
    /**
     * Directory, without notation if these are actually following some symlink
     */
    DIRECTORY,
    /**
     * Link to some other file
     */
    SYMLINK
}
