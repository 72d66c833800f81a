package com.torrotix.integration.origami.commons.util.assertionerrors;

/**
 * An error indicating that, though a call has a declared return value, it will never actually return.
 *
 * A CallDoesNotReturnError is thrown after calling a method that indicates it will return, when it is known that it will
 * throw an exception. This error gives the compiler, and the reader, information that requires execution to halt. You can
 * (but are not required to) attach an explanation describing why the called method (or some other method involved in this
 * call's execution) is going to throw an exception.
 */
public class CallDoesNotReturnError extends UnreachableCodeError {
  private static final long serialVersionUID = 1L;

  /**
   * Thrown right after a call that always throws, as in AtomicState.update after
   * Exceptions.throwIt, so the compiler treats that path as ended.
   */
  public CallDoesNotReturnError() {
    super();
  }
  public CallDoesNotReturnError(String message) {
    super(message);
  }
}
