import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: the phone (MicroEmulator's headless runner) running WRAPPER, with
 * the stand-in server from stubs/ as its HTTP proxy.
 */
final class Phone {
    /**
     * key() passes these codes to the display unchanged, and it also takes characters such as '1'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static StandInServer server;

    private static int phones;

    /** Starts the stand-in on a free loopback port and points the phone's HTTP at it. */
    static StandInServer serve() throws Exception {
        // Port 0 lets the system choose a free port, and getPort returns the chosen one.
        server = new StandInServer(0).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        return server;
    }

    /** Takes a new phone: no record stores. */
    static void fresh() throws Exception {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists()) {
            // Reverse path order deletes children before their directory, so each directory is
            // empty when it is deleted.
            java.nio.file.Files.walk(home.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.compareTo(a))
                    .forEach(File::delete);
        }
    }

    /** Starts WRAPPER as the phone does; a second start keeps the record stores. */
    static void start() throws Exception {
        // phones counts starts in this JVM. Later starts destroy the running WRAPPER, unless it
        // has already fallen back to the launcher.
        if (phones++ > 0 && !destroyed()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        // File-backed record stores outlive a restart until fresh() deletes the directory.
        Headless.main(new String[] { "--quiet", "--rms", "file", "--appclasspath",
                new File("target/classes").getAbsolutePath(), "WRAPPER" });
    }

    /** Starts WRAPPER, presses Start on the home screen and OK on each start ad, up to the game. */
    static void startGame() throws Exception {
        start();
        waitFor("home screen expected", () -> current() instanceof Canvas);
        // A cached server menu replaces the home screen, and its item 2 is Start.
        if (current().getClass().getName().equals("MenuCanvas")) {
            key(SOFT_LEFT);
            key('2');
        } else {
            key(FIRE);
        }
        waitFor("the game expected", () -> {
            // Confirms any number of start-ad forms with OK until the game canvas shows.
            if (describe(current()).contains("[OK]")) {
                ok();
                Thread.sleep(100);
            }
            return current().getClass().getName().equals("PuzzleCanvas");
        });
    }

    /** In the game: NO to the sound question, then EXIT in the menu. */
    static void exitGame() throws Exception {
        // LEFT is NO. Four DOWN steps from PLAY, at cursor 0, reach EXIT at 4.
        key(LEFT);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        // Gives null when no MIDlet is running, as between starts; describe() then prints
        // "nothing".
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : display();
        return display == null ? null : display.getCurrent();
    }

    static boolean destroyed() {
        // After destroyApp the emulator's Launcher is the current MIDlet.
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** Waits until the condition holds, or fails with the message. */
    static void waitFor(String message, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runtime exceptions, such as a null screen or a missing field, count as "not yet"
            // rather than failing.
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not yet
            }
            Thread.sleep(20);
        }
        fail(message + "; on screen: " + describe(current()));
    }

    static void waitForScreen(final String className) throws Exception {
        waitFor(className + " expected", () -> current().getClass().getName().equals(className));
    }

    /** Waits for the form to show the text and have OK. */
    static void waitForText(final String text) throws Exception {
        waitFor("\"" + text + "\" expected", () -> describe(current()).contains(text) && describe(current()).contains("[OK]"));
    }

    /** Presses and releases a key, then gives the game time to read it. */
    static void key(int code) throws Exception {
        // The game takes keys only once inputCooldown is 0, so the press waits for it.
        if (current().getClass().getName().equals("PuzzleCanvas")) {
            waitFor("the game to take keys", () -> (Integer) game("inputCooldown") == 0);
        }
        display().keyPressed(code);
        // The key is held 40 ms, and then the game loop gets 300 ms to react.
        Thread.sleep(40);
        display().keyReleased(code);
        Thread.sleep(300);
    }

    /** Presses OK on the form on screen. */
    static void ok() throws Exception {
        command("OK");
    }

    static void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        fail(label + " not on " + describe(d));
    }

    /** Activates the item of the form whose text is given (a link or a button). */
    static void click(String text) throws Exception {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem && text.equals(((StringItem) item).getText())) {
                // Item keeps its default command and listener in private fields. Calling the
                // listener acts as selecting the item.
                Command c = (Command) read(Item.class, item, "defaultCommand");
                ((javax.microedition.lcdui.ItemCommandListener) read(Item.class, item, "commandListener"))
                        .commandAction(c, item);
                return;
            }
        }
        fail(text + " not on " + describe(form));
    }

    /** The title, texts and commands of a screen. */
    static String describe(Displayable d) {
        if (d == null) {
            return "nothing";
        }
        StringBuilder sb = new StringBuilder(d.getClass().getName()).append(' ').append(d.getTitle());
        if (d.getTicker() != null) {
            sb.append(" ticker:").append(d.getTicker().getString());
        }
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                sb.append(" | ").append(item.getLabel() == null ? "" : item.getLabel() + ":");
                sb.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getClass().getSimpleName());
            }
        }
        // A failure to read the commands is appended instead of thrown, since describe() builds
        // fail messages.
        try {
            for (Object c : commands(d)) {
                sb.append(" [").append(((Command) c).getLabel()).append(']');
            }
        } catch (Exception e) {
            sb.append(e);
        }
        return sb.toString();
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // Displayable has no public getCommands, so it is called by reflection.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /** The texts the canvas on screen draws (paints it on a recording Graphics). */
    static String drawnText() throws Exception {
        final StringBuilder sb = new StringBuilder();
        // Only drawString records, each text followed by '|'. Other calls draw nothing, and the
        // clip reports as zero-sized.
        Graphics g = new Graphics() {
            public void drawString(String str, int x, int y, int anchor) { sb.append(str).append('|'); }
            public Font getFont() { return Font.getDefaultFont(); }
            public void setFont(Font font) { }
            public void setColor(int rgb) { }
            public void setClip(int x, int y, int w, int h) { }
            public void translate(int x, int y) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
            public void drawImage(Image img, int x, int y, int anchor) { }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 0; }
            public int getClipHeight() { return 0; }
        };
        paint(g);
        return sb.toString();
    }

    /** Paints the canvas on screen on the Graphics. */
    private static void paint(Graphics g) throws Exception {
        // Canvas.paint is protected, so it is invoked by reflection.
        java.lang.reflect.Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(current(), g);
    }

    /** What the canvas on screen shows (paints it into an image). */
    static Image screen() throws Exception {
        Canvas canvas = (Canvas) current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        paint(image.getGraphics());
        return image;
    }

    /** Reads a field by reflection (the game's state, where the screen gives no other handle). */
    static Object read(Class<?> type, Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A field of the running game's PuzzleCanvas (static or not). */
    static Object game(String name) throws Exception {
        // The field is looked up on the class of the screen now shown, so the game canvas must be
        // current.
        Object canvas = current();
        return read(canvas.getClass(), canvas, name);
    }

    static RecordStore store(String name) throws Exception {
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
        // true creates the store if it does not exist yet.
        return RecordStore.openRecordStore(name, true);
    }

    static String record(String store, int id) throws Exception {
        RecordStore rs = store(store);
        try {
            byte[] b = rs.getRecord(id);
            // A record stored with no data comes back null, and it reads as the empty string.
            return b == null ? "" : new String(b);
        } finally {
            // Each open is paired with a close, even when getRecord throws.
            rs.closeRecordStore();
        }
    }
}
