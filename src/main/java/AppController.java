/*
 * Runs the ad layer on one form that is also its own command listener. startLaunchFlow shows a
 * home screen built from the cached menu stream, or the plain main menu; Start then fetches
 * numbered ads from the ad service in a background task, hands each to the ad cache, and commits
 * and runs the pending ads. showAds and the OK command step through ad ids one at a time, and
 * endFlow then restarts or quits the wrapper, depending on the launching flag that the last flow
 * set. Pages are fetched by request and turned by render into text, links, fields and buttons,
 * with beginAction and endAction framing background work.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The controller of the ad layer: its form shows ads, pages and errors. It
 * drives the launch flow (home screen, ads, then the game) and the exit flow
 * (exit ads, then quit).
 */
public final class AppController extends Form implements CommandListener {
    /**
     * The prefix of every cached ad.
     */
    static final byte[] cacheHeader = { 'H', 'V', 'R', '1' };

    /**
     * The address of the ad service.
     */
    private static final String ADS_URL = "http://ads.hovr.example/ads";

    /**
     * The OK command of the form.
     */
    final Command dismissCommand = new Command("OK", Command.OK, 1);

    /**
     * The default command of links and buttons.
     */
    private final Command selectCommand = new Command("Select", Command.ITEM, 1);

    private final MIDlet midlet;

    private final Display display;

    private final AdCache adCache;

    /**
     * Must be set before either flow ends, since startExitFlow and endFlow call it.
     */
    private WRAPPER wrapper;

    /**
     * Sent as the app parameter of every ad request and returned by getContext; while it is null,
     * appendParam writes just "app=".
     */
    private String appId;

    /**
     * The transaction id of the ad on screen.
     */
    private String transactionId;

    /**
     * The ads to be shown and the index of the next one.
     */
    private byte[] adIds;

    /**
     * showNextAd post-increments this, so after the last of three ads it is 3, and the next OK
     * ends the flow.
     */
    private int adIndex;

    /**
     * Whether this controller runs the launch flow (else the exit flow).
     */
    private boolean launching;

