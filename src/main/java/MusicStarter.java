/*
 * Replaces the MIDlet's music player on a background thread. It closes any current player, then
 * builds, realizes and starts a MIDI player for the selected track, with the MIDlet's listener
 * attached. Every failure, including a missing resource, is swallowed, which leaves the player
 * unset or unstarted.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicStarter
    extends Thread
{
	private final Sniper sniper;

	MusicStarter(Sniper sniper)
	{
		this.sniper = sniper;
	}

	public final void run()
	{
		// One starter at a time: a second one waits, then closes the player that this one started.
		synchronized (sniper)
		{
			try
			{
				if (Sniper.getPlayer(sniper) != null)
				{
					if (Sniper.getPlayer(sniper).getState() == Player.STARTED)
						Sniper.getPlayer(sniper).stop();
					Sniper.getPlayer(sniper).close();
					Sniper.setPlayer(sniper, null);
				}
				// Track 3, for example, loads /sound/3.mid from the application's resources.
				InputStream i = getClass().getResourceAsStream((new StringBuffer()).append("/sound/").append(sniper.track).append(".mid").toString());
				Sniper.setPlayer(sniper, Manager.createPlayer(i, "audio/midi"));
				Sniper.getPlayer(sniper).realize();
				Sniper.getPlayer(sniper).addPlayerListener(Sniper.getListener(sniper));
				Sniper.getPlayer(sniper).setLoopCount(Sniper.isLooping(sniper) ? -1 : 1);
				Sniper.getPlayer(sniper).start();
			}
			catch (Exception _)
			{ }
		}
	}
}
