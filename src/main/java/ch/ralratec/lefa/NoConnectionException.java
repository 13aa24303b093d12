/*
 * Unchecked exception, so callers need not declare it; message optional.
 */
package ch.ralratec.lefa;

public class NoConnectionException extends RuntimeException {
	public NoConnectionException() {
	}

	public NoConnectionException(String message) {
		super(message);
	}
}
