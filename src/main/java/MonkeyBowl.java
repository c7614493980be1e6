import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet class.
 */
public class MonkeyBowl extends MIDlet
{
    /** Canvas of the game. */
    public MonkeyBowlCanvasProxy canvas;

    /** Paused flag. */
    private boolean paused = false;

    /**
     * Constructor.
     */
    public MonkeyBowl()
    {
        // Get the specified screen dimensions.
        int scrWidth = -1;

        try {
            // A missing or non-numeric property leaves -1, which asks the canvas to use its real
            // size.
            scrWidth = Integer.parseInt(getAppProperty("ScreenWidthOverride"));
        } catch (Exception e) { }

        int scrHeight = -1;
        try {
            scrHeight = Integer.parseInt(getAppProperty("ScreenHeightOverride"));
        } catch (Exception e) { }

        canvas = new MonkeyBowlCanvasProxy(this,
            getAppProperty("MIDlet-Version"),
            scrWidth,
            scrHeight);
        canvas.init();
    }

    /**
     * Destroy the game.
     *
     * @param unconditional Whether the call is unconditional or not.
     */
    protected void destroyApp(final boolean unconditional)
    {
        notifyDestroyed();
    }

    /**
     * Pause the game. Method left empty.
     */
    protected void pauseApp()
    {
    }

    /**
     * Start the game.
     */
    protected void startApp()
    {
        final Display disp = Display.getDisplay(this);
        disp.setCurrent(canvas);

        try {
            // A new thread starts on every startApp; the canvas lets only the first one run its
            // loop.
            Thread th = new Thread(canvas);
            th.start();
        } catch (Error e) {
            // A failure to start the loop thread ends the MIDlet instead of showing a canvas that
            // never updates.
            destroyApp(false);
            notifyDestroyed();
        }
    }
}
