/*
 * Starts the program and runs its system tray. main takes an exclusive lock on a file in the temp
 * directory, so a second copy stops with a message. It then loads the Spring context and calls
 * start(). start() asks for a station code if none is stored, registers with the API, adds the
 * tray icon and runs the reader. The icon is removed once reader.start() returns or fails. Tray
 * icon images change through TrayIconEvent posts on the EventBus, and the exit item closes the
 * reader and schedules a forced exit.
 */
package com.zennetec.moffice.qr.invoice;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.zennetec.moffice.qr.invoice.event.TrayIconEvent;
import com.zennetec.moffice.qr.invoice.ui.ClientVersionSelectorMenu;
import com.zennetec.moffice.qr.invoice.ui.CommPortSelectorMenu;
import com.zennetec.moffice.qr.invoice.ui.VariableMenu;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class App
{
	@Autowired
	private BeanFactory beanFactory;
	
	@Autowired
	private EventBus eventBus;
	
	@Autowired
	private Config config;

	@Autowired
	private ApiService apiService;

	@Autowired
	private QRReader reader;
	
	/**
	 * Set in createTray. onTrayIconEvent switches between them.
	 */
	private Image iconOff, iconOn;
	
	private TrayIcon trayIcon;

	public void start() throws MessageException, Exception
	{
		eventBus.register(this);
		
		// Uid.getValue treats blank as null. If the dialog is cancelled or left blank, start
		// returns without registering or showing the tray.
		if (config.Uid.getValue() == null) {

			// Passes no ApiService, so the dialog only saves the code; register() follows on the
			// next line.
			String uid = editUid(config, null);
			if (uid == null) {
				return;
			}
		}

		apiService.register();

		SystemTray systemTray = SystemTray.getSystemTray();

		createTray();

		try {
			systemTray.add(trayIcon);

			try {
				reader.start();
			} catch(Exception ex) {

				LoggerFactory.getLogger(getClass()).error(null, ex);
			}
		} finally {
			// Removes the icon whether reader.start() returns or throws.
			systemTray.remove(trayIcon);
		}
	}

	private void createTray() throws MessageException, AWTException
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		iconOff = toolkit.createImage(getClass().getResource("/off.png"));
		iconOn = toolkit.createImage(getClass().getResource("/on.png"));

		// The loading animation shows until the first TrayIconEvent chooses the on or off image.
		trayIcon = new TrayIcon(toolkit.createImage(getClass().getResource("/loading.gif")));
		trayIcon.setImageAutoSize(true);

		final PopupMenu popup = new PopupMenu();

		MenuItem ver = new MenuItem("版本：v" + Version.getVersion());
		ver.setEnabled(false);
		popup.add(ver);
		popup.addSeparator();

		if (config.isDevelopment()) {

			createDevelopmentMenu(popup);
		}

		MenuItem t = new MenuItem("修改加油站代码");
		t.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				try {

					editUid(config, apiService);
				} catch (MessageException ex) {

					ex.show();
				}
			}
		});
		popup.add(t);

		popup.add(beanFactory.getBean(CommPortSelectorMenu.class));
		
		popup.add(beanFactory.getBean(ClientVersionSelectorMenu.class));

		MenuItem exit = new MenuItem("退出");
		exit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A daemon thread calls System.exit after 5000 ms, so the process ends even if
				// closing the reader leaves other threads running.
				new ForcedExit(5000).start();
				
				reader.close();
			}
		});
		popup.add(exit);

		trayIcon.setPopupMenu(popup);
		
		trayIcon.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e)
			{
				// On a BUTTON3 press, every VariableMenu item is refreshed before the popup opens.
				if (e.getButton() == MouseEvent.BUTTON3) {
					int n = popup.getItemCount();
					for (int i = 0; i < n; i++) {

						MenuItem t = popup.getItem(i);
						if (t instanceof VariableMenu) {
							((VariableMenu)t).refresh();
						}
					}
				}
			}
		});
	}

	/**
	 * Adds a menu item that sends typed text through parseData and prints the result. If
	 * dev.parseData.input.delay is above 0, it waits that many milliseconds and then types the
	 * result with NativeUtils, using the configured Delay.
	 */
	private void createDevelopmentMenu(PopupMenu popup)
	{
		MenuItem parseItem = new MenuItem("解析扫码数据");
		parseItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				String data = (String)JOptionPane.showInputDialog(null, "请输入扫码数据", Main.TITLE, 
					JOptionPane.QUESTION_MESSAGE, null, null, config.get("dev.parseData.defaultText", null));
				if (data != null) {
					try {
						String msg = apiService.parseData(data);
						System.out.println(msg);

						// With the default "0", the result is only printed and never typed.
						int a = Integer.parseInt(config.get("dev.parseData.input.delay", "0"));
						if (a > 0) {

							Thread.sleep(a);

							final NativeUtils nu = new NativeUtils();
							nu.SendInput(msg, config.Delay.getInt());
						}
					} catch (MessageException ex) {

						ex.show();
					} catch (InterruptedException ex) {

						LoggerFactory.getLogger(App.class).error(null, ex);
					}
				}
			}
		});

		popup.add(parseItem);
		popup.addSeparator();
	}

	@Subscribe
	public void onTrayIconEvent(TrayIconEvent evt) {
		
		if (evt.getIconOn() != null) {
			trayIcon.setImage(evt.getIconOn() ? iconOn : iconOff);
		}
	}
	
	/**
	 * Pre-fills the dialog with the saved code or "3290". It returns null on cancel or blank
	 * input. Otherwise it saves the trimmed code and re-registers if an ApiService is given; for
	 * example, " 1234 " is saved as "1234".
	 */
	public String editUid(Config config, ApiService apiService) throws MessageException {
		
		String defaultValue = config.Uid.getValue();
		defaultValue = defaultValue == null ? "3290" : defaultValue;
		
		String uid = (String) JOptionPane.showInputDialog(null, "请输入加油站3290代码：", 
			Main.TITLE, JOptionPane.QUESTION_MESSAGE, null, null, defaultValue);
		if(uid != null) {
			uid = StringUtils.trimToEmpty(uid);
			if(uid.isEmpty()) {
				return null;
			}
			
			config.Uid.setValue(uid);
			
			if(apiService != null) {
				apiService.register();
			}
		}
		
		return uid;
	}

	public static void main(String[] args)
	{
		File lockFile = new File(System.getProperty("java.io.tmpdir"), 
			App.class.getPackage().getName() + "#lock");
		try {
			try (FileOutputStream out = new FileOutputStream(lockFile)) {

				// tryLock returns null while another process holds the lock on this file.
				FileLock lock = out.getChannel().tryLock();
				if (lock == null) {

					Main.error("该程序已启动！");
					return;
				}

				try {
					try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("classpath*:spring/*.xml")) {
						App app = context.getBean(App.class);
						app.start();
					}
				} finally {
					lock.release();
				}
			}
		} catch (Exception ex) {

			// If any cause in the chain is a MessageException, its own message is shown. Otherwise
			// the error is logged and a generic startup failure is shown.
			if (!Main.handleException(ex)) {
				Main.error("启动失败！");
			}
		} finally {

			lockFile.delete();
		}
	}
}
