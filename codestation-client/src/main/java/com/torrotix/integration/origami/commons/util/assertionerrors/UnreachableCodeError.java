package com.torrotix.integration.origami.commons.util.assertionerrors;

/**
 * An error indicating that a path has been chosen that will never be taken.
 *
 * An UnreachableCodeError indicates that this code should not be reached. Generally, this error is intended for when you
 * know that you should never get here. If you find it suddenly appearing where you didn't expect it to, something's
 * gone terribly wrong.
 */
public class UnreachableCodeError extends AssertionError {
  private static final long serialVersionUID = 1L;

  /**
   * Extends AssertionError, an unchecked Error. It needs no throws clause and is not caught by
   * catch(Exception).
   */
  public UnreachableCodeError() {
    super();
  }
  public UnreachableCodeError(String message) {
    super(message);
  }
}
