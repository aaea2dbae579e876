package com.zennetec.moffice.qr.invoice;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.AfterEach;

import stubs.VendorServer;

/**
 * What a test of 001 drives it with: the server stand-in, two scanners (socat pairs), the typed
 * text from the libfpzs stand-in, the program's dialogs and its tray menu.
 */
public abstract class Desk extends Screen {

    static final File DIR = new File("target");

    static final File TYPED = new File(System.getenv("LIBFPZS_OUT"));

    static final VendorServer SERVER;

    static final int PORT;

    static {
        try {
            SERVER = new VendorServer(Desk.class.getResourceAsStream("/stubs/seed.json"));
            PORT = SERVER.start(0);
            for (String s : new String[] { "A", "B" }) {
                Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port(s),
                        "pty,raw,echo=0,link=" + new File(DIR, "scan" + s).getAbsolutePath()).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            }
            until(() -> new File(DIR, "scanA").exists() && new File(DIR, "scanB").exists(), "scanners");
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
        System.setProperty("gnu.io.rxtx.SerialPorts", port("A") + ":" + port("B"));
    }

    static String port(String name) {
        // the process id keeps apart the lock files that RXTX names after the port
        return new File(DIR, "ttyTest" + name + ProcessHandle.current().pid()).getAbsolutePath();
    }

    /** Writes the config_dev.ini, on the server stand-in, and forgets what was typed. */
    static void config(Map<String, String> values) throws IOException {
        Map<String, String> all = new HashMap<>(values);
        all.put("0.api.host", "http://127.0.0.1:" + PORT);
        all.put("0.delay", "1");
        configDev(all);
        Files.deleteIfExists(TYPED.toPath());
    }

    static Thread app;

    /** Starts the program as App.main does, on a thread of its own. */
    static void start() {
        app = new Thread(() -> App.main(new String[0]), "app");
        app.start();
    }

    /** Waits until App.main has returned. */
    static void ended() throws InterruptedException {
        app.join(15000);
        if (app.isAlive()) {
            fail("the program did not stop");
        }
    }

    /** Chooses "退出" where the tray shows, once the reader runs, and waits until main has returned. */
    @AfterEach
    void exit() throws InterruptedException {
        if (app != null && app.isAlive() && SystemTray.getSystemTray().getTrayIcons().length > 0) {
            until(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("scan")),
                    "the reader to start");
            click(item("退出"));
        }
        ended();
    }

    static void scan(String scanner, String line) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(DIR, "scan" + scanner))) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What the libfpzs stand-in has typed, once it has typed the expected text, or fails. */
    static String typed(String expected) throws IOException {
        until(() -> typedNow().equals(expected), "typed " + expected + ", got " + typedNow());
        return typedNow();
    }

    static String typedNow() {
        try {
            return TYPED.exists() ? Files.readString(TYPED.toPath()) : "";
        } catch (IOException ex) {
            return ex.toString();
        }
    }

    /** The tray menu's item, submenus included, after the right click's refresh. */
    static MenuItem item(String label) {
        PopupMenu popup = tray().getPopupMenu();
        for (int i = 0; i < popup.getItemCount(); i++) {
            if (popup.getItem(i) instanceof com.zennetec.moffice.qr.invoice.ui.VariableMenu) {
                ((com.zennetec.moffice.qr.invoice.ui.VariableMenu) popup.getItem(i)).refresh();
            }
        }
        MenuItem found = find(popup, label);
        if (found == null) {
            fail("no menu item " + label);
        }
        return found;
    }

    /** The colour in the middle of the tray icon. */
    static int iconColour() {
        ImageIcon icon = new ImageIcon(tray().getImage());
        BufferedImage b = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(icon.getImage(), 0, 0, null);
        return b.getRGB(icon.getIconWidth() / 2, icon.getIconHeight() / 2) & 0xffffff;
    }

    /** Holds the program's lock file from another process, as a running instance does. */
    public static class LockHolder {
        public static void main(String[] args) throws Exception {
            try (FileOutputStream out = new FileOutputStream(args[0]); FileLock lock = out.getChannel().lock()) {
                System.out.println("locked");
                System.in.read();
            }
        }
    }
}
