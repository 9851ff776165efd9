package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game server that the SDK's pages talk to, on 127.0.0.1 (a free port); the
 * `server` key of pnsdk/config.json points the pages at it. JSON in, JSON out, all POST:
 * /login {provider, token} → {jwt, aa-status}: one account per provider and token, its JWT (HS256)
 * carrying uid, provider, identifier, guest (1 for the provider guest), iat, exp; aa-status
 * "restricted" for the tokens that the host puts in {@link #restricted}, else none; /order {productid, srvid, nonce, provider} → {orderid},
 * and for provider weixin or alipay the order as that app takes it, info (unsigned);
 * /verify {orderid, productid, receipt} → {transactionid} when the order exists and the receipt's
 * productId is the order's product, else 400 (receipt: the purchase JSON, or native code's
 * {INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE}); /products {productIdentifiers} → {products:
 * [{productid, amount}], locale}: the shop's price list, which the host fills in {@link #prices};
 * /track_account, /track_transaction and /report {...} → {}: what the tracking pages and the bug
 * report page send, kept in {@link #tracked} with its path. Every answer carries
 * Access-Control-Allow-Origin: *, since the pages load from file:///android_asset.
 */
public class GameServer {
    private final HttpServer server;
    private final byte[] secret = ("game-" + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    public final List<JSONObject> tracked = new CopyOnWriteArrayList<>();
    /** The shop's prices: product id → amount, in the currency of {@link #priceLocale}. */
    public final Map<String, String> prices = new ConcurrentHashMap<>();
    public volatile String priceLocale = "en_US";
    /** The tokens of the accounts that anti-addiction restricts. */
    public final Set<String> restricted = ConcurrentHashMap.newKeySet();

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (exchange.getRequestURI().getPath()) {
                case "/login":
                    answer.put("jwt", login(in.getString("provider"), in.getString("token")));
                    if (restricted.contains(in.getString("token"))) answer.put("aa-status", "restricted");
                    break;
                case "/order":
                    String orderId = "order-" + (orders.size() + 1);
                    orders.put(orderId, in);
                    answer.put("orderid", orderId);
                    String price = prices.getOrDefault(in.getString("productid"), "0");
                    if ("weixin".equals(in.optString("provider"))) {
                        answer.put("info", new JSONObject().put("prepayid", orderId).put("noncestr", in.optString("nonce"))
                                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).toString());
                    } else if ("alipay".equals(in.optString("provider"))) {
                        String biz = new JSONObject().put("out_trade_no", orderId).put("total_amount", price).toString();
                        answer.put("info", URLEncoder.encode("out_trade_no=" + orderId + "&biz_content=" + biz, StandardCharsets.UTF_8));
                    }
                    break;
                case "/verify":
                    JSONObject order = orders.get(in.getString("orderid"));
                    JSONObject receipt = new JSONObject(in.getString("receipt"));
                    if (receipt.has("INAPP_PURCHASE_DATA")) receipt = new JSONObject(receipt.getString("INAPP_PURCHASE_DATA"));
                    if (order == null || !order.getString("productid").equals(receipt.optString("productId"))) {
                        status = 400;
                        answer.put("error", "receipt does not match the order");
                    } else {
                        answer.put("transactionid", receipt.optString("orderId", in.getString("orderid")));
                    }
                    break;
                case "/track_account":
                case "/track_transaction":
                case "/report":
                    tracked.add(in.put("path", exchange.getRequestURI().getPath()));
                    break;
                case "/products":
                    JSONArray list = new JSONArray();
                    JSONArray ids = in.getJSONArray("productIdentifiers");
                    for (int i = 0; i < ids.length(); i++) {
                        if (prices.containsKey(ids.getString(i))) {
                            list.put(new JSONObject().put("productid", ids.getString(i)).put("amount", prices.get(ids.getString(i))));
                        }
                    }
                    answer.put("products", list).put("locale", priceLocale);
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String login(String provider, String token) throws Exception {
        if (token.isEmpty()) throw new IllegalArgumentException("no token");
        String uid = accounts.computeIfAbsent(provider + ":" + token, k -> String.valueOf(100000 + accounts.size()));
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("uid", uid).put("provider", provider).put("identifier", token)
                .put("guest", "guest".equals(provider) ? 1 : 0).put("iat", String.valueOf(now)).put("exp", String.valueOf(now + 86400));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }
}
