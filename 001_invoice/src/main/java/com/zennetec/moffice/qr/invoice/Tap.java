/*
 * Counts open handles and keeps a closed flag: open clears the flag, closing the last handle sets
 * it, signClose sets it without waiting, and close(lock) sets it and then polls until every handle
 * is returned.
 */
package com.zennetec.moffice.qr.invoice;

public class Tap {

    private boolean closed;

    private int count;

    private final QuietCloseable closeable = new QuietCloseable() {
        @Override
        public void close() {
            count--;
            if (count == 0) {
                closed = true;
            } else if (count < 0) {
                // Closing a handle more often than open was called fails here.
                throw new UnsupportedOperationException();
            }
        }
    };

    public QuietCloseable open() {
        closed = false;
        count++;
        return closeable;
    }

    public boolean isClosed() {
        return closed;
    }

    public void signClose() {
        closed = true;
    }

    /**
     * 标记关闭，并循环等待所有已打开的{@link QuietCloseable}实例调用{@code QuietCloseable#close()}。
     *
     * @param lock 调用方已持有其监视器的任意实例
     */
    public void close(Object lock) {
        closed = true;
        while (count > 0) {
            try {
                lock.wait(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
