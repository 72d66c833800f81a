/*
 * Items a search returns; each exposes its name through getName.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.datasource;

public interface Searchable {

    public String getName();

}
