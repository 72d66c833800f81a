package com.torrotix.ubuild.web.controller;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A dynamic response intended to send a file created via java code to a client for display or download.
 * The content might not be a physical file on disk, but is treated as if it will result in a file-like
 * object on the client.  So the response will include a filename and content-disposition header so the
 * client will know the filename of this data should it choose to save it locally.
 */
public class ContentDownloadResponse implements DynamicResponse {
    private static final MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();
    
    private final String contentType;
    private final String fileName;
    private final InputStream content;
    
    /**
     * Constructor
     * @param fileName The filename of the file you are emulating
     * @param content The File data as a byte array
     */
    public ContentDownloadResponse(String fileName, byte[] content) {
        // The content type is looked up from the file name's extension; an unmapped extension gets
        // the map's default type.
        this(fileName, new ByteArrayInputStream(content), mimeTypeMap.getContentType(fileName));
    }
    
    /**
     * Constructor
     * @param fileName The filename of the file you are emulating
     * @param content An InputStream with the File data
     * @param contentType The mime-type of file
     */
    public ContentDownloadResponse(String fileName, InputStream content, String contentType) {
        // A null name or stream fails here, at construction. A null content type is accepted and
        // passed unchanged to the response.
        if (fileName==null) {
            throw new NullPointerException("File Name can not be null");
        }
        if (content==null) {
            throw new NullPointerException("Content can not be null");
        }
        
        this.fileName = fileName;
        this.content = content;
        this.contentType = contentType;
    }
    
    /**
     * @see com.torrotix.ubuild.web.controller.DynamicResponse#respond(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void respond(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // set the content type
        response.setContentType(contentType);
        response.setHeader("Pragma", "public");
        response.setHeader("Cache-Control", "max-age=0");
        response.setCharacterEncoding("UTF-8");

        // set content-disposition header for a nicer filename when downloaded.
        // Need to escape the quotes in case the filename has them.
        String header = "attachment; filename*=UTF-8''"
            + URLEncoder.encode(fileName.replaceAll("\"", "\\\\\""), "UTF-8");
        response.setHeader("Content-disposition", header);
        
        try {
            // stream the file
            OutputStream os = response.getOutputStream();
            
            byte[] bytes = new byte[4096];
            int numRead;
            // Copies in 4096-byte chunks until read returns -1, which happens only at end of
            // stream.
            while ((numRead = content.read(bytes)) >= 0) {
                os.write(bytes, 0, numRead);
            }
            os.flush();
        }
        catch (Exception e) {
            // Any read or write failure while streaming is rethrown wrapped in a ServletException.
            throw new ServletException(e);
        }
    }
}
