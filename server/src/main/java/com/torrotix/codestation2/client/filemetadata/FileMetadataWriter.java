/*
 * Writes a list of file entries as an indented UTF-8 XML document to an output stream through a
 * SAX TransformerHandler. The constructor opens the document and the file-metadata root element.
 * Each addEntry call appends one directory, regular or symlink element, and close ends the root
 * and the document and closes the stream. Calls must follow that order, with close called once,
 * because the handler serializes events as they arrive. SAX and transformer failures are rethrown
 * as IOException with the original exception as cause.
 */
package com.torrotix.codestation2.client.filemetadata;

import com.torrotix.integration.origami.commons.fileutils.filelister.TypedFile;
import com.torrotix.integration.origami.commons.util.unix.UnixPermissions;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class FileMetadataWriter implements Closeable {
    
    private final OutputStream out;
    /**
     * Every element and text event goes through this serializer, which writes into out.
     */
    final TransformerHandler handler;
    
    
    /**
     * A null stream throws NullPointerException; on success, the document start and the opening
     * root tag have already been sent to the handler.
     */
    public FileMetadataWriter(OutputStream out) throws IOException {
        super();
        
        if (out == null) {
            throw new NullPointerException("out");
        }
        
        this.out = out;
        
        try {
            handler = initTransformerHandler();
            
            handler.startDocument();
            
            startElement("file-metadata");
        }
        catch (TransformerException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        catch (SAXException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }
    
    private TransformerHandler initTransformerHandler() throws TransformerException {
        StreamResult stream = new StreamResult(out);
        
        SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newInstance();
        
        // Some TransformerFactory implementations reject this attribute with
        // IllegalArgumentException; it is then skipped, and the output properties below still
        // request indentation.
        try {
            factory.setAttribute("indent-number", Integer.valueOf(2));
        }
        catch (IllegalArgumentException e) {
        }
        
        TransformerHandler result = factory.newTransformerHandler();
        Transformer transformer = result.getTransformer();
        
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Both indent-amount keys ask for two-space indentation under different extension
        // namespaces, so a serializer that reads either namespace picks up the setting.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
        
        result.setResult(stream);
        
        return result;
    }
    
    /**
     * The stream is closed in the finally block, so it is closed even when ending the document
     * fails.
     */
    public void close() throws IOException {
        try {
            endElement("file-metadata");
            
            handler.endDocument();
        }
        catch (SAXException e) {
            throw (IOException) new IOException("XML serialization failed").initCause(e);
        }
        finally {
            out.close();
        }
    }
    
    /**
     * A null file throws NullPointerException, and any TypedFile type other than the three handled
     * ones fails with AssertionError.
     */
    public void addEntry(TypedFile file) throws IOException {
        if (file == null) {
            throw new NullPointerException("file");
        }
        
        try {
            switch (file.type()) {
            case DIRECTORY: {
                addDirectoryEntry(file);
                break;
            }
            case REGULAR: {
                addRegularEntry(file);
                break;
            }
            case SYMLINK: {
                addSymlinkEntry(file);
                break;
            }
            default: {
                throw new AssertionError();
            }
            }
        }
        catch (SAXException e ) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }
    
    /**
     * For a directory with path "a\b" and one Unix view, this writes a directory element holding
     * path "a/b", then a permissions element holding one unix element with mode, user and group.
     */
    private void addDirectoryEntry(TypedFile file) throws SAXException {
        startElement("directory");
        
        writePath(file.path());
        
        writePermissions(file.permissionViews());
        
        endElement("directory");
    }
    
    private void addRegularEntry(TypedFile file) throws SAXException {
        startElement("regular");
        
        writePath(file.path());
        
        writePermissions(file.permissionViews());
        
        endElement("regular");
    }
    
    /**
     * Symlink entries carry the link target instead of permissions.
     */
    private void addSymlinkEntry(TypedFile file) throws SAXException {
        startElement("symlink");
        
        writePath(file.path());
        writeLinkPath(file.linkPath());
        
        endElement("symlink");
    }
    
    private void startElement(String name) throws SAXException {
        startElement(name, new AttributesImpl());
    }
    
    /**
     * No namespace is used: the namespace URI is empty, and the local and qualified names are both
     * the given name.
     */
    private void startElement(String name, Attributes attrs) throws SAXException {
        handler.startElement("", name, name, attrs);
    }
    
    private void endElement(String name) throws SAXException {
        handler.endElement("", name, name);
    }
    
    private void writePath(String path) throws SAXException {
        startElement("path");
        
        // Backslashes become forward slashes so every path is written in one form; for example
        // "dir\sub\f.txt" becomes "dir/sub/f.txt".
        char[] array = path.replace('\\', '/').toCharArray();
        handler.characters(array, 0, array.length);
        
        endElement("path");
    }
    
    private void writeLinkPath(String path) throws SAXException {
        startElement("link-path");
        
        char[] array = path.replace('\\', '/').toCharArray();
        handler.characters(array, 0, array.length);
        
        endElement("link-path");
    }
    
    /**
     * An empty collection writes no permissions element at all. Each view must be UnixPermissions;
     * any other type throws SAXException after the permissions start tag has already been sent,
     * and addEntry rethrows it as IOException.
     */
    private void writePermissions(Collection<?> permissionViews) throws SAXException {
        if (! permissionViews.isEmpty()) {
            startElement("permissions");
            
            for (Object view : permissionViews) {
                if (view instanceof UnixPermissions) {
                    writeUnixPermissions((UnixPermissions) view);
                    continue;
                }
                
                throw new SAXException("Unsupported permission view: " + view.getClass());
            }
            
            endElement("permissions");
        }
    }
    
    private void writeUnixPermissions(UnixPermissions permissions) throws SAXException {
        startElement("unix");
        
        // Mode, user and group are written in this fixed order, each as the text of its own
        // element, with the mode in the octal text form returned by getOctalMode.
        writeUnixMode(permissions.getOctalMode());
        writeUnixUser(permissions.getUser());
        writeUnixGroup(permissions.getGroup());
        
        endElement("unix");
    }
    
    private void writeUnixMode(String mode) throws SAXException {
        startElement("mode");
        
        char[] array = mode.toCharArray();
        handler.characters(array, 0, array.length);
        
        endElement("mode");
    }
    
    private void writeUnixUser(String user) throws SAXException {
        startElement("user");
        
        char[] array = user.toCharArray();
        handler.characters(array, 0, array.length);
        
        endElement("user");
    }
    
    private void writeUnixGroup(String group) throws SAXException {
        startElement("group");
        
        char[] array = group.toCharArray();
        handler.characters(array, 0, array.length);
        
        endElement("group");
    }
    
}
