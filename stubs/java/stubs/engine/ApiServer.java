// Stand-in for the service's web endpoint (the app's direct HTTP requests); see the class comment.
package stubs.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the service's web endpoint (the app's direct HTTP requests: webapi.php
 * op=crashlogs and op=aktoken, the payment pages, referral links). Runs on 127.0.0.1 on a free
 * port; the engine's login reply names it as apiserver/payurl. Every request is recorded in
 * Engine.uploads. Payments always answer unpaid.
 */
public class ApiServer implements HttpHandler {

    private static ApiServer instance;
    private HttpServer server;

    public static synchronized ApiServer get() {
        if (instance == null) {
            instance = new ApiServer();
            instance.start();
        }
        return instance;
    }

    private void start() {
        // Started from a daemon thread, so the server's own thread is a daemon too.
        java.lang.Thread t = new java.lang.Thread(new Runnable() {
            public void run() {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    server.createContext("/", ApiServer.this);
                    server.start();
                } catch (Exception e) {
                    server = null;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException ignored) {
        }
    }

    public int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    @Override
    public void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("path", path);
            fields.put("method", ex.getRequestMethod());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            parseQuery(ex.getRequestURI().getRawQuery(), fields);
            if (type != null && type.startsWith("multipart/form-data"))
                parseMultipart(body, type, fields);
            else
                parseQuery(new String(body, StandardCharsets.UTF_8), fields);
            synchronized (Engine.class) {
                Engine.get().uploads.add(fields);
            }
            if (path.startsWith("/payment/"))
                send(ex, 200, "text/html", "<html><body><script>Android.paymentResults(0,'Payment declined',"
                        + "'Payments are not taken here.');</script>Payment declined</body></html>");
            else if (path.startsWith("/webapi2/"))
                send(ex, 200, "application/json", api(fields));
            else if (path.startsWith("/help"))
                send(ex, 200, "text/html", "<html><body><h3>Help</h3>Open a support ticket under Help &gt; Support."
                        + "</body></html>");
            else if (path.startsWith("/r/"))
                send(ex, 200, "text/plain", "Invitation " + path.substring(3));
            else
                send(ex, 404, "text/plain", "Not found");
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
    }

    private String api(Map<String, String> f) {
        synchronized (Engine.class) {
            Engine e = Engine.get();
            String op = f.containsKey("op") ? f.get("op") : "";
            if (op.equals("crashlogs"))
                return e.json(e.ok(op));
            if (op.equals("aktoken")) {
                Engine.Account a = e.byCookie(f.get("cookie"));
                String token = f.get("token");
                if (a == null)
                    return e.json(e.reply(op, Engine.AUTHFAIL, "BADCOOKIE", "Session expired"));
                if (Engine.isEmpty(token))
                    return e.json(e.reply(op, Engine.FAIL, "BADTOKEN", "No token"));
                // A verified phone login token carries the number it verified; any other is refused.
                String digits = token.replaceAll("[^0-9]", "");
                if (digits.length() < 6 || digits.length() > 15 || !token.matches("\\+?[0-9 ]+"))
                    return e.json(e.reply(op, Engine.FAIL, "BADTOKEN", "Invalid token"));
                e.setPhone(a, digits);
                Map<String, Object> m = e.ok(op);
                m.put("phone", a.phone);
                return e.json(m);
            }
            return e.json(e.reply(op, Engine.FAIL, "BADOP", "Unknown op"));
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseQuery(String q, Map<String, String> into) throws java.io.UnsupportedEncodingException {
        if (q == null || q.length() == 0)
            return;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text fields by name; a file part by its field name, with "<name>.filename" beside it. */
    static void parseMultipart(byte[] body, String type, Map<String, String> into) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find())
            return;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            Matcher n = name.matcher(head);
            if (!n.find())
                continue;
            Matcher fn = file.matcher(head);
            if (fn.find()) {
                into.put(n.group(1) + ".filename", fn.group(1));
                into.put(n.group(1), value);
            } else {
                into.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, String text) throws java.io.IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }
}
