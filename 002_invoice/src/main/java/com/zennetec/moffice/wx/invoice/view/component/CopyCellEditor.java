/*
 * Edits a table cell as a blue, underlined, hand-cursor 复制 link label on a white panel, shown only
 * for selected rows. The label records the edited row in its tag, so the supplied MouseAdapter can
 * look up which row was clicked.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CopyCellEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 6690449896317699216L;
    private TagLabel btn;
    private JPanel panel = new JPanel();

    public CopyCellEditor(MouseAdapter mouseAdapter) {
        super(new JTextField());
        panel.setLayout(null);
        panel.setBackground(Color.WHITE);
        btn = new TagLabel("<html><u>复制</u><html>");
        btn.setForeground(Color.BLUE);
        btn.setOpaque(false);
        btn.setBorder(null);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        btn.setBounds(8, 20, 30, 30);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addMouseListener(mouseAdapter);
        panel.add(btn);
    }

    /**
     * Returns the label text with its HTML markup, not the cell's previous value.
     */
    public Object getCellEditorValue() {
        return btn.getText();
    }

    public boolean isCellEditable(EventObject anEvent) {
        return true;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The tag is set before the selection check, so it holds the latest edited row even when
        // the blank label is returned.
        btn.setTag(row);
        panel.setVisible(isSelected);
        if (isSelected) {
            return panel;
        }
        return new JLabel("");
    }
}
