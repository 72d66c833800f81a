/*
 * Contract for one email attachment: its name, its content type, a data source for its bytes, and
 * optional MIME header values.
 */
package com.torrotix.air.notification.email;

import javax.activation.DataSource;

/**
 * Defines an email message attachment.
 */
public interface Attachment {
  
  public String getFileName();
  
  public String getContentType();

  public DataSource createDataSource() throws Exception;

  public String getContentTransferEncoding();
  
  public String getContentId();

  public String getDisposition();
  
}
