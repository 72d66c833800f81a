package com.torrotix.integration.origami.commons.util.assertionerrors;

/**
 * An error indicating that all cases have been considered.
 *
 * An AllCasesCoveredError indicates that a switch statement (or the end of a sequence of if/else if's) was reached, but
 * all the cases were handled, and therefore this code should not be reached (a return statement needs to be present).
 * This should only be needed for Java enumerations. For any other type, you should use an UnreachableCodeError.
 */
public class AllCasesCoveredError extends UnreachableCodeError {
  /**
   * A subclass of UnreachableCodeError, so handlers for that also catch this. Being an Error, it
   * passes through catch(Exception) blocks.
   */
  private static final long serialVersionUID = 1L;

  public AllCasesCoveredError() {
    super();
  }
  public AllCasesCoveredError(String message) {
    super(message);
  }
}
