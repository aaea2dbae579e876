/*
 * Mutable bean that carries one invoice request: an int id, a Date sendTime and fifteen String
 * fields, each read and written through a plain getter and setter with no checks or conversion.
 */
package com.zennetec.moffice.wx.invoice.entity;

import java.util.Date;

public class InvoiceObj {
    /**
     * Primitive int, so an object that was never given an id reports 0 rather than null.
     */
    private int id;
    private Date sendTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getSendTime() {
        return sendTime;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that Date also change what
     * getSendTime returns.
     */
    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Declared with a capital first letter; the accessors are named getWeChatAccount and
     * setWeChatAccount, and the setter assigns without this because its parameter name differs in
     * case.
     */
    private String WeChatAccount;
    private String openID;
    private String statioNo;
    private String title;
    private String oils;
    /**
     * Amount is kept as text, so no number format, sign or range is checked here; whatever string
     * the caller sets is returned unchanged.
     */
    private String amount;
    private String addr;
    private String phone;
    private String banktype;
    private String bankno;
    private String titletype;
    private String taxno;
    /**
     * Kept apart from phone; the two fields are set and read independently and nothing here keeps
     * them equal.
     */
    private String user_phone;
    private String aptime;
    private String oil_gun;

    public String getWeChatAccount() {
        return WeChatAccount;
    }

    public void setWeChatAccount(String weChatAccount) {
        WeChatAccount = weChatAccount;
    }

    public String getOpenID() {
        return openID;
    }

    public void setOpenID(String openID) {
        this.openID = openID;
    }

    public String getStatioNo() {
        return statioNo;
    }

    public void setStatioNo(String statioNo) {
        this.statioNo = statioNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOils() {
        return oils;
    }

    public void setOils(String oils) {
        this.oils = oils;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBanktype() {
        return banktype;
    }

    public void setBanktype(String banktype) {
        this.banktype = banktype;
    }

    public String getBankno() {
        return bankno;
    }

    public void setBankno(String bankno) {
        this.bankno = bankno;
    }

    public String getTitletype() {
        return titletype;
    }

    public void setTitletype(String titletype) {
        this.titletype = titletype;
    }

    public String getTaxno() {
        return taxno;
    }

    public void setTaxno(String taxno) {
        this.taxno = taxno;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public String getAptime() {
        return aptime;
    }

    public void setAptime(String aptime) {
        this.aptime = aptime;
    }

    public String getOil_gun() {
        return oil_gun;
    }

    public void setOil_gun(String oil_gun) {
        this.oil_gun = oil_gun;
    }
}
