/*
 * A menu with "上线" and "离线" items whose enabled state follows the login flag: only "上线" is enabled
 * when logged out, and only "离线" when logged in. Choosing an item posts a FormActionEvent to the
 * Spring-injected Guava EventBus. The event carries the item's action command, which for an AWT
 * MenuItem defaults to its label.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import com.google.common.eventbus.EventBus;
import com.zennetec.moffice.wx.invoice.event.FormActionEvent;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.springframework.beans.factory.annotation.Autowired;

public class SwitchStatusMenu extends VariableMenu {
    private boolean isLogin;
    @Autowired
    private EventBus eventBus;

    @Override
    protected void addItems() {
        add(createMenu("上线"));
        add(createMenu("离线"));
    }

    private MenuItem createMenu(String label) {
        MenuItem item = new MenuItem(label);
        // Enablement reads isLogin when the item is built, so a refresh after setLogin gives the
        // right state; setStatus applies the same rule to existing items.
        boolean enable=label.equals("上线") && isLogin==false;
        enable=enable || label.equals("离线") && isLogin==true;
        item.setEnabled(enable);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String action = e.getActionCommand();
                eventBus.post(new FormActionEvent().setAction(action));
            }
        });
        return item;
    }

    public void setStatus(boolean isLogin) {
        this.setLogin(isLogin);
        for (int i = 0; i < this.getItemCount(); i++) {
            MenuItem m = this.getItem(i);
            if (isLogin && m.getLabel().equals("上线") || (!isLogin) && m.getLabel().equals("离线")) {
                m.setEnabled(false);
            } else {
                m.setEnabled(true);
            }
        }
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }
}
