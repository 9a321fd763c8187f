import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * This class is a command listener for a "click".
 */
public final class UrlCommandListener implements ItemCommandListener {
    /**
     * The URL data.
     */
    private final String data;

    /**
     * The application that will handle the click.
     */
    private final AppController app;

    /**
     * The URL to be loaded.
     */
    private final String url;

    /**
     * Creates a new instance of this class.
     * 
     * @param app
     *            The application that will handle the click.
     * @param url
     *            The URL of the clickable item.
     * @param data
     *            the URL data.
     */
    public UrlCommandListener(AppController app, String url, String data) {
        // One listener belongs to one link. The command and item passed in are ignored, and every
        // activation opens the same URL with the same data.
        this.app = app;
        this.url = url;
        this.data = data;
    }

    /**
     * This method is called when the user activates the item.
     * 
     * @param c
     *            the command object.
     * @param i
     *            the item object.
     */
    public final void commandAction(Command c, Item i) {
        // Call the method.
        app.openWithData(url, data);
    }
}
