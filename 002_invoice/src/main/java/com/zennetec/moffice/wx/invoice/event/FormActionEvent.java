/*
 * Event carrying one action string; setAction returns this so calls can chain.
 */
package com.zennetec.moffice.wx.invoice.event;

public class FormActionEvent {
    private String action;

    public String getAction() {
        return action;
    }

    public FormActionEvent setAction(String action) {
        this.action = action;
        return this;
    }
}
