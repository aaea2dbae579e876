/*
 * End-to-end tests of the QR invoice program. Each test writes config_dev.ini through config, runs
 * App.main on its own thread through start, and then drives the program as a user would: it
 * answers dialogs, clicks tray items and writes lines into a scanner pty. It then checks what was
 * typed, shown or bound on the server. Desk's exit runs after each test, chooses 退出 and waits for
 * main to return, so a test that leaves the program running fails there. The tray icon's centre
 * colour, compared with ON, signals that the serial port is open, and scans wait for it first.
 */
package com.zennetec.moffice.qr.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.SystemTray;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** 001's jobs, run as App.main starts them, against the server stand-in. */
class AppTest extends Desk {

    /**
     * The tray icon's centre colour, as iconColour reads it, once the scanner port has opened;
     * tests wait for this before they scan.
     */
    static final int ON = 0x2e9e3e;

    /**
     * The text expected for INV2026A001 under 普票系统V1: four buyer fields joined by tabs, with the
     * address and phone sharing one field and the bank and account sharing another, ending in a
     * newline.
     */
    static final String A001_V1 = "杭州明远贸易有限公司\t91330100MA2B3C4D5E\t杭州市滨江区江南大道100号 0571-88886666\t"
            + "工商银行滨江支行 1202020209000012345\n";

    /**
     * The same buyer under 普票系统V2: six fields, each on its own line, so address, phone, bank and
     * account are split apart.
     */
    static final String A001_V2 = "杭州明远贸易有限公司\n91330100MA2B3C4D5E\n杭州市滨江区江南大道100号\n0571-88886666\n"
            + "工商银行滨江支行\n1202020209000012345\n";

    /**
     * The buyer for INV2026A002 in V1's layout, used only by the development menu test.
     */
    static final String A002_V1 = "宁波东港物流有限公司\t91330200MA7X8Y9Z0K\t宁波市北仑区新矸路8号 0574-86861234\t"
            + "建设银行北仑支行 33150199500100004321\n";

    /** Starts the program bound to station 32900001, reading scanner A, and waits for the port. */
    static void started(String version) throws Exception {
        config(version == null ? Map.of("uid", "32900001", "CommPort.name", port("A"))
                : Map.of("uid", "32900001", "CommPort.name", port("A"), "Client.version", version));
        start();
        until(() -> iconColour() == ON, "the port to open");
    }

    /** Whether a port is open, by the lock file that RXTX keeps for it. */
    static boolean open(String port) {
        return new File("/var/lock/LCK.." + new File(port(port)).getName()).exists();
    }

    /**
     * With no uid configured, the program asks for the station code first; after the answer the
     * device is bound on the server, and the tray's first popup item shows the version.
     */
    @Test
    void startAsksForTheStationCodeBindsTheDeviceAndShowsTheTray() throws Exception {
        config(Map.of());
        start();
        assertEquals("请输入加油站3290代码：", answer("32900001"));
        assertEquals("版本：vdevelopment", tray().getPopupMenu().getItem(0).getLabel());
        assertTrue(SERVER.boundStations().contains("32900001"));
    }

    /**
     * Covers both stopping paths: a blank answer ends main, while a configured uid the server does
     * not know shows its error and then ends; no tray icon is left afterwards.
     */
    @Test
    void startStopsOnAnEmptyOrUnknownStationCode() throws Exception {
        config(Map.of());
        start();
        answer(" ");
        ended();

        config(Map.of("uid", "3290"));
        start();
        assertEquals("加油站代码不存在：3290", answer(null));
        ended();
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    void aSecondInstanceIsRefused() throws Exception {
        // Another process holds this lock file, which is named after the package in the temp
        // directory, so the program started here finds an instance already running.
        File lock = new File(System.getProperty("java.io.tmpdir"), App.class.getPackage().getName() + "#lock");
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Desk.LockHolder.class.getName(), lock.getPath()).start();
        try {
            // Blocks until LockHolder prints, so the lock is surely held before the program
            // starts.
            first.getInputStream().read();
            config(Map.of("uid", "32900001"));
            start();
            assertEquals("该程序已启动！", answer(null));
            ended();
        } finally {
            // Ending the holder releases the lock for the tests that follow.
            first.destroy();
        }
    }

