package com.torrotix.integration.origami.commons.util.atomicstate;

/**
 * Code to run after a StateUpdate commits.
 *
 * @see AtomicState#addPostUpdateAction(PostUpdateAction)
 */
public interface PostUpdateAction {
  /**
   * The code to carry out. Exceptions thrown here are rethrown from
   * {@link AtomicState#update(StateUpdate)}.
   */
  void execute() throws Exception;
}
