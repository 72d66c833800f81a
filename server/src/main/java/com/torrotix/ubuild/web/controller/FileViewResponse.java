/*
 * Sends a file or a caller-supplied stream as the body of an HTTP response, with a
 * Content-disposition file name. Constructors chain down to the five-argument one: they derive the
 * content type from the file name through a shared MIME map, take the length from the file, and
 * open a FileInputStream when given a File. respond writes the headers, copies the stream to the
 * output once, and closes the stream in its finally block, so the input is used up after the first
 * call.
 */
package com.torrotix.ubuild.web.controller;

import com.torrotix.commons.io.StreamPumper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileViewResponse implements DynamicResponse {
    /**
     * Shared by all instances; lookups go by file-name extension, so a name it does not recognise
     * gets the map's default type.
     */
    private final static MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();

    private String contentType;
    private String filename;
    private String contentAlias;
    private long fileLength;
    private InputStream input;

    public FileViewResponse(File contentFile) throws FileNotFoundException {
        this(contentFile, contentFile.getName());
    }

    public FileViewResponse(File contentFile, String alias) throws FileNotFoundException {
        this(mimeTypeMap.getContentType(contentFile), contentFile, alias);
    }

    public FileViewResponse(String contentType, File contentFile, String alias) throws
            FileNotFoundException {
        // The file is opened here, so a missing file fails at construction, and the stream stays
        // open until respond closes it.
        this(contentType, contentFile.getName(), contentFile.length(),
                new FileInputStream(contentFile), alias);
    }

    public FileViewResponse(String filename, long length,
            InputStream input, String alias) {
        this(mimeTypeMap.getContentType(filename), filename,
                length, input, alias);
    }

    public FileViewResponse(String contentType, String filename, long length,
            InputStream input, String alias) {

        this.contentType = contentType;
        this.filename = filename;
        this.fileLength = length;
        this.input = input;

        // A null alias falls back to the real file name for the download name.
        this.contentAlias = alias != null ? alias : filename;
    }

    /**
     * @see com.torrotix.ubuild.web.controller.DynamicResponse#respond(
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void respond(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // set content type
        response.setContentType(contentType);
        response.setContentLengthLong(fileLength);

        // cache header directives
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");

        // content disposition header with the quoted alias as file name
        String header = "filename=\"" +
                contentAlias.replaceAll("\"", "\\\\\"") + "\"";
        // Each quote in the alias is escaped with a backslash, so a"b becomes filename="a\"b".
        response.setHeader("Content-disposition", header);

        try {
            OutputStream output = response.getOutputStream();
            StreamPumper.pump(input, output);
            output.flush();
        }
        catch (Exception e) {
            // Any read or write failure is rethrown as a ServletException with the original as its
            // cause.
            throw new ServletException(e);
        }
        finally {
            if (input != null) {
                try {
                    // Close failures are ignored so they cannot replace an exception already being
                    // thrown.
                    input.close();
                }
                catch (Exception e) {}
            }
        }
    }
}
