package com.torrotix.integration.origami.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CountDownLatch variant that will run a Runnable when the latch count reaches zero.
 *
 */
@Deprecated public class ActionCountDownLatch
  extends CountDownLatch {

  private final Runnable runnable;
  /**
   * Keeps the runnable from running twice, since every countDown at zero sees getCount() == 0.
   */
  private final AtomicBoolean executed = new AtomicBoolean();

  /**
   * Constructor
   *
   * @param count latch count
   */
  public ActionCountDownLatch(int count) {
    super(count);
    runnable = null;
  }

  /**
   * Constructor
   *
   * @param count the latch count
   * @param aRunnable a runnable to run when the latch count is reached
   */
  public ActionCountDownLatch(int count, Runnable aRunnable) {
    super(count);
    runnable = aRunnable;
  }

  @Override
  public void countDown() {
    super.countDown();
    // The runnable runs on the thread whose countDown saw zero, not on threads waiting in await.
    // With no runnable, nothing runs.
    if (getCount() == 0 && getRunnable() != null) {
      executeRunnerOnce();
    }
  }

  protected Runnable getRunnable() {
    return runnable;
  }

  protected boolean getAndSetExecuted(boolean value) {
    return executed.getAndSet(value);
  }

  protected void executeRunnerOnce() {
    boolean wasExecuted = getAndSetExecuted(true);
    if (!wasExecuted) {
      getRunnable().run();
    }
  }
}
