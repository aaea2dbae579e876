/*
 * Switches the app between online and offline from the tray menu and from Home's state panel, each
 * time waiting for Home's bracketed state label. It then hides Home from its title bar and brings
 * it back with a click on the tray icon. trayItem refreshes the VariableMenu at the top of the
 * tray popup before each lookup, so the items' labels and enabled flags are current.
 */
package com.zennetec.moffice.wx.invoice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennetec.moffice.wx.invoice.service.UserApiService;
import com.zennetec.moffice.wx.invoice.view.component.CustomPanel;
import com.zennetec.moffice.wx.invoice.view.component.VariableMenu;

import java.awt.Label;
import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** 微开票's online state, from the tray and from Home's state panel, and the tray's restore. */
class SessionTest extends Wx {

    /** The tray menu's item, after the right click's refresh. */
    static MenuItem trayItem(String label) {
        ((VariableMenu) tray().getPopupMenu().getItem(0)).refresh();
        return find(tray().getPopupMenu(), label);
    }

    @Test
    void theStateIsSwitchedFromTheTrayAndTheStatePanelAndTheTrayBringsHomeBack() throws Exception {
        serve(Map.of("uid", "32900001", "pwd", "123456", "autoLogin", "true"));
        App.main(new String[0]);
        JFrame home = frameWith("[ 在线 ]");
        until(() -> trayItem("离线").isEnabled() && !trayItem("上线").isEnabled(), "the tray to say online");

        click(trayItem("离线"));
        until(() -> withText(home, "[ 离线 ]") != null, "offline");
        until(() -> trayItem("上线").isEnabled(), "the tray to offer 上线");
        // Offline shows as a negative login state.
        assertTrue(UserApiService.getUserLoginState() < 0);

        click(trayItem("上线"));
        until(() -> withText(home, "[ 在线 ]") != null, "online");

        CustomPanel states = first(home.getContentPane(), CustomPanel.class);
        mouse(withText(states, "离线"), 1);
        until(() -> withText(home, "[ 离线 ]") != null, "offline from the panel");
        mouse(withText(states, "在线"), 1);
        until(() -> withText(home, "[ 在线 ]") != null, "online from the panel");

        // Component 1 of the content pane is taken as the title bar, and its third child is the
        // control that hides Home.
        JPanel title = (JPanel) home.getContentPane().getComponent(1);
        mouse(title.getComponent(2), 1);
        until(() -> !home.isVisible(), "Home to hide");
        TrayIcon icon = tray();
        for (MouseListener l : icon.getMouseListeners()) {
            // A MouseEvent needs a Component source and a TrayIcon is not one, so a new Label
            // serves as the source of this single left click.
            l.mouseClicked(new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1,
                    false, MouseEvent.BUTTON1));
        }
        until(home::isVisible, "Home to come back");
    }
}
