/*
 * Sends one form-encoded POST at a time to a fixed server on a background thread and exposes the
 * parsed reply through shared static fields. sendRequest checks the configured ids and password,
 * builds the request body and sets state to 2. The polling loop in run picks that up, posts the
 * body and reads the reply into resultCode and responseText. It then sets state to 1, or to 0 when
 * the connection fails, or to 3 once more than 9 seconds pass without activity. All of this state
 * is static, so every instance shares one thread and one request.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest implements Runnable {

    /**
     * The worker thread writes these and other threads read them; volatile makes each new value
     * visible to those threads.
     */
    public static volatile String responseText = "";
    public static volatile int resultCode = 0;

    private static String serverUrl = "http://api.gameserver.example/api.php";

    private static int gameId = -99;
    private static int subGameId = -99;
    private static int channelId = -99;
    private static String password = "";

    private static String dumpData = "";

    private static Thread thread = null;

    private static HttpConnection conn = null;
    private static DataInputStream istream = null;
    private static DataOutputStream ostream = null;

    private static volatile boolean connecting = false;

    private static String requestData;
    private static String response;

    private static boolean running = false;

    private static volatile long lastActivityTime = 0;

    /**
     * 2 marks a request that is waiting or in progress, 1 a reply received, 0 idle or failed, and
     * 3 timed out.
     */
    public static volatile int state = 0;

    private static String rxVersion = "22";

    public ServerRequest() {

        thread = null;
        running = false;
    }

    public static void closeConnections() {
        
        // This can run on the watchdog timer thread while run is blocked reading; closing the
        // connection makes that read fail, and clearing connecting ends the request.
        try {
            state = 0;
            if (conn != null) {
                conn.close();
            }
            conn = null;
        } catch (IOException ex) {
        }
        try {
            if (istream != null) {
                istream.close();
            }
            istream = null;
        } catch (IOException ex) {
        }
        try {
            if (ostream != null) {
                ostream.close();
            }
            ostream = null;
        } catch (IOException ex) {
        }
        connecting = false;
    }

    public static void resetGameId() {
        

        gameId = 82;
    }

    public static void setSubGameId(int id) {

        subGameId = id;
    }

    public static void resetChannelId() {

        channelId = 15;
    }

    public static void setPassword(String pword) {
        
        password = pword;
    }

    public static void setDumpData(String data) {        

        dumpData = data;
    }

    public final boolean sendRequest(String sData, String sRequest, int sender) {
        // A request that is already pending is refused without changing resultCode.
        if (state == 2) {
            return false;
        }
        // The checks run in this order, so only the first missing setting is reported: 101 for no
        // channel id, 102 for an empty password, 100 for no game id.
        if (channelId == -99) {
            resultCode = 101;
            return false;
        }
        if (password == "") {
            resultCode = 102;
            return false;
        }
        if (gameId == -99) {
            resultCode = 100;
            return false;
        }
        // For example, sData "a=1" with game id 82 and channel id 15 gives
        // "a=1&gid=82&cid=15&cpw=...", followed by the optional sgd, then rxv, the optional dump
        // and req.
        requestData = sData;

        requestData += "&gid=" + gameId;
        requestData += "&cid=" + channelId;
        requestData += "&" + encode("cpw", password);

        // A negative sub-game id, including the -99 default, leaves sgd out.
        if (subGameId >= 0) {
            requestData += "&sgd=" + subGameId;
        }

        requestData += "&rxv=" + rxVersion;

        if (dumpData != "") {
            requestData += "&" + encode("dump", dumpData);
        }
        requestData += "&req=" + sRequest;

        // The worker thread is started only once; its polling loop picks up later requests within
        // about 100 ms.
        if (thread == null) {
            thread = new Thread(this);
            state = 0;
            thread.start();
        }
        resultCode = 0;
        state = 2;
        lastActivityTime = System.currentTimeMillis();

        return true;
    }

    /** Form-encodes a name and value for the request's body. */
    static String encode(String name, String value) {
        StringBuffer sb = new StringBuffer();
        AppController.appendParam(sb, name, value);
        return sb.toString();
    }

    public static void stopRunning() {
        
        running = false;
    }

    public final void run() {

        running = true;

        while (running) {
            boolean start = false;

            // Only state 2 starts a request; in any other state the loop just sleeps 100 ms and
            // polls again.
            switch (state) {
                case 2:
                    start = true;
                    break;
            }
            if (start) {
                StringBuffer b = new StringBuffer();
                response = "";
                connecting = true;
                resultCode = 0;
                Timer watchdog = new Timer(); // closes a stalled connection, which ends its blocked read
                watchdog.schedule(new TimerTask() {
                    public void run() {
                        // This check runs every second after a 1-second delay; more than 9000 ms
                        // without a write or a byte read closes the connection.
                        if (connecting && (System.currentTimeMillis() - lastActivityTime) > 9000) {
                            closeConnections();
                        }
                    }
                }, 1000, 1000);
                // The finally block clears connecting, so the body runs once per request.
                while (connecting) {
                    try {
                        conn = (HttpConnection) Connector.open(serverUrl);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        ostream = conn.openDataOutputStream();
                        byte[] rData = requestData.getBytes();
                        ostream.write(rData);
                        ostream.close();
                        lastActivityTime = System.currentTimeMillis();

                        istream = new DataInputStream(conn.openInputStream());

                        int chr;
                        while ((chr = istream.read()) != -1) {
                            b.append((char) chr);
                            // Each byte read moves the inactivity window forward, so a slow but
                            // steady reply isn't cut off.
                            lastActivityTime = System.currentTimeMillis();
                        }
                        response = b.toString();
                        // the response starts with a 3- or 4-digit result code, followed by the text
                        try {
                            if (response.length() > 0) {
                                // For example, "200 OK" has a space at index 3, giving 3 digits,
                                // text "OK" and code 200; "1001 done" gives 4 digits, text "done"
                                // and code 1001.
                                int digits = response.length() > 4 && response.charAt(3) != ' ' ? 4 : 3;
                                responseText = "";
                                if (response.length() > digits) {
                                    responseText = response.substring(digits + 1, response.length());
                                }
                                // A reply of exactly four characters is parsed whole, so "1001"
                                // gives 1001 and "200 " trims to 200; a one- or two-character
                                // reply fails the substring and gives -1.
                                if (response.length() == 4) {
                                    resultCode = Integer.parseInt(response.substring(0, 4).trim());
                                } else {
                                    resultCode = Integer.parseInt(response.substring(0, digits).trim());
                                }
                            } else {
                                // An empty reply gives 2, the same code as a failed connection.
                                resultCode = 2;
                            }
                        } catch (Exception e) {
                            resultCode = -1;
                        }
                        state = 1;
                    } catch (Exception ex) {
                        resultCode = 2;
                        state = 0;
                        connecting = false;
                    } finally {
                        try {
                            if (conn != null) {
                                conn.close();
                            }
                            conn = null;
                        } catch (IOException ex) {
                        }
                        try {
                            if (istream != null) {
                                istream.close();
                            }
                            istream = null;
                        } catch (IOException ex) {
                        }
                        try {
                            if (ostream != null) {
                                ostream.close();
                            }
                            ostream = null;
                        } catch (IOException ex) {
                        }
                        connecting = false;
                    }
                    // This also applies after a failed connection, turning its state 0 into 3 once
                    // the inactivity window has run out.
                    if ((System.currentTimeMillis() - lastActivityTime) > 9000) {
                        connecting = false;
                        state = 3;
                    }
                }
                watchdog.cancel();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ee) {
            }
        }

        // Clearing the reference lets the next sendRequest start a new worker after stopRunning
        // ends this loop.
        thread = null;
    }
}
