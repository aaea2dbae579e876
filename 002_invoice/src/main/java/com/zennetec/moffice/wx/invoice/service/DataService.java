/*
 * Reads fuel-transaction rows from a local MySQL database, uploads them to a remote sync API, and
 * also forwards order data to that API. The database pool is built lazily. getData calls
 * checkDataSource, which gets the station's database host and credentials once through
 * getStationConfig, an authorized POST keyed by the configured station code, and caches both the
 * config and the Druid pool. syncData reads rows created since the stored lastFlowTime and drops
 * those whose tranNo sits in a 500-entry FIFO cache. It posts the rest, and on errorCode 0 it
 * advances lastFlowTime and records the rows in the cache. Config lives in a static field set by
 * Spring, so the static helpers share it.
 */
package com.zennetec.moffice.wx.invoice.service;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.FIFOCache;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONArray;
import com.zennetec.moffice.qr.invoice.Config;
import com.zennetec.moffice.qr.invoice.MessageException;
import com.zennetec.moffice.wx.invoice.entity.StationServerConfig;
import com.zennetec.moffice.wx.invoice.entity.TranFlowSync;
import com.zennetec.moffice.wx.invoice.entity.User;
import com.zennetec.moffice.wx.invoice.utility.TimeUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataService implements InitializingBean {
    /**
     * Remembers up to 500 uploaded transactions by tranNo, evicting the oldest first once full.
     * getData re-reads a ten-minute overlap on every run, and this cache is what keeps rows
     * already sent from being posted again.
     */
    FIFOCache<String, TranFlowSync> cache = CacheUtil.newFIFOCache(500);

    /**
     * Shared by all instances and by the static select2Beans; it stays null until checkDataSource
     * succeeds.
     */
    private static DruidDataSource localDataSource = null;
    private static final Logger log = LoggerFactory.getLogger(DataService.class);

    private static Config config;

    @Autowired
    public void setConfig(Config config) {
        // Stored in the static field so static methods such as httpPostJSon see the injected
        // Config.
        DataService.config = config;
    }

    private StationServerConfig stationServerConfig;

    /**
     * Once a config has been loaded it is returned with no request. Null is returned and nothing
     * is cached when there is no user, no station code, a nonzero errorCode, or a missing value or
     * data object, so a later call tries again.
     */
    public StationServerConfig getStationConfig() {

        if (stationServerConfig != null) {
            return stationServerConfig;
        }

        User user = UserApiService.getUser();
        if (user != null) {
            String stationCode = config.get("station", null);
            if (StringUtils.isEmpty(stationCode)) {
                return null;
            }
            String url = config.ApiHost2.getValue() + "/api-app/sync/queryStationConfig?stationCode=" + stationCode;

            String getResult =
                HttpUtil.createPost(url).header("Authorization", user.getSign())
                    .execute()
                    .body();
            JSONObject jsonObject = JSONUtil.parseObj(getResult);

            if (jsonObject.getInt("errorCode") == 0) {
                JSONObject valObj = jsonObject.getJSONObject("value");
                if (valObj == null || valObj.getJSONObject("data") == null) {
                    return null;
                }

                JSONObject data = valObj.getJSONObject("data");

                // Cached only here, after errorCode 0 and a present data object.
                stationServerConfig = JSONUtil.toBean(data, StationServerConfig.class);

            }
        }

        return stationServerConfig;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Returns the number of rows uploaded. It returns 0 when there is nothing new and -1 when the
     * server answers with a nonzero errorCode.
     */
    public int syncData() throws Exception {

        // 查询本地数据库自从上次同步到现在的所有数据
        String startTime = config.get("lastFlowTime", TimeUtil.date2str(TimeUtil.addDays(
                new Date(), -1), "yyyy-MM-dd HH:mm:ss"));

        // Null comes back when no data source can be built, the time cannot be parsed, or the
        // query fails; all three count as nothing to sync.
        List<TranFlowSync> newList = getData(startTime);

        if (newList == null || newList.isEmpty()) {
            return 0;
        }

        // 过滤cache中的记录
        newList = newList.stream().filter(t -> !cache.containsKey(t.getTranNo()))
                .collect(Collectors.toList());
        // Every row read was already uploaded, which is typical for rows from the ten-minute
        // overlap.
        if (newList.size() == 0) {
            return 0;
        }

        // 同步
        User user = UserApiService.getUser();

        String url = config.ApiHost2.getValue() + "/api-app/sync/uploadLocalTranFlow";

        String respStr = HttpUtil.createPost(url)
                .header("Authorization", user.getSign())
                .body(JSONArray.toJSONString(newList)).execute()
                .body();

        com.alibaba.fastjson.JSONObject resJson = com.alibaba.fastjson.JSONObject.parseObject(
                respStr);

        if (resJson.getInteger("errorCode") == 0) {
            log.info("开始时间-->:{}", startTime);
            // The new watermark is the latest createTime among uploaded rows and is never earlier
            // than startTime. For example, startTime 10:00:00 with rows created at 09:55:00 and
            // 10:03:00 gives 10:03:00.
            Date newTime = getNewDate(startTime, newList);
            config.lastFlowTime.setValue(TimeUtil.date2str(newTime,"yyyy-MM-dd HH:mm:ss"));
            log.info("保存成功流水条数:{}", newList.size());

            // Rows enter the cache only after a successful upload, so a failed batch is read again
            // and retried on the next run.
            newList.forEach((t) -> cache.put(t.getTranNo(), t));

            return newList.size();
        }

        return -1;
    }

    /**
     * 查询数据库， 并返回List<BEAN>
     */
    public static <T> List<T> select2Beans(final String sql, Class<T> cls, Object... args) {
        // Uses whatever the static pool holds, so callers must have run checkDataSource first.
        QueryRunner queryRunner = new QueryRunner(localDataSource);
        List<T> list = null;
        try {
            // SQL errors are printed and turned into null, so null means failure while an empty
            // list means no matching rows.
            list = queryRunner.query(sql, new BeanListHandler<>(cls), args);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    public List<TranFlowSync> getData(String startTime) {

        if (localDataSource == null) {
            // The pool is built on first use; if it still cannot be built, null is returned.
            checkDataSource();
        }

        if (localDataSource == null) {
            return null;
        }

        try {
            // 减去10分钟
            Date startTimeObJ = TimeUtil.str2date(startTime);
            // Widens the window by ten minutes, so lastFlowTime 12:00:00 queries ctime > 11:50:00.
            // Rows near the previous watermark are therefore read again, and the cache in syncData
            // removes the repeats.
            startTimeObJ = TimeUtil.addMinutes(startTimeObJ, -10);
            startTime = TimeUtil.date2str(startTimeObJ, "yyyy-MM-dd HH:mm:ss");

            // tranNo is the station code, then the nozzle number left-padded to three digits (7
            // becomes 007), then takedate as yyyyMMddHHmmss, then ttc. The column aliases match
            // TranFlowSync properties, and only rows with a positive amount are read.
            String sql = "SELECT \n" +
                    "concat(sinopecnodeno, lpad(oilgunno,3,'0'),DATE_FORMAT(takedate,\"%Y%m%d%H%i%S\"),ttc) tranNo,\n" +
                    " `sinopecnodeno` stationCode,\n" +
                    "    `ttc`,\n" +
                    "    `cardno` asn,\n" +
                    "    `oilno` oilCode,\n" +
                    "    `takedate` tranTime,\n" +
                    "    `ctc`,\n" +
                    "    `balance`,\n" +
                    "    `oilgunno` nozzleNo,\n" +
                    "    `openo` staffNo,\n" +
                    "    `liter` vol,\n" +
                    "    `price` price,\n" +
                    "    `amount` tradingAmount,\n" +
                    "    `pumpno` literSum,\n" +
                    "    `orderno` orderNo,\n" +
                    "    ctime createTime,\n" +
                    "    utime updateTime\n" +
                    "FROM `sm_oilvouch`\n" +
                    "where amount > 0 and ctime > ?";
            return select2Beans(sql, TranFlowSync.class, startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    // 取最新时间的记录
    Date getNewDate(String startTime, List<TranFlowSync> dataList) {
        // Starts from startTime so the watermark can never move backwards.
        Date maxTime = null;
        try {
            maxTime = TimeUtil.str2date(startTime, "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dataList != null && !dataList.isEmpty()) {
            for (TranFlowSync entity: dataList) {
                if (entity.getCreateTime().after(maxTime)) {
                    maxTime = entity.getCreateTime();
                }
            }
        }

        return maxTime;
    }

    public static String httpPostJSon(String url, String jsonReq) {

        // Falls back to a newly constructed Config when none was injected; if that constructor
        // throws, config stays null.
        if (config == null) {
            try {
                config = new Config();
            } catch (MessageException e) {
                e.printStackTrace();
            }
        }

        // A new client is opened per call and closed in finally; any IOException yields null. This
        // variant uses ApiHost1 and sends the logged-in user's sign in both headers.
        CloseableHttpClient client = null;
        HttpPost post = new HttpPost(config.ApiHost1.getValue() + url);
        HttpEntity entity = new StringEntity(jsonReq, ContentType.APPLICATION_JSON);
        post.setEntity(entity);
        try {
            post.addHeader("Authorization", UserApiService.getUser().getSign());
            post.addHeader("XToken", UserApiService.getUser().getSign());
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

    /**
     * Builds the pool at most once. If the station config cannot be fetched, the pool stays null
     * and the next getData call tries again.
     */
    private void checkDataSource() {
        if (localDataSource != null) {
            return;
        }

        StationServerConfig config = getStationConfig();

        if (config != null) {
            // 构建数据源
            localDataSource = new DruidDataSource();
            // Connects to the smkenter schema on port 3306 of the station's database host, with
            // the server time zone GMT+8 written URL-encoded as GMT%2B8.
            String connStr =
                    String.format(
                            "jdbc:mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=%s",
                            config.getSmIpAddress(), "3306", "smkenter", "GMT%2B8");

            localDataSource.setUrl(connStr);

            localDataSource.setUsername(config.getSmDbUser());
            localDataSource.setPassword(config.getSmDbPassword());
        }
    }

    /**
     * Posts the given JSON body to the order sync endpoint with type as a query parameter and
     * returns the raw response body. With no user set, it returns null and sends nothing.
     */
    public String syncOrderData(String data, String type) {
        // 同步
        User user = UserApiService.getUser();
        if (null != user) {
            String url = config.ApiHost2.getValue() + "/api-app/order/orderSync?type="+type;
            return HttpUtil.createPost(url).body(data).header("Authorization", user.getSign()).contentType("application/json").execute().body();
        }
        return null;
    }
}
