/*
 * Plain data holder: public mutable string fields for invoice details, with no behavior.
 */
package com.zennetec.moffice.qr.invoice;

/**
 * 字段值均未做有效长度校验。
 */
public class QRInvoice {
    public String title;

    public String tax_no;

    public String addr;

    public String phone;

    public String bank_type;

    public String bank_no;
}
