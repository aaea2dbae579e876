/*
 * Paints a grey hint over the field's normal painting whenever the field is empty and a hint has
 * been set.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty.
 */
public class PlaceholderTextField extends JTextField {
    private static final long serialVersionUID = 1L;
    private String placeholder;

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        // Repainting right away lets a new hint appear on an empty field without waiting for other
        // changes.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Focus plays no part, so the hint stays while the caret sits in an empty field.
        if (placeholder == null || !getText().isEmpty()) {
            return;
        }
        // A copy of the graphics keeps the grey colour and the antialiasing hint from leaking into
        // later painting; it is disposed below.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(Color.GRAY);
        Insets insets = getInsets();
        // Centres the text's box and converts it to a baseline: a height of 30, font height 16 and
        // ascent 12 give (30-16)/2+12 = 19.
        int y = (getHeight() - g2.getFontMetrics().getHeight()) / 2 + g2.getFontMetrics().getAscent();
        g2.drawString(placeholder, insets.left, y);
        g2.dispose();
    }
}
