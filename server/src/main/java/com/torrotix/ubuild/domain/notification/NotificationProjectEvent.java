/*
 * Notification event that also carries the project it concerns.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.project.Project;

public interface NotificationProjectEvent extends NotificationEvent {

    public Project getProject();

}
