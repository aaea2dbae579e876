/*
 * Spring builds App from wx-invoice.xml and calls start. start registers App on the EventBus, adds
 * a tray icon whose popup holds the status menu and 退出, and then starts the login window.
 * Afterwards, TrayLoginEvents on the bus set the status menu's state, and a left click on the icon
 * posts a 最大化 form action to the bus.
 */
package com.zennetec.moffice.wx.invoice;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.zennetec.moffice.wx.invoice.event.FormActionEvent;
import com.zennetec.moffice.wx.invoice.event.TrayLoginEvent;
import com.zennetec.moffice.wx.invoice.view.Login;
import com.zennetec.moffice.wx.invoice.view.component.SwitchStatusMenu;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 微开票's start: the tray icon with the online/offline menu and exit, then the login window.
 */
@Component
public class App {

    @Autowired
    private EventBus eventBus;

    @Autowired
    private SwitchStatusMenu statusMenu;

    @Autowired
    private Login login;

    public void start() throws AWTException {
        // Registration comes before login starts, so any TrayLoginEvent that login posts reaches
        // onTrayLoginEvent.
        eventBus.register(this);

        PopupMenu popup = new PopupMenu();
        popup.add(statusMenu);
        MenuItem exit = new MenuItem("退出");
        // 退出 ends the JVM directly with status 0.
        exit.addActionListener(e -> System.exit(0));
        popup.add(exit);

        TrayIcon trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/images/trayIcon.png")),
                "微开票", popup);
        trayIcon.setImageAutoSize(true);
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The status menu is refreshed on each right-button press on the icon.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    statusMenu.refresh();
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    eventBus.post(new FormActionEvent().setAction("最大化"));
                }
            }
        });
        // SystemTray.add throws AWTException when the desktop has no tray; start and main pass it
        // on, so login never starts in that case.
        SystemTray.getSystemTray().add(trayIcon);

        login.start();
    }

    @Subscribe
    public void onTrayLoginEvent(TrayLoginEvent event) {
        statusMenu.setStatus(event.getIsOnline());
    }

    public static void main(String[] args) throws AWTException {
        new ClassPathXmlApplicationContext("wx-invoice.xml").getBean(App.class).start();
    }
}
