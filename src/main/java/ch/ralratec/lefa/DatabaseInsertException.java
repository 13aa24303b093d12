/*
 * Unchecked exception for a failed database insert, with an optional message.
 */
package ch.ralratec.lefa;

public class DatabaseInsertException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatabaseInsertException() {
	}

	public DatabaseInsertException(String s) {
		super(s);
	}
}
