/*
 * Runs a MIDlet in MicroEmulator with no window, so that tests can drive it from their own thread
 * by pressing keys, reading the screen's pixels and polling for conditions. start gives the run
 * new in-memory record stores, while restart stops the running MIDlet and keeps the same stores,
 * so saved data carries over. Each launch first puts the suite's static fields back to a snapshot
 * taken on the first launch. It then records the threads alive at that moment, so stop can join
 * only the threads started after it. screen and pixel read the display component that the latest
 * launch created.
 */
package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs one MIDlet of the suite on MicroEmulator's headless device inside the test's JVM, the way
 * org.microemu.app.Headless does, with the suite's manifest as its application descriptor.
 */
public final class Phone {

    /** The suite's descriptor: the same file the jar's manifest is built from. */
    public static final String DESCRIPTOR = "src/main/manifest/MANIFEST.MF";

    /**
     * Replaced only by start, so a restart reuses the stores and whatever the previous run saved
     * in them.
     */
    private static MemoryRecordStoreManager records;
    /**
     * Created anew by each launch; the emulator context hands it to the emulator, and screen()
     * reads what was painted into it.
     */
    private static NoUiDisplayComponent display;
    /**
     * Threads alive just before initMIDlet; midletThreads treats any thread not in this set as
     * started by the run.
     */
    private static Set<Thread> before;
    /** Static fields of the suite's classes as loaded, put back before each launch like a fresh class load. */
    private static Map<Field, Object> statics;

    private Phone() {
    }

    /** Starts the MIDlet with empty record stores; extra arguments (e.g. --device) go to the emulator. */
    public static MIDlet start(String midletClass, String... args) {
        // The previous run's saved data is dropped here; restart skips this step, which is why its
        // data survives.
        records = new MemoryRecordStoreManager();
        return launch(midletClass, args);
    }

    /** Ends the running MIDlet and starts it again on the same record stores. */
    public static MIDlet restart(String midletClass, String... args) {
        // Stopping first lets the old MIDlet's threads end before launch writes the static fields
        // back.
        stop();
        return launch(midletClass, args);
    }

    private static MIDlet launch(String midletClass, String[] args) {
        display = new NoUiDisplayComponent();
        // Supplies J2SE input, display and fonts, and refuses every platform request; resources
        // load through the current MIDlet's class.
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(records);
        // Records live in memory, the suite's manifest supplies the descriptor properties, and the
        // system class loader is used, so the MIDlet's classes should be the same ones
        // freshStatics reaches through Class.forName.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", DESCRIPTOR));
        params.addAll(Arrays.asList(args));
        // The class name goes last, after any arguments the caller added.
        params.add(midletClass);
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // This runs before initMIDlet, so the new MIDlet instance sees the initial values.
        freshStatics(midletClass);
        // The snapshot is taken after the reset and just before init, so every thread that startup
        // creates counts as new.
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // A null MIDlet, or one of a different class, means the requested one never became
        // current.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new AssertionError(midletClass + " did not start");
        }
        return midlet;
    }

    /** Destroys the MIDlet and waits for the threads it started to end. */
    public static void stop() {
        // destroyApp(true) is unconditional; any Throwable it throws is ignored.
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Throwable e) {
            // Already destroyed.
        }
        // Each thread gets up to 5 seconds. After an interrupt the flag stays set, so the later
        // joins throw at once and are skipped. Threads still running afterwards are left alone.
        for (Thread t : midletThreads()) {
            // A thread joining itself would just wait out the whole timeout.
            if (t != Thread.currentThread()) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Threads started since the launch, less the emulator's daemons and its display's timer thread. */
    private static List<Thread> midletThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Timer-" is the default name of java.util.Timer threads.
            if (!before.contains(t) && !t.isDaemon() && t.isAlive() && !t.getName().startsWith("Timer-")) {
                threads.add(t);
            }
        }
        return threads;
    }

    /** The MIDlet the emulator runs now (its launcher once the game has ended). */
    public static MIDlet current() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable screenShown() {
        // Null while the MIDlet has no display access yet.
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Presses and releases a key on the phone. */
    public static void press(int keyCode) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Pressed and released back to back with no pause between them.
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
    }

    /** What the device's screen shows. */
    public static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        if (image == null) {
            // Nothing painted yet: a black screen.
            DeviceDisplay d = DeviceFactory.getDevice().getDeviceDisplay();
            // A new TYPE_INT_RGB image has all pixels zero, so it is black, sized to the device's
            // full screen.
            return new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        }
        return (BufferedImage) image.getImage();
    }

    public static int pixel(int x, int y) {
        // The mask drops the alpha byte, so opaque white 0xFFFFFFFF becomes 0xFFFFFF.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** Waits until the condition holds, failing with the given text after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so a timeout of 0 still passes when the
        // condition already holds; otherwise it is polled every 10 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    private static void freshStatics(String midletClass) {
        try {
            // The first call only records the snapshot and returns, since the classes are freshly
            // initialized at that point. Class.forName initializes each class, so static
            // initializers run during this scan.
            if (statics == null) {
                statics = new HashMap<>();
                // The walk starts at the code-source location of the MIDlet class; a location that
                // isn't a directory lists nothing.
                File root = new File(Class.forName(midletClass).getProtectionDomain().getCodeSource().getLocation().toURI());
                for (String name : classNames(root, "")) {
                    for (Field f : Class.forName(name).getDeclaredFields()) {
                        // Final arrays are kept because their contents can still change; other
                        // final fields are skipped.
                        if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()
                                && (!Modifier.isFinal(f.getModifiers()) || f.getType().isArray())) {
                            f.setAccessible(true);
                            // A deep copy is stored so later changes by the MIDlet can't reach the
                            // snapshot.
                            statics.put(f, copy(f.get(null)));
                        }
                    }
                }
                return;
            }
            for (Map.Entry<Field, Object> e : statics.entrySet()) {
                Field f = e.getKey();
                // A final field can't be reassigned, so its existing array is overwritten in
                // place; other fields get a new copy, so the snapshot itself is never handed out.
                if (Modifier.isFinal(f.getModifiers())) {
                    restoreInto(f.get(null), e.getValue());
                } else {
                    f.set(null, copy(e.getValue()));
                }
            }
        } catch (Exception e) {
            throw new AssertionError("cannot reset the suite's static fields", e);
        }
    }

    private static List<String> classNames(File dir, String prefix) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory()) {
                names.addAll(classNames(f, prefix + f.getName() + "."));
            } else if (f.getName().endsWith(".class")) {
                // Six characters is the length of ".class", e.g. game/Board.class under the root
                // gives "game.Board"; nested classes such as Board$Cell are included too.
                names.add(prefix + f.getName().substring(0, f.getName().length() - 6));
            }
        }
        return names;
    }

    private static Object copy(Object value) {
        // Only arrays are copied, recursively to any depth; other objects are shared. For example,
        // int[2][3] gives a new outer array and two new rows.
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int n = Array.getLength(value);
        Object out = Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(out, i, copy(Array.get(value, i)));
        }
        return out;
    }

    private static void restoreInto(Object target, Object saved) {
        // A null on either side leaves the target untouched.
        if (target == null || saved == null) {
            return;
        }
        for (int i = 0; i < Array.getLength(saved); i++) {
            Object v = Array.get(saved, i);
            // Nested arrays are refilled inside the target's existing sub-arrays, so other
            // references to them also see the reset values.
            if (v != null && v.getClass().isArray()) {
                restoreInto(Array.get(target, i), v);
            } else {
                Array.set(target, i, v);
            }
        }
    }
}
