/*
 * Work-dir choice for a graph node: source script, parent's directory, or a given script.
 */
package com.torrotix.ubuild.web.rest.workflow.graph;

public enum WorkDirConfigType {
    USE_SOURCE, USE_PARENT, SCRIPT
    }
