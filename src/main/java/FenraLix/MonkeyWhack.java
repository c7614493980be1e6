/*
 * The first startApp builds the canvas with the app version, shows it and starts its loop on a
 * thread of its own; later calls only show that canvas again. destroyApp stops the loop and waits
 * up to 50 sleeps of 10 ms for it, skipping the wait when called from the loop thread.
 */
package FenraLix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MonkeyWhack extends MIDlet {
 public MonkeyWhackCanvasProxy canvas = null;
 Thread loop = null;

 public MonkeyWhack() {
 }

 protected void startApp() {
    // A resume after a pause keeps the same canvas and loop.
    if(canvas == null) {
        canvas = new MonkeyWhackCanvasProxy(this, getAppProperty("MIDlet-Version"));
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(canvas);
        loop.start();
    } else {
        Display.getDisplay(this).setCurrent(canvas);
    }
 }

 protected void pauseApp() {
 }

 protected void destroyApp(boolean unconditional) {
    if(canvas == null) {
        return;
    }
    canvas.running = false;
    // let the loop finish a paint in progress before the display stops serving paints
    for(int k=0; k<50 && loop.isAlive() && loop != Thread.currentThread(); ++k) {
        try { Thread.sleep(10); }
        catch(Exception exx) { }
    }
 }
}
