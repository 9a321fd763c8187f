import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Lubaja extends MIDlet implements CommandListener {
    private Display display;
    private PuzzleCanvas canvas;

    public Lubaja() {

    }
    /** Clears the reference to the display, so that the next call to
      * startApp() sets up the game again.
      */
    public final void clearDisplay() {
        display = null;
    }

    public void commandAction(Command command, Displayable disp) {} 

    public void startApp() {
        try {
            // Builds the game only once; clearDisplay or a failed start allows it to be built
            // again.
            if (display == null) {
                display  = Display.getDisplay(this);
                canvas = new PuzzleCanvas(this);
                canvas.setFullScreenMode(true);
                canvas.layout();
                canvas.start();
                display.setCurrent(canvas);
            }
        }
        catch(Exception e) {
            System.out.println(e);
            display = null; // the next start sets the game up again
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) { shutdown(); }
    
    /** Stops and releases the canvas, then hands the midlet to
      * {@code WRAPPER} for the exit flow.
      */
    public final void shutdown() {
        try {
            if (canvas != null) {
                canvas.stop();
                canvas = null;
            }
            System.gc();
            WRAPPER.verifyAndStart(this);
        } catch (Exception e) {}
    }
}
