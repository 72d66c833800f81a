package com.torrotix.integration.origami.commons.util.atomicstate;

import com.torrotix.integration.origami.commons.util.Exceptions;
import com.torrotix.integration.origami.commons.util.assertionerrors.CallDoesNotReturnError;
import com.torrotix.integration.origami.commons.util.logging.LogUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * An AtomicState provides an easy way to update state atomically.
 * 
 * <p><b>Summary</b></p>
 * 
 * <p>An AtomicState has two major functions: {@link #update(StateUpdate)} and
 * {@link #get()}.</p>
 * 
 * <p>Updates occur atomically; an update that conflicts with a concurrent one is
 * retried against the newer state.</p>
 * 
 * <p>Reads take no snapshot of the current state, while updates are running, do not
 * represent a previous state, and provide no atomicity guarantee (other than that the
 * returned state is actually a value that was atomically committed by a previously
 * completed update).</p>
 * 
 * <p>It is not a good plan to maintain a monolithic state repository. Doing so will
 * probably result in contention problems and inefficiencies on reads and writes. If there
 * is some subsystem that has consistency requirements (whether it be complex transitional
 * object state requirements, or simple value consistency), pull that subsystem out as its
 * own AtomicState, and access information from other threads through there AtomicState.
 * Realize that you will probably write the other threads in such a way that stale data
 * are acceptable.</p>
 * 
 * <p><b>What it's for</b></p>
 * 
 * <p>For AtomicState, the typical use-case is that individual variables are updated for
 * the express purpose of quickly providing a (potentially stale) read from another
 * thread. This means that updates will be occurring on some worker thread, and reads will
 * come from some other (possibly multi-threaded) code. For example, imagine several
 * workers are responsible for providing the number of users currently on the system. You
 * could update it on each worker thread when the number changes.</p>
 * 
 * <p><b>How to use it</b></p>
 * 
 * <p>To create an AtomicState, instantiate it anywhere you need it. Make sure every
 * executing thread that needs the same AtomicState is holding a reference to the same
 * object. This could be handled via global storage, or by simply passing the object
 * around. Just make sure threads don't end up seeing incompletely constructed objects as
 * a result.</p>
 * 
 * <p>The type of the state maintained by this AtomicState instance should provide only
 * immutable accessors. That is, anything that might need to be updated should not be
 * publicly modifiable. This type should ideally be a final class, as you cannot rely on
 * the code of subclasses or implementations to follow these rules.</p>
 * 
 * <p>Then, write the code to update your state. Most important is that this could run
 * multiple times due to collision: once for the current state, and again for each newer
 * state committed by a competing update in the meantime. Thus, you shouldn't do anything
 * that you can't undo (or where potential duplication doesn't matter) based on the value
 * of current state. However, if you are updating the value of an accessor, like
 * incrementing a number atomically, you will need to read the current value from the old
 * state.</p>
 * 
 * <p>In accordance with the immutability mandate, you probably won't actually modify
 * the old state at all. In most cases, you should be creating a new state object each
 * time you determine you need to. However, you must be careful about how much work each
 * update does. Every attempt to update state may be competing with other attempts, and a
 * long-running attempt is likely to find its state stale by the time it tries to commit
 * it.</p>
 * 
 * <p>For updates that require further processing (logging, for instance), you should
 * permit your {@link StateUpdate}s to add {@link PostUpdateAction}s during
 * execution of {@link #update(StateUpdate)} (into the TLS {@link #postUpdateActions}).
 * Actions added during an attempt that is retried are discarded, so only those added by
 * the committed attempt are executed. The list may be configured using the
 * {@link #addPostUpdateAction(PostUpdateAction)} method, which causes the indicated action
 * to be appended to the list of post-update operations. The actions run on the updating
 * thread once the update has ended. {@link #addPostUpdateAction(PostUpdateAction)} throws
 * an IllegalStateException if {@link #isUpdating()} returns false. You may also clear the
 * post-update action list with {@link #removePostUpdateActions()}, which will throw an
 * IllegalStateException under the same condition.</p>
 * 
 * <p>Now that you have the state type, and the update, you can create the AtomicState
 * instance sitting around waiting for somebody to update something. Pass it the initial
 * state value (typically not-null, but that may vary depending on the state value).</p>
 * 
 * <p>From that point on, all you should need to do is call {@link #update(StateUpdate)} to
 * update your state, and {@link #get()} to read it.</p>
 *
 * @param <T> The type of the state object. This state object should actually be immutable,
 *            that is, each observable property should have no mutator methods, or
 *            otherwise prevent the user from changing the properties without creating a
 *            new state object.
 */
@SuppressWarnings("javadoc")
public class AtomicState <T> {

  /**
   * Logger for this class.
   */
  private static final Logger log = Logger.getLogger(AtomicState.class);

  /**
   * Keeps track of if the current thread is in an update operation.
   *
   * If false, the current operation is not in an update. If true, it is, and methods such as {@link #get()} are no
   * longer permitted to execute.
   */
  private static final ThreadLocal <Boolean> updating = new ThreadLocal <Boolean>() {
    // Static, so this flag is per thread and shared by every AtomicState. During any update on
    // this thread, get() on all instances throws.
    @Override
    protected Boolean initialValue() {
      if (LogUtil.isTraceEnabled(log)) {
        LogUtil.logTrace(log, "Initializing TLS updating");
      }
      return false;
    }
  };/* updating */

  /**
   * PostUpdateActions that will be executed after the current state update completes. If there isn't currently an
   * update, this TLS is undefined.
   */
  private static final ThreadLocal <List <PostUpdateAction>> postUpdateActions = new ThreadLocal <List <PostUpdateAction>>() {
    // Supplies a fresh empty list whenever the entry has been removed. removePostUpdateActions
    // relies on this to reset the list for each attempt.
    @Override
    protected List <PostUpdateAction> initialValue() {
      if (LogUtil.isTraceEnabled(log)) {
        LogUtil.logTrace(log, "Initializing TLS postUpdateActions");
      }
      return new LinkedList <PostUpdateAction>(); /* Empty default */
    }
  };/* postUpdateActions */

  /**
   * Adds an action to carry out after the current state update commits (it is discarded if the current state update is
   * rerun). This action will not run immediately, but after this state update commits.
   *
   * @param action the action to run after the commit
   */
  public static void addPostUpdateAction(PostUpdateAction action) {
    // Actions belong to the running attempt. A retry clears them, so only the committing attempt's
    // actions ever run.
    if (!isUpdating()) {
      throw new IllegalStateException("Tried to add post-update action while not in update");
    }
    postUpdateActions.get().add(action);
    if (LogUtil.isTraceEnabled(log)) {
      LogUtil.logTrace(log, "Post-update action added");
    }
  }/* addPostUpdateAction */

  /**
   * Removes all actions related to the current state update from the list of post-update actions to carry out.
   */
  public static void removePostUpdateActions() {
    if (!isUpdating()) {
      throw new IllegalStateException("Tried to clear post-update actions while not in update");
    }
    // Removing rather than clearing leaves any list already handed out by getPostUpdateActions
    // intact. The next get() creates a new empty list.
    postUpdateActions.remove();
    if (LogUtil.isTraceEnabled(log)) {
      LogUtil.logTrace(log, "Removed post-update actions");
    }
  }/* removePostUpdateActions */

  /**
   * Returns true if an update is executing in this thread. This does not mean that the update has yet been
   * committed.
   *
   * WARNING: this method removes the thread-local if this thread is not in an update. Be sure you don't need any
   * state that might be in here if you aren't in an update.
   *
   * @return boolean
   */
  public static boolean isUpdating() {
    boolean result = updating.get();
    if (!result) {
      updating.remove();/* Tidy up to really call default initializer. */
    }
    return result;
  }/* isUpdating */

  /**
   * Returns current post-update actions. Use of this method directly is not recommended due to how side-effects might
   * occur in the list that is returned affecting future iterations of StateUpdate runs. Use only if you are removing
   * or ignoring all post-update actions.
   *
   * @return {@link List <PostUpdateAction>} current post-update actions
   */
  private static List <PostUpdateAction> getPostUpdateActions() {
    return postUpdateActions.get();
  }/* getPostUpdateActions */

  /**
   * Marks the current thread as updating.
   */
  private static void beginUpdate() {
    // Must come before the first removePostUpdateActions call in update, which throws unless this
    // flag is set.
    updating.set(true);
    if (log.isDebugEnabled()) {
      log.debug("Update begun");
    }
  }/* beginUpdate */

  /**
   * Marks the current thread as no longer updating.
   */
  private static void endUpdate() {
    // Removed rather than set to false, so no entry lingers on the thread afterwards.
    updating.remove();
    if (log.isDebugEnabled()) {
      log.debug("Update ended");
    }
  }/* endUpdate */

  /**
   * The current state value.
   */
  private final AtomicReference <T> state;

  /**
   * Constructs a new AtomicState with the initialValue.
   *
   * @param initialValue The initial value of the state. Often non-null, though some states will dictate otherwise.
   */
  public AtomicState(T initialValue) {
    // A null initial value is accepted, and compareAndSet then compares against null by reference.
    this.state = new AtomicReference <T>(initialValue);
  }/* Constructor */

  /**
   * Updates the current state, if the version upon which it is based is the current version. Runs again whenever
   * another state update commits first. Any exception thrown by the update or by a post-update action is rethrown.
   *
   * @param update The updating code that, given the current value of the state, creates the new state to be written on
   *               success.
   */
  public final void update(final StateUpdate <T> update) {
    // Updates must not nest on one thread. An inner update shares these thread-locals, so it
    // clears the outer update's actions and its end marks the thread as no longer updating.
    beginUpdate();
    int tryCount = 0;/* For statistical purposes only. */
    final List <PostUpdateAction> postUpdateActions;
    try {
      try {
        try {
          T oldState;
          T newState;
          // Each attempt rereads the state and rebuilds the new version. newVersion may run any
          // number of times, so its effects must be repeatable.
          do {
            if ((tryCount > 0) && LogUtil.isTraceEnabled(log)) {
              LogUtil.logTrace(log, "Retrying update after attempt " + tryCount);
            }
            removePostUpdateActions();/* The new version may change objects that the post-update actions operate on. */
            // compareAndSet compares by reference, not equals(). It commits only if this exact
            // object is still current, and returning current unchanged commits as a no-op.
            oldState = state.get();
            // newVersion must work from current, because get() throws while updating.
            newState = update.newVersion(oldState);
            tryCount ++;
            if (LogUtil.isTraceEnabled(log)) {
              LogUtil.logTrace(log, "Attempting state update commit...");
            }
          } while (!state.compareAndSet(oldState, newState));
          if (log.isDebugEnabled()) {
            LogUtil.logDebug(log, "State update committed after attempt " + tryCount);
          }
        } catch (final Throwable t) {
          // Nothing was committed: every earlier attempt lost its compareAndSet, so the state is
          // unchanged, and this attempt's actions are dropped in the finally below.
          try {
            if (log.isDebugEnabled()) {
              LogUtil.logDebug(log, "Update aborted by exception");
            }
          } finally {
            /* Throw the exception */
            Exceptions.throwIt(t);
          }
          // Ends the path for the compiler, so the final postUpdateActions is definitely assigned
          // when it is read below.
          throw new CallDoesNotReturnError();
        }
        // Take the committed attempt's list before the finally removes the thread-local entry.
        // This local reference keeps the list alive.
        postUpdateActions = getPostUpdateActions();
      } finally {
        /* Prepare for post-update actions. */
        removePostUpdateActions();
      }/* try-finally */
    } finally {
      // Cleared before any action runs, so actions may call get() and start new updates, but
      // cannot add further actions.
      endUpdate();/* Post-update actions will execute in a non-TLS state of affairs. */
    }
    try {
      if (log.isDebugEnabled()) {
        LogUtil.logDebug(log, "Executing " + postUpdateActions.size() + " post-update actions");
      }
      // Actions run in insertion order. The first one that throws stops the rest, while the state
      // change stays committed.
      for (final PostUpdateAction action : postUpdateActions) {
        action.execute();
      }/* for */
    } catch (final Throwable t) {
      /* Throw the exception */
      Exceptions.throwIt(t);
      throw new CallDoesNotReturnError();
    }
  }/* update */

  /**
   * Returns the current state value, as committed by the last completed update. You can't rely on the current
   * AtomicState value to be consistent with the value at the beginning of your update.
   *
   * @return {@link T}
   */
  public final T get() {
    // The flag is shared by all instances, so this also rejects reading any other AtomicState from
    // inside an update.
    if (isUpdating()) {
      throw new IllegalStateException("Read of current state while in update");
    }
    return state.get();
  }/* get */
}
