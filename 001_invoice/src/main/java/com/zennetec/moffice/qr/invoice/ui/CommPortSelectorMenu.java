/*
 * Lists every serial port as a checkbox item and checks the one whose name matches the configured
 * port, ignoring case. Ports that are checked or owned by another program are disabled; choosing a
 * free one stores its name and signals QRReader to drop its current port.
 */
package com.zennetec.moffice.qr.invoice.ui;

import com.zennetec.moffice.qr.invoice.Config;
import com.zennetec.moffice.qr.invoice.QRReader;

import gnu.io.CommPortIdentifier;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import org.springframework.beans.factory.annotation.Autowired;

public class CommPortSelectorMenu extends VariableMenu {

    @Autowired
    private Config config;

    @Autowired
    private QRReader reader;

    @Override
    protected void addItems() {
        @SuppressWarnings("unchecked")
        Enumeration<CommPortIdentifier> e = CommPortIdentifier.getPortIdentifiers();
        while (e.hasMoreElements()) {
            CommPortIdentifier t = e.nextElement();
            if (t.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                final String name = t.getName();
                CheckboxMenuItem comm = new CheckboxMenuItem(name);
                if (name.equalsIgnoreCase(config.CommPortName.getValue())) {
                    comm.setState(true);
                }
                if (t.isCurrentlyOwned() || comm.getState()) {
                    comm.setEnabled(false);
                } else {
                    comm.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            config.CommPortName.setValue(name);
                            // Once reading stops, QRReader's loop looks the port up again under
                            // the new name and opens it if it is free.
                            reader.signCloseReading();
                        }
                    });
                }
                add(comm);
            }
        }
    }
}
