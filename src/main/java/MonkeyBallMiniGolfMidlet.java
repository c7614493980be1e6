import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The base midlet, where the execution begins.
 * It sets up the game canvas, shows the instructions
 * window and handles pausing, resuming and exiting.
 */
public class MonkeyBallMiniGolfMidlet
	extends MIDlet
	implements CommandListener
{
	/**
	 * The display of this midlet.
	 */
	private Display m_display;

	/**
	 * The canvas to draw the game to.
	 */
	private MonkeyBallMiniGolf m_canvas;

	/**
	 * The instructions window to display.
	 */
	private Form m_about;

	/**
	 * The back command for the instructions window.
	 */
	private Command m_ok;

	/**
	 * If the app is paused.
	 */
	public boolean m_paused;

	/**
	 * If the platform has started the midlet and the canvas is shown.
	 */
	private boolean m_started;

	/*
	* Destroy flag
	*/
	public static boolean b_quit = false;

	/**
	 * Constructor.
	 * Set up the game canvas
	 */
	public MonkeyBallMiniGolfMidlet()
	{
		// Get the display object
		m_display = Display.getDisplay(this);

		// Create the canvas
		m_canvas = new MonkeyBallMiniGolf(this, -1, -1);
		// The loop thread starts paused: images load only once the platform has started the
		// midlet, and startApp clears m_paused.
		m_paused = true;
		m_canvas.start();
	}

	/**
	 * Called from MonkeyBallMiniGolfCanvas's showNotify()
	 */
	public void startApp() throws MIDletStateChangeException 
	{
		m_paused = false;
		// The canvas sound player must exist before the canvas is first shown, as showNotify calls
		// here.
		m_canvas.sfx.playSound();

		// Show the canvas the first time the platform starts the midlet: showNotify calls here
		// too, and must not clear m_paused before that.
		if (!m_started)
		{
			m_started = true;
			m_display.setCurrent(m_canvas);
		}
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() 
	{
		m_paused = true;
		m_canvas.sfx.pauseSound();
	}

	/**
	 * Called when MIDlet is terminated.
	 *
	 * @param unconditional If true, terminate the application regardless
	 * of the consequence (user data is lost, for example).
	 */
	protected void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
		// Runs on the canvas loop thread, through its quit check.
		m_canvas.stop();

		notifyDestroyed();
	}

	/**
	* Exit the game.
	*/
	protected void quit()
	{
		// Clear sounds
		m_canvas.ClearSound();

		// Static flag read by the canvas loop, which then calls destroyApp and leaves run.
		b_quit = true;

		// Destroy happens in canvas thread
	}

	/**
	 * Show instructions window.
	 *
	 * @param heading Heading of the window.
	 * @param text Text for the window.
	 * @param ok Back command text.
	 */
	public void showInstructions(String heading,
	    String text,
	    String ok)
	{
		// A new form and command are built on each call; commandAction compares against this one
		// command.
		m_about = new Form(heading);
		m_ok = new Command(ok, Command.BACK, 1);
		m_about.append(text);
		m_about.addCommand(m_ok);
		m_about.setCommandListener(this);
		m_display.setCurrent(m_about);
	}

	/**
	 * Handle commands.
	 *
	 * @param c Command to handle.
	 * @param d Related displayable.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c.equals(m_ok))
		{
			m_display.setCurrent(m_canvas);

			// Dropped after returning so the form is not held between showings.
			m_about = null;
			m_ok = null;
		}
	}
}
