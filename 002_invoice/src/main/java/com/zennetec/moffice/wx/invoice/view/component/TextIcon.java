/*
 * Draws a string as an icon, reading the label's font and colour each time, so a later font change
 * on the label also changes the icon's size.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Text drawn as an icon, in the label's font and colour.
 */
public class TextIcon implements Icon {
    private final JLabel label;
    private final String text;

    public TextIcon(JLabel label, String text) {
        this.label = label;
        this.text = text;
    }

    private FontMetrics metrics() {
        return label.getFontMetrics(label.getFont());
    }

    @Override
    public int getIconWidth() {
        // Width and height follow the label's current font metrics, so the icon is exactly as
        // large as the string.
        return metrics().stringWidth(text);
    }

    @Override
    public int getIconHeight() {
        return metrics().getHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setFont(label.getFont());
        g.setColor(label.getForeground());
        // y is the icon's top edge but drawString takes a baseline, so the font's ascent is added.
        g.drawString(text, x, y + metrics().getAscent());
    }
}
