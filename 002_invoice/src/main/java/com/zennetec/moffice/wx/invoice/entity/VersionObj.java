package com.zennetec.moffice.wx.invoice.entity;

/**
 * The newest version on the server, v as "2.1", and the address of its file.
 */
public class VersionObj {
    private String v;
    private String url;

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
