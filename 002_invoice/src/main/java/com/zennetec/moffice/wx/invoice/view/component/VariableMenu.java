/*
 * An AWT menu filled by the subclass's addItems only when refresh clears and rebuilds it;
 * construction leaves it empty.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Menu;

public abstract class VariableMenu extends Menu {
    public void refresh(){
        removeAll();
        addItems();
    }
    public VariableMenu(){

    }
    protected abstract void addItems();
}
