/*
 * Sends a JSON POST to a path under BASE and returns the reply as a JSONObject with the HTTP
 * status added under _code. Each call builds the body from the params map and writes it as UTF-8.
 * It then reads the normal or error stream depending on the status, and disconnects in finally.
 * Null comes only from exceptions outside the body parse, such as no connection or a read failure.
 * An empty or non-JSON body becomes an object holding just _code.
 */
package ru.nortalor.ryadom.roditel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class Api {

    /**
     * Overridable through the ryadom.api system property; paths are appended by plain
     * concatenation, so the value needs its trailing slash.
     */
    public static final String BASE = System.getProperty("ryadom.api", "https://ryadom.example/ryadom/api/");

    /** Возвращает JSON-ответ сервера (с полем _code = HTTP-код) или null при сетевой ошибке. */
    public static JSONObject post(String path, Map<String, Object> params) {
        // Read timeout of 20 seconds; the connect timeout is fixed at 15 seconds in both forms.
        return post(path, params, 20000);
    }

    public static JSONObject post(String path, Map<String, Object> params, int readTimeoutMs) {
        HttpURLConnection con = null;
        try {
            JSONObject body = new JSONObject();
            if (params != null) for (Map.Entry<String, Object> e : params.entrySet()) body.put(e.getKey(), e.getValue());

            URL url = new URL(BASE + path);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(readTimeoutMs);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream os = con.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            int code = con.getResponseCode();
            // 2xx replies are read from the input stream, others from the error stream, which can
            // be null; readAll turns that into an empty string.
            String text = readAll(code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream());
            JSONObject resp;
            try { resp = (text == null || text.isEmpty()) ? new JSONObject() : new JSONObject(text); }
            catch (Exception e) { resp = new JSONObject(); }
            try { resp.put("_code", code); } catch (Exception ignored) {}
            return resp;
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Collects the whole stream in 4 KB chunks and decodes UTF-8 only at the end, so a character
     * split across chunks still decodes correctly.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096]; int n;
        while ((n = in.read(tmp)) != -1) bo.write(tmp, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }
}
