package unnamed;

/**
 * One row of a ranking list: a nickname with its score.
 */
public final class ScoreEntry
{
	public String name;
	public int score;

	public ScoreEntry(String name, int score)
	{
		this.name = name;
		this.score = score;
	}
}
