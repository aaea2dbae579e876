/*
 * Plain holder of six public String fields with no methods, defaults or checks.
 */
package com.zennetec.moffice.wx.invoice.entity;

public class QRInvoice {
    public String title;
    public String tax_no;
    public String addr;
    public String phone;
    public String bank_type;
    public String bank_no;
}
