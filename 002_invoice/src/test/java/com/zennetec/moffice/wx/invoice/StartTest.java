/*
 * Starts the app with nothing in the config and logs in through the login window. A wrong password
 * must give the server's error text. The right one must open Home with the account's name and
 * code, and put autoLogin and the password into config_dev.ini, so a second App.main reaches a new
 * Home by itself. The second test makes auto login fail and expects the login window back.
 */
package com.zennetec.moffice.wx.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;

import com.zennetec.moffice.wx.invoice.view.component.PlaceholderTextField;

import org.junit.jupiter.api.Test;

/** 微开票's start when its version is the newest: the login, and the auto login of the next start. */
class StartTest extends Wx {

    static void login(JFrame login, String account, String password) throws Exception {
        onEdt(() -> {
            first(login.getContentPane(), PlaceholderTextField.class).setText(account);
            first(login.getContentPane(), JPasswordField.class).setText(password);
            ((JCheckBox) withText(login.getContentPane(), "自动登录")).setSelected(true);
        });
        // invokeLater returns at once, so the test thread stays free to read the message the click
        // may bring up.
        EventQueue.invokeLater(((JButton) withText(login.getContentPane(), "登  录"))::doClick);
    }

    @Test
    void aSeededAccountLogsInAndTheNextStartLogsInByItself() throws Exception {
        serve(Map.of());
        App.main(new String[0]);
        JFrame login = frameWith("登  录");

        login(login, "32900001", "wrong");
        assertEquals("用户名或密码错误", answer(null));

        login(login, "32900001", "123456");
        JFrame home = frameWith("[ 在线 ]");
        assertTrue(withText(home, "滨江站开票员") != null && withText(home, "32900001") != null);
        until(() -> !login.isDisplayable(), "the login window to close");
        String saved = Files.readString(new File(StartTest.class.getResource("/config_dev.ini").toURI()).toPath());
        assertTrue(saved.contains("autoLogin=true") && saved.contains("pwd=123456"), saved);

        onEdt(home::dispose);
        App.main(new String[0]);
        JFrame next = frameWith("[ 在线 ]");
        assertTrue(next != home);
        assertTrue(withText(next, "滨江站开票员") != null);
    }

    @Test
    void anAutoLoginThatCannotReachTheServerBringsBackTheLoginWindow() throws Exception {
        // Port 1 on loopback gives the login call on 1.api.host nothing to reach.
        serve(Map.of("uid", "32900001", "pwd", "123456", "autoLogin", "true", "1.api.host", "http://127.0.0.1:1"));
        App.main(new String[0]);
        assertEquals("登录出现异常", answer(null));
        onEdt(frameWith("登  录")::dispose);
    }
}
