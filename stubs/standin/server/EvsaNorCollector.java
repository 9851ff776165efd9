package standin.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the EvsaNor collector server: a JDK HttpServer on 127.0.0.1 (a free port) that takes
 * the JSON records EvsaNorEvent POSTs to /identify, /event and /custom, answers 200, and keeps each
 * record, with the path it came to under "path", for the caller to read.
 */
public class EvsaNorCollector {
    private final HttpServer server;
    private final List<JSONObject> records = new ArrayList<>();

    public EvsaNorCollector() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = 400;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                if ("POST".equals(exchange.getRequestMethod())) {
                    JSONObject record = new JSONObject(body.toString(StandardCharsets.UTF_8));
                    record.put("path", exchange.getRequestURI().getPath());
                    synchronized (records) {
                        records.add(record);
                        records.notifyAll();
                    }
                    code = 200;
                }
            } catch (Exception e) {
                // not JSON: 400
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    /** The value for EvsaNor.setHost (the config key evsanor_host). */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<JSONObject> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /**
     * Waits up to timeoutMs for at least count records and returns those there are then.
     */
    public List<JSONObject> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (records) {
            for (long left = timeoutMs; records.size() < count && left > 0; left = end - System.currentTimeMillis()) {
                records.wait(left);
            }
            return new ArrayList<>(records);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
