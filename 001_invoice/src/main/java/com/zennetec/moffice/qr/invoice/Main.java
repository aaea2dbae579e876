/*
 * Shared helpers. They provide a window title taken from the JavaStartup.title environment
 * variable with a fallback, an error dialog, JSON text for log output that becomes empty when
 * serialization fails, and top-level exception handling.
 */
package com.zennetec.moffice.qr.invoice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.swing.JOptionPane;

import org.slf4j.LoggerFactory;

public class Main
{
	public static final String COMM_PORT_OWNER = "mzxx";
	
	public static final String TITLE;
	
	static {
		
		String title = System.getenv("JavaStartup.title");
		
		TITLE = title != null ? title : "快扫码开票";
	}

	public static void error(String message)
	{
		JOptionPane.showMessageDialog(null, message, TITLE, JOptionPane.ERROR_MESSAGE);
	}

	public static String json(ObjectMapper om, Object value)
	{
		try {
			return om.writeValueAsString(value);
		} catch (JsonProcessingException ignore) {

			return "";
		}
	}

	/**
	 * Walks the cause chain outward from ex and shows the first MessageException found. It returns
	 * false after logging when there is none, so the caller can show a generic message.
	 */
	public static boolean handleException(Throwable ex)
	{
		for (Throwable e = ex; e != null; e = e.getCause()) {
			if (e instanceof MessageException) {
				
				((MessageException) e).show();
				return true;
			}
		}

		LoggerFactory.getLogger(Main.class).error(null, ex);

		return false;
	}
}
