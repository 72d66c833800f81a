/*
 * Names the three kinds of pre-processing, one of them None.
 */
package com.torrotix.ubuild.domain.project.template;

public enum PreProcessType {
    ChangeLog,
    RepositoryTriggered,
    None
}
