/*
 * Checks each request by recomputing the hex HMAC-SHA256 and comparing it, ignoring case, with
 * X-Signature. A wrong method also gets 401, and any exception, such as a bad gzip body or bad
 * JSON, gets 400. Every non-200 answer adds one to rejected. events() scans the kept messages
 * while holding the list's lock.
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the FunnyDB ingest server, on 127.0.0.1 (a free port): POST /v1/collect with a gzip
 * JSON body {"messages":[...]}, signed as X-Signature = hex HMAC-SHA256(secret, "POST" +
 * "/v1/collect" + X-AccessKeyID + X-Nonce + X-Timestamp + gzip body). A request whose key id or
 * signature doesn't match is answered 401 and dropped; a good one is answered 200 and its messages
 * are kept, in arrival order.
 */
public class IngestServer {
    private final HttpServer server;
    private final String accessKeyId;
    private final String secret;
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
    public volatile int rejected;

    public IngestServer(String accessKeyId, String secret) throws IOException {
        this.accessKeyId = accessKeyId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/collect", this::collect);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String endPoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The kept messages whose data carries this "#event" name. */
    public List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (messages) {
            for (JSONObject m : messages) {
                if (name.equals(m.optJSONObject("data").optString("#event"))) found.add(m);
            }
        }
        return found;
    }

    private void collect(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Headers h = exchange.getRequestHeaders();
        int status = 200;
        try {
            String signed = "POST/v1/collect" + h.getFirst("X-AccessKeyID") + h.getFirst("X-Nonce") + h.getFirst("X-Timestamp");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(signed.getBytes(StandardCharsets.UTF_8));
            data.write(body);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toByteArray())) hex.append(String.format("%02x", b));
            if (!"POST".equals(exchange.getRequestMethod()) || !accessKeyId.equals(h.getFirst("X-AccessKeyID"))
                    || !hex.toString().equalsIgnoreCase(h.getFirst("X-Signature"))) {
                status = 401;
            } else {
                String json = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
                JSONArray list = new JSONObject(json).getJSONArray("messages");
                for (int i = 0; i < list.length(); i++) messages.add(list.getJSONObject(i));
            }
        } catch (Exception e) {
            status = 400;
        }
        if (status != 200) rejected++;
        byte[] answer = (status == 200 ? "{\"code\":0}" : "{\"code\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }
}
