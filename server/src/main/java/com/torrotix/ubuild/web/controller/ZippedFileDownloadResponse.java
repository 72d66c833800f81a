/*
 * Streams a zip archive built by Zipper from a file store, a change set and a base directory
 * straight into the servlet response. Before that it sets the zip content type, caching headers
 * and an attachment file name derived from the alias.
 */
package com.torrotix.ubuild.web.controller;

import com.torrotix.ubuild.web.util.Zipper;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.store.FileStore;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/******************************************************************************
 * A controller response for downloading files as a zip archive.
 */
public 
class ZippedFileDownloadResponse implements DynamicResponse {

    private static final String contentType = "application/zip";
    
    private final FileStore fileStore;
    private final ChangeSet changeSet;
    private String baseDirectory = null;
    private final String contentAlias;

    
    /**************************************************************************
     * Constructor.
     * 
     * @param fileStore
     * @param changeSet
     */
    public ZippedFileDownloadResponse(FileStore fileStore, ChangeSet changeSet, String baseDirectory, String alias) {
        this.fileStore = fileStore;
        this.changeSet = changeSet;
        this.baseDirectory = baseDirectory;
        contentAlias = alias;
    }
    
    
    /**
     * @see DynamicResponse#respond(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        response.setContentType(contentType);
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0, max-stale=30");

        // Escapes each double quote in the alias with a backslash and wraps the result in quotes,
        // so alias a"b becomes "a\"b.zip" and the quoted filename stays intact; a null alias
        // throws here.
        String fileName = "\"" + contentAlias.replaceAll("\"", "\\\\\"") + ".zip\"";
        String header = "attachment; filename=" + fileName;
        response.setHeader("Content-disposition", header);

        Zipper zipper = new Zipper(fileStore, changeSet, baseDirectory);
        // The archive is written directly to the output stream, so every header must already be
        // set, since writing may commit the response.
        zipper.zip(response.getOutputStream(), true);
    }
}
