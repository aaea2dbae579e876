/*
 * Supplies a table cell editor that shows a borderless fixed-caption button on a white panel while
 * the row is selected, and a blank label otherwise. Mouse events on the button go to the caller's
 * MouseAdapter, and the caption is returned as the edited value.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ButtonCellEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 6690449896317699216L;
    private JButton btn;
    private JPanel panel = new JPanel();

    public ButtonCellEditor(String col0,MouseAdapter mouseAdapter) {
        super(new JTextField());
        // With a null layout the bounds below fix the button at (0,20,45,30), the same as
        // ButtonCellRender, so starting an edit does not move it.
        panel.setLayout(null);
        panel.setBackground(Color.WHITE);
        btn = new JButton(col0);
        btn.setOpaque(false);
        btn.setBorder(null);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        btn.setBounds(0, 20, 45, 30);
        panel.add(btn);
        btn.addMouseListener(mouseAdapter);
    }

    public Object getCellEditorValue() {
        return btn.getText();
    }

    public boolean isCellEditable(EventObject anEvent) {
        return true;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        panel.setVisible(isSelected);
        if (isSelected) {
            return panel;
        }
        return new JLabel("");
    }
}
