/*
 * Cycles through its icons as a Swing Icon. A 500 ms Swing Timer advances current and repaints the
 * label, and paintIcon draws the current icon inside the bounds of the widest and tallest. Because
 * those bounds stay the same while frames change, the label's size stays fixed. addIcon must be
 * called before start.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * An icon that shows its icons one after another while started, repainting the label each time.
 * Each icon is placed in the room of the widest by the horizontal alignment (0 left, 1 right).
 */
public class AnimatedIcon implements Icon {
    private final JLabel label;
    private final List<Icon> icons = new ArrayList<>();
    private final Timer timer;
    private float alignmentX = 0.5f;
    private int current;

    public AnimatedIcon(JLabel label) {
        this.label = label;
        this.timer = new Timer(500, e -> {
            // Wraps to the first icon after the last; with no icons added, the modulo would divide
            // by zero, so start needs at least one addIcon first.
            current = (current + 1) % icons.size();
            label.repaint();
        });
    }

    public void setAlignmentX(float alignmentX) {
        this.alignmentX = alignmentX;
    }

    public void addIcon(Icon icon) {
        icons.add(icon);
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
        // Going back to the first icon and repainting leaves a stopped label showing the first
        // frame.
        current = 0;
        label.repaint();
    }

    @Override
    public int getIconWidth() {
        // The widest and the tallest may come from different icons; with no icons, the size is 0
        // by 0.
        int width = 0;
        for (Icon icon : icons) {
            width = Math.max(width, icon.getIconWidth());
        }
        return width;
    }

    @Override
    public int getIconHeight() {
        int height = 0;
        for (Icon icon : icons) {
            height = Math.max(height, icon.getIconHeight());
        }
        return height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icons.isEmpty()) {
            return;
        }
        Icon icon = icons.get(current);
        // For example, widths 32 and 16 with alignmentX 0.5 give dx 8; the vertical offset always
        // centres the icon.
        int dx = (int) ((getIconWidth() - icon.getIconWidth()) * alignmentX);
        int dy = (getIconHeight() - icon.getIconHeight()) / 2;
        icon.paintIcon(c, g, x + dx, y + dy);
    }
}
