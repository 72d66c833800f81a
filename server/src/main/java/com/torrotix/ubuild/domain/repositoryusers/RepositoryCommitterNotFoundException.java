/*
 * A checked exception, since it extends Exception, signalling that a repository committer was not
 * found. Its four constructors pass the message and cause straight to Exception.
 */
package com.torrotix.ubuild.domain.repositoryusers;

public class RepositoryCommitterNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryCommitterNotFoundException() {
        super();
    }

    public RepositoryCommitterNotFoundException(String message) {
        super(message);
    }

    public RepositoryCommitterNotFoundException(Throwable cause) {
        super(cause);
    }

    public RepositoryCommitterNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
