/*
 * One-shot started flag held in an AtomicBoolean that subclasses may replace; callers assert the
 * state before acting.
 */
package com.torrotix.integration.origami.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated public class AtomicStartSupport {

  private AtomicBoolean atomicStarted = new AtomicBoolean();

  public void assertStarted() {
    if ( ! isStarted()) {
      throw new IllegalStateException("not started");
    }
  }

  public void assertNotStarted() {
    if (isStarted()) {
      throw new IllegalStateException("already started");
    }
  }

  public void assertNotStartedAndSetStarted() {
    // compareAndSet checks and sets in one step, so of several concurrent callers exactly one
    // passes and the rest get the exception.
    if ( ! getAtomicStarted().compareAndSet(false, true)) {
      throw new IllegalStateException("already started");
    }
  }

  public boolean isStarted() {
    return getAtomicStarted().get();
  }

  protected AtomicBoolean getAtomicStarted() {
    return atomicStarted;
  }

  protected void setAtomicStarted(AtomicBoolean atomicStarted) {
    this.atomicStarted = atomicStarted;
  }

}
