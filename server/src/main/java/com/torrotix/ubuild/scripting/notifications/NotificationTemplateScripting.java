package com.torrotix.ubuild.scripting.notifications;

/**
 * Just a marker interface for notification template scripting.
 */
public interface NotificationTemplateScripting {
}
