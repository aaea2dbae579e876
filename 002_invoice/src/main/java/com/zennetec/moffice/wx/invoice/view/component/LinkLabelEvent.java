package com.zennetec.moffice.wx.invoice.view.component;

/**
 * A click on a link cell: its row and column.
 */
public class LinkLabelEvent {
    private int row;
    private int column;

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
}
