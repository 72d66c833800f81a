/*
 * Describes an email attachment whose content is held in memory as text and turned into a
 * byte-array data source on demand. Content, content type and file name are all required and
 * checked for null. The transfer encoding, content ID and disposition are optional and may stay
 * null.
 */
package com.torrotix.air.notification.email;

import java.io.IOException;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

public class AttachmentFromString implements Attachment {

  private String content = null;

  private String contentType = null;

  private String fileName = null;

  private String contentTransferEncoding = null;

  private String contentId = null;

  private String disposition = null;

  /**
   * The required arguments are checked in the order content, contentType, fileName, so the
   * NullPointerException message names the first null one.
   */
  public AttachmentFromString(String content, String contentType,
                              String fileName) {
    if (content == null) {
      throw new NullPointerException("content parameter can't be null");
    }
    this.content = content;
    if (contentType == null) {
      throw new NullPointerException("contentType parameter can't be null");
    }
    this.contentType = contentType;
    if (fileName == null) {
      throw new NullPointerException("fileName parameter can't be null");
    }
    this.fileName = fileName;
  }

  public AttachmentFromString(String content, String contentType,
                              String fileName,
                              String contentTransferEncoding, String contentId,
                              String disposition) {
    if (content == null) {
      throw new NullPointerException("content parameter can't be null");
    }
    this.content = content;
    if (contentType == null) {
      throw new NullPointerException("contentType parameter can't be null");
    }
    this.contentType = contentType;
    if (fileName == null) {
      throw new NullPointerException("fileName parameter can't be null");
    }
    this.fileName = fileName;
    // Optional values are stored as given, null included.
    this.contentTransferEncoding = contentTransferEncoding;
    this.contentId = contentId;
    this.disposition = disposition;
  }

  /**
   * @see com.torrotix.air.notification.email.Attachment#getFileName()
   */
  public String getFileName() {
    // The name is supplied by the caller and need not match any file on disk.
    return fileName;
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
  public DataSource createDataSource() throws IOException {
    // ByteArrayDataSource encodes the string into bytes using the charset parameter of
    // contentType, so a type like text/csv; charset=UTF-8 controls how non-ASCII characters are
    // stored. A fresh source is built on each call.
    return new ByteArrayDataSource(content, contentType);
  }

  public void setContentTransferEncoding(String contentTransferEncoding) {
    this.contentTransferEncoding = contentTransferEncoding;
  }

  /**
   * @see com.torrotix.air.notification.email.Attachment
   *    #getContentTransferEncoding()
   */
  public String getContentTransferEncoding() {
    return contentTransferEncoding;
  }

  /**
   * The setters let the optional headers be filled in after construction.
   */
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
