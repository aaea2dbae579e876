package com.zennetec.moffice.qr.invoice.event;

public class TrayIconEvent {
    /**
     * Boxed value, so it is null until setIconOn is called.
     */
    private Boolean iconOn;

    /**
     * @return true 为 ON，false 为 OFF
     */
    public Boolean getIconOn() {
        return iconOn;
    }

    /**
     * 
     * @param iconOn true 为 ON，false 为 OFF
     */
    public TrayIconEvent setIconOn(Boolean iconOn) {
        this.iconOn = iconOn;
        // Returns this so an event can be built and posted in one expression.
        return this;
    }
}
