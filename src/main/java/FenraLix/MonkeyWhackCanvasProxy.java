/*
 * Keys arrive on the UI thread and are queued; the loop thread drains them and then ticks the
 * logic about every TICK_MS ms, so every logic call runs on that one thread. Each result goes
 * through route, which either sets a new state or sets a paint reason, and then paints at once
 * before the next step.
 */
package FenraLix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the screen of the game: owns the game logic and runs its loop
class MonkeyWhackCanvasProxy extends Canvas implements Runnable {
 public static final int TICK_MS = 50;
 public static final int MAX_KEYS = 16;

 protected MonkeyWhack mlet;
 protected MonkeyWhackCanvas logic;
 public volatile boolean running = true;

 // keys pressed on the UI thread, handled on the loop thread: keyCode, gameAction pairs
 private int[] keyQueue = new int[MAX_KEYS*2];
 int keyCount = 0;

 public MonkeyWhackCanvasProxy(MonkeyWhack mlet, String version) {
    this.mlet = mlet;
    setFullScreenMode(true);
    logic = new MonkeyWhackCanvas(mlet, getWidth(), getHeight(), version);
 }

 public void run() {
    // This waits until the canvas is shown, so the logo state is not painted off screen; clearing
    // running also ends the wait.
    while(running && !isShown()) {
        try { Thread.sleep(10); }
        catch(Exception exx) { }
    }
    // The logic's tick clock restarts after the wait.
    logic.lastTickTime = System.currentTimeMillis();
    if(running) {
        route(MonkeyWhackCanvas.SS_LOGO);
    }
    while(running) {
        long start = System.currentTimeMillis();
        runOnce();
        // The loop sleeps the rest of the tick, and at least 1 ms: a 65 ms pass gives wait -15, so
        // it sleeps 1.
        long wait = TICK_MS - (System.currentTimeMillis() - start);
        try { Thread.sleep(wait > 1 ? wait : 1); }
        catch(Exception exx) { }
    }
 }

 // one pass of the loop: the queued keys, then a tick
 public void runOnce() {
    int keyCode = 0;
    int gameAction = 0;
    while(running) {
        // The oldest pair is taken and the rest shifted down under the lock. The logic is called
        // outside it, so keyPressed is never blocked while serviceRepaints waits on the UI thread.
        synchronized(this) {
            if(keyCount == 0) {
                break;
            }
            keyCode = keyQueue[0];
            gameAction = keyQueue[1];
            keyCount--;
            System.arraycopy(keyQueue, 2, keyQueue, 0, keyCount*2);
        }
        route(logic.handleKeyPressed(keyCode, gameAction));
    }
    if(running) {
        route(logic.Tick());
    }
 }

 public void route(int r) {
    // A positive result is a new state number; anything else is matched against the TS_* codes.
    if(r > 0) {
        logic.iSetState(r);
        force_paint(MonkeyWhackCanvas.callReasonState);
        return;
    }
    switch(r) {
    case MonkeyWhackCanvas.TS_PAINT:
        force_paint(MonkeyWhackCanvas.callReasonTick);
        break;
    case MonkeyWhackCanvas.TS_PAINT_RESET:
        logic.lastTickTime = System.currentTimeMillis();
        force_paint(MonkeyWhackCanvas.callReasonState);
        break;
    case MonkeyWhackCanvas.TS_REPAINT:
        // the state paint, then the tick paint that empties the queued hole rectangles
        force_paint(MonkeyWhackCanvas.callReasonStateTick);
        break;
    case MonkeyWhackCanvas.TS_DESTROY:
        // running is cleared first so the loop stops after this pass, and destroyApp skips its
        // wait because it runs on this thread.
        running = false;
        mlet.destroyApp(true);
        mlet.notifyDestroyed();
        break;
    default:
        break;
    }
 }

 public void force_paint(int callReason) {
    logic.callReason = callReason;
    repaint();
    // serviceRepaints blocks until paint has run, so callReason is used before the next route can
    // overwrite it.
    serviceRepaints();
 }

 protected void paint(Graphics g) {
    logic.paint(g);
 }

 protected void keyPressed(int keyCode) {
    int gameAction = 0;
    try {
        gameAction = getGameAction(keyCode);
    } catch(Exception exx) { }
    synchronized(this) {
        // Once 16 keys are waiting, further presses are dropped.
        if(keyCount < MAX_KEYS) {
            keyQueue[keyCount*2] = keyCode;
            keyQueue[keyCount*2+1] = gameAction;
            keyCount++;
        }
    }
 }
}
