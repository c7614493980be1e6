import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the bowling game. All the game's logic is in MonkeyBowlCanvas; this
 * class only feeds it ticks and keys from one loop thread and paints what it asks for.
 */
public class MonkeyBowlCanvasProxy extends Canvas implements Runnable
{
    /** Milliseconds between two passes of the loop. */
    static final int WAIT = 50;

    /** The MIDlet, ended on TS_DESTROY. */
    MonkeyBowl mlet;

    /** The game. */
    MonkeyBowlCanvas game;

    /** Set while a loop runs, so a second startApp does not start a second one. */
    volatile boolean running = false;

    /** Ends the loop at its next pass. */
    volatile boolean destroyed = false;

    /** A full paint is wanted once the canvas is shown. */
    volatile boolean fullRepaint = false;

    /** Key codes and game actions in pairs, queued for the loop thread. */
    private final int[] keys = new int[32];
    private int numKeys = 0;

    /**
     * Constructor.
     *
     * @param mlet The MIDlet.
     * @param version The version shown on the logo.
     * @param w Width of the game's screen, or the canvas width when not above 0.
     * @param h Height of the game's screen, or the canvas height when not above 0.
     */
    public MonkeyBowlCanvasProxy(MonkeyBowl mlet, String version, int w, int h)
    {
        // The game draws its own soft-key labels, so it wants the whole screen and no Commands.
        setFullScreenMode(true);
        this.mlet = mlet;
        game = new MonkeyBowlCanvas(mlet, (w > 0) ? w : getWidth(), (h > 0) ? h : getHeight(), version);
    }

    /**
     * Puts the game in its first state and asks for a full paint.
     */
    public void init()
    {
        game.lastTickTime = System.currentTimeMillis();
        game.iSetState(MonkeyBowlCanvas.SS_INITIAL);
        fullRepaint = true;
    }

    /**
     * Game loop: keys, tick and paints, about every WAIT ms, until destroyed.
     */
    public void run()
    {
        // Check and set under one lock, so two racing calls to run still start one loop.
        synchronized (this)
        {
            if (running)
            {
                return;
            }
            running = true;
        }

        long last = System.currentTimeMillis();
        while (!destroyed)
        {
            long now = System.currentTimeMillis();
            // The keys are copied out so no lock is held while the game paints: serviceRepaints
            // waits for the event thread, which is the one that calls keyPressed.
            int[] pending;
            synchronized (keys)
            {
                // numKeys is always even: keyPressed adds whole pairs under this lock, so
                // pending[i + 1] is always in bounds.
                pending = new int[numKeys];
                System.arraycopy(keys, 0, pending, 0, numKeys);
                numKeys = 0;
            }
            // Stops at destroyed so no key acts on a game that TS_DESTROY has ended.
            for (int i = 0; i < pending.length && !destroyed; i += 2)
            {
                route(game.handleKeyPressed(pending[i], pending[i + 1]), true);
            }

            if (!destroyed)
            {
                // The request stays until the canvas is current, so an early pass does not lose it.
                if (fullRepaint && isShown())
                {
                    fullRepaint = false;
                    paintNow(MonkeyBowlCanvas.callReasonState);
                }
                route(game.Tick(), false);
                // now - last is the length of the previous pass with its sleep, about WAIT ms; 0
                // on the first pass.
                MonkeyBowlCanvas.tick((int) (now - last));
            }
            last = now;

            long wait = WAIT - (System.currentTimeMillis() - now);
            try
            {
                // At least 5 ms, even when a pass took longer than WAIT.
                Thread.sleep(wait < 5 ? 5 : wait);
            }
            catch (InterruptedException e)
            {
            }
        }
        // Cleared on exit, so a later run is not refused by the check at the top.
        running = false;
    }

    /**
     * Acts on what Tick or handleKeyPressed returned: a new state, a paint or the end.
     *
     * @param r The state (> 0) or TS_* code.
     * @param fromKey Whether it came from a key.
     */
    private void route(int r, boolean fromKey)
    {
        if (r > 0)
        {
            game.iSetState(r);
            // A state from a key paints with callReasonState, one from a tick with
            // callReasonStateTick.
            paintNow(fromKey ? MonkeyBowlCanvas.callReasonState : MonkeyBowlCanvas.callReasonStateTick);
            return;
        }

        switch (r)
        {
            case MonkeyBowlCanvas.TS_PAINT:
                paintNow(MonkeyBowlCanvas.callReasonTick);
                break;

            case MonkeyBowlCanvas.TS_REPAINT:
                paintNow(MonkeyBowlCanvas.callReasonState);
                break;

            // Both codes paint with callReasonKey.
            case MonkeyBowlCanvas.TS_PAINT_RESET:
            case MonkeyBowlCanvas.TS_REPAINT_KEY:
                paintNow(MonkeyBowlCanvas.callReasonKey);
                break;

            // Set before destroyApp so the loop stops at its next check. Codes not listed,
            // including 0, do nothing.
            case MonkeyBowlCanvas.TS_DESTROY:
                destroyed = true;
                mlet.destroyApp(true);
                break;
        }
    }

    /**
     * Paints one request before the next tick can overwrite it. The lock keeps a paint the system
     * started from clearing a request set while it runs.
     *
     * @param reason The callReason for the game's paint.
     */
    private void paintNow(int reason)
    {
        synchronized (game)
        {
            game.callReason = reason;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * The game paints incrementally, so nothing is cleared here.
     *
     * @param g The graphics.
     */
    protected void paint(Graphics g)
    {
        synchronized (game)
        {
            game.paint(g);
        }
    }

    /**
     * Queues the key for the loop thread, since the game is not thread-safe.
     *
     * @param keyCode The key code.
     */
    protected void keyPressed(int keyCode)
    {
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        synchronized (keys)
        {
            // A full queue drops the key; 32 slots hold 16 presses.
            if (numKeys < keys.length)
            {
                keys[numKeys++] = keyCode;
                keys[numKeys++] = action;
            }
        }
    }

    /**
     * Restarts the game clock, so no time jump follows, and asks for a full paint.
     */
    protected void showNotify()
    {
        game.lastTickTime = System.currentTimeMillis();
        fullRepaint = true;
    }
}
