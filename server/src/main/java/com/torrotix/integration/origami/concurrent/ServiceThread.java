package com.torrotix.integration.origami.concurrent;

import com.torrotix.integration.origami.commons.util.ExceptionSupport;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Thread that executes a little long-running service.
 *
 * The threads are limited to run only once: they die after the call() method exits.
 *
 * Other than that, it's a semi-normal thread.
 *
 */
@Deprecated public abstract class ServiceThread extends Thread{

  /**
   * Single start only. The flag is set before validation, so a thread that failed validateAtStart
   * can never be started again.
   */
  private AtomicStartSupport atomicStartSupport = new AtomicStartSupport();
  private ExceptionSupport exceptionSupport = new ExceptionSupport();
  private CountDownLatch shutdownLatch;
  private Logger logger;


  public ServiceThread(String theName) {
    super(theName);
  }

  /**
   * Allowed only before start. The latch is required and is counted down once when run ends.
   */
  public void setShutdownLatch(CountDownLatch latch) {
    getAtomicStartSupport().assertNotStarted();
    shutdownLatch = latch;
  }

  @Override
  public void start() {
    getAtomicStartSupport().assertNotStartedAndSetStarted();
    validateAtStart();

    // prestart runs on the caller's thread, before the new thread exists.
    prestart();
    super.start();
  }

  @Override
  public void run() {
    ExceptionSupport exc = getExceptionSupport();
    Logger log = getLogger();
    try {
      if (log.isDebugEnabled()) {
        log.debug("Starting thread " + this.getName());
      }
      call();
    }
    catch (Throwable t) {
      // Failures rooted in an interruption count as normal shutdown and are not logged.
      if ( ! exc.isRootCauseInterruption(t)) {

        exc.logError(log, "Failure in thread " + this.getName(), t);

      }
    }
    finally {
      // Counted down whether call returned or threw, so waiters on the latch are always released.
      getShutdownLatch().countDown();

      if (log.isDebugEnabled()) {
        log.debug("Thread " + this.getName() + " shutdown complete");
      }
    }
  }

  /**
   * Method run when thread starts.
   */
  protected abstract void call() throws Exception;

  /**
   * Method run when thread starts, before the call() method is run.
   */
  protected void prestart(){}

  public boolean isStarted() {
    return getAtomicStartSupport().isStarted();
  }

  /**
   * Sleeps for the given time; may only be called from this thread itself.
   */
  public void sleepFor(long time) throws InterruptedException {
    // Thread.sleep always sleeps the calling thread, so calls from other threads are rejected.
    if (Thread.currentThread() != this) {
      throw new IllegalStateException("invalid thread");
    }

    Thread.sleep(time);
  }

  protected void validateAtStart() {
    if (getShutdownLatch() == null) {
      throw new IllegalStateException("shutdownLatch not set");
    }
  }

  protected CountDownLatch getShutdownLatch() {
    return shutdownLatch;
  }

  /**
   * Created lazily for the runtime class unless setLogger supplied one.
   */
  protected synchronized Logger getLogger() {
    if (logger == null) {
      logger = Logger.getLogger(this.getClass());
    }
    return logger;
  }

  protected synchronized void setLogger(Logger aLogger) {
    logger = aLogger;
  }

  protected AtomicStartSupport getAtomicStartSupport() {
    return atomicStartSupport;
  }

  protected void setAtomicStartSupport(AtomicStartSupport atomicStart) {
    atomicStartSupport = atomicStart;
  }

  protected void setExceptionSupport(ExceptionSupport support) {
    exceptionSupport = support;
  }

  protected ExceptionSupport getExceptionSupport() {
    return exceptionSupport;
  }
}
