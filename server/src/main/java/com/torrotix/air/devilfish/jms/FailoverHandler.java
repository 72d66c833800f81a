/*
 * Callback given each incoming JMS message, ahead of normal receipt.
 */
package com.torrotix.air.devilfish.jms;

import javax.jms.Message;

public interface FailoverHandler {
    void onMessage(Message message);
}
