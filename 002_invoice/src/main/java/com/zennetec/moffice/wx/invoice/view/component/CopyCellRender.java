/*
 * Renders a cell as the same blue underlined 复制 label used by CopyCellEditor, at identical bounds,
 * but only on selected rows; other rows get a blank label.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class CopyCellRender implements TableCellRenderer {
    private TagLabel btn = new TagLabel("<html><u>复制</u><html>");
    private JPanel panel;

    public CopyCellRender() {
        btn.setOpaque(false);
        btn.setBorder(null);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        btn.setBounds(8, 20, 30, 30);
        btn.setForeground(Color.BLUE);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        panel = new JPanel();
        panel.setLayout(null);
        panel.setBackground(Color.WHITE);
        panel.add(btn);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // One label instance is shared by every cell this renderer paints, so its tag only
        // reflects the last row rendered.
        btn.setTag(row);
        panel.setVisible(isSelected);
        if (isSelected) {
            panel.setBackground(table.getSelectionBackground());
            return panel;
        }
        panel.setBackground(table.getBackground());
        return new JLabel("");
    }
}
