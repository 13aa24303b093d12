/*
 * Unchecked exception with an optional message; serialVersionUID is fixed at 1.
 */
package ch.ralratec.lefa;

public class SynchronizeErrorException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;
	
	public SynchronizeErrorException() 
	{
	}
	
	public SynchronizeErrorException(String message) 
	{
		super(message);
	}
}
