/*
 * Wraps native routines that read the foreground window's title into a shared 255-byte buffer,
 * decoded as GBK, and inject characters as input. Both public methods are synchronized, which
 * guards the buffer and lets SendInput pause with wait.
 */
package com.zennetec.moffice.qr.invoice;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeUtils {
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private final byte[] windowTextBytes = new byte[255];

    private native int _GetForegroundWindowText(byte[] buff);

    public synchronized String GetForegroundWindowText() {
        int len = _GetForegroundWindowText(windowTextBytes);
        try {
            return new String(windowTextBytes, 0, len, "GBK");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    private native void _SendInput(char[] chars, int clen);

    public synchronized void SendInput(String msg, int delay) throws InterruptedException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("SendInput\r\n" + msg);
        }
        char[] chars = msg.toCharArray();
        if (delay > 0) {
            for (char c : chars) {
                _SendInput(new char[] { c }, 1);
                // wait releases this monitor during the pause, so other synchronized calls can run
                // between characters.
                wait(delay);
            }
        } else {
            _SendInput(chars, chars.length);
        }
    }

    static {
        System.loadLibrary("libfpzs");
    }
}
