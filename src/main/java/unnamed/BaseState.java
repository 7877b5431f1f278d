/*
 * Abstract base with a public counter and active flag; reset zeroes both.
 */
package unnamed;

public abstract class BaseState
{
	public int counter;
	public boolean active;

	public final void reset()
	{
		counter = 0;
		active = false;
	}

	public BaseState()
	{
		counter = 0;
		active = false;
		reset();
	}
}
