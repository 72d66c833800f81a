package com.torrotix.air.devilfish.common;

import java.util.List;

/**
 * Replays restored messages like {@link DefaultSaMessageReceiverRunnable}, after a delay that
 * gives the transport and the apps time to come up.
 */
class DelayedDefaultSaMessageReceiverRunnable extends DefaultSaMessageReceiverRunnable {

    private final long delay;

    DelayedDefaultSaMessageReceiverRunnable(DefaultSaMessageReceiver messageReceiver,
            List<SaRawMsg> messageList, long delay) {
        super(messageReceiver, messageList);
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            return;
        }
        super.run();
    }
}
