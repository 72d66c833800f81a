package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

/**
 * Told when no change set refers to a content any more.
 */
public interface HashReferenceListener {

    void hashUnreferenced(Hash hash);
}
