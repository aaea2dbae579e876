/*
 * Connects this client to a remote API and turns scanned barcode text into text to be typed. When
 * Spring creates the bean, it builds a device id from hardware information. register() binds that
 * id to the station code and stores three things from the response: a signing key, a map from
 * client version to text layout, and a JavaScript rule exposed as Rule. parseData() first asks the
 * rule whether to send the text to the server. If the reply is an invoice, it fills the layout for
 * the configured client version. parseData() needs register() to have run first, because the rule
 * and key stay null until then.
 */
package com.zennetec.moffice.qr.invoice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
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
public class ApiService implements InitializingBean
{
	static {
		// Loads the Windows x86 Sigar native library once, when the class loads, before
		// buildDeviceId creates a Sigar instance.
		System.loadLibrary("sigar-x86-winnt");	}

	private final Logger LOG = LoggerFactory.getLogger(getClass());

	private final ObjectMapper om = new ObjectMapper();
	
	/**
	 * Holds client version names mapped to layouts with {…} placeholders. register() fills it and
	 * createInvoiceInputMessage reads it.
	 */
	private final Map<String, String> clientVersionMap = new HashMap<>();

	@Autowired
	private Config config;
	
	private String host;

	private String deviceId;

	/**
	 * Signing secret from the bind response. While it is null, post sends no Signature header, so
	 * the bind request itself is unsigned.
	 */
	private String key;

	private Rule rule;

	/**
	 * Runs after Spring has injected config, so the host and device id are worked out once per
	 * bean.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		host = config.ApiHost.getValue();
		deviceId = buildDeviceId();
	}

	private String buildDeviceId() throws MessageException
	{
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
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("deviceId:\r\n" + str);
				}

				// md5Hex gives 32 lowercase hex characters, so the id has a fixed length whatever
				// the hardware text is.
				return DigestUtils.md5Hex(str);
			}
		} catch (SigarException ex) {

			LOG.error(null, ex);
		}

		throw new MessageException("读取系统信息失败!", null);
	}

	/**
	 * Builds an application/x-www-form-urlencoded body in the map's iteration order. For example,
	 * {a=1, b="x y"} becomes "a=1&b=x+y".
	 */
	private byte[] paramBytes(Map<String, Object> params) throws UnsupportedEncodingException
	{
		final StringBuilder buff = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (buff.length() > 0) {
				buff.append('&');
			}
			buff.append(URLEncoder.encode(e.getKey(), "UTF-8"));
			buff.append('=');
			buff.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
		}