    public AppController(MIDlet midlet) {
        super(Strings.menuTitle);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        adCache = new AdCache(this);
        setCommandListener(this);
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final void setWrapper(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public final WRAPPER getWrapper() {
        return wrapper;
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    /**
     * Gets the context that each stored ad keeps: the application id.
     */
    public final String getContext() {
        return appId;
    }

    public final void setID(String id) {
        transactionId = id;
    }

    /**
     * Shows the home screen: the server's menu when one is cached, else the
     * plain main menu.
     */
    public final void startLaunchFlow() {
        // endFlow reads this flag, so the flow that started last decides between restart and quit.
        launching = true;
        // Both items are MenuCommands, so commandAction routes them to activate, which tells them
        // apart by primary text.
        MenuCommand[] items = { new MenuCommand("cmd:start", "Start", Command.SCREEN, 1),
                new MenuCommand("cmd:exit", "Exit", Command.EXIT, 2) };
        Displayable home = null;
        // A null stream means no menu is cached, and the plain main menu is used.
        DataInputStream in = AdCache.getTocStream();

        if (in != null) {
            try {
                Hashtable headers = new Hashtable();
                String key;

                // The cached menu is UTF header pairs ended by an empty key, then a UTF content
                // type, a long length and the body; the arguments below are evaluated left to
                // right, which keeps this read order.
                while ((key = in.readUTF()).length() > 0) {
                    headers.put(key, in.readUTF());
                }

                MenuCanvas menu = new MenuCanvas(this);
                menu.loadMenu(headers, in.readUTF(), in.readLong(), in);

                for (int i = 0; i < items.length; i++) {
                    menu.addCommand(items[i]);
                }

                menu.setCommandListener(this);
                home = menu;
            } catch (IOException ex) {
                // An unreadable menu: the plain home screen is shown.
            }
        }

        if (home == null) {
            home = new MainMenuCanvas(this, items);
        }

        display.setCurrent(home);
    }

    /**
     * Shows the exit ads; quits at once when there are none.
     */
    public final void startExitFlow() {
        // Cleared so that endFlow quits instead of restarting once the exit ads are seen.
        launching = false;

        // A false result from loadAds means there is nothing to show, so the wrapper quits at
        // once.
        if (!adCache.loadAds(this, false)) {
            getWrapper().quit();
        }
    }

    /**
     * Carries out a home screen item: start, exit or a page.
     */
    public final void activate(MenuCommand cmd) {
        String action = cmd.getPrimaryText();

        if ("cmd:start".equals(action)) {
            BackgroundTask task = new BackgroundTask(this) {
                protected void doWork() throws Exception {
                    // n numbers the requests, for example n=0, 1, 2, until an answer other than
                    // 200 ends the loop; an exception from a connection leaves doWork instead, and
                    // skips the commit below.
                    for (int n = 0;; n++) {
                        StringBuffer params = new StringBuffer();
                        appendParam(params, "app", appId);
                        appendParam(params, "n", Integer.toString(n));
                        HttpConnection conn = (HttpConnection) Connector.open(ADS_URL + "?" + params);

                        try {
                            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                                break;
                            }

                            Hashtable headers = new Hashtable();
                            String key;

                            // Header keys are read by index until the connection returns a null
                            // key.
                            for (int i = 0; (key = conn.getHeaderFieldKey(i)) != null; i++) {
                                headers.put(key, conn.getHeaderField(i));
                            }

                            // The connection is closed in the finally only after receiveAd has
                            // taken the body, so each ad gets its own connection.
                            adCache.receiveAd(headers, conn.getType(), conn.getLength(), conn
                                    .openInputStream());
                        } finally {
                            conn.close();
                        }
                    }

                    // The cache is committed only after the loop has ended normally.
                    adCache.commitCache();
                    adCache.runPendingAds();
                }
            };
            run(task, new ChainedAction(this, adCache));
        } else if ("cmd:exit".equals(action)) {
            startExitFlow();
        } else {
            // Any other action is taken as a page URL.
            load(action);
        }
    }

    /**
     * Shows the given ads one at a time, starting with the first.
     */
    public final void showAds(byte[] ids, boolean canStart) {
        adIds = ids;
        adIndex = 0;
        // ids must hold at least one id, because the first one is read at once.
        showNextAd();
    }

    private void showNextAd() {
        deleteAll();
        setTitle(Strings.menuTitle);
        // The store name is "AdCache" followed by the byte id in decimal, so id 2 reads the store
        // "AdCache2"; a null result leaves an empty form that still has OK.
        Object[] ad = adCache.fetchAd(this, "AdCache" + adIds[adIndex++]);

        if (ad != null) {
            try {
                // The text goes in first, so an image appears below the text.
                if (ad[0] != null) {
                    render((String) ad[0]);
                }

                if (ad[1] != null) {
                    byte[] image = (byte[]) ad[1];
                    append(Image.createImage(image, 0, image.length));
                }
            } catch (Exception ex) {
                // A rendering failure is shown on the form itself, and OK is still added below it.
                reportError(ex);
            }
        }

        // OK is the only way forward: commandAction either shows the next ad or ends the flow.
        addCommand(dismissCommand);
        display.setCurrent(this);
    }

    /**
     * Ends the flow: the game at launch, quit at exit.
     */
    private void endFlow() {
        // Cleared so that a later OK on a page or error form goes straight to endFlow.
        adIds = null;

        if (launching) {
            // At launch, the pending ads are run before the wrapper restarts.
            adCache.runPendingAds();
            getWrapper().restart();
        } else {
            getWrapper().quit();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c instanceof MenuCommand) {
            activate((MenuCommand) c);
        } else if (c == dismissCommand) {
            // Any OK is handled here, whether on an ad, a page or an error form; when no ad ids
            // are left, the flow ends.
            if ((adIds != null) && (adIndex < adIds.length)) {
                showNextAd();
            } else {
                endFlow();
            }
        }
    }

    /**
     * A refused permission ends the flow, as if every ad had been seen.
     */
    public final void onPermissionDenied() {
        endFlow();
    }

    public final void load(String url) {
        request(url, null);
    }

    public final void post(String url, String data) {
        request(url, data);
    }

    /**
     * Posts the data as "id" when it is set, else loads the URL.
     */
    public final void openWithData(String url, String data) {
        // The data is form-encoded under the name "id", so "a b" is posted as "id=a+b".
        if (data != null) {
            StringBuffer sb = new StringBuffer();
            appendParam(sb, "id", data);
            post(url, sb.toString());
        } else {
            load(url);
        }
    }

    /**
     * Loads a page in the background (a POST when data is given) and shows it.
     */
    private void request(final String url, final String data) {
        BackgroundTask task = new BackgroundTask(this) {
            protected void doWork() throws Exception {
                HttpConnection conn = (HttpConnection) Connector.open(url);

                try {
                    // The method and the content type are set before the output stream is opened,
                    // because an HTTP connection takes request settings only before it is
                    // connected.
                    if (data != null) {
                        conn.setRequestMethod(HttpConnection.POST);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.openOutputStream();
                        out.write(data.getBytes());
                        out.close();
                    }

                    // Any status other than 200 is thrown out of doWork, for example as "HTTP 404"
                    // followed by the URL.
                    if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
                    }

                    // read to the end: a page may come without its length
                    ByteBufferStream body = new ByteBufferStream(1024);
                    InputStream in = conn.openInputStream();
                    try {
                        byte[] chunk = new byte[1024];
                        // Reading stops when read returns 0 or -1.
                        for (int n; (n = in.read(chunk, 0, chunk.length)) > 0;) {
                            body.write(chunk, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    // These header values are stored before the page is drawn, and each one is
                    // null when its header is absent.
                    AdCache.storeTocStrings(conn.getHeaderField("Camp"), conn.getHeaderField("Scp"), conn
                            .getHeaderField("Ad"));
                    // The form is cleared only after a full download, so a failed request leaves
                    // the earlier content on screen.
                    deleteAll();
                    render(new String(body.getBuffer(), 0, body.getLength(), "UTF-8"));
                } finally {
                    conn.close();
                }
            }
        };
        run(task, new ChainedAction(this, new CommandBinding(this, dismissCommand)));
    }

    /**
     * The listener is set before the thread starts, so it is in place however fast the task ends.
     */
    private void run(BackgroundTask task, ActionListener listener) {
        task.setListener(listener);
        new Thread(task).start();
    }

    /**
     * Appends the XHTML text to the form: text, links, form fields and buttons.
     */
    private void render(String xhtml) throws Exception {
        // Two pieces of parser state steer the output: text inside an a element becomes a link to
        // its href, and the last form element stays current for later inputs, because a closing
        // form tag does not clear it. Inputs before any form are skipped, and text that is only
        // whitespace is dropped.
        KXmlParser parser = new KXmlParser();
        parser.setInput(new InputStreamReader(new ByteArrayInputStream(xhtml.getBytes("UTF-8")), "UTF-8"));
        String href = null;
        FormSubmitListener form = null;
        int type;

        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            String tag = parser.getName();

            if (type == XmlPullParser.START_TAG && "a".equals(tag)) {
                href = parser.getAttributeValue(null, "href");
            } else if (type == XmlPullParser.END_TAG && "a".equals(tag)) {
                href = null;
            } else if (type == XmlPullParser.START_TAG && "form".equals(tag)) {
                form = new FormSubmitListener(this, parser.getAttributeValue(null, "method"), parser
                        .getAttributeValue(null, "action"));
            } else if (type == XmlPullParser.START_TAG && "input".equals(tag) && (form != null)) {
                String name = parser.getAttributeValue(null, "name");
                String value = parser.getAttributeValue(null, "value");

                // A submit input becomes a button labelled with its value; any other input becomes
                // a text field, labelled and named by its name attribute and registered with the
                // current form.
                if ("submit".equals(parser.getAttributeValue(null, "type"))) {
                    appendAction(new StringItem(null, value, Item.BUTTON), form);
                } else {
                    NameValuePair field = new NameValuePair(name, name, value);
                    append(field);
                    form.addElement(field);
                }
            } else if (type == XmlPullParser.TEXT && (parser.getText().trim().length() > 0)) {
                String text = parser.getText().trim();

                if (href == null) {
                    append(text);
                } else {
                    // The link carries the transaction id of the ad on screen.
                    appendAction(new StringItem(null, text, Item.HYPERLINK), new UrlCommandListener(this,
                            href, transactionId));
                }
            }
        }
    }

    private void appendAction(Item item, ItemCommandListener listener) {
        item.setDefaultCommand(selectCommand);
        item.setItemCommandListener(listener);
        append(item);
    }

    /**
     * Removes OK and shows "Please wait." while a background task runs.
     */
    public final void beginAction() {
        // OK is removed while a task runs; reportError and showAds add it back.
        removeCommand(dismissCommand);
        setTicker(new Ticker("Please wait."));
        display.setCurrent(this);
    }

    public final void endAction() {
        setTicker(null);
    }

    /**
     * The exception text goes under whatever the form already holds.
     */
    public final void reportError(Exception e) {
        append(e.toString());
        addCommand(dismissCommand);
    }

    public final void showError(Exception e) {
        deleteAll();
        setTitle(Strings.errorTitle);
        append(Strings.errorMessage);
        reportError(e);
        display.setCurrent(this);
    }

    /**
     * Accepts null and ignores close failures, so callers can use it in a finally block.
     */
    public static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Gets a random number from 0 to n - 1 (CLDC has no nextInt(n)).
     */
    public static int nextInt(Random random, int n) {
        // Shifting right without sign clears the sign bit, so the result is 0 to n - 1. For
        // example, -7 becomes 2147483644, and 2147483644 % 10 is 4. n must be positive.
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Reads from the stream into b from off on, until b is full or the stream
     * ends.
     */
    public static void readFully(InputStream in, int off, byte[] b) throws IOException {
        int n;

        // Stops without an error when read returns 0 or -1, so b may be only partly filled.
        while ((off < b.length) && ((n = in.read(b, off, b.length - off)) > 0)) {
            off += n;
        }
    }

    public static boolean parseBoolean(String s, boolean def) {
        // Only exact lower-case "true" or "false" count; "TRUE" or null gives def.
        if ("true".equals(s)) {
            return true;
        } else if ("false".equals(s)) {
            return false;
        }

        return def;
    }

    public static int parseInt(String s, int def) {
        try {
            // Any failure, including null or "12a", gives def.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Appends a form-encoded name and value, with "&" between pairs.
     */
    public static void appendParam(StringBuffer sb, String name, String value) {
        // The "&" goes in only when the buffer already holds text, so the first pair has none.
        if (sb.length() > 0) {
            sb.append('&');
        }

        sb.append(name).append('=');

        // A null value leaves just "name=".
        if (value == null) {
            return;
        }

        try {
            byte[] bytes = value.getBytes("UTF-8");

            for (int i = 0; i < bytes.length; i++) {
                // The mask turns the signed byte into a value from 0 to 255.
                char c = (char) (bytes[i] & 0xff);

                if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
                        || (c == '-') || (c == '_') || (c == '.') || (c == '*')) {
                    sb.append(c);
                } else if (c == ' ') {
                    sb.append('+');
                } else {
                    // OR-ing with 0x100 always gives three hex digits, so dropping the first
                    // leaves two: byte 0x0A gives "10a", then "%0A", and "é" gives "%C3%A9".
                    sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
                }
            }
        } catch (IOException e) {
            // UTF-8 is always supported.
        }
    }
}
