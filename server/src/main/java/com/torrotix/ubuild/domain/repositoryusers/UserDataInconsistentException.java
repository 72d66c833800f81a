/*
 * Checked exception, without message, that decryptValue throws when stored repository-user data
 * can't be decoded or decrypted.
 */
package com.torrotix.ubuild.domain.repositoryusers;

public class UserDataInconsistentException
    extends Exception {

    /**
    * svUID
    */
    private static final long serialVersionUID = 1L;
}
