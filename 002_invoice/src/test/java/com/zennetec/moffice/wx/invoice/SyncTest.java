package com.zennetec.moffice.wx.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zennetec.moffice.wx.invoice.service.UserApiService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** 微开票's two uploads, from the station's MariaDB and from the POS order files. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest extends Wx {

    /**
     * Matches the text that ctime, takedate and lastFlowTime hold, so equal times give equal
     * strings.
     */
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static final Path TODAY = Path.of("orders", "bak_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

    static JFrame home;

    /** The newest row of the table or now, whichever is later, plus a minute: rows after it are this test's. */
    static long base;

    /**
     * Starts from the epoch seconds modulo 1000000, so 1700001234 s gives 1234. sale bumps it
     * before every insert, giving each row of a run its own ttc and orderno.
     */
    static int ttc = (int) (System.currentTimeMillis() / 1000 % 1000000);

    static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/smkenter?useSSL=false&serverTimezone=GMT%2B8",
                "pos_test", "pos_test");
    }

    /** Adds a fuel transaction taken and created at the time, and gives its tranNo. */
    static String sale(long time) throws Exception {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement("INSERT INTO sm_oilvouch (sinopecnodeno, oilgunno,"
                + " takedate, ttc, oilno, liter, price, amount, orderno, ctime, utime) VALUES ('32900001', 5, ?, ?, '92', 10, 7.4, 74, ?, ?, ?)")) {
            String at = TIME.format(new Date(time));
            st.setString(1, at);
            st.setInt(2, ++ttc);
            st.setString(3, "T" + ttc);
            st.setString(4, at);
            st.setString(5, at);
            st.executeUpdate();
            // The keys of tranFlows are the uploaded tranNo values, so the tests find a row only
            // if the app builds its tranNo the same way: station code, gun 005, takedate as
            // yyyyMMddHHmmss, then ttc.
            return "32900001005" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time)) + ttc;
        }
    }

    static String lastFlowTime() {
        Properties p = new Properties();
        // Reads the file anew on each call, so polling sees the app's latest save.
        try (var in = SyncTest.class.getResourceAsStream("/config_dev.ini")) {
            p.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return p.getProperty("lastFlowTime");
    }

    /** Waits until the program has saved lastFlowTime as the time. */
    static void lastFlowTimeIs(long time) {
        String expected = TIME.format(new Date(time));
        // The message's lastFlowTime() runs once, when the string is built, so a timeout shows the
        // value from before the wait.
        until(() -> expected.equals(lastFlowTime()), "lastFlowTime " + expected + ", not " + lastFlowTime());
    }

    static JsonNode order(String orderNo) {
        return server.orders().stream().filter(o -> o.get("orderNo").asText().equals(orderNo)).findFirst().orElse(null);
    }

    @BeforeAll
    static void started() throws Exception {
        // the POS writes the rows; this test's own user plays it
        Process p = new ProcessBuilder("mysql", "-e", "CREATE USER IF NOT EXISTS 'pos_test'@'127.0.0.1' IDENTIFIED BY 'pos_test';"
                + " GRANT SELECT, INSERT ON smkenter.* TO 'pos_test'@'127.0.0.1'").inheritIO().start();
        // Needs a mysql client on the PATH whose default login may create users; any other exit
        // code fails every test of the class.
        assertEquals(0, p.waitFor());
        try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT DATE_FORMAT(MAX(ctime), '%Y-%m-%d %H:%i:%s') FROM sm_oilvouch")) {
            rs.next();
            // Now is cut to whole seconds because TIME drops milliseconds. With the newest ctime
            // at 10:00:00 and now at 09:59:30.5, base is 10:01:00, so this class's rows come after
            // every older one.
            base = Math.max(System.currentTimeMillis() / 1000 * 1000,
                    rs.getString(1) == null ? 0 : TIME.parse(rs.getString(1)).getTime()) + 60000;
        }
        File orders = new File("orders");
        if (orders.exists()) {
            // Longer paths are deleted first, so files and subfolders go before the folder that
            // holds them.
            Files.walk(orders.toPath()).map(Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length()).forEach(File::delete);
        }
        Files.createDirectories(TODAY);
        Files.copy(Path.of("../../stubs/orders/POS01__0001_202612171030.txt"), TODAY.resolve("POS01__0001_202612171030.txt"));
        // A GBK text that is no complete order; test 2 expects only the copied file's order.
        Files.writeString(TODAY.resolve("POS01__0003_202612171100.txt"), "断电 未写完的订单", Charset.forName("GBK"));

        // lastFlowTime one second before base puts every sale of this class after it and every
        // older row before it.
        serve(Map.of("uid", "32900001", "pwd", "123456", "autoLogin", "true", "lastFlowTime", TIME.format(new Date(base - 1000)),
                "OrderFilePath", "orders/", "InputTime", "1000"));
        App.main(new String[0]);
        home = frameWith("[ 在线 ]");
    }

    @Test
    @Order(1)
    void theRowsSinceLastFlowTimeAreUploadedAndLastFlowTimeMovesToTheNewest() throws Exception {
        String first = sale(base);
        String second = sale(base + 5000);
        until(() -> server.tranFlows().containsKey(first) && server.tranFlows().containsKey(second), "the two rows");
        until(() -> withText(home, "最近同步时间: - ") == null, "the last sync time");
        // lastFlowTime moves to the newest uploaded row's time, base + 5000.
        lastFlowTimeIs(base + 5000);
        assertEquals(74, server.tranFlows().get(first).get("tradingAmount").asInt());

        String later = sale(base + 9000);
        until(() -> server.tranFlows().containsKey(later), "a row added later");
        lastFlowTimeIs(base + 9000);
    }

    @Test
    @Order(2)
    void theOrderFilesAreSentWithTheirTotalsAndAFileThatDoesNotParseIsSkipped() throws Exception {
        // The copied file, already there at start, arrives with sync type "all"; a file written
        // later arrives with "new".
        until(() -> order("POS0012026121710300001") != null, "the order of the file there at the start");
        JsonNode sent = order("POS0012026121710300001");
        assertEquals("all", sent.get("type").asText());
        assertEquals(290, sent.get("actualAmount").asInt());
        assertEquals(300, sent.get("totalAmount").asInt());
        // The totals agree: 300 total less 290 actual leaves the 10 of discount.
        assertEquals(10, sent.get("discountAmount").asInt());
        assertEquals("2026-12-17 10:30", sent.get("recordTime").asText());
        assertEquals(2, sent.get("paymentDetail").size());
        assertEquals("92号车用汽油", sent.get("orderDetail").get(0).get("goodsName").asText());
        // One order only: the half-written file 0003 sent nothing.
        assertEquals(1, server.orders().size());

        String next = Files.readString(TODAY.resolve("POS01__0001_202612171030.txt"), Charset.forName("GBK"))
                .replace("POS0012026121710300001", "POS0012026121710450002");
        Files.writeString(TODAY.resolve("POS01__0002_202612171045.txt"), next, Charset.forName("GBK"));
        until(() -> order("POS0012026121710450002") != null, "the order of a new file");
        assertEquals("new", order("POS0012026121710450002").get("type").asText());
        assertEquals(2, server.orders().size());
    }

    @Test
    @Order(3)
    void aFileThatDoesNotParseOrIsNamedOddlyHoldsBackNoOtherOrder() throws Exception {
        Charset gbk = Charset.forName("GBK");
        // None of these files may block the others. README is no order file, 0005 writes its
        // amount as 290,00, 0006 lacks the time in its name, and 0007 has the marker. 0006 and
        // 0007 must arrive and 0005 must not.
        Files.writeString(TODAY.resolve("README"), "POS 订单备份", gbk);
        Files.writeString(TODAY.resolve("POS01__0005_202612171120.txt"),
                "POS0012026121711200005;01;007;2026-12-17 11:20:00;290,00;;\n92#;92号车用汽油;300.00;40.54;7.40;升\n&\n01;现金;290.00;;20261217112000\n", gbk);
        Files.writeString(TODAY.resolve("POS01__0006.txt"),
                "POS0012026121711250006;01;007;2026-12-17 11:25:00;74.00;;\n92#;92号车用汽油;74.00;10.00;7.40;升\n&\n01;现金;74.00;;20261217112500\n", gbk);
        // the goods block starts with the ";0" marker, and a field starts with 0
        Files.writeString(TODAY.resolve("POS01__0007_202612171130.txt"),
                "POS0012026121711300007;01;007;2026-12-17 11:30:00;0.50;;;0\nM01;矿泉水;0.50;1;0.50;瓶\n&\n01;现金;0.50;;20261217113000\n", gbk);
        until(() -> order("POS0012026121711250006") != null && order("POS0012026121711300007") != null, "the two good orders");
        JsonNode water = order("POS0012026121711300007").get("orderDetail").get(0);
        assertEquals("矿泉水", water.get("goodsName").asText());
        assertEquals(0.5, water.get("amount").asDouble());
        assertEquals("0.50", water.get("price").asText());
        assertEquals(null, order("POS0012026121711200005"));
    }

    @Test
    @Order(4)
    void anUploadThatTheServerRejectsLeavesLastFlowTime() throws Exception {
        String before = lastFlowTime();
        // the account logs in elsewhere: this desk's token is refused from now on
        UserApiService.userLogin("32900001", "123456");
        String refused = sale(base + 20000);
        // Gives the app eleven seconds in which to try the refused upload.
        Thread.sleep(11000);
        assertFalse(server.tranFlows().containsKey(refused));
        assertEquals(before, lastFlowTime());
        // TIME's strings sort like the times they name, so this shows the refused row was newer
        // than the saved lastFlowTime, which therefore stayed where it was.
        assertTrue(before.compareTo(TIME.format(new Date(base + 20000))) < 0);
    }
}