		return buff.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Sends the parameters as a form POST and reads the Result JSON. When errorCode is 0 it
	 * returns the value node, otherwise it throws the server's message. Any IOException becomes
	 * one generic network message.
	 */
	private JsonNode post(String url, TreeMap<String, Object> param) throws MessageException
	{
		if (LOG.isDebugEnabled()) {
			// keep the password out of the log
			TreeMap<String, Object> logged = new TreeMap<>(param);
			if (logged.containsKey("password")) {
				logged.put("password", "******");
			}
			LOG.debug("post\r\n" + url + "\r\n" + Main.json(om, logged));
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);

			// The signature is the MD5 of all values joined in TreeMap key order with no
			// separator, followed by the key. For example, {data="abc", uid="7"} with key "k"
			// signs "abc7k", so the server must join the values in the same order.
			if (key != null) {
				final StringBuilder buff = new StringBuilder();
				for (Object v : param.values()) {
					buff.append(v);
				}
				buff.append(key);

				conn.setRequestProperty("Signature", DigestUtils.md5Hex(buff.toString()));
			}

			conn.connect();
			try (OutputStream out = conn.getOutputStream()) {
				out.write(paramBytes(param));
				out.flush();
			}

			final String res;
			// HttpURLConnection throws IOException here for HTTP error statuses, so those also
			// reach the caller as the network failure message.
			try (InputStream in = conn.getInputStream()) {

				res = IOUtils.toString(in, StandardCharsets.UTF_8);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("post result\r\n" + res);
			}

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
	 * Synchronized with barcodeHandle and getRule, so a call to one of them never overlaps a
	 * re-registration in progress. The password comes from Config, which generates and saves one
	 * on first read.
	 */
	public synchronized void register() throws MessageException
	{
		final TreeMap<String, Object> param = new TreeMap<>();
		param.put("uid", config.Uid.getValue());
		param.put("device_id", deviceId);
		param.put("password", config.Password.getValue());
		param.put("version", Version.getVersion());

		JsonNode value = post(host + "/api/device/bind", param);

		// The response must have secret_key, version and rule fields. A missing field makes get
		// return null and the call fail.
		this.key = value.get("secret_key").asText();

		try {
			// Clearing first means versions the server no longer lists disappear when editUid
			// triggers another register().
			this.clientVersionMap.clear();
			Map version = om.readValue(value.get("version").traverse(), LinkedHashMap.class);
			this.clientVersionMap.putAll(version);
		} catch (IOException ex) {

			throw new MessageException("解析版本配置错误！", ex);
		}
		try {
			String ruleJs = value.get("rule").asText();
			// getInterface maps each Rule method to the script's top-level function of the same
			// name, so the script must define parse.
			ScriptEngine script = new ScriptEngineManager().getEngineByName("js");
			script.eval(ruleJs);
			this.rule = ((Invocable) script).getInterface(Rule.class);

		} catch (ScriptException ex) {

			throw new MessageException("解析脚本错误！", ex);
		}
	}

	public synchronized JsonNode barcodeHandle(String data) throws MessageException
	{
		final TreeMap<String, Object> param = new TreeMap<>();
		param.put("uid", config.Uid.getValue());
		param.put("device_id", deviceId);
		// The millisecond timestamp changes the signed values on every request, so identical scans
		// still get different signatures.
		param.put("timestamp", System.currentTimeMillis());
		param.put("data", data);

		return post(host + "/api/barcode/handle", param);
	}

	public synchronized Rule getRule()
	{
		return rule;
	}

	public Map<String, String> getClientVersionMap() {
		// A read-only view, so callers see the entries that a later register() puts in.
		return Collections.unmodifiableMap(clientVersionMap);
	}

	/**
	 * Returns null for blank input. It returns the filled layout only when the rule accepts the
	 * text and the server answers with the qrcode/qr_invoice view. Otherwise it returns the
	 * trimmed input; for example, "  abc " rejected by the rule gives "abc".
	 */
	public String parseData(String data) throws MessageException, InterruptedException
	{
		if (LOG.isDebugEnabled()) {
			LOG.debug("parse\r\n" + Main.json(om, data));
		}

		data = StringUtils.trimToNull(data);
		if (data == null) {
			return null;
		}

		String msg = null;
		if (getRule().parse(data)) {

			JsonNode value = barcodeHandle(data);

			JsonNode view = value.get("view");
			if (view != null && "qrcode/qr_invoice".equalsIgnoreCase(view.asText())) {
				QRInvoice invoice;
				try {
					// The data field holds JSON as a string, so it is parsed a second time into
					// QRInvoice.
					invoice = om.readValue(value.get("data").asText(), QRInvoice.class);
				} catch (IOException ex) {

					throw new MessageException("解析接口数据失败！", ex);
				}
				msg = createInvoiceInputMessage(invoice);
			}
		}

		return msg == null ? data : msg;
	}

	/**
	 * Looks up the layout for the configured ClientVersion and throws when there is none.
	 * String.replace swaps every occurrence of each placeholder, and null invoice fields become
	 * empty strings.
	 */
	private String createInvoiceInputMessage(QRInvoice invoice) throws MessageException
	{
		String layout = clientVersionMap.get(config.ClientVersion.getValue());
		if (layout == null) {
			throw new MessageException("请选择普票系统版本。");
		}

		layout = layout.replace("{地址}", StringUtils.trimToEmpty(invoice.addr));
		layout = layout.replace("{开户银行}", StringUtils.trimToEmpty(invoice.bank_type));
		layout = layout.replace("{开户帐号}", StringUtils.trimToEmpty(invoice.bank_no));
		layout = layout.replace("{税号}", StringUtils.trimToEmpty(invoice.tax_no));
		layout = layout.replace("{电话}", StringUtils.trimToEmpty(invoice.phone));
		layout = layout.replace("{抬头}", StringUtils.trimToEmpty(invoice.title));

		return layout;
	}
}
