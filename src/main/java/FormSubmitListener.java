import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * This class is a command listener for a form submit.
 */
public final class FormSubmitListener extends Vector implements ItemCommandListener {
    /**
     * The HTTP method to be used to submit the data in the Form request.
     */
    private final String method;

    /**
     * The application that will handle the form.
     */
    private final AppController app;

    /**
     * The URL to be called when the Form is submitted.
     */
    private final String url;

    /**
     * Creates a new instance of this class.
     * 
     * @param app
     *            The application that will handle the form.
     * @param method
     *            The HTTP method of the request.
     * @param url
     *            the URL to be called when the form is submitted.
     */
    public FormSubmitListener(AppController app, String method, String url) {
        this.app = app;
        this.method = method;
        this.url = url;
    }

    /**
     * This method is called when the user submits the form.
     * 
     * @param c
     *            the command object.
     * @param i
     *            the item object.
     */
    public final void commandAction(Command c, Item i) {
        // Collect all the data.
        StringBuffer sb = new StringBuffer();

        // The listener is itself the list of form fields. Only NameValuePair elements are encoded
        // and anything else is skipped.
        for (int idx = 0; idx < this.size(); idx++) {
            Object o = this.elementAt(idx);

            if (o instanceof NameValuePair) {
                NameValuePair nvp = (NameValuePair) o;
                AppController.appendParam(sb, nvp.getName(), nvp.getValue());
            }
        }

        // The screen is replaced by a wait message before the request starts.
        app.deleteAll();
        app.append("Please wait.");

        // The method is matched case-insensitively. A null or any other method is sent as GET with
        // the query after "?", even when there are no fields.
        if ((method != null) && method.toLowerCase().equals("post")) {
            // Call the method.
            app.post(url, sb.toString());
        } else {
            app.load(url + "?" + sb.toString());
        }
    }
}
