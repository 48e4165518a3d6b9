// Stand-in for the wallet API (api.wallet.example), not the real one: a small server on 127.0.0.1
// that answers getOrder, initQidPaypwd and pay for the orders made here. As a billing stand-in
// it answers every payment "unpaid" unless the caller's own setPaid marks the order paid.
package stub.wallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletServer {

    final HttpServer server;
    /** token -> secKey */
    final Map<String, String> secKeys = new ConcurrentHashMap<>();
    /** token -> its latest order (string fields) */
    final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** tokens whose pay password is set */
    final Set<String> paypwdSet = ConcurrentHashMap.newKeySet();
    /** ids of paid orders */
    final Set<String> paid = ConcurrentHashMap.newKeySet();
    int nextId = 1000;
    /** When set, each request and reply is printed (the README's start sets it). */
    public boolean verbose;

    /** Starts on 127.0.0.1 with an ephemeral port. */
    public WalletServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/securePay/", this::handle);
        server.start();
    }

    /** The value for PayRequester.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes an order of `coins` Q coins for `token` (signed with secKey, 32 chars); returns its id. */
    public synchronized String addOrder(String token, String secKey, String product, int coins) {
        Map<String, String> order = new TreeMap<>();
        order.put("order_id", "Q" + nextId++);
        order.put("token", token);
        order.put("product", product);
        order.put("coins", String.valueOf(coins));
        secKeys.put(token, secKey);
        orders.put(token, order);
        return order.get("order_id");
    }

    /** Billing: marks the order paid. */
    public void setPaid(String orderId) {
        paid.add(orderId);
    }

    public void stop() {
        server.stop(0);
    }

    /** MD5 of the sorted key=value pairs (without sign) joined by & plus the secKey. */
    static String sign(Map<String, String> params, String secKey) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign")) b.append(b.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((b + secKey).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    void handle(HttpExchange ex) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> p = new TreeMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            String token = p.get("token"), key = secKeys.get(token), path = ex.getRequestURI().getPath();
            Map<String, String> order = token == null ? null : orders.get(token);
            reply.put("code", 1);
            if (order == null) {
                reply.put("msg", "没有订单");
            } else if (!sign(p, key).equals(p.get("sign"))) {
                reply.put("msg", "签名错误");
            } else if (path.endsWith("/getOrder")) {
                reply.put("code", 0).put("order", new JSONObject(order).put("sign", sign(order, key))).put("pay_types", new JSONArray()
                        .put(new JSONObject().put("code", "MOBILE_QCOIN").put("name", "Q币支付").put("url", "https://api.wallet.example/recharge"))
                        .put(new JSONObject().put("code", "MOBILE_BANKCARD").put("name", "银行卡支付").put("url", "")));
            } else if (path.endsWith("/initQidPaypwd")) {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(key.substring(16).getBytes(StandardCharsets.UTF_8)));
                String pwd = new String(c.doFinal(HexFormat.of().parseHex(p.get("paypwd"))), StandardCharsets.UTF_8);
                if (pwd.matches("demo_salt\\d{6}")) {
                    paypwdSet.add(token);
                    reply.put("code", 0);
                } else {
                    reply.put("msg", "支付密码须为6位数字");
                }
            } else if (path.endsWith("/pay")) {
                if (!paypwdSet.contains(token)) {
                    reply.put("code", 2).put("msg", "请先设置支付密码");
                } else if (!order.get("coins").equals(p.get("coins"))) {
                    reply.put("msg", "Q币数量与订单金额不符");
                } else if (!paid.contains(order.get("order_id"))) {
                    reply.put("code", 3).put("msg", "订单未支付");
                } else {
                    reply.put("code", 0).put("order_id", order.get("order_id"));
                }
            }
        } catch (Exception e) {
            reply = new JSONObject(Map.of("code", 1, "msg", "请求无效"));
        }
        if (verbose) System.out.println("wallet stand-in: " + ex.getRequestURI().getPath() + " -> " + reply);
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
