/**
 * This class represents a background task that does its work in a separate
 * thread and invokes notifications on an ActionListener.
 */
class BackgroundTask implements Runnable {
    /**
     * The ActionListener to callback when certain events occur.
     */
    private ActionListener listener;

    /**
     * The application controller of this application.
     */
    protected final AppController app;

    /**
     * Creates a new instance of this class.
     * 
     * @param app
     *            the application controller of this application.
     */
    public BackgroundTask(AppController app) {
        this.app = app;
    }

    /**
     * This method is executed in a separate thread and should not be called
     * directly.
     */
    public final void run() {
        // Any exception from onEnter, doWork or onAccept goes to onError, so onAccept runs only
        // when doWork returns normally. An exception thrown by onEnter skips doWork entirely.
        try {
            // Callback the action listener.
            if (listener != null) {
                listener.onEnter();
            }

            doWork();

            // Callback the action listener.
            if (listener != null) {
                listener.onAccept();
            }
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError(ex);
            }
        }
    }

    /**
     * Subclasses override this with the real work; returning without throwing leads to onAccept.
     */
    protected void doWork() throws Exception {
        // Nothing to do here.
    }
    
    /**
     * Sets the action listener for this object.
     * 
     * @param listener
     *            the ActionListener to be notified when certain actions occur.
     */
    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }
}
