package com.torrotix.air.devilfish.agentcomm.proto;

/**
 * A message that carries the id its sender gave it.
 */
public interface HasMessageId {

    String getMessageId();

    void setMessageId(String messageId);
}
