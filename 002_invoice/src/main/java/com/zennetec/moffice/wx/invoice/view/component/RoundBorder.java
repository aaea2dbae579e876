/*
 * Draws a thin outline with rounded corners in one fixed colour, leaving the component's interior
 * untouched.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * A one-pixel border with rounded corners in the given colour.
 */
public class RoundBorder implements Border {
    private final Color color;

    public RoundBorder(Color color) {
        this.color = color;
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // Two pixels on each side keep the component's content clear of the line and its curved
        // corners.
        return new Insets(2, 2, 2, 2);
    }

    @Override
    public boolean isBorderOpaque() {
        // Not opaque, because the pixels outside the rounded corners are left unpainted and must
        // show the parent.
        return false;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // An outline drawn at width and height would spill one pixel past the right and bottom
        // edges, hence the minus one.
        g2.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
        g2.dispose();
    }
}
