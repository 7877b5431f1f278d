/*
 * Wraps one MMAPI Player built from a /res/ resource, trying a MIDI file first and a tone-sequence
 * file if that fails. The inherited active flag turns true only after a successful load; before
 * that, play, stop and isPlaying return false without touching the player. Player exceptions are
 * caught and reported as false.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends BaseState
{
	private Player player;
	public int priority;

	public SoundPlayer()
	{
		player = null;
	}

	public SoundPlayer(String s)
	{
		player = null;
		loadSound(s);
	}

	public final boolean playLoop(int times)
	{
		if(!active) return false;

		try
		{
			// MMAPI rejects setLoopCount on a started player, so the player is stopped first and
			// waited on until it leaves that state.
			stop();
			player.setLoopCount(times);
			if(Layout.useMediaTime > 0)
				player.setMediaTime(0L);
			player.start();
			return true;
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public final boolean stop()
	{
		if(!active) return false;

		try
		{
			player.stop();
			// Polls every 10 ms until the player leaves the STARTED state, with no time limit.
			while (player.getState() == Player.STARTED)
			{
				try
				{
					Thread.sleep(10L);
				}
				catch(Exception exception)
				{ }
			}
			return true;
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public final boolean isPlaying()
	{
		if(!active) return false;
		try
		{
			if(player.getState() == Player.STARTED) return true;
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public final boolean loadSound(String fileName, byte byte0)
	{
		try
		{
			// A missing resource gives a null stream, which createPlayer rejects, and control
			// moves to the tone-sequence attempt.
			player = Manager.createPlayer(getClass().getResourceAsStream(
										"/res/" + fileName + ".mid"), "audio/midi");
			player.prefetch();
			active = true;
			return true;
		}
		catch(Exception exception)
		{
			try
			{
				// Closes whatever player the field holds before replacing it.
				if(player != null) player.close();
				System.out.println("Loading jts sound: " + fileName);
				player = Manager.createPlayer(getClass().getResourceAsStream(
										"/res/" + fileName + ".jts"), "audio/x-tone-seq");
				player.prefetch();
				active = true;
				return true;
			}
			catch(Exception e1)
			{
				return false;
			}
		}
	}

	public final boolean loadSound(String fileName)
	{
		return loadSound(fileName, (byte)0);
	}
}
