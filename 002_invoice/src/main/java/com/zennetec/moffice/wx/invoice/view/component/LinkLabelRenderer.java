/*
 * Draws a table cell's value as underlined blue text by reusing one panel and label for every
 * cell, setting the label's text on each call.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the cell value as the underlined blue link that LinkLabelEditor shows when it is clicked.
 */
public class LinkLabelRenderer implements TableCellRenderer {
    private final JPanel panel = new JPanel();
    private final JLabel label = new JLabel();

    public LinkLabelRenderer() {
        // The panel has no layout manager, so these fixed bounds hold and text wider than 50
        // pixels is clipped.
        label.setBounds(5, 5, 50, 20);
        label.setForeground(Color.BLUE);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        panel.setLayout(null);
        panel.add(label);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // A null value shows nothing; any other value is wrapped in HTML underline tags around its
        // toString.
        label.setText((value == null) ? "" : "<html><u>" + value.toString() + "</u></html>");
        return panel;
    }
}
