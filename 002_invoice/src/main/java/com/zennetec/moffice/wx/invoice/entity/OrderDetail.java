/*
 * One goods line, built whole by its constructor and read only through getters; it has no setters.
 */
package com.zennetec.moffice.wx.invoice.entity;

import java.math.BigDecimal;

/**
 * One goods line of an order file: code, name, amount, quantity, unit price and unit.
 */
public class OrderDetail {
    private String goodsCode;
    private String goodsName;
    private BigDecimal amount;
    /**
     * Quantity and price stay as the file's text while amount is a BigDecimal, so this class never
     * parses or rounds the first two.
     */
    private String quantity;
    private String price;
    private String unit;

    public OrderDetail(String goodsCode, String goodsName, BigDecimal amount, String quantity, String price,
            String unit) {
        this.goodsCode = goodsCode;
        this.goodsName = goodsName;
        this.amount = amount;
        this.quantity = quantity;
        this.price = price;
        this.unit = unit;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getPrice() {
        return price;
    }

    public String getUnit() {
        return unit;
    }
}
