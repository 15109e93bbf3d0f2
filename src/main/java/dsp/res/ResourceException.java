/*
 * A checked exception carrying a message and, with the second constructor, the underlying cause.
 */
package dsp.res;

/**
 * A resource could not be found, read or transformed.
 */
public class ResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
