package com.torrotix.integration.origami.commons.fileutils.digest;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * An object representing the information pertaining to a digest file.
 */
public class DigestProperties
implements Serializable {

    /**
     * The class version for serialization.
     */
    private static final long serialVersionUID = 1L;

    /** 
     * The base directory for the digest file paths.
     */
    private File baseDir = null;
    
    /**
     * the file to write or read to
     */
    private File digestFile = null;
    
    /**
     * The backing properties object.
     */
    private Properties props = null;
    
    /**
     * A constructor for the object where no digest file will be or was provided.  The 
     * {@link #store(OutputStream)} method can be used with this constructor, however all
     * methods that are relative to the filesystem won't work without the baseDir and digest
     * file being set.
     */
    public DigestProperties(){
    	this.props = new Properties();
    }
    
    public DigestProperties(File digestFile){
    	this.props = new Properties();
    	this.digestFile = digestFile;
    	// Keys are taken relative to the digest file's own directory.
    	this.baseDir = this.digestFile.getParentFile();
    	// A missing or unreadable digest file leaves the properties empty instead of failing
    	// construction.
    	this.readProperties();
    }
    
    /**
     * Constructs an object that represents the contents of the digest file.
     * @param digestFile the digest file
     * @param baseDir the base directory for the digest file lines
     */
    public DigestProperties(File digestFile,File baseDir) {
        
        this.props = new Properties();
        this.digestFile = digestFile;
        this.baseDir = baseDir;
        this.readProperties();
    }
    
    /**
     * Properties.load leaves the stream open, so the caller keeps ownership and must close it. No
     * digest file is set here, so store() without arguments throws.
     */
    public DigestProperties(InputStream in, File baseDir){
    	this.props = new Properties();
    	this.baseDir = baseDir;
    	this.readProperties(in);
    }
    
    /**
     * Reads properties from the stream into the properties object,
     * ignoring read errors.
     */
    private void 
    readProperties(InputStream in) {
    	try {
    		this.props.load(in);
    	}catch (IOException e){
    		//do nothing
    	}
    }
    
    /**
     * Reads properties from the digest file, if it exists, into the properties
     * object, ignoring read errors.
     */
    private void 
    readProperties() {
        // Anything other than an existing regular file is treated as an empty digest.
        if (!digestFile.exists() || !digestFile.isFile()){
            return;
        }
        
        InputStream in = null;
        
        try {
            in = IO.buffer(new FileInputStream(digestFile));
            props.load(in);
        } catch (IOException e) {
        	//do Nothing
        }finally {
        	IO.closeNoThrow(in);
        }
    }
   
    /**
     * Gets the "property name" as it should appear in the digest file.
     * @param file the file to find the property name for
     * @return the property name
     */
    private String
    getPropertyName(File file) {
        // Keys always use '/' as separator, so a digest written on one platform reads the same on
        // another. For example, on a system whose separator is '\', sub\a.txt becomes the key
        // sub/a.txt.
        return FileUtils.getRelativeFileName(baseDir, file).replace(File.separatorChar, '/');
    }
    
    /**
     * Adds all the properties of the other properties object to this properties object
     * @param otherProps the other properties object to add properties from
     */
    public void
    addAllProperties(DigestProperties otherProps) {
        // Entries from the other object overwrite entries with the same key here.
        this.props.putAll(otherProps.props);
    }
    
    /**
     * Gets an array of files represented by the property keys.
     * @return the file array represented in this properties
     */
    public File[]
    getFileArray() {
        List fileList = new ArrayList();
        Enumeration keyEnum = props.keys();
        while (keyEnum.hasMoreElements()) {
            String fileName = (String)keyEnum.nextElement();
            // Reverses the separator conversion done by getPropertyName, resolving each key
            // against baseDir.
            File file = new File(
                baseDir, fileName.replace('/', File.separatorChar));
            fileList.add(file);
        }
        return (File[]) fileList.toArray(new File[fileList.size()]);
    }
    
    /**
     * Gets the digest info associated with that file or return
     * null if it has no association.
     * @param file the file to find the digest info for
     * @return the digest info associated with the passed in file
     */
    public String
    getDigestInfo(File file) {
        return props.getProperty(getPropertyName(file));
    }
    
    /**
     * Gets the digest info associated with that file path or return
     * null if it has no association.
     * @param fileName the file to find the digest info for
     * @return the digest info associated with the passed in file path
     */
    public String
    getDigestInfo(String fileName) {
        // The name is looked up as a key directly, so it must already use '/' and be relative to
        // baseDir.
        return (fileName == null) ? null : props.getProperty(fileName);
    }
    
    /**
     * Sets the digest info for that file, unless it is the digest file itself.
     * @param file the file to associate the digest info with
     * @param digestInfo the digest info
     */
    public void
    setDigestInfo(File file, String digestInfo) {
        // The relative key cannot be computed without a base directory.
        if (baseDir == null) {
            throw new IllegalStateException("baseDir not set");
        }
        
        // The digest file never records a digest of itself. With no digest file set, every file is
        // recorded.
        if (digestFile == null || !digestFile.equals(file)) {
            setDigestInfo(getPropertyName(file), digestInfo);
        }
    }
    
    /**
     * Sets the digest info for that file path.
     * @param pathname the pathname of the file to associate the digest info with
     * @param digestInfo the digest info
     */
    public void
    setDigestInfo(String pathname, String digestInfo) {
        // Stores the key exactly as given, without the relative-path or separator conversion.
        // Properties rejects a null digest value.
        props.setProperty(pathname, digestInfo);
    }
    
    /**
     * Removes the digest info for a file.
     * @param file the file
     */
    public void
    removeDigestInfo(File file) {
        props.remove(getPropertyName(file));
    }
    
    /**
     * Gets an array of the file names used as property keys.
     * @return the file name array represented in this properties
     */
    public String[]
    getFileNameArray() {
        // The order follows the backing table and is not sorted.
        return props.keySet().toArray(new String[props.size()]);
    }
    
    /**
     * Stores the contents of this object in the digest file.  Requires
     * that the digest file was provided.
     * @throws IOException the IOException
     */
    public void
    store()
    throws IOException {
        // Objects built with no arguments or from a stream have no digest file.
        if (digestFile == null) {
            throw new IllegalStateException("digest file not set");
        }
        
        store(digestFile);
    }
    
    public void store(OutputStream out)
    throws IOException{
    	// Properties.store writes this comment line and then a timestamp comment before the
    	// entries.
    	props.store(out, "Anthill3 Artifacts Digest File");
    }
    
    public void 
    store(File file) 
    throws IOException{
    	// The file is created, or truncated, before any entry is written.
    	OutputStream out = new FileOutputStream(file);
    	try {
    		// The buffer wraps the file stream, so closing the buffer flushes it and closes the
    		// file too.
    		out = new BufferedOutputStream(out);
    		this.store(out);
    	}finally {
    		try{
    			// Errors from close are ignored, but errors raised while storing still propagate.
    			out.close();
    		}catch (IOException e){
    			//Do Nothing
    		}
    	}
    }
    
}
