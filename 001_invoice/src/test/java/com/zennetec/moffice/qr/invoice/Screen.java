package com.zennetec.moffice.qr.invoice;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * What a test of either program needs of the screen: its dialogs, its menus, waiting, and the
 * System.exit calls that it makes, held back.
 */
public abstract class Screen {

    /** the codes that the program passed to System.exit, which is held back off the test's own threads */
    public static final List<Integer> EXITS = new CopyOnWriteArrayList<>();

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                String thread = Thread.currentThread().getName();
                // JFrame.setDefaultCloseOperation asks too; only Runtime.exit is held back
                if (thread.equals("main") || thread.startsWith("surefire") || !StackWalker.getInstance().walk(
                        s -> s.anyMatch(f -> f.getClassName().equals("java.lang.Runtime") && f.getMethodName().equals("exit")))) {
                    return;
                }
                EXITS.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** Writes the config_dev.ini that Config finds first on the test classpath. */
    public static void configDev(Map<String, String> values) throws IOException {
        Properties p = new Properties();
        p.putAll(values);
        File file = new File(Screen.class.getClassLoader().getResource("").getFile(), "config_dev.ini");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            p.store(out, null);
        }
    }

    /** A click on a menu item, as AWT delivers it. */
    public static void click(MenuItem item) {
        AWTEvent e = item instanceof CheckboxMenuItem
                ? new ItemEvent((CheckboxMenuItem) item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(), ItemEvent.SELECTED)
                : new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand());
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }

    /**
     * Waits for the program's next dialog, types the answer into its text field where one is
     * given, presses its first button, and gives the dialog's message.
     */
    public static String answer(String text) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        until(() -> (pane[0] = showingPane()) != null, "a dialog");
        String message = String.valueOf(pane[0].getMessage());
        EventQueue.invokeAndWait(() -> {
            if (text != null) {
                first(pane[0], JTextField.class).setText(text);
            }
            first(pane[0], JButton.class).doClick();
        });
        // disposed, not just hidden: QRReader shows its errors holding its monitor, which 退出 waits for
        until(() -> !pane[0].isDisplayable(), "the dialog to close");
        return message;
    }

    public static JOptionPane showingPane() {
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

    public static <T> T first(Container c, Class<T> type) {
        return type.cast(first(c, type::isInstance));
    }

    /** The first component inside c, depth first, that passes the test, or null. */
    public static Component first(Container c, Predicate<Component> test) {
        for (Component child : c.getComponents()) {
            if (test.test(child)) {
                return child;
            }
            Component inner = child instanceof Container ? first((Container) child, test) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The newest tray icon, once there is one. */
    public static TrayIcon tray() {
        until(() -> SystemTray.getSystemTray().getTrayIcons().length > 0, "a tray icon");
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        return icons[icons.length - 1];
    }

    public static void until(Supplier<Boolean> condition, String what) {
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

    /** The menu's item of that label, in its submenus too, or null. */
    public static MenuItem find(Menu menu, String label) {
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
}
