/*
 * Edits a table cell as an icon label loaded from a classpath resource, shown on a white panel
 * only for selected rows, with mouse events passed to the supplied MouseAdapter. Like
 * CopyCellEditor, it writes the row into the label's tag on each edit so the listener can tell
 * which row's icon was clicked.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class IconCellEditor extends DefaultCellEditor {
    private static final long serialVersionUID = 6690449896317699216L;
    private TagLabel btn;
    private JPanel panel = new JPanel();
    public IconCellEditor(String iconResourcePath,MouseAdapter mouseAdapter) {
        super(new JTextField());
        panel.setLayout(null);
        panel.setBackground(Color.WHITE);
        btn = new TagLabel();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // The path is resolved against this class with getResource, so a relative path is looked
        // up in this class's package and a leading slash means the classpath root.
        ImageIcon icon1 =new ImageIcon(toolkit.createImage(getClass().getResource(iconResourcePath)));
        btn.setIcon(icon1);
        btn.setOpaque(false);
        btn.setBorder(null);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        btn.setBounds(8, 20, 30, 30);
        btn.addMouseListener(mouseAdapter);
        panel.add(btn);
    }

    public Object getCellEditorValue() {
        return btn.getText();
    }

    public boolean isCellEditable(EventObject anEvent) {
        return true;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        btn.setTag(row);
        panel.setVisible(isSelected);
        if (isSelected) {
            return panel;
        }
        return new JLabel("");
    }
}
