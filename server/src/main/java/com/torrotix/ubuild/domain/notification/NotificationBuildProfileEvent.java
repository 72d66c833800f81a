package com.torrotix.ubuild.domain.notification;

import com.torrotix.ubuild.domain.profile.BuildProfile;

/**
 * NotificationBuildProfileEvent
 */
public interface NotificationBuildProfileEvent extends NotificationEvent {

    /**
     * @return the buildProfile
     */
    public BuildProfile getBuildProfile();

}
