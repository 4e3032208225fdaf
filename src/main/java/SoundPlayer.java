/*
 * Plays one of two MIDI resources through one static MMAPI Player shared by every instance, so one
 * track sounds at a time. Constructing with 0 turns sound on; other values leave the static flag
 * as it is. playSound returns early when the track is already current or sound is off, otherwise
 * closes any earlier player before starting the new one, looping endlessly when loop is true;
 * stopSound releases the player and forgets the track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
	private static Player player;

	public static boolean soundEnabled = false;

	private static int currentTrack = -1;

	public SoundPlayer(int b)
	{
		if (b == 0)
		{
			soundEnabled = true;
		}
	}

	public static void stopSound()
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
				player = null;
				currentTrack = -1;
				System.gc();
			}
		}
		catch (Exception exception)
		{
			System.out.println("StopSound Error " + exception.toString());
		}
	}

	public void playSound(int track, boolean loop)
	{
		if (currentTrack == track)
		{
			return;
		}
		if (!soundEnabled)
		{
			return;
		}
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
				player = null;
				System.gc();
			}
			InputStream stream = null;
			switch (track)
			{
			case 0:
				stream = getClass().getResourceAsStream("/res/back.mid");
				break;
			case 1:
				stream = getClass().getResourceAsStream("/res/battle.mid");
				break;
			}
			player = Manager.createPlayer(stream, "audio/midi");
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			currentTrack = track;
		}
		catch (Exception exception)
		{
			System.out.println("PlaySound Error " + exception.toString());
		}
	}
}
