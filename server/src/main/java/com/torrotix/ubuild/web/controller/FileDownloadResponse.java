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

/**
 * Sends a file or stream as an attachment, with the name given by the alias, and closes the input
 * after responding.
 */
public class FileDownloadResponse implements DynamicResponse {
    private static final MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();
    
    private String contentType;
    private String filename;
    private String contentAlias;
    private long fileLength;
    private InputStream input;
    
    /**
     * Constructor
     * @param contentFile the downloaded file
     */
    public FileDownloadResponse(File contentFile) throws FileNotFoundException {
        // The download name defaults to the file's own name.
        this(contentFile, contentFile.getName());
    }
    
    /**
     * Constructor
     * @param contentFile the downloaded file
     * @param alias name for the downloaded file
     */
    public FileDownloadResponse(File contentFile, String alias) throws FileNotFoundException {
        this(mimeTypeMap.getContentType(contentFile), contentFile, alias);
    }
    
    /**
     * Constructor
     * @param contentType the Content-Type for the file
     * @param contentFile the downloaded file
     * @param alias name for the downloaded file
     */
    public FileDownloadResponse(String contentType, File contentFile, String alias) throws FileNotFoundException {
        // The file is opened and its length read now. A missing file throws FileNotFoundException
        // here, not in respond(), and a later size change is not reflected in the header.
        this(contentType, contentFile.getName(), contentFile.length(), new FileInputStream(contentFile), alias);
    }
    
    /**
     * Constructor
     * @param filename the filename of the download
     * @param length the length of the download
     * @param input an input stream for the download
     * @param alias name for the downloaded file
     */
    public FileDownloadResponse(String filename, long length, InputStream input, String alias) {
        this(mimeTypeMap.getContentType(filename), filename, length, input, alias);
    }
    
    /**
     * Constructor
     * @param contentType the Content-Type for the file
     * @param filename the filename of the download
     * @param length the length of the download
     * @param input an input stream for the download
     * @param alias name for the downloaded file
     */
    public FileDownloadResponse(String contentType, String filename, long length, InputStream input, String alias) {
        this.contentType = contentType;
        this.filename = filename;
        this.fileLength = length;
        
        this.input = input;
        
        // if not alias set, then use the filename
        this.contentAlias = (alias != null ? alias : filename);
    }
    
    /**
     * @see com.torrotix.ubuild.web.controller.DynamicResponse#respond(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        // set the content type and length
        response.setContentType(contentType);
        response.setContentLengthLong(fileLength);
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");

        // set content-disposition header for a nicer filename when downloaded
        String header = "attachment; filename=\"" + contentAlias.replaceAll("\"", "\\\\\"") + "\"";
        response.setHeader("Content-disposition", header);

        try {
            /* stream the file */
            OutputStream output = response.getOutputStream();
            StreamPumper.pump(input, output);
            output.flush();
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
        finally {
            // The input is closed on every outcome, so a given instance can respond only once.
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {
                    // ignored
                }
            }
        }
    }
}
