/*
 * Unchecked exception that Handle uses to rethrow failures from dereference and getNamedHandle.
 * Each constructor passes its arguments straight to RuntimeException.
 */
package com.torrotix.ubuild.domain.persistent;

/**
 * Unchecked analogy to the PersistenceException.
 */
public class PersistenceRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 6391007900360566332L;
	
	public PersistenceRuntimeException() {
		super();
	}
	
	public PersistenceRuntimeException(String message) {
		super(message);
	}
	
	public PersistenceRuntimeException(Throwable cause) {
		super(cause);
	}
	
	public PersistenceRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
