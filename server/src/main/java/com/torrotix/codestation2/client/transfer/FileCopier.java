package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Copies a directory tree into another directory.
 */
abstract class FileCopier {

    abstract void copy(File source, File target, Logger logger, boolean verbose, boolean preserveTimeStamps)
    throws IOException;
}