    @Test
    void aScannedInvoiceIsTypedAsTheBuyersDetailsAndOtherDataAsItCame() throws Exception {
        started("普票系统V1");
        scan("A", "INV2026A001");
        assertEquals(A001_V1, typed(A001_V1));

        // A line that is not an invoice code is appended after the earlier typing, with its outer
        // spaces dropped: "  7 号枪 加满  " becomes "7 号枪 加满".
        scan("A", "  7 号枪 加满  ");
        assertEquals(A001_V1 + "7 号枪 加满", typed(A001_V1 + "7 号枪 加满"));
    }

    @Test
    void aScanFailsOnNoVersionAnUnknownCodeAndAStaleKey() throws Exception {
        started(null);
        scan("A", "INV2026A001");
        assertEquals("请选择普票系统版本。", answer(null));

        // Before the next scan, the test waits for the icon to show the open port again.
        until(() -> iconColour() == ON, "the port to open again");
        scan("A", "INV2026ZZZZ");
        assertEquals("无效的开票二维码", answer(null));

        // another bind of this device gives it a new key, which the running program lacks
        try (ClassPathXmlApplicationContext other = new ClassPathXmlApplicationContext("classpath*:spring/*.xml")) {
            // Binding the same device from a second Spring context gives it a new key;
            // try-with-resources closes that context again.
            other.getBean(ApiService.class).register();
        }
        until(() -> iconColour() == ON, "the port to open again");
        scan("A", "INV2026A001");
        assertEquals("签名错误", answer(null));
        // A failed scan leaves nothing typed.
        assertEquals("", typedNow());
    }

    @Test
    void theStationCodeIsChangedFromTheTray() throws Exception {
        started("普票系统V1");
        click(item("修改加油站代码"));
        assertEquals("请输入加油站3290代码：", answer("32900002"));
        // The rebind replaces the old code, so the server then lists only 32900002.
        until(() -> SERVER.boundStations().equals(List.of("32900002")), "the new bind");

        click(item("修改加油站代码"));
        // The first dialog takes the unknown code; the second dialog is its rejection.
        answer("3290");
        assertEquals("加油站代码不存在：3290", answer(null));
    }

    @Test
    void anotherPortIsChosenFromTheTray() throws Exception {
        // Without CommPort.name no port opens at start, so the icon only reaches ON once port A is
        // picked from the tray.
        config(Map.of("uid", "32900001", "Client.version", "普票系统V1"));
        start();
        assertFalse(iconColour() == ON);
        click(item(port("A")));
        until(() -> iconColour() == ON, "port A to open");

        click(item(port("B")));
        until(() -> ((CheckboxMenuItem) item(port("B"))).getState(), "port B to be chosen");
        // The reader has moved when B's RXTX lock file exists and A's is gone.
        until(() -> open("B") && !open("A"), "the reader to move to port B");
        until(() -> iconColour() == ON, "port B to open");
        scan("B", "INV2026A001");
        assertEquals(A001_V1, typed(A001_V1));
    }

    @Test
    void theVersionsComeFromTheServerAndTheChosenOneLaysOutTheDetails() throws Exception {
        started(null);
        // item fails unless the versions fetched from the server are listed in the menu.
        item("普票系统V1");
        click(item("普票系统V2"));
        until(() -> !item("普票系统V2").isEnabled(), "V2 to be chosen");
        scan("A", "INV2026A001");
        assertEquals(A001_V2, typed(A001_V2));
    }

    @Test
    void exitClosesTheReaderAndForcesTheExitWithinFiveSeconds() throws Exception {
        started("普票系统V1");
        // A ForcedExit thread left by an earlier test could add its status to EXITS; joining it
        // before the clear keeps that status out of this test.
        for (Thread earlier : Thread.getAllStackTraces().keySet()) {
            if (earlier.getName().equals("ForcedExit")) {
                earlier.join();
            }
        }
        EXITS.clear();
        long t = System.currentTimeMillis();
        exit();
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
        until(() -> EXITS.contains(0), "System.exit(0)");
        // 6000 ms gives the five-second forced exit one second of slack.
        assertTrue(System.currentTimeMillis() - t < 6000);
    }

    @Test
    void theDevelopmentMenuParsesPrintsAndTypesData() throws Exception {
        config(Map.of("uid", "32900001", "Client.version", "普票系统V1", "dev.parseData.input.delay", "1"));
        start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the printed parse result can be checked; finally
        // restores it even when an assertion fails.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            click(item("解析扫码数据"));
            assertEquals("请输入扫码数据", answer("INV2026A002"));
            assertEquals(A002_V1, typed(A002_V1));
            assertTrue(printed.toString(StandardCharsets.UTF_8).contains(A002_V1));
        } finally {
            System.setOut(out);
        }
    }
}
