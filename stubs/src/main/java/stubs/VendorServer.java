/*
 * Stand-in for the vendor's server that both programs call. It keeps its state in memory, loaded
 * from a seed data file (stubs/seed.json on the classpath, or the file given as the second
 * argument), and answers from that state in the {"errorCode", "message", "value"} form.
 * Times in the seed are given as a day offset from today ("daysAgo") and a time of day.
 * Start: java stubs.VendorServer [port] [seed file]   (the port defaults to 18801)
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class VendorServer {

    public static final int DEFAULT_PORT = 18801;

    private final ObjectMapper om = new ObjectMapper();

    private final JsonNode seed;

    /** device_id -> [station code, secret key] of its last bind */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();

    /** login token -> account; one token an account, the newest */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** 微开票's invoice requests and push history, changed by its calls */
    private final List<ObjectNode> requests = new CopyOnWriteArrayList<>();

    private final List<ObjectNode> history = new CopyOnWriteArrayList<>();

    /** the station's fuel transactions that 微开票 uploaded, by tranNo, and the POS orders it sent */
    private final Map<String, JsonNode> tranFlows = new ConcurrentHashMap<>();

    private final List<JsonNode> orders = new CopyOnWriteArrayList<>();

    private HttpServer http;

    public VendorServer(InputStream seed) throws IOException {
        this.seed = om.readTree(seed);
        for (JsonNode r : this.seed.get("invoiceRequests")) {
            ObjectNode request = r.deepCopy();
            request.put("aptime", new SimpleDateFormat("MM-dd HH:mm").format(when(request.remove("applied"))));
            requests.add(request);
        }
        for (JsonNode h : this.seed.get("history")) {
            ObjectNode record = h.deepCopy();
            record.put("sendTime", TIME.format(when(record.get("sendTime"))));
            record.put("sendTimeText", record.get("sendTime").asText());
            record.put("lastSendTime", record.get("sendTime").asText());
            record.put("statusText", STATUS[record.get("status").asInt()]);
            history.add(record);
        }
    }

    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String[] STATUS = { "发送中", "成功", "失败" };

    /** The time that a seed's {"daysAgo", "time"} names. */
    private static Date when(JsonNode t) {
        LocalDateTime at = LocalDate.now().minusDays(t.get("daysAgo").asInt()).atTime(LocalTime.parse(t.get("time").asText()));
        return Date.from(at.atZone(ZoneId.systemDefault()).toInstant());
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

    public Map<String, JsonNode> tranFlows() {
        return tranFlows;
    }

    /** Each order as sent, with the sync's type ("all" or "new") added. */
    public List<JsonNode> orders() {
        return orders;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/download/")) {
            download(ex);
            return;
        }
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
            case "/api/pos_access_token":
                return login(form(body));
            case "/api-app/sync/getAppVersion":
                ObjectNode v = seed.get("appVersion").deepCopy();
                v.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + v.remove("file").asText());
                v.remove("size");
                return result(0, "ok", v);
            default:
                // the other calls are a logged-in user's, below
        }
        if (path.startsWith("/api-app/")) {
            if (account(ex, "Authorization") == null) {
                return result(100, "登录已失效，请重新登录", null);
            }
            return sync(path, ex.getRequestURI().getQuery(), body);
        }
        if (path.startsWith("/wx/")) {
            String account = account(ex, "XToken");
            if (account == null) {
                return result(100, "登录已失效，请重新登录", null);
            }
            return wx(path.substring(4), account, body.isEmpty() ? om.createObjectNode() : om.readTree(body));
        }
        return result(404, "未知接口：" + path, null);
    }

    /** The account whose login token the header carries, or null. */
    private String account(HttpExchange ex, String header) {
        return tokens.get(String.valueOf(ex.getRequestHeaders().getFirst(header)));
    }

    private ObjectNode login(Map<String, String> p) throws IOException {
        for (JsonNode a : seed.get("accounts")) {
            if (a.get("account").asText().equals(p.get("username"))
                    && a.get("password").asText().equals(decrypt(p.get("passwd")))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.values().remove(p.get("username"));
                tokens.put(token, p.get("username"));
                ObjectNode v = om.createObjectNode();
                v.put("token", token);
                ObjectNode user = v.putObject("user");
                user.put("name", a.get("name").asText());
                user.put("stationCode", a.get("account").asText());
                user.put("stationName", station(a.get("account").asText()).get("name").asText());
                return result(0, "ok", v);
            }
        }
        return result(1, "用户名或密码错误", null);
    }

    /** The login password's AES, under the key that the program holds. */
    private static String decrypt(String passwd) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("wkp2.0#posAccess".getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(passwd)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    /** 微开票's calls on 0.api.host, for the logged-in account. */
    private ObjectNode wx(String name, String account, JsonNode body) {
        switch (name) {
            case "userKeepAlive":
                return result(0, "ok", null);
            case "invoiceList":
                ArrayNode list = om.createArrayNode();
                requests.stream().filter(r -> r.get("statioNo").asText().equals(body.path("statioNo").asText()))
                        .forEach(list::add);
                return result(0, "ok", list);
            case "rmInvoice":
                return requests.removeIf(r -> r.get("id").asInt() == body.path("id").asInt())
                        ? result(0, "ok", null) : result(1, "没有这条开票申请", null);
            case "getTicket":
                for (ObjectNode r : requests) {
                    if (r.get("id").asInt() == body.path("id").asInt()) {
                        return result(0, "ok", om.getNodeFactory().textNode("名称：" + r.get("title").asText()
                                + "\n税号：" + r.get("taxno").asText()
                                + "\n地址、电话：" + r.get("addr").asText() + " " + r.get("phone").asText()
                                + "\n开户行及账号：" + r.get("banktype").asText() + " " + r.get("bankno").asText()));
                    }
                }
                return result(1, "没有这条开票申请", null);
            case "getOilsList":
                ArrayNode oils = om.createArrayNode();
                seed.get("oils").forEach(o -> oils.addObject().put("dictName", o.asText()));
                return result(0, "ok", oils);
            case "queryHisInvoice":
                ArrayNode found = om.createArrayNode();
                history.stream().filter(h -> h.get("statioNo").asText().equals(account)
                        && h.get("title").asText().contains(body.path("title").asText())
                        && h.get("sendTime").asText().startsWith(body.path("beginTime").asText())
                        && h.get("status").asInt() == body.path("status").asInt()).forEach(found::add);
                return result(0, "ok", found);
            case "reresendInvoice":
                for (ObjectNode h : history) {
                    if (h.get("id").asInt() == body.path("id").asInt() && h.get("statioNo").asText().equals(account)) {
                        h.put("lastSendTime", TIME.format(new Date()));
                        h.put("status", 0);
                        h.put("statusText", STATUS[0]);
                        return result(0, "ok", om.getNodeFactory().booleanNode(true));
                    }
                }
                return result(0, "ok", om.getNodeFactory().booleanNode(false));
            default:
                return result(404, "未知接口：" + name, null);
        }
    }

    /** 微开票's uploads on 2.api.host. */
    private ObjectNode sync(String path, String query, String body) throws IOException {
        switch (path) {
            case "/api-app/sync/queryStationConfig":
                ObjectNode v = om.createObjectNode();
                v.putNull("data");
                for (JsonNode c : seed.get("stationConfigs")) {
                    if (query != null && query.equals("stationCode=" + c.get("stationCode").asText())) {
                        v.set("data", c);
                    }
                }
                return result(0, "ok", v);
            case "/api-app/sync/uploadLocalTranFlow":
                JsonNode flows = om.readTree(body);
                flows.forEach(f -> tranFlows.put(f.get("tranNo").asText(), f));
                return result(0, "ok", om.getNodeFactory().numberNode(flows.size()));
            case "/api-app/order/orderSync":
                for (JsonNode o : om.readTree(body)) {
                    ((ObjectNode) o).put("type", query == null ? "" : query.replace("type=", ""));
                    orders.add(o);
                }
                return result(0, "ok", null);
            default:
                return result(404, "未知接口：" + path, null);
        }
    }

    /** The update file that getAppVersion's url names: as many bytes as the seed's size. */
    private void download(HttpExchange ex) throws IOException {
        JsonNode v = seed.get("appVersion");
        if (!ex.getRequestURI().getPath().equals("/download/" + v.get("file").asText())) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] chunk = new byte[8192];
        long size = v.get("size").asLong();
        ex.sendResponseHeaders(200, size);
        try (OutputStream o = ex.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) {
                o.write(chunk, 0, (int) Math.min(left, chunk.length));
            }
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
