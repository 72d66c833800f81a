/*
 * Read-only view of one chooser entry: its folder path, display name and description.
 */
package com.torrotix.ubuild.web.admin.step;

public interface StepSelection {

    String getPathName();

    String getSelectionName();

    String getDescription();

}
