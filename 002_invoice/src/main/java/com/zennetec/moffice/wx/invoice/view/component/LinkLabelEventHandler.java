/*
 * Callback that LinkLabelEditor invokes with the clicked cell's row and column.
 */
package com.zennetec.moffice.wx.invoice.view.component;

public abstract  class LinkLabelEventHandler {
    public abstract void invoke(LinkLabelEvent event);
}
