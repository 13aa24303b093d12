package ch.ralratec.lefa;

//Exception to report problems in SQLite database.
public class SQLiteErrorException extends RuntimeException 
{
	/**
	 * A fixed serial version keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 1L;
 
	public SQLiteErrorException() 
	{
	}
	
	public SQLiteErrorException(String message) 
	{
		super(message);
		
	}

}
