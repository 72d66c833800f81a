package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.fragmentinfo;

import org.eclipse.core.runtime.IPath;

/**
 * Where the sources of a library on the classpath container stand, looked up by the library's
 * path. Null means no source is attached.
 */
public interface IPackageFragmentExtraInfo {

    IPath getSourceAttachment(IPath path);

    IPath getSourceAttachmentRoot(IPath path);
}
