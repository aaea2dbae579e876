/*
 * Lets try-with-resources over Tap handles need no catch for close.
 */
package com.zennetec.moffice.qr.invoice;

/**
 * 关闭时不抛出受检异常的 {@link AutoCloseable}
 */
public interface QuietCloseable extends AutoCloseable {
    @Override
    public void close();
}
