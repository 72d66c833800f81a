package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.fragmentinfo;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Reads source attachments from a preference store, keyed by the library's portable path plus
 * ".sourceAttachment" or ".sourceAttachmentRoot". An unset or blank value means none.
 */
public class PreferenceStoreInfo implements IPackageFragmentExtraInfo {
    private final IPreferenceStore store;

    public PreferenceStoreInfo(IPreferenceStore store) {
        this.store = store;
    }

    public IPath getSourceAttachment(IPath path) {
        return getPath(path.toPortableString() + ".sourceAttachment");
    }

    public IPath getSourceAttachmentRoot(IPath path) {
        return getPath(path.toPortableString() + ".sourceAttachmentRoot");
    }

    private IPath getPath(String key) {
        String value = store.getString(key).trim();
        return value.length() == 0 ? null : Path.fromPortableString(value);
    }
}
