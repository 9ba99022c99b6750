/*
 * Stand-in for the family server behind Api.BASE, written from the app's calls: family.php,
 * trevogi.php and versiya.php on loopback only. Its state is the family file (see README),
 * read afresh on each request. Not the real server.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SemyaServer {

    private final HttpServer http;
    private final File semya;
    // times in the family file below 10^9 count as seconds from this start
    private final long start = System.currentTimeMillis() / 1000;

    public SemyaServer(File semya, int port) throws IOException {
        this.semya = semya;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::otvet);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private long sek(long t) { return t < 1_000_000_000L ? start + t : t; }

    private static long teper() { return System.currentTimeMillis() / 1000; }

    private JSONObject chitat() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(semya.toPath()), StandardCharsets.UTF_8));
    }

    private void otvet(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject o;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.matches(".*/(family|trevogi|versiya)\\.php")) {
                // как веб-сервер: страница, а не JSON
                otpravit(ex, 404, "<h1>Not Found</h1>", "text/html");
                return;
            }
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject s = chitat();
            String oshibka = path.endsWith("/versiya.php") ? null : vhod(s, req);
            if (oshibka != null) {
                code = "not_parent".equals(oshibka) ? 403 : 401;
                o = new JSONObject().put("ok", false).put("error", oshibka);
            } else if (path.endsWith("/versiya.php")) {
                o = new JSONObject().put("ok", true).put("versiya", s.opt("versiya"));
            } else if (path.endsWith("/family.php")) {
                o = new JSONObject().put("ok", true).put("members", chleny(s)).put("alerts", trevogi(s, Long.MIN_VALUE));
            } else { // trevogi.php
                // держим запрос, пока не наступит тревога новее after или не выйдет wait
                long after = req.optLong("after", 0), srok = System.currentTimeMillis() + req.optInt("wait", 0) * 1000L;
                JSONArray a = trevogi(s, after);
                while (a.length() == 0 && System.currentTimeMillis() < srok) {
                    Thread.sleep(250);
                    s = chitat();
                    a = trevogi(s, after);
                }
                o = new JSONObject().put("ok", true).put("alerts", a).put("versiya", s.opt("versiya"));
            }
        } catch (Exception e) {
            code = 500;
            o = new JSONObject();
            try { o.put("ok", false).put("error", String.valueOf(e)); } catch (Exception ignored) {}
        }
        otpravit(ex, code, o.toString(), "application/json");
    }

    private static void otpravit(HttpExchange ex, int code, String text, String tip) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tip + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** null, когда device_id и token принадлежат родителю; иначе код ошибки. */
    private static String vhod(JSONObject s, JSONObject req) {
        String id = req.optString("device_id", ""), tok = req.optString("token", "");
        if (id.isEmpty() || tok.isEmpty()) return "no_token";
        JSONArray m = s.optJSONArray("members");
        for (int i = 0; m != null && i < m.length(); i++) {
            JSONObject x = m.optJSONObject(i);
            if (id.equals(x.optString("device_id")) && tok.equals(x.optString("token")))
                return "parent".equals(x.optString("role")) ? null : "not_parent";
        }
        return "bad_token";
    }

    private JSONArray chleny(JSONObject s) throws Exception {
        JSONArray out = new JSONArray(), m = s.optJSONArray("members");
        for (int i = 0; m != null && i < m.length(); i++) {
            JSONObject x = m.getJSONObject(i), y = new JSONObject();
            for (String k : new String[]{"id", "name", "role", "battery", "charging"}) y.put(k, x.opt(k));
            if (!x.isNull("point")) y.put("pos", new JSONObject().put("ago", teper() - sek(x.getLong("point"))));
            out.put(y);
        }
        return out;
    }

    /** Тревоги, чьё время наступило и новее after; ts — в секундах эпохи. */
    private JSONArray trevogi(JSONObject s, long after) throws Exception {
        JSONArray out = new JSONArray(), a = s.optJSONArray("alerts");
        for (int i = 0; a != null && i < a.length(); i++) {
            long ts = sek(a.getJSONObject(i).getLong("ts"));
            if (ts > after && ts <= teper()) out.put(new JSONObject(a.getJSONObject(i).toString()).put("ts", ts));
        }
        return out;
    }
}
