/*
 * STAND-IN, not part of the game: one small HTTP server that plays the two
 * servers Lubaja talks to and that can't be had here, the game's score server
 * (http://api.gameserver.example/api.php) and the hovr ad service
 * (http://ads.hovr.example/...). The phone reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so each request arrives
 * with its full URL. A plain ServerSocket keeps header names as written.
 *
 * Run: java stubs/StandInServer.java [PORT]   (default 8099)
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StandInServer implements Runnable {
    public static final String ADS = "http://ads.hovr.example";

    /** The password the score server takes. */
    public String password = "SERVER_PASSWORD";

    /** Every request as "METHOD URL BODY", in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** Each score board (sgd) with its rows "score;name". */
    public final Map<String, List<String[]>> boards = new HashMap<String, List<String[]>>();

    /** The menu response's headers (n=0); the ad service answers 503 while it is empty. */
    public final Map<String, String> options = new LinkedHashMap<String, String>();

    /** The menu part's headers; none: the menu response has no part. */
    public final Map<String, String> menu = new LinkedHashMap<String, String>();

    /** The ads n=1..k: each its headers, with "Content-Type" and "Body". */
    public final List<Map<String, String>> ads = new ArrayList<Map<String, String>>();

    /** The pages by URL. */
    public final Map<String, String> pages = new HashMap<String, String>();

    /** Whether the answers leave out their length (the body ends when the connection closes). */
    public boolean unsized;

    private final ServerSocket server;

    public StandInServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        options.put("Interval", "3600000");
        options.put("ConcurrentAds", "2");
        options.put("MaxReports", "5");
        options.put("ShowAdsImmediately", "true");
        menu.put("Title", "Lubaja Club");
        menu.put("Text0", "News");
        menu.put("Uri0", ADS + "/page/news");
        menu.put("Target0", "_self");
        menu.put("Type0", "8");
        menu.put("Priority0", "0");
        long tomorrow = System.currentTimeMillis() + 86400000L;
        addAd("application/vnd.hovr.binary+xhtml", "3", "t11,t12,t13", "st", tomorrow,
                "<html><body><p>Play more games!</p><p><a href=\"" + ADS + "/page/club\">Join the club</a></p></body></html>");
        addAd("image/png", "2", "t21,t22", "en", tomorrow, null);
        addAd("application/vnd.hovr.binary+xhtml", "5", "t31", "mx", tomorrow,
                "<html><body><p>See you soon</p></body></html>");
        pages.put(ADS + "/page/news", "<html><body><p>No news today.</p></body></html>");
        pages.put(ADS + "/page/club", "<html><body><p>Join the club</p><form action=\"" + ADS
                + "/join\" method=\"post\"><input name=\"name\" value=\"\"/><input type=\"submit\" value=\"Join\"/></form>"
                + "<form action=\"" + ADS + "/join\" method=\"get\"><input name=\"name\" value=\"Bo\"/><input type=\"submit\" value=\"Ask\"/></form></body></html>");
    }

    /** Adds an ad; a null body for an image ad is a PNG. */
    public Map<String, String> addAd(String type, String count, String ids, String placement, long expiry, String body) {
        Map<String, String> ad = new LinkedHashMap<String, String>();
        ad.put("Count", count);
        ad.put("TransactionIDs", ids);
        ad.put("GamePlacement", placement);
        ad.put("ExpiryDate", Long.toString(expiry));
        ad.put("Content-Type", type);
        ad.put("Body", body);
        ads.add(ad);
        return ad;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public StandInServer start() {
        Thread t = new Thread(this, "stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                handle(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // the next request
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        int length = 0;
        // Only Content-Length sets the body size, so a chunked request body is not read, unlike a
        // full HTTP/1.1 server, which decodes Transfer-Encoding: chunked.
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        for (int off = 0, n; off < length && (n = in.read(body, off, length - off)) > 0; off += n) {
        }
        String url = request[1], data = new String(body, "UTF-8");
        received.add(request[0] + " " + url + " " + data);
        int q = url.indexOf('?');
        Map<String, String> params = parse(q < 0 ? data : url.substring(q + 1) + "&" + data);
        String path = q < 0 ? url : url.substring(0, q);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] answer;
        synchronized (this) {
            if (path.startsWith("http://api.gameserver.example/")) {
                headers.put("Content-Type", "text/plain");
                answer = score(params).getBytes("UTF-8");
            } else if (path.equals(ADS + "/ads")) {
                answer = ad(params, headers);
            } else if (path.equals(ADS + "/join")) {
                String name = params.get("name");
                headers.put("Content-Type", "application/xhtml+xml");
                headers.put("Camp", name);
                headers.put("Scp", "club");
                headers.put("Ad", "t-join");
                answer = ("<html><body><p>Welcome to the club, " + name + "!</p></body></html>").getBytes("UTF-8");
            } else if (pages.containsKey(path)) {
                headers.put("Content-Type", "application/xhtml+xml");
                answer = pages.get(path).getBytes("UTF-8");
            } else {
                answer = null;
            }
        }
        String status = answer == null ? (options.isEmpty() ? "503 Service Unavailable" : "404 Not Found") : "200 OK";
        if (answer == null) {
            answer = status.getBytes("UTF-8");
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (!unsized) {
            head.append("Content-Length: ").append(answer.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(answer);
        out.flush();
    }

    /** The score server: a result code, a space, the text. */
    private String score(Map<String, String> p) {
        if (!password.equals(p.get("cpw"))) {
            return "102 wrong password";
        }
        List<String[]> board = boards.get(p.get("sgd"));
        if (board == null) {
            boards.put(p.get("sgd"), board = new ArrayList<String[]>());
        }
        if ("scoreadd".equals(p.get("req"))) {
            int score = Integer.parseInt(p.get("score"));
            int at = 0;
            while (at < board.size() && Integer.parseInt(board.get(at)[0]) >= score) {
                at++;
            }
            board.add(at, new String[] { Integer.toString(score), p.get("pid") });
            return "000 score added";
        } else if ("scoreget".equals(p.get("req"))) {
            StringBuilder sb = new StringBuilder("000 ");
            for (int i = 0; i < board.size() && i < 5; i++) {
                sb.append(board.get(i)[0]).append(';').append(board.get(i)[1]).append(';');
            }
            return sb.toString();
        }
        return "104 unknown request";
    }

    /** The ad service: n=0 the menu and its options, n=1..k the ads, then 404. */
    private byte[] ad(Map<String, String> p, Map<String, String> headers) throws IOException {
        int n = Integer.parseInt(p.get("n"));
        if (options.isEmpty() || n > ads.size()) {
            return null;
        }
        if (n == 0) {
            headers.put("Content-Type", "application/vnd.hovr.menu+options");
            headers.putAll(options);
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            if (menu.isEmpty()) {
                return part.toByteArray();
            }
            DataOutputStream dos = new DataOutputStream(part);
            for (Map.Entry<String, String> h : menu.entrySet()) {
                dos.writeUTF(h.getKey());
                dos.writeUTF(h.getValue());
            }
            dos.writeUTF("");
            dos.writeUTF("image/png");
            byte[] image = png();
            dos.writeLong(image.length);
            dos.write(image);
            return part.toByteArray();
        }
        Map<String, String> ad = ads.get(n - 1);
        for (Map.Entry<String, String> h : ad.entrySet()) {
            if (!h.getKey().equals("Body")) {
                headers.put(h.getKey(), h.getValue());
            }
        }
        return ad.get("Body") == null ? png() : ad.get("Body").getBytes("UTF-8");
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("stand-in score server and ad service on 127.0.0.1:" + server.getPort());
        server.run();
    }
}
