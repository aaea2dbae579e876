package com.zennetec.moffice.wx.invoice.view.component;

import com.zennetec.moffice.qr.invoice.Main;
import com.zennetec.moffice.wx.invoice.utility.VersionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.LoggerFactory;

/**
 * Downloads a new version with a progress bar over the window, then hands over to the updater.
 */
public class DownProgressBar {

    /**
     * Downloads the file at url into the working folder, under the name that the url ends in, and
     * calls VersionHelper.restart(). A failed download or hand-over is reported and shows the frame
     * again.
     */
    public static void downNewVersion(final String url, final JFrame frame) {
        final JProgressBar bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        final JDialog dialog = new JDialog(frame, "正在下载新版本");
        dialog.add(bar);
        dialog.setSize(360, 70);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);

        new Thread(() -> {
            try {
                URL address = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) address.openConnection();
                long length = conn.getContentLengthLong();
                File file = new File(new File(address.getPath()).getName());
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buff = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buff)) > 0;) {
                        out.write(buff, 0, n);
                        done += n;
                        final int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        SwingUtilities.invokeLater(() -> bar.setValue(percent));
                    }
                }
                VersionHelper.restart();
            } catch (Exception ex) {
                LoggerFactory.getLogger(DownProgressBar.class).error(null, ex);
                SwingUtilities.invokeLater(() -> {
                    dialog.dispose();
                    Main.error("下载新版本失败：" + ex.getMessage());
                    frame.setVisible(true);
                });
            }
        }, "download").start();
    }
}
