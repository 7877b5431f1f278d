/*
 * Holds a text string paired with an integer kind.
 */
package unnamed;

public final class Token
{
	public String text;
	public int kind;
	
	public Token(String text, int kind)
	{
		this.text = text;
		this.kind = kind;
	}
}
