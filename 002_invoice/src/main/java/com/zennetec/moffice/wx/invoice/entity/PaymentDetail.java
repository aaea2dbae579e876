package com.zennetec.moffice.wx.invoice.entity;

import java.math.BigDecimal;

/**
 * One payment line of an order file: the payment's code, name and amount, its reference number
 * (card or transaction) and time.
 */
public class PaymentDetail {
    private String paymentCode;
    private String paymentName;
    private BigDecimal paymentAmount;
    private String paymentNo;
    private String paymentTime;

    public PaymentDetail(String paymentCode, String paymentName, BigDecimal paymentAmount, String paymentNo,
            String paymentTime) {
        this.paymentCode = paymentCode;
        this.paymentName = paymentName;
        this.paymentAmount = paymentAmount;
        this.paymentNo = paymentNo;
        this.paymentTime = paymentTime;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public BigDecimal getPaymentAmount() {
        return paymentAmount;
    }

    public String getPaymentNo() {
        return paymentNo;
    }

    public String getPaymentTime() {
        return paymentTime;
    }
}
