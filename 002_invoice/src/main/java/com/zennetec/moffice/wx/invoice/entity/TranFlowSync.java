/*
 * Serializable bean for one synced transaction record: station and transaction identifiers, price,
 * volume and amount, nozzle, staff and oil codes, account and counter values, running totals and
 * create and update times. Every numeric field is boxed, so each can be null until set.
 */
package com.zennetec.moffice.wx.invoice.entity;

import java.io.Serializable;
import java.util.Date;

public class TranFlowSync implements Serializable {
    /**
     * Fixed serial version; changing it breaks deserialization of previously serialized records.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Integer rather than int, so a record not yet given an id holds null.
     */
    private Integer id;

    /**
     * 油站编号
     */
    private String stationCode;

    /**
     * 交易流水号
     */
    private String tranNo;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 交易号
     */
    private String ttc;

    /**
     * 成交价格
     */
    private Float price;

    /**
     * 交易时间
     */
    private Date tranTime;

    /**
     * 加油枪号
     */
    private String nozzleNo;

    /**
     * 员工号
     */
    private String staffNo;

    /**
     * 交易升数
     */
    private Float vol;

    /**
     * 交易金额
     */
    private Float tradingAmount;

    /**
     * 油品代码
     */
    private String oilCode;

    /**
     * 账号标识
     */
    private String asn;

    /**
     * 终端交易计数
     */
    private Integer ctc;

    /**
     * 总升数
     */
    private Double literSum;

    /**
     * 充值后的余额
     */
    private Double balance;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新时间
     */
    private Date updateTime;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStationCode() {
        return stationCode;
    }

    public void setStationCode(String stationCode) {
        this.stationCode = stationCode;
    }

    public String getTranNo() {
        return tranNo;
    }

    public void setTranNo(String tranNo) {
        this.tranNo = tranNo;
    }

    public String getTtc() {
        return ttc;
    }

    public void setTtc(String ttc) {
        this.ttc = ttc;
    }

    /**
     * Price, vol and tradingAmount are single-precision Float, so they are binary approximations
     * with about seven significant digits; 0.1f, for example, is stored as 0.100000001490116 and
     * onward rather than exactly 0.1.
     */
    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public Date getTranTime() {
        return tranTime;
    }

    public void setTranTime(Date tranTime) {
        this.tranTime = tranTime;
    }

    public String getNozzleNo() {
        return nozzleNo;
    }

    public void setNozzleNo(String nozzleNo) {
        this.nozzleNo = nozzleNo;
    }

    public Float getVol() {
        return vol;
    }

    public void setVol(Float vol) {
        this.vol = vol;
    }

    /**
     * Stored independently of price and vol; nothing here checks that, say, a price of 7.5 and a
     * vol of 20 give a tradingAmount of 150.
     */
    public Float getTradingAmount() {
        return tradingAmount;
    }

    public void setTradingAmount(Float tradingAmount) {
        this.tradingAmount = tradingAmount;
    }

    public String getOilCode() {
        return oilCode;
    }

    public void setOilCode(String oilCode) {
        this.oilCode = oilCode;
    }

    public String getAsn() {
        return asn;
    }

    public void setAsn(String asn) {
        this.asn = asn;
    }

    /**
     * ctc is an Integer while ttc is a String; they are separate fields and neither is derived
     * from the other.
     */
    public Integer getCtc() {
        return ctc;
    }

    public void setCtc(Integer ctc) {
        this.ctc = ctc;
    }

    /**
     * literSum and balance use Double rather than Float, so they carry about fifteen significant
     * digits instead of about seven.
     */
    public Double getLiterSum() {
        return literSum;
    }

    public void setLiterSum(Double literSum) {
        this.literSum = literSum;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Like tranTime and updateTime, the given Date object is stored itself, so mutating it later
     * changes this record.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getStaffNo() {
        return staffNo;
    }

    public void setStaffNo(String staffNo) {
        this.staffNo = staffNo;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }
}
