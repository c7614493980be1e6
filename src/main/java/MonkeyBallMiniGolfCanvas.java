import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The base canvas from which all other canvas's inherit from.
 * It contains a lot of standard functions for most game related
 * functions such as initialisation and de-initialisation of the canvas
 * itself.
 */
public abstract class MonkeyBallMiniGolfCanvas
	extends Canvas
	implements Runnable
{
	/**
	 * Raw device key codes tested before the portable game actions in keyAction; other handsets
	 * may send different values for these keys.
	 */
	public static final int KEY_UP_ARROW = -59;
	public static final int KEY_DOWN_ARROW = -60;
	public static final int KEY_LEFT_ARROW = -61;
	public static final int KEY_RIGHT_ARROW = -62;
	public static final int KEY_SOFTKEY3 = -26;
	public static final int KEY_SOFTKEY1 = -1;
	public static final int KEY_SOFTKEY2 = -4;

	/**
	 * The keys that you can press on a phone.
	 * We will try to assign them to both primary
	 * soft keys and joystick positions.
	 */
	public static final int KEY_NONE = 0;
	/**
	 * Each game key is one bit, so several keys held at once combine into one int mask.
	 */
	public static final int KEY_FIRE1 = 1;
	public static final int KEY_FIRE2 = 1 << 1;
	public static final int KEY_RIGHT = 1 << 2;
	public static final int KEY_LEFT = 1 << 3;
	public static final int KEY_UP = 1 << 4;
	public static final int KEY_DOWN = 1 << 5;
	public static final int KEY_LOOK = 1 << 6;

	/**
	 * Diagonals are the OR of two bits; test them with a mask compare, not equality, since other
	 * bits may be set too.
	 */
	public static final int KEY_LEFTUP = KEY_LEFT | KEY_UP;
	public static final int KEY_RIGHTUP = KEY_RIGHT | KEY_UP;
	public static final int KEY_LEFTDOWN = KEY_LEFT | KEY_DOWN;
	public static final int KEY_RIGHTDOWN = KEY_RIGHT | KEY_DOWN;

	/**
	 * Checked in keyPressed before mapping; pressing it asks the midlet to quit.
	 */
	public static final int KEY_END = -11;
	
	/**
	 * Keep track of the current pressed keys on the
	 * keypad of the phone.
	 */
	public int m_keyPress;

	/**
	 * Keep track of the current key clicks (pressing) on the
	 * keypad of the phone.
	 */
	public int m_keyClick;

	/**
	 * Original m_keyPress value before the last run
	 */
	private int m_keyPressOld;

	/**
	 * Keep track of the current key releases on the
	 * keypad of the phone.
	 */
	private int m_keyRelease;

	/**
	 * Width of the canvas, usually the dimension of the screen
	 */
	public int m_width;

	/**
	 * Height of the canvas, usually the dimension of the screen
	 */
	public int m_height;

	/**
	 * The main thread object, used to stop it and start it
	 */
	private Thread m_thread;

	/**
	 * The midlet in charge of this canvas
	 */
	public MonkeyBallMiniGolfMidlet m_midlet;

	/**
	 * Random generator
	 */
	private static Random m_rnd;

	/**
	 * -1 means no state; run skips tick while the current state is -1.
	 */
	public int m_currentState;
	private int m_newState;
	private int m_maxFPS;

	private boolean m_showLoading;

	/**
	 * Constructor.
	 *
	 */
	public MonkeyBallMiniGolfCanvas(MonkeyBallMiniGolfMidlet midlet,
		int width,
		int height)
	{
		// full screen and front of garbage collector.
		setFullScreenMode(true);
		Runtime.getRuntime().gc();

		// number generator.
		m_rnd = new Random();
		m_rnd.setSeed(System.currentTimeMillis());

		// thread is not running.
		m_thread = null;

		m_midlet = midlet;

		// get the width and height of the canvas.
		// (if there is actually one)
		if (width > 0)
			m_width = width;
		else
		{
			// A zero or negative size means use the real canvas size; the midlet passes -1 for
			// both.
			m_width = getWidth();
		}

		if (height > 0)
			m_height = height;
		else
			m_height = getHeight();

		// set no state.
		m_currentState = -1;
		m_newState = -1;

		m_showLoading = false;
		// Set here but the loop always sleeps a fixed 20 ms and does not read this.
		m_maxFPS = 25;
	}

	/**
	 * Start the canvas and the thread.
	 */
	public synchronized void start()
	{
		// Guard keeps start from launching a second loop thread while one is still set.
		if (m_thread == null)
		{
			m_thread = new Thread(this);
			m_thread.start();
		}
	}

	/**
	 * Stop the canvas and the thread.
	 */
	public synchronized void stop()
	{
		// Only clears the reference; run never checks m_thread, so the loop ends only through the
		// midlet quit flag.
		m_thread = null;
	}


	// Called when the canvas becomes visible: resumes the midlet
	// and resets the key state.
	public void showNotify()
	{
		try {
			// The midlet's startApp clears its paused flag and resumes sound each time the canvas
			// is shown.
			m_midlet.startApp();
		} catch (MIDletStateChangeException e) {}

		// Init key state
		m_keyPress = KEY_NONE;
		// Cleared so keys held while hidden do not stay pressed once shown again.
		m_keyClick = KEY_NONE;
	}

	// Called when the canvas is hidden: pauses the midlet.
	public void hideNotify()
	{
		m_midlet.pauseApp();
	}

	/**
	 * It is a thread, it will update every xx milisec.
	 */
	public void run()
	{
		// get initial time.
		long l_time = System.currentTimeMillis();
		long l_timeNew;

		// get delta time for keeping the game speed always the same.
		int l_timePassed;

		// loop forever.
		while (true)
		{
			// get the initial time of the loop.
			l_timeNew = System.currentTimeMillis();
			// get how much time has passed since last time.
			l_timePassed = (int)(l_timeNew - l_time);
			l_time = l_timeNew;

			// Capped at 100 ms so a long stall, such as a pause, does not make tick jump far ahead
			// in one step.
			if (l_timePassed > 100)
				l_timePassed = 100;

			// execute/call the tick and paint loops

			// Do not do anything while paused.
			if (m_midlet.m_paused == false)
			{
				if (m_currentState != -1)
				{
					// Handle the main keypad input.
					m_keyClick = m_keyPress & ~m_keyPressOld;
					m_keyPressOld = m_keyPress;

					// Advance the logic.
					tick(l_timePassed);

					// Reset key press/release.
					synchronized (this)
					{
						m_keyPress &= ~m_keyRelease;
						// Releases are applied after tick, so a key pressed and released between
						// two ticks is still seen held for one tick.
						m_keyRelease = KEY_NONE;
					}
				}

				// Check if the game has requested a new state.
				if (m_newState != m_currentState)
				{
					if (m_showLoading == true)
					{
						// Paints the loading screen once before the slow destroy and init, since
						// no other repaint happens during the switch.
						repaint();
						serviceRepaints();

						m_showLoading = false;
					}

					// Clean up the previous state.
					if (m_currentState != -1)
					{
						// The old state is torn down before the new one is built, so both never
						// hold memory at once.
						destroy(m_currentState);

						// Force a garbage collection.
						Runtime.getRuntime().gc();
					}

					// Start up the new state.
					if (m_newState != -1)
					{
						try {
							// A failed init cannot be played on, so the midlet quits.
							init(m_newState);
						} 
						catch(IOException e) 
						{
							e.printStackTrace();
							m_midlet.quit();
						}
					}
					
					// Set the new state as our current state.
					m_currentState = m_newState;
				} 
				else 
				{
					repaint();
					serviceRepaints();
				}
			}

			// Check if we should quit the thread and destroy ourself.
			if (m_midlet.b_quit == true)
			{
				try {
					// Destroy runs on this loop thread after the last tick, so the game is never
					// torn down mid-tick.
					m_midlet.destroyApp(true);
				} catch(Exception e) 
				{
					// Do nothing.
				}

				return;
			}

			try {
				// run the thread every 20 milisec
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Set the given key flags as pressed or released.
	 */
	private final synchronized void setKeys(final int key, final boolean a_setKey)
	{
		// Should we set the key value.
		if (a_setKey == true) {
			// Presses and releases only set bits; run clears them, so a release arriving mid-tick
			// waits until that tick ends.
			m_keyPress |= key;
		} else {
			m_keyRelease |= key;
		}
	}

	/**
	 * Middle function to treat special keys.
	 *
	 * @param keyCode The key code.
	 * @param a_setKey whether the key was toggled or released.
	 */
	private final void keyAction(final int keyCode, final boolean a_setKey)
	{
		int gameKeyCode = KEY_NONE;
		// The device's own game action is used only when the raw key code matched none of the
		// cases below.
		final int gameAction = getGameAction(keyCode);

		System.out.println("keycode=" + keyCode + ", action=" + gameAction);

		switch (keyCode) {
		case KEY_LEFT_ARROW:
			setKeys(KEY_LEFT, a_setKey);
			break;

		case KEY_RIGHT_ARROW:
			setKeys(KEY_RIGHT, a_setKey);
			break;

		case KEY_UP_ARROW:
			setKeys(KEY_UP, a_setKey);
			break;

		case KEY_DOWN_ARROW:
			setKeys(KEY_DOWN, a_setKey);
			break;
			
		case KEY_SOFTKEY1:
		case KEY_SOFTKEY3:
			setKeys(KEY_FIRE1, a_setKey);
			break;

		case KEY_SOFTKEY2:
			setKeys(KEY_FIRE2, a_setKey);
			break;

		default:
			switch (gameAction) {
			case FIRE:
			case GAME_A:
				setKeys(KEY_FIRE1, a_setKey);
				break;

			case GAME_B:
				setKeys(KEY_FIRE2, a_setKey);
				break;

			case GAME_C:
				setKeys(KEY_LOOK, a_setKey);
				break;

			case UP:
				setKeys(KEY_UP, a_setKey);
				break;

			case LEFT:
				setKeys(KEY_LEFT, a_setKey);
				break;

			case RIGHT:
				setKeys(KEY_RIGHT, a_setKey);
				break;

			case DOWN:
				setKeys(KEY_DOWN, a_setKey);
				break;
			}
		}
	}

	/**
	 * Execute when a key is pressed.
	 *
	 * @param keyCode The key code pressed.
	 */
	public final void keyPressed(final int keyCode)
	{
		// Treat special keys
		if (keyCode == KEY_END) 
		{
			m_midlet.quit();
		}

		keyAction(keyCode, true);
	}

	/**
	 * Execute when a key is released.
	 *
	 * @param keyCode The key release.
	 */
	protected final void keyReleased(final int keyCode)
	{
		keyAction(keyCode, false);
	}

	/**
	* Handles key repeat events.
	*/
	protected final void keyRepeated(int keyCode)
	{
		// The repeat is handled as a new press, but it does not register as a new click since the
		// bit is already held.
		if (hasRepeatEvents() == true)
		{
			// Just treat it as a normal press. We dont care when it was
			// held down, only if it was.
			keyPressed(keyCode);
		}
	}

	/**
	 * Set the new state and if we should show the loading screen.
	 *
	 * @param newState The new state to set
	 * @param showLoading Whether to show the loading screen.
	 */
	public void setState(int newState, boolean showLoading)
	{
		m_newState = newState;
		m_showLoading = showLoading;
	}

	/**
	 * Load the settings from the record store.
	 *
	 * @param name The record store name prefix.
	 * @param slot The slot appended to the name, passed on as version.
	 * @return Whether the settings were loaded.
	 */
	public boolean loadSettings(String name, int slot)
	{
		boolean failed = false;
		RecordStore instance = null;
		DataInputStream instream = null;
		ByteArrayInputStream inbytestream = null;
		byte[] data = null;

		try {
			// The store name is the prefix with the slot number appended, for example "scores" and
			// 2 gives "scores2".
			instance = RecordStore.openRecordStore(name + slot, true);

			// Only record 1 is read; a new or empty store throws here, which is reported as a
			// failed load.
			data = instance.getRecord(1);
			inbytestream = new ByteArrayInputStream(data);
			instream = new DataInputStream(inbytestream);

			loadSettings(instream, slot);
		} 
		catch (Exception e) 
		{
			failed = true;
			e.printStackTrace();
		} 
		finally 
		{	
			try {
				if(instream != null)
					instream.close();
				if(inbytestream != null)
					inbytestream.close();
				if(instance != null)
					instance.closeRecordStore();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			instance = null;
			instream = null;
			inbytestream = null;
			data = null;
		}

		// True only if the record was read and the subclass loader did not throw.
		return !failed;
	}

	/**
	 * Save the settings to the record store.
	 *
	 * @param name The record store name prefix.
	 * @param slot The slot appended to the name, passed on as version.
	 */
	public void saveSettings(String name, int slot)
	{
		RecordStore instance = null;
		ByteArrayOutputStream outbytestream = null;
		DataOutputStream outstream = null;

		try {
			// The old store is deleted first so the new data always lands in record 1; a missing
			// store just throws and is ignored.
			RecordStore.deleteRecordStore(name + slot);
		} 
		catch (RecordStoreException e) 
		{
			// As long as it still exists.
		}

		try {
			instance = RecordStore.openRecordStore(name + slot, true);

			outbytestream = new ByteArrayOutputStream();
			outstream = new DataOutputStream(outbytestream);

			saveSettings(outstream, slot);

			// Any failure while writing is dropped silently, so the store can be left empty and
			// the next load fails.
			instance.addRecord(outbytestream.toByteArray(), 0, outbytestream.size());
		} catch (Exception e) {
			// Nothing to do.
		} finally {
			try {
				if(outstream != null)
					outstream.close();
				if(outbytestream != null)
					outbytestream.close();
				if(instance != null)
					instance.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			outstream = null;
			outbytestream = null;
			instance = null;
		}
	}

	/**
	 * Init the canvas.
	 */
	public abstract void init(int prevState) throws IOException;

	/**
	 * Destroy the canvas.
	 */
	public abstract void destroy(int nextState);

	/**
	 * Advance the logic in the canvas (what most people think of as game/engine code!)
	 */
	public abstract void tick(int time);

	/**
	 * Render the canvas.
	 */
	public abstract void paint(Graphics g);

	/**
	 * Load persistent settings.
	 *
	 * @param stream The stream to load the data from.
	 * @param version Version of the data being loaded.
	 */
	public abstract void loadSettings(DataInputStream stream, int version) throws IOException;

	/**
	 * Save persistent settings.
	 *
	 * @param stream The stream to save the data to.
	 * @param version Version of the highscore memory.
	 */
	public abstract void saveSettings(DataOutputStream stream, int version) throws IOException;

	/**
	 * Paints the loading screen.
	 *
	 * @param  g  Graphics instance to draw to.
	 * @return boolean Whether we rendered anything or not.
	 */
	public boolean paintLoading(Graphics g)
	{
		if (m_showLoading == true)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, m_width, m_height);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.setColor(0xFFFFFF);
			
			g.drawString(Local.getText(Local.MENU_LOADING), m_width >> 1, m_height >> 1, Graphics.HCENTER|Graphics.BASELINE);

			return true;
		}

		return false;
	}

	/**
	 * Random number generator.
	 * 
	 * @param  rndRange  Maximum value of the range (0..max).
	 * @return int Random value.
	 */
	public static int getRandom(int rndRange) 
	{
		int randomValue;
		
		// Result is from 0 to rndRange minus 1; a zero range throws ArithmeticException.
		randomValue = Math.abs(m_rnd.nextInt() % rndRange);
		
		return randomValue;
	}
}
