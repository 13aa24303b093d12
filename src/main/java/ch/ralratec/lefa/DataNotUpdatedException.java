/*
 * Unchecked exception for data that was not updated, with an optional message.
 */
package ch.ralratec.lefa;

public class DataNotUpdatedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataNotUpdatedException() {
	}

	public DataNotUpdatedException(String s) {
		super(s);
	}
}
