package com.torrotix.ubuild.services.distributedevents;

/**
 * Keys for distributed events. Senders and receivers must use the same values.
 */
public interface DistributedEventConstants {

    /**
     * The event type for DistributedEvent events
     */
    public static final String EVENT_TYPE = "DistributedEvent";

    public static final String DISTRIBUTED_EVENT_TYPE = "distributedEventType";
}
