/*
 * Serializable bean holding one station's connection settings: a station code, an address with
 * database user, password and port, and a proxy address and port.
 */
package com.zennetec.moffice.wx.invoice.entity;

import java.io.Serializable;

public class StationServerConfig implements Serializable{

    /**
     * Fixed serial version; changing it breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer, like both ports, so an unset value is null and unboxing it to int throws
     * NullPointerException.
     */
    private Integer id;

    /**
     * 油站编码
     */
    private String stationCode;

    /**
     * sm的地址
     */
    private String smIpAddress;

    /**
     * Database user name paired with smDbPassword; its accessors sit at the end of the class,
     * after the proxy port ones.
     */
    private String smDbUser;

    /**
     * sm数据库密码
     */
    private String smDbPassword;

    /**
     * sm数据库端口
     */
    private Integer smPort;

    /**
     * 标记代理地址
     */
    private String markProxyAddress;

    /**
     * 代理端口
     */
    private Integer markProxyPort;

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setStationCode(String stationCode) {
        this.stationCode = stationCode;
    }

    public String getStationCode() {
        return stationCode;
    }

    public void setSmIpAddress(String smIpAddress) {
        this.smIpAddress = smIpAddress;
    }

    public String getSmIpAddress() {
        return smIpAddress;
    }

    public void setSmDbPassword(String smDbPassword) {
        this.smDbPassword = smDbPassword;
    }

    public String getSmDbPassword() {
        return smDbPassword;
    }

    /**
     * Stored without a range check, so any Integer, including values outside 0 to 65535, is kept
     * as given.
     */
    public void setSmPort(Integer smPort) {
        this.smPort = smPort;
    }

    public Integer getSmPort() {
        return smPort;
    }

    public void setMarkProxyAddress(String markProxyAddress) {
        this.markProxyAddress = markProxyAddress;
    }

    public String getMarkProxyAddress() {
        return markProxyAddress;
    }

    public void setMarkProxyPort(Integer markProxyPort) {
        this.markProxyPort = markProxyPort;
    }

    public Integer getMarkProxyPort() {
        return markProxyPort;
    }

    public String getSmDbUser() {
        return smDbUser;
    }

    public void setSmDbUser(String smDbUser) {
        this.smDbUser = smDbUser;
    }
}
