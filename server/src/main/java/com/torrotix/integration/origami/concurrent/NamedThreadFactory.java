package com.torrotix.integration.origami.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Thread factory that produces named threads.
 *
 */
@Deprecated public class NamedThreadFactory implements ThreadFactory {

  public enum ThreadMode {
    DAEMON,
    NON_DAEMON
  }

  /**
   * There is one group per factory. Uncaught exceptions from its threads are logged as fatal under
   * a logger carrying the group name.
   */
  private static final class NamedThreadGroup
    extends ThreadGroup {

    private final Logger log;

    NamedThreadGroup(String name) {
      super(name);
      log = Logger.getLogger(NamedThreadFactory.class.getName() + "[" + name + "]");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
      log.fatal(t + " terminated due to uncaught exception: " + e, e);
    }
  }

  private static final class NamedThread
    extends Thread {

    NamedThread(ThreadGroup group, Runnable target, String name) {
      super(group, target, name);
    }

    @Override
    public void run() {
      try {
        super.run();
      }
      finally {
        // Clears this thread's NDC stack when the task ends, even when it throws.
        NDC.remove();
      }
    }
  }

  private final AtomicInteger counter = new AtomicInteger();
  private final String name;
  private final ThreadGroup group;
  private final boolean daemon;

  /**
   * Constructor
   *
   * @param aName the base name for the threads
   * @param threadMode specifies daemon (vs non daemon) threads
   */
  public NamedThreadFactory(String aName, ThreadMode threadMode) {
    name = aName;
    daemon = threadMode == ThreadMode.DAEMON;
    // Every thread from this factory shares this group.
    group = new NamedThreadGroup(name);
  }

  /**
   * @deprecated pass in an explicit ThreadMode
   */
  @Deprecated public NamedThreadFactory(String aName, boolean isDaemon) {
    this(aName, isDaemon ? ThreadMode.DAEMON : ThreadMode.NON_DAEMON);
  }

  /**
   * Create a daemon thread factory.
   *
   * @param aName the base name for the threads
   * @see NamedThreadFactory(String,boolean)
   * @deprecated pass in an explicit ThreadMode
   */
  @Deprecated public NamedThreadFactory(String aName) {
    // Defaults to daemon threads.
    this(aName, ThreadMode.DAEMON);
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new NamedThread(group, r, nextThreadName());
    t.setDaemon(daemon);
    return t;
  }

  public String getName() {
    return name;
  }

  public ThreadGroup getGroup() {
    return group;
  }

  protected int nextId() {
    return counter.getAndIncrement();
  }

  /**
   * Ids start at 0, so names run "name-0", "name-1" and so on.
   */
  protected String nextThreadName() {
    return getName() + "-" + nextId();
  }

}
