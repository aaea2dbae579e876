/*
 * Turns a table cell into a blue underlined link showing the cell's value.
 * getTableCellEditorComponent records the row, column and value; a click on the label packs row
 * and column into a LinkLabelEvent, hands it to the LinkLabelEventHandler, and cancels editing so
 * the model is not written. getCellEditorValue returns the stored value, so a stop also leaves the
 * cell unchanged.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class LinkLabelEditor extends DefaultCellEditor {
    private static final long serialVersionUID = -6546334664166791132L;
    private JPanel panel;
    private JLabel button;
    private int row;
    private int column;
    private Object value;
    private LinkLabelEventHandler event;

    public LinkLabelEditor() {
        super(new JTextField());
        // One click starts editing instead of the text field default of two, so a single click
        // reaches the link.
        this.setClickCountToStart(1);
        initButton();
        initPanel();
        panel.add(button);
    }
    public LinkLabelEditor(LinkLabelEventHandler e){
        this();
        this.event=e;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    private void initButton() {
        button = new JLabel();
        button.setBounds(5, 5, 50, 20);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    LinkLabelEvent ev=new LinkLabelEvent();
                    ev.setColumn(column);
                    ev.setRow(row);
                    // With the no-argument constructor no handler is set, so this call throws and
                    // the catch prints the trace without cancelling editing.
                    event.invoke(ev);
                    fireEditingCanceled();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }
    private void initPanel(){
        panel=new JPanel();
        panel.setLayout(null);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null value shows an empty label; otherwise a value such as Open becomes
        // <html><u>Open</u></html>.
        button.setText((value == null) ? "" : "<html><u>"+value.toString()+"</u></html>");
        button.setForeground(Color.BLUE);
        this.value = value;
        setColumn(column);
        setRow(row);
        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }
}
