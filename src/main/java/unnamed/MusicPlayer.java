/*
 * Static MIDI player holding four tracks. load creates and realizes a Player for each resource.
 * play stops and releases the current track, then rewinds the requested one and starts it once;
 * stopMusic only stops the current track. load must run before play, because play indexes the
 * players array that load creates.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer
{
	private static Player[] players = null;
	private static int currentTrack;

	public static boolean soundEnabled;

	static
	{
		currentTrack = -1;
		soundEnabled = false;
	}

	// MusicPlayer cannot be constructed directly
	private MusicPlayer() { }

	public static void load(Class origin)
	{
		soundEnabled = true;
		players = new Player[4];

		try
		{
			// Load the four MIDI tracks
			String midiType = "audio/midi";
			// Any exception ends loading silently, which leaves the remaining players unset.
			players[0] = Manager.createPlayer(origin.getResourceAsStream("bang1.mid"), midiType);
			players[1] = Manager.createPlayer(origin.getResourceAsStream("bang2.mid"), midiType);
			players[2] = Manager.createPlayer(origin.getResourceAsStream("bang3.mid"), midiType);
			players[3] = Manager.createPlayer(origin.getResourceAsStream("intro.mid"), midiType);

			// Pre-realize the players
			players[0].realize();
			players[1].realize();
			players[2].realize();
			players[3].realize();

		} catch (Exception e) {
		}

	}

	public static void play(int track)
	{
		if (!soundEnabled) return;

		if (currentTrack != -1)
		{
			// Stop current
			try { players[currentTrack].stop(); }
			catch (Exception e) { }

			// Release the current track's resources
			try
			{
				players[currentTrack].deallocate();
			}
			catch (Exception e)
			{
				System.out.println("deallocate failed");
			}

			try
			{
				// The stopped track is realized again after deallocate so it is ready the next
				// time it plays.
				players[currentTrack].realize();
			}
			catch (Exception e)
			{
				System.out.println("realize failed");
			}
		}

		currentTrack = track;

		try { players[currentTrack].setMediaTime(0L); }
		catch (Exception e) { e.printStackTrace(); }

		// Start the track
		try 
		{
			// A loop count of 1 plays the track once.
			players[currentTrack].setLoopCount(1);
			players[currentTrack].start();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public static void stopMusic()
	{
		// currentTrack keeps its value, so a later play stops this track again before it switches.
		if (!soundEnabled || currentTrack == -1) return;

		// Stop current
		try { players[currentTrack].stop(); }
		catch (Exception e) { }

		// Release the current track's resources
		try
		{
			players[currentTrack].deallocate();
		}
		catch (Exception e)
		{
		}
	}
}
