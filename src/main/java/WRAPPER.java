import javax.microedition.midlet.MIDlet;

public class WRAPPER extends Lubaja {

    /**
     * Static and shared, and while set startApp does not start the game.
     */
    private static boolean checking;
    private boolean started;

    /** Passes a {@code WRAPPER} midlet to the controller's exit flow;
     * any other midlet is destroyed at once.
     */
 public static void verifyAndStart(MIDlet app) {
    	
        if (app instanceof WRAPPER) {
            checking = true;
            AppController controller = new AppController(app);
            controller.setAppId("YOUR_APP_ID");
            controller.setWrapper((WRAPPER) app);
            controller.startExitFlow();
        }
        else {
            app.notifyDestroyed();
        }
    }

    /** Unsets the checking flag and destroys the midlet. */
    public final void quit() {
        checking = false;
        notifyDestroyed();
    }

    /** Unsets the checking flag, clears the display and starts the
      * application again.
      */
 public final void restart() {

     // Cleared first so that the startApp call below starts the game, and clearDisplay makes it
     // build a new canvas.
     checking = false;
     try {
    	 clearDisplay();
     } catch (Exception e) {
    	 throw new Error(e.toString());
     }
     try {
         startApp();
     } catch (Exception e) {
    	 throw new Error(e.getMessage());
     }
 }

 /** On the first start hands control to the controller's launch flow;<br>
   * later starts run the game unless a check is still in progress.<br>
   */
 public void startApp() {
     // The first start runs the launch flow. A start while a check is running, such as a resume,
     // returns without starting the game.
     if (!started || checking) {
     	
         if (!started) {
         	checking = true;
       	 	started = true;
             AppController controller = new AppController(this);
             controller.setAppId("YOUR_APP_ID");
             controller.setWrapper(this);
             controller.startLaunchFlow();
         }
         return;
     }
     try {
     	super.startApp();
     }
     catch(Exception e) {
    	 
     }
 }
}
