/*
 * Lets an object read and set the Project it belongs to.
 */
package com.torrotix.ubuild.domain.project;

public interface ProjectComponent {

    public Project getProject();
    
    public void setProject(Project project);
}
