/*
 * Single-method contract: parse takes a string parameter and returns a boolean result.
 */
package com.zennetec.moffice.qr.invoice;

public interface Rule {

    public boolean parse(String param);
}
