/*
 * Runs a scan thread that waits until the serial port named in config exists and is free, opens
 * it, and collects incoming bytes until a chunk ends in a line feed. Each complete line is decoded
 * as UTF-8 and passed to ApiService.parseData, and any returned text is sent as input through
 * NativeUtils. Two Taps coordinate shutdown: closeReadingTap drops only the current port so the
 * loop can reopen the configured one, while closeTap ends the thread. Every method that waits is
 * synchronized on this object, and wait releases the monitor so close can enter.
 */
package com.zennetec.moffice.qr.invoice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.zennetec.moffice.qr.invoice.event.TrayIconEvent;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QRReader implements Runnable {
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private final NativeUtils nativeUtils = new NativeUtils();

    private final ObjectMapper om = new ObjectMapper();

    @Autowired
    private EventBus eventBus;

    @Autowired
    private Config config;

    @Autowired
    private ApiService apiService;

    /**
     * Held open for the whole of run; close() sets it and polls until run has released its handle.
     */
    private final Tap closeTap = new Tap();

    /**
     * Held open while one port is read; signalling it makes read return so the outer loop looks
     * the port up again.
     */
    private final Tap closeReadingTap = new Tap();

    @Override
    public synchronized void run() {
        try (QuietCloseable closeTapHandle = closeTap.open()) {
            while (!closeTap.isClosed()) {
                CommPortIdentifier port;
                // A port that is unconfigured, missing or owned by another program is retried
                // after a one-second wait.
                if ((port = findPort()) != null && !port.isCurrentlyOwned()) {
                    try (QuietCloseable readingHandle = closeReadingTap.open()) {
                        read(port);
                    } catch (MessageException ex) {
                        ex.show();
                    } catch (Exception ex) {
                        LoggerFactory.getLogger(getClass()).error(null, ex);
                    }
                } else {
                    wait(1000);
                }
            }
        } catch (Exception ex) {
            eventBus.post(new TrayIconEvent().setIconOn(false));
            LoggerFactory.getLogger(getClass()).error(null, ex);
        }
    }

    private CommPortIdentifier findPort() {
        CommPortIdentifier port = null;
        final String name = config.CommPortName.getValue();
        if (name != null) {
            @SuppressWarnings("unchecked")
            Enumeration<CommPortIdentifier> e = CommPortIdentifier.getPortIdentifiers();
            while (e.hasMoreElements()) {
                CommPortIdentifier t = e.nextElement();
                if (t.getPortType() == CommPortIdentifier.PORT_SERIAL
                        && t.getName().equals(name)) {
                    port = t;
                }
            }
        }
        return port;
    }

    private synchronized void read(CommPortIdentifier commPortIdentifier) throws MessageException, Exception {
        // One 1 MiB buffer per opened port; bytes from several chunks pile up in it until a line
        // feed arrives.
        ByteBuffer buff = ByteBuffer.wrap(new byte[1048576]);
        SerialPort port = (SerialPort) commPortIdentifier.open(Main.COMM_PORT_OWNER, 1000);
        LOG.info("open " + commPortIdentifier.getName());
        try (InputStream in = port.getInputStream()) {
            eventBus.post(new TrayIconEvent().setIconOn(true));
            for (int len, last;
            !closeTap.isClosed()
                     && !closeReadingTap.isClosed();
            ) {
                if ((len = in.available()) > 0) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("available:" + len);
                    }
                    last = -1;
                    int start = buff.position();
                    for (int i = 0; i < len; i++) {
                        last = in.read();
                        buff.put((byte) last);
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("available\r\n" + Main.json(om, new String(buff.array(), start, len, StandardCharsets.UTF_8)));
                    }
                    // 以换行符结尾视为一条完整数据
                    if (last == 0x0a) {
                        // Example: chunks "AB" then "C\n" move the position to 2, then 4, and only
                        // the second chunk triggers decoding of all four bytes.
                        read(buff);
                    }
                } else {
                    // Polls every 200 ms; the wait lets close or signCloseReading take the monitor
                    // and set a Tap.
                    wait(200);
                }
            }
        } finally {
            // Runs on every exit, including a Tap signal or a read error, so the port is released
            // before the next loop pass.
            port.close();
            eventBus.post(new TrayIconEvent().setIconOn(false));
        }
    }

    private void read(ByteBuffer buff) throws MessageException, Exception {
        // flip turns the write position into the limit, so decoding covers every byte gathered
        // since the last clear.
        buff.flip();
        if (buff.hasRemaining()) {
            String data = new String(buff.array(), 0, buff.limit(), "UTF-8");
            String msg;
            if ((msg = apiService.parseData(data)) != null) {
                nativeUtils.SendInput(msg, config.Delay.getInt());
            }
        }
        // Resets the position to zero for the next line, even when parseData returned null.
        buff.clear();
    }

    public void start() throws Exception {
        eventBus.register(this);
        Thread t = new Thread(this, "scan");
        t.start();
        // join blocks the caller until run ends, after close() or an error.
        t.join();
    }

    public synchronized void signCloseReading() {
        closeReadingTap.signClose();
    }

    public synchronized void close() {
        closeTap.close(this);
        LOG.info("close");
    }
}
