/*
 * Checked exception for a failed conversion between text and an object; its constructors mirror
 * Exception's message and cause forms.
 */
package com.torrotix.commons.util.xml;

public class UnableToConvertException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public UnableToConvertException() {
		super();
	}
	
	public UnableToConvertException(String message) {
		super(message);
	}
	
	public UnableToConvertException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UnableToConvertException(Throwable cause) {
		super(cause);
	}
}
