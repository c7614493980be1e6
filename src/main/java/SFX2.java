import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music, sound effects and vibration.
 * One player is the current one, either chosen from a resource or taken
 * from the preloaded sounds. Both the game loop and the system thread call
 * in, so every method is synchronized, and a sound that cannot be made or
 * played is skipped silently.
 */
public class SFX2
{
	/**
	 * Whether sounds may play.
	 */
	private boolean m_audioEnabled = true;

	/**
	 * The player that playSound starts, or null.
	 */
	private Player m_player;

	/**
	 * Whether the current player is one of the preloaded ones.
	 */
	private boolean m_playerPreloaded;

	/**
	 * Preloaded players, with the resources and type they were made from.
	 */
	private Player[] m_preloaded;
	private String[] m_preloadedNames;
	private String m_preloadedMime;

	/**
	 * Turn sound on or off. Turning it off stops the current sound.
	 *
	 * @param enabled Whether sounds may play.
	 */
	public synchronized void setAudioEnabled(boolean enabled)
	{
		m_audioEnabled = enabled;

		if (!enabled)
		{
			// Only pauses, so the player stays chosen; sound turned back on needs a new playSound.
			pauseSound();
		}
	}

	/**
	 * Make a player from a resource the current one, ready to start.
	 * The previous current player is closed unless it is preloaded.
	 *
	 * @param res Resource name.
	 * @param mime Content type.
	 * @param loopCount Times to play, -1 for ever.
	 * @param volume Volume level, 0 to 100.
	 */
	public synchronized void choosePlayer(String res, String mime, int loopCount, int volume)
	{
		// Released first, so an old non-preloaded player is closed even when the new one cannot be
		// made.
		releasePlayer();

		m_player = createPlayer(res, mime);
		m_playerPreloaded = false;

		setup(m_player, loopCount, volume);
	}

	/**
	 * Start or resume the current player, if sound is on.
	 */
	public synchronized void playSound()
	{
		if (!m_audioEnabled || m_player == null)
			return;

		try {
			// start throws on a closed player, so a closed one is left alone.
			if (m_player.getState() != Player.CLOSED)
			{
				m_player.start();
			}
		} catch (Exception e) {
			// No sound then.
		}
	}

	/**
	 * Stop the current player, keeping it so playSound resumes it.
	 */
	public synchronized void pauseSound()
	{
		try {
			// Only a started player is stopped; any other state needs nothing.
			if (m_player != null && m_player.getState() == Player.STARTED)
			{
				m_player.stop();
			}
		} catch (Exception e) {
			// Nothing to stop.
		}
	}

	/**
	 * Stop the current player and drop it; it is closed unless it is
	 * preloaded.
	 */
	public synchronized void stopSound()
	{
		pauseSound();
		releasePlayer();
	}

	/**
	 * Make one player per resource, ready to be chosen by index.
	 *
	 * @param res Resource names.
	 * @param mime Content type of all of them.
	 */
	public synchronized void preloadSounds(String[] res, String mime)
	{
		unloadPreloadedSounds();

		m_preloadedNames = res;
		m_preloadedMime = mime;
		// An entry stays null when its resource fails; choosePreloadedPlayer tries it again.
		m_preloaded = new Player[res.length];

		for (int i = 0; i < res.length; i++)
		{
			m_preloaded[i] = createPlayer(res[i], mime);
		}
	}

	/**
	 * Make a preloaded player the current one, rewound and ready to start.
	 * A player that closed itself after playing is made again.
	 *
	 * @param index Index of the preloaded sound.
	 * @param loopCount Times to play, -1 for ever.
	 * @param volume Volume level, 0 to 100.
	 */
	public synchronized void choosePreloadedPlayer(int index, int loopCount, int volume)
	{
		if (m_preloaded == null || index < 0 || index >= m_preloaded.length)
			return;

		Player player = m_preloaded[index];

		// Another current player is released first, and closed there if it is not preloaded.
		if (player != m_player)
		{
			releasePlayer();
		}

		try {
			// A closed or missing player is made again from its resource; an open one is stopped
			// and rewound to play from the start.
			if (player == null || player.getState() == Player.CLOSED)
			{
				player = createPlayer(m_preloadedNames[index], m_preloadedMime);
				m_preloaded[index] = player;
			}
			else
			{
				if (player.getState() == Player.STARTED)
				{
					player.stop();
				}
				player.setMediaTime(0);
			}
		} catch (Exception e) {
			// Played from where it is then.
		}

		// Becomes current even if remaking failed; a null player makes playSound do nothing.
		m_player = player;
		m_playerPreloaded = true;

		setup(m_player, loopCount, volume);
	}

	/**
	 * Close all preloaded players.
	 */
	public synchronized void unloadPreloadedSounds()
	{
		if (m_preloaded == null)
			return;

		// A current preloaded player is only dropped here; the loop below closes it.
		if (m_playerPreloaded)
		{
			m_player = null;
			m_playerPreloaded = false;
		}

		for (int i = 0; i < m_preloaded.length; i++)
		{
			close(m_preloaded[i]);
			m_preloaded[i] = null;
		}

		m_preloaded = null;
		m_preloadedNames = null;
	}

	/**
	 * Vibrate the phone.
	 *
	 * @param millis Duration in milliseconds.
	 * @param midlet The midlet owning the display.
	 */
	public synchronized void vibrate(int millis, MonkeyBallMiniGolfMidlet midlet)
	{
		try {
			Display.getDisplay(midlet).vibrate(millis);
		} catch (Exception e) {
			// No vibration then.
		}
	}

	/**
	 * Drop the current player, closing it unless it is preloaded.
	 */
	private synchronized void releasePlayer()
	{
		// Preloaded players stay open for reuse; unloadPreloadedSounds closes them.
		if (!m_playerPreloaded)
		{
			close(m_player);
		}

		m_player = null;
		m_playerPreloaded = false;
	}

	/**
	 * Make a realized and prefetched player.
	 *
	 * @return The player, or null if it cannot be made.
	 */
	private synchronized Player createPlayer(String res, String mime)
	{
		Player player = null;

		try {
			InputStream is = getClass().getResourceAsStream(res);
			player = Manager.createPlayer(is, mime);
			player.realize();
			// Prefetching here keeps loading out of playSound.
			player.prefetch();
		} catch (Exception e) {
			// A player that was made but failed to realize or prefetch is closed; a missing
			// resource leaves player null.
			close(player);
			player = null;
		}

		return player;
	}

	/**
	 * Set the loop count and volume of a player that is not playing.
	 */
	private synchronized void setup(Player player, int loopCount, int volume)
	{
		if (player == null)
			return;

		try {
			// setLoopCount throws on a started player, and every caller passes one that is not. A
			// loopCount of 0 throws and skips the volume too.
			player.setLoopCount(loopCount);

			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
			{
				control.setLevel(volume);
			}
		} catch (Exception e) {
			// Plays with the defaults then.
		}
	}

	/**
	 * Close a player, if any.
	 */
	private synchronized void close(Player player)
	{
		try {
			if (player != null)
			{
				player.close();
			}
		} catch (Exception e) {
			// Already gone.
		}
	}
}
