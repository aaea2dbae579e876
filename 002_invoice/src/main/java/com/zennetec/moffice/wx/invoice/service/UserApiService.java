/*
 * Keeps the logged-in user, the device identifier and the login state as static shared state, and
 * calls the remote API on the user's behalf. initUser copies the device id onto the user, starts
 * one daemon CheckTask thread, marks the state as logged in and then publishes the user. Every ten
 * seconds CheckTask posts the current user to a keep-alive endpoint and rewrites the login state
 * from the reply, but skips this while the state is negative after loginLeave. userLogin posts the
 * account with its password AES-encrypted and the device number bound. Other helpers fetch the app
 * version, an invoice ticket and the station's invoice list.
 */
package com.zennetec.moffice.wx.invoice.service;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennetec.moffice.qr.invoice.Config;
import com.zennetec.moffice.qr.invoice.MessageException;
import com.zennetec.moffice.wx.invoice.entity.InvoiceObj;
import com.zennetec.moffice.wx.invoice.entity.ResultObj;
import com.zennetec.moffice.wx.invoice.entity.User;
import com.zennetec.moffice.wx.invoice.utility.AESUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetRoute;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对外API访问
 */
@Component
public class UserApiService {
    /**
     * Starts as an empty User and is replaced only in initUser, which dereferences its argument
     * first, so getUser does not return null.
     */
    private static final AtomicReference<User> user = new AtomicReference<>(new User());

    /**
     * Uses the codes listed on getUserLoginState and starts at 0.
     */
    private static final AtomicInteger loginState = new AtomicInteger(0);

    private static final AtomicBoolean initState = new AtomicBoolean(false);

    private static final Logger logger = LoggerFactory.getLogger(UserApiService.class);

    private static Config config;

    static {
        // Gives static methods a Config before Spring injection; setConfig later replaces it.
        if (config == null) {
            try {
                config = new Config();
            } catch (MessageException e) {
                e.printStackTrace();
            }
        }
    }

    @Autowired
    public void setConfig(Config config) {

        UserApiService.config = config;
    }

    private volatile static String deviceID;

    private static String buildDeviceId() throws Exception {
        try {
            StringBuilder buff = new StringBuilder();
            Sigar sigar = new Sigar();
            buff.append(sigar.getCpuInfoList()[0].getModel())
                    .append("\r\n");
            String ifname = null;
            for (NetRoute t : sigar.getNetRouteList()) {
                if (t.getDestination().equals("0.0.0.0")) {
                    ifname = t.getIfname();
                }
            }
            if (ifname != null) {
                NetInterfaceConfig n = sigar.getNetInterfaceConfig(ifname);
                buff.append(n.getHwaddr());
                String info = buff.toString();
                if (logger.isDebugEnabled()) {
                    logger.debug("deviceId:\r\n" + info);
                }
                return DigestUtils.md5Hex(info);
            }
        } catch (SigarException ex) {
            logger.error(null, ex);
        }
        throw new MessageException("读取系统信息失败!", null);
    }


    static {
        // initDevice treats this preset value as unset and replaces it.
        deviceID = "12dswe";
    }

    public static User getUser() {
        return user.get();
    }

    public static void initDevice() {
        if (deviceID == null | deviceID.length() < 1 || deviceID.equals("12dswe")) {

            try {
                deviceID = buildDeviceId();
            } catch (Exception e) {
                // When hardware data cannot be read, a random UUID with its hyphens removed (32
                // hex characters) is used instead.
                String uuId = UUID.randomUUID().toString();
                deviceID = uuId.replaceAll("-", "");
            }
        }
    }

    /**
     * The device id must exist before it is copied onto u. The user is published last, after
     * CheckTask starts, so the first keep-alive can still send the previous user object.
     */
    public static void initUser(User u) {
        initDevice();
        u.setDeviceid(deviceID);
        initServer();
        loginIn();
        user.set(u);
    }

    public static String getDeviceId() {
        return deviceID;
    }

    /**
     * 获取登录后用户的状态
     *
     * @return -1: 是 用户点击退出. 0: 网络断开. 1:成功. 2: 失败
     */
    public static int getUserLoginState() {
        return loginState.get();
    }

    public static void loginLeave() {
        loginState.set(-1);
    }

    public static void loginIn() {
        loginState.set(1);
    }

