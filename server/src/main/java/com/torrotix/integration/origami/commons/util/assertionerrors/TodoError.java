package com.torrotix.integration.origami.commons.util.assertionerrors;

/**
 * An error indicating that the work has not been done yet (i.e. a todo item has hit production).
 *
 * A TodoError indicates that the work has not yet been done. Thus, this error should be thrown only in non-final
 * development builds.
 */
public class TodoError extends AssertionError {
  private static final long serialVersionUID = 1L;

  /**
   * Both constructors are deprecated, so every use draws a deprecation warning at build time.
   */
  @Deprecated()
  public TodoError() {
    super();
  }
  @Deprecated()
  public TodoError(String message) {
    super(message);
  }
}
