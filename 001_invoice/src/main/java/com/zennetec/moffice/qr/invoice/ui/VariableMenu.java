/*
 * Base for menus rebuilt on demand: refresh clears all items, lets the subclass add new ones, and
 * shows a single disabled placeholder when none were added.
 */
package com.zennetec.moffice.qr.invoice.ui;

import java.awt.Menu;
import java.awt.MenuItem;

public abstract class VariableMenu extends Menu {

    public void refresh() {
        removeAll();
        addItems();
        if (getItemCount() == 0) {
            add(new MenuItem("无"));
            getItem(0).setEnabled(false);
        }
    }

    /**
     * 刷新时，会执行{@link Menu#removeAll()}因此需在此方法中添加Item。
     */
    protected abstract void addItems();
}