    public static void initServer()
    {
        // CheckTask keeps the login alive; one thread for the whole run
        if (initState.compareAndSet(false, true)) {
            Thread t = new Thread(new CheckTask(), "CheckTask");
            // Daemon, so this thread does not keep the JVM running once the other threads end.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Returns the response's value object, or throws with the server's message when errorCode is
     * nonzero.
     */
    public static JSONObject getVersion() throws Exception {
        User user = getUser();

        String targetUrl = config.ApiHost2.getValue() + "/api-app/sync/getAppVersion?category=0";

        logger.info("获取版本的URL链接:" + targetUrl);

        String respStr = HttpUtil.createPost(targetUrl).header("Authorization", user.getSign()).execute()
            .body();

        JSONObject resJson = JSONUtil.parseObj(respStr);

        System.out.print(respStr);
        if (resJson.getInt("errorCode") == 0) {
            return resJson.getJSONObject("value");
        }

        throw new Exception(resJson.getStr("message"));
    }


    /**
     * Returns the raw token response body without parsing it.
     */
    public static String userLogin(String account, String pwd) throws Exception {

        initDevice();
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("username", account);
        pwd = AESUtil.encryptAES(pwd);
        paramMap.put("passwd", pwd);
        paramMap.put("bindDevice", true);
        paramMap.put("deviceType", "pc");
        paramMap.put("deviceNo", deviceID);
        paramMap.put("appVersion", "2.0");
        return HttpUtil.post(config.ApiHost1.getValue() + "/api/pos_access_token", paramMap);
    }

    public static class CheckTask implements Runnable {
        private final Logger LOG = LoggerFactory.getLogger(getClass());

        @Override
        public void run() {
            String data;
            while (true) {
                try {
                    // After loginLeave the task sends no keep-alives until something sets the
                    // state back to a nonnegative value.
                    if (loginState.get() < 0) {
                        Thread.sleep(10000L);
                        continue;
                    }
                    Gson gson=new Gson();
                    String json=gson.toJson(UserApiService.getUser());

                    // Calls DataService's httpPostJSon, which targets ApiHost1 and sends the sign
                    // as both Authorization and XToken.
                    data=UserApiService.httpPostJSon("userKeepAlive", json);
                    if (data == null) {
                        loginState.set(0);
                    }
                    else {
                        org.json.JSONObject obj = new org.json.JSONObject(data);
                        // errorCode 0 maps to state 1 and 100 maps to state 2. A missing code, any
                        // other value or a null reply maps to 0.
                        int code = obj.optInt("errorCode", -1);
                        if (code == 0) {
                            loginState.set(1);
                        }
                        else if (code == 100) {
                            loginState.set(2);
                        }
                        else {
                            loginState.set(0);
                        }
                    }
                    Thread.sleep(10000L);
                }
                catch (InterruptedException ex) {
                    return;
                }
                catch (Exception ex) {
                    LOG.info(ex.getMessage());
                    loginState.set(0);
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }
    }



    public static ResultObj<String> getInvoiceTicket(InvoiceObj obj)  {

        Gson g=new Gson();
        String p=g.toJson(obj);
        // If the request fails, data is null and Gson returns null for the whole result.
        String data=httpPostJSon("getTicket",p);
        return g.fromJson(data, new TypeToken<ResultObj<String>>() {}.getType());

    }

    /**
     * Returns null when the request fails, the reply cannot be parsed, or errorCode is nonzero.
     */
    public static List<InvoiceObj> getCurrentStationList() {
        String data=httpPostJSon("invoiceList", "{\"statioNo\":" + user.get().getAccount() + "}");
        if (data == null) {
            return null;
        }

        try {
            Gson gson = new Gson();
            ResultObj<List<InvoiceObj>> result =
                gson.fromJson(data, new TypeToken<ResultObj<List<InvoiceObj>>>() {
                }.getType());
            if (result.getErrorCode() != 0) {
                return null;
            }
            return result.getValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This variant targets ApiHost and sends only the XToken header. It opens a new client per
     * call, closes it in finally, and returns null on IOException.
     */
    public static String httpPostJSon(String url, String jsonReq) {
        CloseableHttpClient client = null;
        HttpPost post = new HttpPost(config.ApiHost.getValue() + url);

        HttpEntity entity = new StringEntity(jsonReq, ContentType.APPLICATION_JSON);

        post.setEntity(entity);

        try {
            post.addHeader("XToken", user.get().getSign());
            client = HttpClients.createDefault();
            CloseableHttpResponse responde = client.execute(post);
            String data = EntityUtils.toString(responde.getEntity());
            responde.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;


    }
}
