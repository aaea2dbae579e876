/*
 * A JLabel that carries one arbitrary object, which the cell editors and renderers use to hold a
 * row index.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import javax.swing.JLabel;

public class TagLabel extends JLabel {
   private Object tag;

    public TagLabel() {
    }

    public TagLabel(String text) {
        super(text);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
