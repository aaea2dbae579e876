/*
 * Holds settings in one Properties object. Bundled /config.ini defaults load first, then a file
 * overrides them: config_dev.ini from the classpath in development mode, otherwise config.ini in
 * the working directory. Each Key is bound to one property name. Writable keys save at once, and
 * saving writes only values that differ from the bundled defaults. Uid reads blank as unset, and
 * Password generates and saves a value on first read.
 */
package com.zennetec.moffice.qr.invoice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class Config
{
	/**
	 * The file that save() writes to.
	 */
	private final File file;
	
	private final Properties properties = new Properties();
	
	private boolean development;
	
	/**
	 * Keys built with false throw UnsupportedOperationException from setValue, so their values
	 * come only from the files.
	 */
	public final Key ApiHost = new Key("0.api.host", false);
	
	public final Key Delay = new Key("0.delay", false);
	
	public final Key CommPortName = new Key("CommPort.name");
	
	public final Key ClientVersion = new Key("Client.version");
	
	// the keys that 微开票 (002) reads
	public final Key ApiHost1 = new Key("1.api.host", false);
	
	public final Key ApiHost2 = new Key("2.api.host", false);
	
	public final Key pwd = new Key("pwd");
	
	public final Key autoLogin = new Key("autoLogin");
	
	public final Key remberPwd = new Key("remberPwd");
	
	public final Key station = new Key("station");
	
	public final Key stationName = new Key("stationName");
	
	public final Key lastFlowTime = new Key("lastFlowTime");
	
	public final Key OrderFilePath = new Key("OrderFilePath");
	
	public final Key InputTime = new Key("InputTime");
	
	public final Key hotKey = new Key("hotKey");
	
	public final Key Uid = new Key("uid") {

		@Override
		public String getValue() {

			return StringUtils.trimToNull(super.getValue());
		}
	};
	
	/**
	 * setValue on this key would throw, so the generated value is stored through Config.setValue,
	 * which has no writeable check. Locking on Config.this, the same monitor as getValue and
	 * setValue, stops two threads from each generating a different password.
	 */
	public final Key Password = new Key("password", false) {

		@Override
		public String getValue() {
			
			synchronized(Config.this) {
				
				String password = super.getValue();
				if (password == null) {

					// letters only, drawn from a secure source
					password = RandomStringUtils.random(8, 0, 0, true, false, null, new SecureRandom());
					// Saved so the same password is sent on every later bind.
					Config.this.setValue(name, password);
				}
				
				return password;
			}
		}
	};

	public class Key
	{
		protected final String name;
		
		protected final boolean writeable;
		
		private Key(String name, boolean writeable)
		{
			this.name = name;
			this.writeable = writeable;
		}
		
		private Key(String name)
		{
			this(name, true);
		}
		
		public String getValue()
		{
			return Config.this.getValue(name);
		}
		
		/**
		 * Throws NumberFormatException when the value is missing or not numeric.
		 */
		public int getInt()
		{
			return Integer.parseInt(getValue());
		}
		
		public void setValue(Object value)
		{
			if (!writeable) {
				throw new UnsupportedOperationException();
			}
			if (value == null) {
				throw new NullPointerException();
			}
			
			// Non-string values are stored as text; for example, 50 becomes "50".
			Config.this.setValue(name, String.valueOf(value));
		}
	}

	public Config() throws MessageException
	{
		try {

			load(properties, getClass().getResource("/config.ini"));
			
			URL config_dev = getClass().getResource("/config_dev.ini");
			
			if(config_dev != null) {
			
				this.file = new File(config_dev.toURI());
				this.development = true;
			} else {
				
				this.file = new File("config.ini");
			}
			
			if(this.file.exists()) {
				
				// Values in the file overwrite any bundled default with the same name.
				load(properties, this.file.toURI().toURL());
			} else {
				
				// When the file is missing, save() creates it. Since nothing differs from the
				// defaults yet, it holds no properties.
				save();
			}
		} catch(IOException | URISyntaxException ex) {
			
			throw new MessageException("读取配置失败！", ex);
		}
	}

	/**
	 * A null URL is skipped, so a missing resource leaves the properties unchanged. Reading
	 * through a UTF-8 Reader avoids Properties' ISO-8859-1 handling of byte streams.
	 */
	private static void load(Properties p, URL url) throws IOException
	{
		if(url != null) {
			
			try (Reader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
				
				p.load(reader);
			}
		}
	}
	
	public boolean isDevelopment() {
		
		return development;
	}

	/**
	 * If the bundled 0.delay is 50, a current 50 is left out and a current 80 is written. IO
	 * errors are logged, not thrown, so setValue does not fail because of disk problems.
	 */
	private void save()
	{
		try {

			Properties defaults = new Properties();
			load(defaults, getClass().getResource("/config.ini"));
			
			Properties p = new Properties();
			
			Enumeration names = properties.propertyNames();
			while(names.hasMoreElements()) {
				
				String key = (String)names.nextElement();
				String value = properties.getProperty(key);
				if(!value.equals(defaults.getProperty(key))) {
				
					p.setProperty(key, value);
				}
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				
				p.store(out, null);
				out.flush();
			}
		} catch (IOException ex) {

			LoggerFactory.getLogger(getClass()).error(null, ex);
		}
	}

	private synchronized String getValue(String name)
	{
		return properties.getProperty(name);
	}

	private synchronized void setValue(String name, String value)
	{
		properties.setProperty(name, value);

		save();
	}
	
	/**
	 * Reads any property by name with a fallback, including names that have no Key field, such as
	 * the dev.* settings.
	 */
	public String get(String key, String defaultValue) {
		
		return properties.getProperty(key, defaultValue);
	}
}
