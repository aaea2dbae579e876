/*
 * Builds one checkbox item per key of ApiService.getClientVersionMap for the VariableMenu refresh
 * cycle. The key that matches the configured client version, ignoring case, is shown checked and
 * disabled; choosing any other key stores it in config.
 */
package com.zennetec.moffice.qr.invoice.ui;

import com.zennetec.moffice.qr.invoice.ApiService;
import com.zennetec.moffice.qr.invoice.Config;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class ClientVersionSelectorMenu extends VariableMenu {

    @Autowired
    private Config config;

    @Autowired
    private ApiService apiService;

    @Override
    protected void addItems() {
        for (Map.Entry<String, String> e : apiService.getClientVersionMap().entrySet()) {
            final String k = e.getKey();
            CheckboxMenuItem item = new CheckboxMenuItem(k);
            if (k.equalsIgnoreCase(config.ClientVersion.getValue())) {
                item.setState(true);
                item.setEnabled(false);
            } else {
                // The listener only saves the key; the other items keep their states until refresh
                // rebuilds the menu.
                item.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        config.ClientVersion.setValue(k);
                    }
                });
            }
            add(item);
        }
    }
}
