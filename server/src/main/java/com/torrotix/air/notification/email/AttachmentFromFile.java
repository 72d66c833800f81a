/*
 * Describes an email attachment backed by a file on disk, handing out a FileDataSource that reads
 * the file when the mail is built. The file and content type are required at construction. The
 * transfer encoding, content ID and disposition start as null and can be set through the longer
 * constructor or the setters.
 */
package com.torrotix.air.notification.email;

import java.io.File;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

public class AttachmentFromFile implements Attachment {

  private File attachmentFile = null;

  private String contentType = null;

  private String contentTransferEncoding = null;
  
  private String contentId = null;
  
  private String disposition = null;
  
  /**
   * Only the file and content type are checked. Passing null for either throws
   * NullPointerException, and the file is checked first.
   */
  public AttachmentFromFile(File attachmentFile, String contentType) {
    if (attachmentFile == null) {
      throw new NullPointerException(
        "attachmentFile parameter can't be null");
    }
    this.attachmentFile = attachmentFile;
    if (contentType == null) {
      throw new NullPointerException("contentType parameter can't be null");
    }
    this.contentType = contentType;
  }
  
  public AttachmentFromFile(File attachmentFile, String contentType, String contentTransferEncoding, String contentId, String disposition) {
    if (attachmentFile == null) {
      throw new NullPointerException(
        "attachmentFile parameter can't be null");
    }
    this.attachmentFile = attachmentFile;
    if (contentType == null) {
      throw new NullPointerException("contentType parameter can't be null");
    }
    this.contentType = contentType;
    // These three may be null and are stored as given.
    this.contentTransferEncoding = contentTransferEncoding;
    this.contentId = contentId;
    this.disposition = disposition;
  }

  public File getAttachmentFile() {
    return attachmentFile;
  }
  
  /**
   * @see com.torrotix.air.notification.email.Attachment#getFileName()
   */
  public String getFileName() {
    // Only the last path component is returned, so a file at /tmp/report.pdf is attached under the
    // name report.pdf.
    return attachmentFile.getName();
  }

  /**
   * @see com.torrotix.air.notification.email.Attachment#getContentType()
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * @see com.torrotix.air.notification.email.Attachment#createDataSource()
   */
  public DataSource createDataSource() {
    // A new source is built on every call. FileDataSource opens the file only when its stream is
    // read, so a missing file fails at send time, not here.
    return new FileDataSource(attachmentFile);
  }

  public void setContentTransferEncoding(String contentTransferEncoding) {
    this.contentTransferEncoding = contentTransferEncoding;
  }

  /**
   * @see com.torrotix.air.notification.email.Attachment
   *   #getContentTransferEncoding()
   */
  public String getContentTransferEncoding() {
    return contentTransferEncoding;
  }

  public void setContentId(String contentId) {
    this.contentId = contentId;
  }
  
  /**
   * @see com.torrotix.air.notification.email.Attachment#getContentId()
   */
  public String getContentId() {
    return contentId;
  }

  public void setDisposition(String disposition) {
    this.disposition = disposition;
  }
  
  /**
   * @see com.torrotix.air.notification.email.Attachment#getDisposition()
   */
  public String getDisposition() {
    return disposition;
  }

}
