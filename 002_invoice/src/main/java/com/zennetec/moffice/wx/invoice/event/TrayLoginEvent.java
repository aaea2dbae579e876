/*
 * Event carrying a Boolean online flag; the setter returns this, and null is allowed.
 */
package com.zennetec.moffice.wx.invoice.event;

public class TrayLoginEvent {
    private Boolean isOnline;

    public Boolean getIsOnline() {
        return isOnline;
    }

    public TrayLoginEvent setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
        return this;
    }
}
