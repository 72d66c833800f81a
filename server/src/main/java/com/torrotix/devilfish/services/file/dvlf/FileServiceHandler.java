package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.integration.origami.commons.fileutils.FileDeletionResults;
import com.torrotix.commons.io.StreamPumper;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * The remote file service is used to allow clients to remotely access
 * a given file structure.
 */
public class FileServiceHandler implements Handler {
	private static final Logger log = Logger.getLogger(FileServiceHandler.class.getName());
	
	private FileService myService = null;


	public FileServiceHandler(FileService myService) {
		super();
		this.myService = myService;
	}
	
	
	/**
	 * Reads the service method name and dispatches to the matching operation.
	 */
	public void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress)
	throws IOException, ClassNotFoundException {
		String msgType = NetworkUtils.readServiceMethodName(in);
		if ("FILE_GET".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doFileGet(in, out);
		}
		else if ("FILE_PUT".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doFilePut(in, out);
		}
		else if ("FILE_PUT_NAME_WITH_SIZE".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doFilePutWithSize(in, out);
		}
		else if ("FILE_DELETE".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doFileDelete(in, out);
		}
		else if ("FILE_DELETE_ARRAY".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doFileDeletes(in, out);
		}
		else if ("GET_FILE_INFO_NAME".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doGetFileInfo(in, out);
		}
		else if ("GET_DEEP_FILE_INFO_NAME".equals(msgType)) {
				NetworkUtils.writeStatus(StatusCode.OK, out);
				doGetDeepFileInfo(in, out);
		}
		else if ("GET_FILE_INFO_LIST_NAME".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doGetFileList(in, out);
		}
		else if ("GET_FILTERED_FILE_INFO_LIST".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doGetFilteredFileList(in, out);
		}
		else if ("GET_FILE_ARRAY".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doGetFileArray(in, out);
		}
		else if ("GET_FILES".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doGetFiles(in, out);
		}
		else if ("PUT_FILES".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doPutFiles(in, out);
		}
		else {
			NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
		}
	}
	
	
	/**
	 * This just copies required info and writes the data stream.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void doFileGet(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		try {
			InputStream fin = myService.getFile(file);
			try {
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);

			StreamPumper.pump(fin, out);
			
			}
			finally {
				try { fin.close(); }
				catch (IOException e) { }
			}
		}
		catch (FileNotFoundException e) {
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	
	/**
	 * Reads a count of files, then for each requested file sends its length
	 * followed by its bytes, or a length of -1 if it does not exist.
	 */
	protected void doGetFileArray(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		long numberOfFiles = ((Long) NetworkUtils.readObject(in)).longValue();
		
		for (int i = 0; i < numberOfFiles; i++) {
			File file = (File) NetworkUtils.readObject(in);
			File resolvedFile = myService.resolveFile(file);
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);
			
			if (resolvedFile.exists()) {
				long length = resolvedFile.length();
				NetworkUtils.writeObject(new Long(length), out);
				
				if (length > 0) {
					InputStream fin = new BufferedInputStream(new FileInputStream(resolvedFile));
					
					try {
						// copy all of the bytes of the input to the output stream
						StreamPumper.pump(fin, out);
					}
					finally {
						// close the source file after it is read
						fin.close();
					}
				}
			}
			else {
				NetworkUtils.writeObject(new Long(-1), out);
			}
		}
	}
	
	
	/**
	 * This just reads required data to place the file.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void doFilePut(
			InputStream in,
			OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		log.debug("Read file location: " + file);
		try {
			myService.putFile(file, in);
			
			StatusCode status = StatusCode.OK;
			log.debug("Writing status...");
			NetworkUtils.writeStatus(status, out);
			log.debug("Status written");
		}
		catch (FileNotFoundException e) {
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	/**
	 * This just reads required data to place the file.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void doFilePutWithSize(
			InputStream in,
			OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		Long fileSize = (Long) NetworkUtils.readObject(in);
		try {
			myService.putFile(file, in, fileSize);
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);
		}
		catch (FileNotFoundException e) {
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	
	/**
	 * This should delete the file.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void doFileDelete(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		try {
			FileDeletionResults results = myService.deleteFile(file);
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);
			NetworkUtils.writeObject(results, out);
		}
		catch (FileNotFoundException e) {
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	
	/**
	 * This should delete the files.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void doFileDeletes(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		int numberOfFiles = ((Integer) NetworkUtils.readObject(in)).intValue();
		
		StatusCode status = StatusCode.OK;
		NetworkUtils.writeStatus(status, out);
		FileDeletionResults results = new FileDeletionResults();
		
		try {
			for (int i = 0; i < numberOfFiles; i++) {
				File file = (File) NetworkUtils.readObject(in);
				
				results.merge(myService.deleteFile(file));
				
				status = StatusCode.OK;
				NetworkUtils.writeStatus(status, out);
			}
			NetworkUtils.writeObject(results, out);
		}
		catch (Exception e) {
			status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Error transferring files: " + e.getMessage());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	
	/**
	 * This will send a serialized FileInfo object or null.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void doGetFileInfo(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		try {
			FileInfo result = myService.getFileInfo(file);
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);
			NetworkUtils.writeObject(result, out);
		}
		catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	/**
	 * This will send a serialized FileInfo object or null.
	 * This will be a deep recursive listing for a file or directory.
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void doGetDeepFileInfo(InputStream in, OutputStream out)
			throws IOException, ClassNotFoundException {
			File file = (File) NetworkUtils.readObject(in);
			try {
				FileInfo result = myService.getDeepFileInfo(file);
				
				StatusCode status = StatusCode.OK;
				NetworkUtils.writeStatus(status, out);
				NetworkUtils.writeObject(result, out);
			}
			catch (FileNotFoundException e) {
				log.error(e.getMessage(), e);
				StatusCode status = StatusCode.INTERNAL_ERROR;
				NetworkUtils.writeStatus(status, out);
				
				InternalServiceException exception = null;
				exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
				NetworkUtils.writeObject(exception, out);
			}
		}
	
	
	/**
	 * This will send the file info array of a directory.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void doGetFileList(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		try {
			FileInfo[] result = myService.getFileList(file);
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);
			NetworkUtils.writeObject(result, out);
		}
		catch (FileNotFoundException e) {
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	
	/**
	 * This will send the file info array of a directory, filtered by the
	 * include and exclude patterns.
	 * @param in
	 * @param out
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void doGetFilteredFileList(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		String[] includes = (String[]) NetworkUtils.readObject(in);
		String[] excludes = (String[]) NetworkUtils.readObject(in);
		try {
			FileInfo[] result = myService.getFilteredFileInfoList(file, includes, excludes);
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);
			NetworkUtils.writeObject(result, out);
		}
		catch (FileNotFoundException e) {
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
	}
	
	
	/**
	 * This will send a Long count of files.
	 * Each file will be an object of FileInfo followed by the bytes of the file.
	 * This starts at the root specified.
	 */
	public void doGetFiles(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		File file = (File) NetworkUtils.readObject(in);
		String[] includes = (String[])NetworkUtils.readObject(in);
		String[] excludes = (String[])NetworkUtils.readObject(in);
		try {
			FileInfo[] info = myService.getFilteredFileInfoList(file, includes, excludes);
			
			StatusCode status = StatusCode.OK;
			NetworkUtils.writeStatus(status, out);
			
			log.info("Found "+info.length+" file(s) to transfer");
			
			NetworkUtils.writeObject(new Long(info.length), out);
			
			for (int i = 0; i < info.length; i++) {
				log.debug("Sending file info: " + info[i].getPath() + ", " + 
					info[i].length() + " bytes");
				
				NetworkUtils.writeObject(info[i], out);
				
				if (info[i].isFile()) {
					FileInputStream fin = new FileInputStream(new File(info[i].getPath()));
					
					try {
						// copy all of the bytes of the input to the output stream
						StreamPumper.pump(fin, out, info[i].length());
					}
					finally {
						// close the source file after it is read
						fin.close();
					}
					log.debug("File transferred, " + info[i].length() + " bytes");
				}
				else {
					log.debug("Skipping directory transfer");
				}
			}
			
			log.info("File transfer completed");
		}
		catch (FileNotFoundException e) {
			log.error("Error occurred: " + e.getMessage(), e);
			StatusCode status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Did not find file: " + file.getAbsolutePath());
			NetworkUtils.writeObject(exception, out);
		}
		catch (IOException e) {
			log.error("Error occurred: " + e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Reads a count of files, then each file's location, length and bytes,
	 * answering with a status after every stored file.
	 * @param in
	 * @param out
	 */
	public void doPutFiles(InputStream in, OutputStream out)
	throws IOException, ClassNotFoundException {
		int numberOfFiles = ((Integer)NetworkUtils.readObject(in)).intValue();
		
		StatusCode status = StatusCode.OK;
		NetworkUtils.writeStatus(status, out);
		
		try {
			for (int i = 0; i < numberOfFiles; i++) {
				File file = (File) NetworkUtils.readObject(in);
				Long fileLength = (Long) NetworkUtils.readObject(in);
				myService.putFile(file, in, fileLength);
				status = StatusCode.OK;
				NetworkUtils.writeStatus(status, out);
			}
			log.debug("File transfer ended");
		}
		catch (Exception e) {
			status = StatusCode.INTERNAL_ERROR;
			NetworkUtils.writeStatus(status, out);
			
			InternalServiceException exception = null;
			exception = new InternalServiceException("Error transferring files: " + e.getMessage());
			NetworkUtils.writeObject(exception, out);
		}
	}

}
