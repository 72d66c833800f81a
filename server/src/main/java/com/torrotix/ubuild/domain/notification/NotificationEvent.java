/*
 * Event handed to recipient generators and media, exposing its notification scheme and source.
 */
package com.torrotix.ubuild.domain.notification;

/**
 * NotificationEvent
 */
public interface NotificationEvent {

    /**
     * @return the notificationScheme
     */
    public NotificationScheme getNotificationScheme();

    public Object getSource();
}
