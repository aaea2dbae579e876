/*
 * Spring component that, after injection, reads the API host from Config and derives a device id
 * from CPU and network data. post form-encodes a sorted parameter map, adds an MD5 Signature
 * header, parses the JSON reply as a Result and returns its value or throws MessageException;
 * reresendInvoice sends one id through it.
 */
package com.zennetec.moffice.wx.invoice.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennetec.moffice.qr.invoice.Config;
import com.zennetec.moffice.qr.invoice.Main;
import com.zennetec.moffice.qr.invoice.MessageException;
import com.zennetec.moffice.qr.invoice.Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetRoute;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiService implements InitializingBean {

    private final Logger LOG = LoggerFactory.getLogger(getClass());
    private final ObjectMapper om = new ObjectMapper();

    @Autowired
    private Config config;

    private String host, deviceId, key;

    static {
        // Runs once when the class loads; if the native Sigar library cannot be found, loading
        // fails with UnsatisfiedLinkError and no instance can be created.
        System.loadLibrary("sigar-x86-winnt");
    }

    /**
     * Spring calls this after injection, so config is usable here; an exception from buildDeviceId
     * makes bean creation fail.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        host = config.ApiHost.getValue();
        deviceId = buildDeviceId();
    }


    // Device id: MD5 over the CPU model and the MAC of the default-route interface
    private String buildDeviceId() throws MessageException {
        try {
            StringBuilder buff = new StringBuilder();

            Sigar sigar = new Sigar();
            buff.append(sigar.getCpuInfoList()[0].getModel()).append("\r\n");

            String ifname = null;
            for (NetRoute t : sigar.getNetRouteList()) {
                if (t.getDestination().equals("0.0.0.0")) {
                    ifname = t.getIfname();
                }
            }
            if (ifname != null) {
                NetInterfaceConfig n = sigar.getNetInterfaceConfig(ifname);
                buff.append(n.getHwaddr());

                String str = buff.toString();
                if(LOG.isDebugEnabled())
                    LOG.debug("deviceId:\r\n" + str);
                // Yields 32 lowercase hex characters, unchanged while the CPU model and that
                // interface's hardware address stay the same.
                return DigestUtils.md5Hex(str);
            }
        } catch (SigarException ex) {
            LOG.error(null, ex);
        }

        throw new MessageException("读取系统信息失败!", null);
    }

    private byte[] paramBytes(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder buff = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (buff.length() > 0) {
                    buff.append('&');
                }
                if (e.getKey() != null && e.getValue() != null) {
                    buff.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                    buff.append('=');
                    buff.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
                }
            }
        }
        return buff.toString().getBytes("UTF-8");
    }

    private JsonNode post(String url, TreeMap<String, Object> param) throws MessageException {
        if(LOG.isDebugEnabled())
            LOG.debug("post\r\n" + url + "\r\n" + Main.json(om, param));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            StringBuilder buff = new StringBuilder();
            // TreeMap iterates in key order, so the hashed string is each value followed by key;
            // for the single entry id=5 it is 5 then key. The header is overwritten each pass,
            // keeping only the full-string hash; an empty map sets none.
            for (Object v : param.values()) {
                buff.append(v).append(key);
                conn.setRequestProperty("Signature", DigestUtils.md5Hex(buff.toString()));
            }

            // Request headers must be set before connect; setting them afterwards would throw
            // IllegalStateException.
            conn.connect();

            try (OutputStream out = conn.getOutputStream()) {
                out.write(paramBytes(param));
                out.flush();
            }

            String res;
            // An HTTP error status makes getInputStream throw IOException, which ends in the
            // generic network MessageException below.
            try (InputStream in = conn.getInputStream()) {
                res = IOUtils.toString(in, "UTF-8");
            }

            if(LOG.isDebugEnabled())
                LOG.debug("post result\r\n" + res);
            // A body that is not valid JSON for Result raises a Jackson exception, which is an
            // IOException and is reported the same way as a network failure.
            Result result = om.readValue(res, Result.class);
            if (result.getErrorCode() != 0) {
                throw new MessageException(result.getMessage(), null);
            }

            return result.getValue();
        } catch (IOException ex) {
            throw new MessageException("网络请求失败，请稍后再试！", ex);
        }
    }

    /**
     * Synchronized, so concurrent calls on this bean run one at a time.
     */
    public synchronized JsonNode reresendInvoice(int id) throws MessageException{
        TreeMap<String, Object> map = new TreeMap<>();
        map.put("id", id);
        return post(host + "/api/reresendInvoice" , map);
    }
}
