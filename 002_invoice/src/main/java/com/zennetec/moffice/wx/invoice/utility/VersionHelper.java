/*
 * Reports the program version and drives self-update: getVersion reads it from the running jar's
 * file name, and checkVersion compares the hard-coded currentVersion with the server's version and
 * starts a download when the server's is higher. restart hands control to a separate launcher
 * process and then ends this JVM.
 */
package com.zennetec.moffice.wx.invoice.utility;

import cn.hutool.json.JSONObject;

import com.zennetec.moffice.qr.invoice.Main;
import com.zennetec.moffice.qr.invoice.MessageException;
import com.zennetec.moffice.wx.invoice.entity.VersionObj;
import com.zennetec.moffice.wx.invoice.service.UserApiService;
import com.zennetec.moffice.wx.invoice.view.component.DownProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionHelper {

	private static final Logger logger = LoggerFactory.getLogger(DownProgressBar.class);
	
    /**
     * 当前版本
     */
    public static final String currentVersion="2.0";  

    /**
     * 从jar文件名中解析版本号
     */
    private static final Pattern P_VERSION = Pattern.compile(".*?(\\d+\\.\\d+\\.\\d+)\\.jar");
	
    /**
     * 获取当前版本号的方法
     * @return 版本号，非jar运行时返回 "development"
     * @throws MessageException 读取版本失败
     */
    public static String getVersion() throws MessageException {
        try {
            // Resolving the empty name gives the URL of this class's package, whose protocol is
            // "jar" only when the class was loaded from a jar.
            final URL url = VersionHelper.class.getResource("");
            if (!("jar".equals(url.getProtocol()))) {
                return "development";
            }

            final JarURLConnection conn = (JarURLConnection) url.openConnection();
            final String jar = new File(conn.getJarFileURL().toURI()).getName();
            // The lazy prefix leaves all three numbers to the group, so "moffice-1.4.10.jar" gives
            // "1.4.10", while "app-2.0.jar" does not match.
            final Matcher m = P_VERSION.matcher(jar);
            if (!m.matches()) {
            	throw new MessageException("读取程序版本错误。");
            }
            return m.group(1);
        } catch (IOException | URISyntaxException ex) {
        	throw new MessageException("读取程序版本错误。", ex);
        }
    }
	
	/**
	 * 程序版本更新后，重启程序
	 */
	public static final String JarName = "lib\\moffice.WX-invoice.jar";
	public static final String startExe = "微开票助手.exe";
	
	public static void restart(){
	    try {
	    	// If starting the launcher throws, exitMain is skipped and the IOException is rethrown
	    	// unchecked.
	    	Runtime.getRuntime().exec("java -jar appStart.jar "+JarName+ " "+startExe);
	    	exitMain();
	    } catch (IOException e) {
	    	throw new UncheckedIOException(e);
	    }
	}

	public static void exitMain(){
	    System.exit(0);
	}
	
	/**
	 * 检查是否可以更新
	 */
	public static boolean checkVersion(JFrame frame){//检查限制
		try {
			JSONObject  jsonObject = UserApiService.getVersion();
			VersionObj result = jsonObject.toBean(VersionObj.class);
			if(result==null){
				return false;
			}
			else{
				try {
					String newVersion = result.getV();
					String nowVersion = currentVersion;//获取本地版本
					logger.info("本地版本:{}", nowVersion);
					logger.info("当前版本:{}", newVersion);

					// Parts are compared as numbers, and a missing part counts as 0. Local "2.0"
					// against "2.1" gives cmp -1 at the second part and starts a download; against
					// "2" the comparison stays 0.
					String[] vNew = newVersion.split("\\."), vCur = nowVersion.split("\\.");
					int cmp = 0;
					for (int i = 0; cmp == 0 && i < Math.max(vNew.length, vCur.length); i++) {
						cmp = Integer.compare(i < vCur.length ? Integer.parseInt(vCur[i]) : 0,
								i < vNew.length ? Integer.parseInt(vNew[i]) : 0);
					}

					// An equal or newer local version stops here; true is returned only once the
					// download has been handed off.
					if (cmp >= 0) {
						return false;
					}
					logger.info("开始下载更新...");
					DownProgressBar.downNewVersion(result.getUrl(), frame);
					return true;
				} catch (Exception ex) {
					// A non-numeric part makes parseInt throw and lands here, so the user sees the
					// error and no update starts.
					Main.error("版本更新错误：" + ex.getMessage());
					logger.info("版本更新错误: {}", ex.getMessage());
				}
				return false;
				
			}
		} catch (Exception exception) {
			// Failures in fetching the version data or mapping it to VersionObj end here.
			exception.printStackTrace();
			JOptionPane.showMessageDialog(null, "获取版本信息失败");
		}
		return false;
	}
	
}
