package com.zennetec.moffice.qr.invoice;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;

import stubs.VendorServer;

/**
 * What a test of 001 drives it with: the server stand-in, two scanners (socat pairs), the typed
 * text from the libfpzs stand-in, the program's dialogs and its tray menu.
 */
public abstract class Desk {

    static final File DIR = new File("target");

    static final File TYPED = new File(System.getenv("LIBFPZS_OUT"));

    /** the codes that ForcedExit passed to System.exit, which is held back here */
    static final List<Integer> EXITS = new CopyOnWriteArrayList<>();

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
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (!Thread.currentThread().getName().equals("ForcedExit")) {
                    return;
                }
                EXITS.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    static String port(String name) {
        // the process id keeps apart the lock files that RXTX names after the port
        return new File(DIR, "ttyTest" + name + ProcessHandle.current().pid()).getAbsolutePath();
    }

    /** Writes the config_dev.ini that Config finds on the classpath, on the server stand-in. */
    static void config(Map<String, String> values) throws IOException {
        Properties p = new Properties();
        p.setProperty("0.api.host", "http://127.0.0.1:" + PORT);
        p.setProperty("0.delay", "1");
        p.putAll(values);
        File file = new File(Desk.class.getResource("/").getFile(), "config_dev.ini");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            p.store(out, null);
        }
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

    static TrayIcon tray() {
        until(() -> SystemTray.getSystemTray().getTrayIcons().length > 0, "a tray icon");
        return SystemTray.getSystemTray().getTrayIcons()[0];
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

    private static MenuItem find(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem m = menu.getItem(i);
            if (m.getLabel().equals(label)) {
                return m;
            }
            MenuItem sub = m instanceof Menu ? find((Menu) m, label) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /** A click on a menu item, as AWT delivers it. */
    static void click(MenuItem item) {
        AWTEvent e = item instanceof CheckboxMenuItem
                ? new ItemEvent((CheckboxMenuItem) item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(), ItemEvent.SELECTED)
                : new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand());
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }

    /** The colour in the middle of the tray icon. */
    static int iconColour() {
        ImageIcon icon = new ImageIcon(tray().getImage());
        BufferedImage b = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(icon.getImage(), 0, 0, null);
        return b.getRGB(icon.getIconWidth() / 2, icon.getIconHeight() / 2) & 0xffffff;
    }

    /**
     * Waits for the program's next dialog, types the answer into its text field where one is
     * given, presses its first button, and gives the dialog's message.
     */
    static String answer(String text) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        until(() -> (pane[0] = showingPane()) != null, "a dialog");
        String message = String.valueOf(pane[0].getMessage());
        EventQueue.invokeAndWait(() -> {
            if (text != null) {
                first(pane[0], JTextField.class).setText(text);
            }
            first(pane[0], JButton.class).doClick();
        });
        until(() -> !pane[0].isShowing(), "the dialog to close");
        return message;
    }

    private static JOptionPane showingPane() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane p = first((JDialog) w, JOptionPane.class);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    static <T> T first(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T inner = child instanceof Container ? first((Container) child, type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static void until(Supplier<Boolean> condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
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
