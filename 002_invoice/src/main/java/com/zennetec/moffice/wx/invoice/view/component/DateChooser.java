/*
 * A month-grid date picker attached to a text field: register keeps the field and opens the popup
 * under it on each click, fill rebuilds the grid for the month in shown, and a day button writes
 * its date back through setDate. The field's text is both the output and the starting point.
 * getDate parses it back with the same pattern, so the popup reopens on whatever month the field
 * now holds.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A date picker: a click on the text field that it is registered with opens a month under the
 * field, and the chosen day is written into the field in the pattern.
 */
public class DateChooser {
    /**
     * Sunday first, matching Calendar.DAY_OF_WEEK, where SUNDAY is 1, which fill relies on to
     * count the blank cells.
     */
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * One format both writes chosen days into the field and parses the field in getDate, so the
     * text must stay in this pattern to be read back.
     */
    private final SimpleDateFormat format;
    private final JPopupMenu popup = new JPopupMenu();
    private final JLabel month = new JLabel("", SwingConstants.CENTER);
    private final JPanel days = new JPanel(new GridLayout(0, 7));
    /**
     * The month currently laid out; turn moves it and each click on the field resets it to the
     * field's day.
     */
    private final Calendar shown = Calendar.getInstance();
    private JTextField field;
    /**
     * Fallback day when no field is registered or its text does not parse; it starts as the moment
     * of construction.
     */
    private Date date = new Date();

    /**
     * The popup's frame is built once here; only the day grid is rebuilt, by fill, on each opening
     * or turn.
     */
    private DateChooser(String pattern) {
        format = new SimpleDateFormat(pattern);
        JButton previous = new JButton("<");
        previous.addActionListener(e -> turn(-1));
        JButton next = new JButton(">");
        next.addActionListener(e -> turn(1));
        JPanel head = new JPanel(new BorderLayout());
        head.add(previous, BorderLayout.WEST);
        head.add(month, BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(head, BorderLayout.NORTH);
        panel.add(days, BorderLayout.CENTER);
        popup.add(panel);
    }

    public static DateChooser getInstance(String pattern) {
        return new DateChooser(pattern);
    }

    /**
     * Only the last registered field is kept for setDate and getDate, while each call adds one
     * more click listener.
     */
    public void register(final JTextField field) {
        this.field = field;
        field.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Resetting shown here makes the popup open on the field's month, not the month
                // last browsed to.
                shown.setTime(getDate());
                fill();
                popup.show(field, 0, field.getHeight());
            }
        });
    }

    public void setDate(Date date) {
        // Before register, the day is only stored and becomes what getDate returns.
        this.date = date;
        if (field != null) {
            field.setText(format.format(date));
        }
    }

    /**
     * The day in the field, or the last one chosen where the field holds no date.
     */
    public Date getDate() {
        try {
            // With no field, the stored day is returned; an unparseable text falls back to it in
            // the catch.
            return field == null ? date : format.parse(field.getText());
        } catch (ParseException ex) {
            return date;
        }
    }

    private void turn(int months) {
        // Calendar.add carries into the year, so turning forward from December shows January of
        // the next year.
        shown.add(Calendar.MONTH, months);
        fill();
    }

    /** Lays out the shown month, Sunday first. */
    private void fill() {
        // Every grid cell is removed first because fill adds headers and days afresh each time.
        days.removeAll();
        month.setText(new SimpleDateFormat("yyyy-MM").format(shown.getTime()));
        for (String w : WEEK) {
            days.add(new JLabel(w, SwingConstants.CENTER));
        }
        // A clone, so setting the day of month below leaves shown unchanged.
        Calendar day = (Calendar) shown.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // A month whose first falls on a Wednesday has DAY_OF_WEEK 4, giving three blank cells
        // under 日, 一 and 二; a Sunday start gives none.
        for (int i = 1; i < day.get(Calendar.DAY_OF_WEEK); i++) {
            days.add(new JLabel());
        }
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= last; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            // getTime returns a new Date on each call, so each button keeps its own day even
            // though day is changed on the next pass.
            final Date chosen = day.getTime();
            JButton button = new JButton(String.valueOf(d));
            button.setMargin(new java.awt.Insets(0, 0, 0, 0));
            button.addActionListener(e -> {
                setDate(chosen);
                popup.setVisible(false);
            });
            days.add(button);
        }
        // Months span four to six rows, so the popup is packed to the new grid's size each time.
        popup.pack();
        popup.revalidate();
        popup.repaint();
    }
}
