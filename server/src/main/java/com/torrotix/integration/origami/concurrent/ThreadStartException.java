package com.torrotix.integration.origami.concurrent;

/**
 * Error state indicating a failure in or because of a thread that prevents a thread from running.
 */
@Deprecated public class ThreadStartException
  extends RuntimeException {

  /**
   * This exception is unchecked. The fixed serialVersionUID keeps serialized instances compatible
   * after edits to the class.
   */
  private static final long serialVersionUID = 1L;


  public ThreadStartException() {
    super();
  }

  public ThreadStartException(String aMessage) {
    super(aMessage);
  }

  public ThreadStartException(Throwable cause) {
    super(cause);
  }

  public ThreadStartException(String msg, Throwable cause) {
    super(msg, cause);
  }

}
