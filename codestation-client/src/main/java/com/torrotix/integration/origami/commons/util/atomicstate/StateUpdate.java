package com.torrotix.integration.origami.commons.util.atomicstate;

/**
 * Code which knows how to create a new version of the state upon request.
 *
 * @param <T> The type of object provided to {@link #newVersion(Object)} and returned
 *            as the next state.
 */
public interface StateUpdate <T> {
  /**
   * Gets the new version of the state, given the current. The value's immutability should extend even to itself, ie,
   * if vX, the current state, has an immutable object in it, vY should too. Objects should not be added, removed, or
   * updated in place. if collection updates need to be made, they must be made only to a new collection.
   *
   * @param current The current state.
   * @return {@link T} the new state
   */
  T newVersion(T current) throws Exception;
}/* StateUpdate */
