package com.zennetec.moffice.wx.invoice;

import com.zennetec.moffice.qr.invoice.Screen;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import stubs.VendorServer;

/**
 * What a test of 002 drives it with: the server stand-in, its config, and its windows.
 */
public abstract class Wx extends Screen {

    static VendorServer server;

    static int port;

    /** Starts the server stand-in from the seed and writes config_dev.ini on it; a host in the values wins. */
    static void serve(InputStream seed, Map<String, String> values) throws IOException {
        server = new VendorServer(seed);
        port = server.start(0);
        Map<String, String> all = new HashMap<>();
        all.put("0.api.host", "http://127.0.0.1:" + port + "/wx/");
        all.put("1.api.host", "http://127.0.0.1:" + port);
        all.put("2.api.host", "http://127.0.0.1:" + port);
        all.putAll(values);
        configDev(all);
    }

    static void serve(Map<String, String> values) throws IOException {
        serve(Wx.class.getResourceAsStream("/stubs/seed.json"), values);
    }

    /** The showing frame that holds a label or button with this text. */
    static JFrame frameWith(String text) {
        JFrame[] found = new JFrame[1];
        until(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JFrame && w.isShowing() && withText(w, text) != null) {
                    found[0] = (JFrame) w;
                    return true;
                }
            }
            return false;
        }, "a window with " + text);
        return found[0];
    }

    /** The label or button with this text. */
    static Component withText(Container c, String text) {
        return first(c, child -> child instanceof JLabel && text.equals(((JLabel) child).getText())
                || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()));
    }

    /** A press, release and click of the left button on the component, as AWT delivers them. */
    static void mouse(Component c, int clicks) {
        EventQueue.invokeLater(() -> {
            long now = System.currentTimeMillis();
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                c.dispatchEvent(new MouseEvent(c, id, now, 0, 5, 5, clicks, false, MouseEvent.BUTTON1));
            }
        });
    }

    static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }
}
