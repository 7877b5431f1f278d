/*
 * Checked exception that carries an integer error code to its catcher.
 */
package unnamed;

public final class GameException extends Exception
{
	public int errorCode;
	public GameException(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
