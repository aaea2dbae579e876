/*
 * Serializable bean for one sent invoice as it is listed back: identity, account and station
 * fields, the invoice link and status, resend bookkeeping, and a send time text derived on demand
 * from sendTime.
 */
package com.zennetec.moffice.wx.invoice.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InvoiceRecord implements Serializable {
    /**
     * Fixed serial version; changing it makes previously serialized InvoiceRecord data fail to
     * deserialize into this class.
     */
    private static final long serialVersionUID = 20181207L;

    private int id;
    private Date sendTime;
    private String WeChatAccount;
    private String openID;
    private String statioNo;
    private String title;
    private String oils;
    private String amount;
    private String invoice_url;
    private String status;
    private String statusText;

    private int reSendCount;
    private Date lastSendTime;
    /**
     * Has no setter; it is only filled as a side effect of getSendTimeText, so it stays null until
     * that getter runs.
     */
    private String sendTimeText;


    public Date getSendTime() {
        return sendTime;
    }

    /**
     * Builds a new SimpleDateFormat on every call, so no formatter instance is shared between
     * threads; it uses 24-hour time in the default time zone and drops seconds, so a sendTime at
     * 15:07:42 gives text ending in 15:07. A null sendTime makes format throw.
     */
    public String getSendTimeText() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sendTimeText = sdf.format(sendTime);
        return sendTimeText;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getWeChatAccount() {
        return WeChatAccount;
    }

    public void setWeChatAccount(String weChatAccount) {
        WeChatAccount = weChatAccount;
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

    public String getInvoice_url() {
        return invoice_url;
    }

    public void setInvoice_url(String invoice_url) {
        this.invoice_url = invoice_url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOpenID() {
        return openID;
    }

    public void setOpenID(String openID) {
        this.openID = openID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatioNo() {
        return statioNo;
    }

    public void setStatioNo(String statioNo) {
        this.statioNo = statioNo;
    }

    public int getReSendCount() {
        return reSendCount;
    }

    public void setReSendCount(int reSendCount) {
        this.reSendCount = reSendCount;
    }

    public Date getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(Date lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    /**
     * Set separately from status; this class does not derive one from the other.
     */
    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
