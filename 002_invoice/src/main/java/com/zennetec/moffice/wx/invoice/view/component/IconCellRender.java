/*
 * Renders the same resource icon as IconCellEditor on a panel in the table's selection colour, for
 * selected rows only; unselected rows get an empty label.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class IconCellRender implements TableCellRenderer {
    private TagLabel btn;
    private JPanel panel = new JPanel();

    public IconCellRender(String iconResourcePath) {
        panel.setLayout(null);
        panel.setBackground(Color.WHITE);
        btn = new TagLabel();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        ImageIcon icon1 =new ImageIcon(toolkit.createImage(getClass().getResource(iconResourcePath)));
        btn.setIcon(icon1);
        btn.setOpaque(false);
        btn.setBorder(null);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        // Bounds (8,20,30,30) match the editor, so the icon does not shift when editing starts.
        btn.setBounds(8, 20, 30, 30);
        panel.add(btn);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A single label serves every row, so the tag is overwritten on each paint and ends on
        // whichever row was painted last.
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
