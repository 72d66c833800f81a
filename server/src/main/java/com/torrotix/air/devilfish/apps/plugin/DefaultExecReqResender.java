/*
 * Sends an exec request again on a growing delay until an acknowledgement cancels it, and then
 * runs a timeout task for the dialogue. Each dialogue's pending tasks are kept in a map by
 * dialogue id, so the tasks can be cancelled later. The sender and store must be set before
 * scheduling, because each task is built with whatever is set at that moment.
 */
package com.torrotix.air.devilfish.apps.plugin;

import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaOutgoingMsg;
import com.torrotix.integration.origami.commons.util.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DefaultExecReqResender implements ExecReqResender {

    /**
     * Resend timing is read once, at class load, from system properties keyed under
     * PluginRuntimeClient's class name, such as
     * "com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient.command_resend_initial_delay_seconds".
     */
    public static final int startDelay = Integer.getInteger(PluginRuntimeClient.class
            .getName() + ".command_resend_initial_delay_seconds", 2).intValue();

    /**
     * Each resend delay is the previous one times this factor, so the defaults give resends at 2,
     * 4, 8, 16 and 32 seconds.
     */
    public static final int delayIncrementFactor = Integer.getInteger(PluginRuntimeClient.class
            .getName() + ".command_resend_delay_increment_factor", 2).intValue();

    /**
     * The last resend runs no later than this many seconds, and the timeout runs at twice this
     * value, which is 64 seconds by default.
     */
    public static final int maxDelay = Integer.getInteger(PluginRuntimeClient.class
            .getName() + ".command_resend_max_delay_seconds", 32).intValue();

    public static final int ackThreadPoolCoreSize = Integer.getInteger(PluginRuntimeClient.class
            .getName() + ".ack_resend_core_pool_size", 5).intValue();

    private final ScheduledExecutorService resendExecutor;
    /**
     * The timeout future is always the last entry in each list, after the resend futures.
     */
    private final Map<UUID, List<ScheduledFuture<?>>> dia2ListFutures = Collections
            .synchronizedMap(new HashMap<UUID, List<ScheduledFuture<?>>>());
    private SaMessageSender sender;
    private SaDialogueStore store;

    public DefaultExecReqResender() {
        ThreadFactory namedThreadFactory = new NamedThreadFactory(
                "ACKResendThread", NamedThreadFactory.ThreadMode.DAEMON);
        resendExecutor = Executors.newScheduledThreadPool(ackThreadPoolCoreSize,
            namedThreadFactory);
    }

    @Override
    public void scheduleExecReqResendAndTimeout(SaOutgoingMsg execReqMessage) {
        Runnable command = new SaMessageSendRunnable(sender, execReqMessage);
        UUID diaId = execReqMessage.getDialogueId();
        Runnable timeoutCommand = new PluginTimeoutRunnable(store, diaId);
        List<ScheduledFuture<?>> oldFutures;
        synchronized (dia2ListFutures) {
            List<ScheduledFuture<?>> futures = new ArrayList<ScheduledFuture<?>>();
            // The loop starts at startDelay and multiplies the delay after each resend, stopping
            // once the delay passes maxDelay.
            for (int i = startDelay; i <= maxDelay; i *= delayIncrementFactor) {
                futures.add(resendExecutor.schedule(command, i, TimeUnit.SECONDS));
            }
            futures.add(resendExecutor.schedule(timeoutCommand, maxDelay * 2, TimeUnit.SECONDS));
            // Rescheduling the same dialogue replaces its list, and the earlier tasks are
            // cancelled just below. The lock makes building and swapping the list one step.
            oldFutures = dia2ListFutures.put(diaId, futures);
        }
        if (oldFutures != null) {
            for (ScheduledFuture<?> future : oldFutures) {
                // Passing false means a send that is already running finishes, while queued sends
                // never start.
                future.cancel(false);
            }
        }
    }

    @Override
    public void cancelExecReqResends(UUID diaId) {
        // Removing the list means a second cancel, or a cancel with nothing scheduled, gets null
        // and does nothing.
        List<ScheduledFuture<?>> futures = dia2ListFutures.remove(diaId);
        if (futures != null) {
            for (ScheduledFuture<?> future : futures) {
                future.cancel(false);
            }
        }
    }

    @Override
    public void setMessageSender(SaMessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void setDialogueStore(SaDialogueStore store) {
        this.store = store;
    }
}
