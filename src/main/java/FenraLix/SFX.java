package FenraLix;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

// sound effects as short tones, and vibration
class SFX {
 // note and length in ms per sound id: 1 bad hit, 2 good hit, 4 big hit, 5 end or timeout, 6 wrong key
 private static final int[] tones = { 0,0, 45,150, 76,100, 0,0, 84,250, 60,400, 40,300 };

 public static void init(MonkeyWhackCanvas game) {
 }

 public static void play(int id) {
    if(!MonkeyWhackCanvas.optionSound) {
        return;
    }
    try {
        // Each id reads a pair, e.g. id 2 plays note 76 for 100 ms at volume 80; an id past the
        // table throws inside the try and is ignored.
        Manager.playTone(tones[id*2], tones[id*2+1], 80);
    } catch(Throwable t) {
        // no audio device
    }
 }

 public static void vibrate(int ms, MonkeyWhack m) {
    try {
        Display.getDisplay(m).vibrate(ms);
    } catch(Throwable t) {
    }
 }

 public static void tick(int ms) {
 }
}
