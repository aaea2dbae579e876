/*
 * Holds one POS order. The constructor takes the header fields, which have no setters. The totals,
 * record time and the goods and payment lists are set afterwards and stay null until their setters
 * are called. Nothing in the class works out or checks one amount against another.
 */
package com.zennetec.moffice.wx.invoice.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * One POS order file: its header (order number, cash register, the amount actually paid), its
 * goods and payments, the totals worked out from them, and the time in its file name.
 */
public class OrderData {
    private String orderNo;
    private String posNo;
    /**
     * The paid amount from the header, kept apart from totalAmount and discountAmount, which are
     * set later.
     */
    private BigDecimal actualAmount;
    private BigDecimal totalAmount;
    private BigDecimal discountAmount;
    /**
     * Kept as text, exactly as the caller sets it; nothing here parses it.
     */
    private String recordTime;
    /**
     * The setters keep the given lists and the getters return them, not copies, so changes made
     * through either reference show in both.
     */
    private List<OrderDetail> orderDetail;
    private List<PaymentDetail> paymentDetail;

    public OrderData(String orderNo, String posNo, BigDecimal actualAmount) {
        this.orderNo = orderNo;
        this.posNo = posNo;
        this.actualAmount = actualAmount;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPosNo() {
        return posNo;
    }

    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public List<OrderDetail> getOrderDetail() {
        return orderDetail;
    }

    public void setOrderDetail(List<OrderDetail> orderDetail) {
        this.orderDetail = orderDetail;
    }

    public List<PaymentDetail> getPaymentDetail() {
        return paymentDetail;
    }

    public void setPaymentDetail(List<PaymentDetail> paymentDetail) {
        this.paymentDetail = paymentDetail;
    }
}
