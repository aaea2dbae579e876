/*
 * Paints a table cell as a fixed-caption button on a panel for selected rows and as an empty label
 * for every other row, using the same layout as ButtonCellEditor.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class ButtonCellRender implements TableCellRenderer {
    private JButton btn;
    private JPanel panel = new JPanel();

    public ButtonCellRender(String col0) {
        panel.setLayout(null);
        panel.setBackground(Color.WHITE);
        btn = new JButton(col0);
        btn.setOpaque(false);
        btn.setBorder(null);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        btn.setBounds(0, 20, 45, 30);
        panel.add(btn);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        panel.setVisible(isSelected);
        if (isSelected) {
            // Taking the table's selection colour keeps the button cell in line with the
            // highlighted row; on unselected rows the panel is reset to the table background, but
            // a blank label is what gets painted.
            panel.setBackground(table.getSelectionBackground());
            return panel;
        }
        panel.setBackground(table.getBackground());
        return new JLabel("");
    }
}
