/*
 * Stand-in for the vendor's server that both programs call. It keeps its state in memory, loaded
 * from a seed data file (stubs/seed.json on the classpath, or the file given as the second
 * argument), and answers from that state in the {"errorCode", "message", "value"} form.
 * Start: java stubs.VendorServer [port] [seed file]   (the port defaults to 18801)
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

public class VendorServer {

    public static final int DEFAULT_PORT = 18801;

    private final ObjectMapper om = new ObjectMapper();

    private final JsonNode seed;

    /** device_id -> [station code, secret key] of its last bind */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();

    private HttpServer http;

    public VendorServer(InputStream seed) throws IOException {
        this.seed = om.readTree(seed);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        try (InputStream in = args.length > 1 ? new FileInputStream(args[1])
                : VendorServer.class.getResourceAsStream("/stubs/seed.json")) {
            new VendorServer(in).start(port);
        }
        System.out.println("server stand-in on http://127.0.0.1:" + port);
    }

    /** Starts on 127.0.0.1 at the port (0 takes a free one) and gives the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The station codes that devices are bound to now. */
    public List<String> boundStations() {
        List<String> codes = new ArrayList<>();
        devices.values().forEach(d -> codes.add(d[0]));
        return codes;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        ObjectNode reply;
        try {
            reply = answer(ex.getRequestURI().getPath(), body, ex);
        } catch (Exception e) {
            reply = result(500, "服务器错误：" + e.getMessage(), null);
        }
        byte[] out = om.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private ObjectNode answer(String path, String body, HttpExchange ex) throws IOException {
        switch (path) {
            case "/api/device/bind":
                return bind(form(body));
            case "/api/barcode/handle":
                return barcode(form(body), ex.getRequestHeaders().getFirst("Signature"));
            default:
                return result(404, "未知接口：" + path, null);
        }
    }

    private ObjectNode bind(Map<String, String> p) {
        String uid = p.get("uid");
        if (station(uid) == null) {
            return result(1, "加油站代码不存在：" + uid, null);
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        devices.put(p.get("device_id"), new String[] { uid, key });
        ObjectNode v = om.createObjectNode();
        v.put("secret_key", key);
        v.set("version", seed.get("clientVersions"));
        v.put("rule", seed.get("rule").asText());
        return result(0, "ok", v);
    }

    private ObjectNode barcode(Map<String, String> p, String signature) throws IOException {
        String[] device = devices.get(p.get("device_id"));
        if (device == null || !device[0].equals(p.get("uid"))) {
            return result(2, "设备未绑定该加油站", null);
        }
        StringBuilder buff = new StringBuilder();
        for (String v : p.values()) { // form() keeps the keys in order
            buff.append(v);
        }
        if (!DigestUtils.md5Hex(buff.append(device[1]).toString()).equals(signature)) {
            return result(3, "签名错误", null);
        }
        JsonNode buyer = seed.get("qrInvoices").get(p.get("data"));
        if (buyer == null) {
            return result(4, "无效的开票二维码", null);
        }
        ObjectNode v = om.createObjectNode();
        v.put("view", "qrcode/qr_invoice");
        v.put("data", om.writeValueAsString(buyer));
        return result(0, "ok", v);
    }

    private JsonNode station(String code) {
        for (JsonNode s : seed.get("stations")) {
            if (s.get("code").asText().equals(code)) {
                return s;
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new TreeMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private ObjectNode result(int errorCode, String message, JsonNode value) {
        ObjectNode r = om.createObjectNode();
        r.put("errorCode", errorCode);
        r.put("message", message);
        r.set("value", value);
        return r;
    }
}
