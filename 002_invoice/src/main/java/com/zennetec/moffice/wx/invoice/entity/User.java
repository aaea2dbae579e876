package com.zennetec.moffice.wx.invoice.entity;

/**
 * The logged-in user: account (the station's 3290 code), name, sign (the token sent as XToken and
 * Authorization) and the device id.
 */
public class User {
    private String account;
    private String name;
    private String sign;
    private String deviceid;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }
}
