/*
 * Reports the program version from the name of the jar its classes run from, or "development" when
 * they are loaded from anything other than a jar; an unreadable location or a jar name without the
 * pattern raises MessageException. main only prints the current time in milliseconds.
 */
package com.zennetec.moffice.qr.invoice;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Version {

    /**
     * The whole file name must match, e.g. "app-1.2.3.jar" yields "1.2.3".
     */
    private static final Pattern P_VERSION = Pattern.compile(".*?(\\d+\\.\\d+\\.\\d+)\\.jar");

    public static String getVersion() throws MessageException {
        try {
            URL url = Version.class.getResource("");
            if (!"jar".equals(url.getProtocol())) {
                return "development";
            }
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            String jar = new File(conn.getJarFileURL().toURI()).getName();
            Matcher m = P_VERSION.matcher(jar);
            if (!m.matches()) {
                throw new MessageException("读取程序版本错误。");
            }
            return m.group(1);
        } catch (IOException | URISyntaxException ex) {
            throw new MessageException("读取程序版本错误。", ex);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(System.currentTimeMillis());
    }
}
