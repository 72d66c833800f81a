/*
 * Carries a DeletedBuildLifeInfo as the event source, so notification handling can reach the
 * removed build life's profile and the notification scheme of the workflow it came from. The
 * covariant getSource casts back to that type, and getDeletedBuildLifeInfo just returns it.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.notification.NotificationBuildProfileEvent;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.services.event.SerializableSourceEventObject;

/**
 *  Event fired when a BuildLife is deleted.
 */
public class BuildLifeDeletedEvent 
extends SerializableSourceEventObject 
implements NotificationBuildProfileEvent {
    private final static long serialVersionUID = 1L;
    
    
    public BuildLifeDeletedEvent(DeletedBuildLifeInfo deletedBuildLife) {
        super(deletedBuildLife);
    }
    
    @Override
    public DeletedBuildLifeInfo getSource() {
        return (DeletedBuildLifeInfo) super.getSource();
    }
    
    public DeletedBuildLifeInfo getDeletedBuildLifeInfo() {
        return getSource();
    }
    
    @Override
    public NotificationScheme getNotificationScheme() {
        // The scheme comes from the originating workflow recorded in the info, not from the build
        // profile.
        return getDeletedBuildLifeInfo().getOriginatingWorkflow().getNotificationScheme();
    }

    @Override
    public BuildProfile getBuildProfile() {
        return getDeletedBuildLifeInfo().getBuildProfile();
    }
}
