/*
 * Builds a borderless, rounded login window on the Swing event thread and fills it from the shared
 * Config with the saved account, the password and the two checkbox states. When the saved
 * auto-login value is "true", it logs in at once without showing the window. Otherwise the user
 * clicks the button. loginUserPwd sends the credentials through UserApiService and parses the JSON
 * reply. On errorCode 0 it builds a User, writes the credentials and station data back to Config,
 * posts a TrayLoginEvent, opens Home and disposes this frame. On any failure it shows the window
 * and a message dialog.
 */
package com.zennetec.moffice.wx.invoice.view;

import com.google.common.eventbus.EventBus;
import com.zennetec.moffice.qr.invoice.Config;
import com.zennetec.moffice.wx.invoice.entity.User;
import com.zennetec.moffice.wx.invoice.event.TrayLoginEvent;
import com.zennetec.moffice.wx.invoice.service.UserApiService;
import com.zennetec.moffice.wx.invoice.utility.VersionHelper;
import com.zennetec.moffice.wx.invoice.view.component.PlaceholderTextField;
import com.zennetec.moffice.wx.invoice.view.component.RoundBorder;
import com.sun.awt.AWTUtilities;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/* 登录 */
@Component
public class Login {

	static {
		// Runs once when the class is initialised, so a missing native library fails the class
		// load itself, before any instance exists.
		System.loadLibrary("sigar-x86-winnt");
	}
	
	/**
	 * Spring fills these fields, so start must be called on the container-managed bean, not on an
	 * instance created with new.
	 */
	@Autowired
	private EventBus eventBus;
	@Autowired
	private Config config;
	@Autowired
	private Home homeWindow;

	/**
	 * Stays null until initialize runs inside start's queued task; loginUserPwd dereferences it,
	 * so no login may happen before that.
	 */
	private JFrame frame;
	private PlaceholderTextField txtAccount;
	private JPasswordField passwordField;
	private JCheckBox chAutoLogin;
	private JCheckBox chRemberPwd;

	/**
	 * The content pane uses a null layout, so every child position below is derived from these
	 * fixed sizes.
	 */
	private final static int Width = 380;
	private final static int Height = 280;

	private JLabel lbttop;
	private JLabel lbPwdTip;
	private JLabel lbNoAccountTip;
	private JLabel lbFindPwdTip;
	private JButton btnLogin;

	private final Color bgColor = new Color(240, 41, 41);

	// 拖动窗口时鼠标按下的位置
	private int mouseAtX;
	private int mouseAtY;

	public void start() {
		// Queues all window building on the event dispatch thread; start returns before any of it
		// has run.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					initialize();
					setWindowIcon();
					setLookAndFeel();
					// When the version check returns true, start stops here: the window is neither
					// shown nor logged in.
					if (VersionHelper.checkVersion(frame)) {
						return;
					}
					// Auto-login keeps the frame hidden; loginUserPwd makes it visible only on
					// failure, so a successful start never flashes the login window.
					if ("true".equals(config.autoLogin.getValue())) {
						loginUserPwd(config.Uid.getValue(), config.pwd.getValue());
					} else {
						frame.setVisible(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setLookAndFeel() {
		try {
			// Picks Nimbus only if it is installed; otherwise the current look and feel stays, and
			// any error is just printed.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setWindowIcon() {
		ImageIcon imageIcon = new ImageIcon(getClass().getResource("/images/trayIcon.png"));
		frame.setIconImage(imageIcon.getImage());
	}

	private void initialize() {
		setLookAndFeel();

		frame = new JFrame();

		// The size is set before centring, because setLocationRelativeTo(null) centres the window
		// using its current 380x280 size.
		frame.setBounds(0, 0, Width, Height);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		frame.setResizable(false);
		frame.setBackground(Color.WHITE);
		frame.setLocationRelativeTo(null);
		// Removes the system title bar; the red panel, the drag listeners and the two icon labels
		// below take its place.
		frame.setUndecorated(true);

		// The corner arcs of 5.5 are sized to the frame's current bounds, so the shape must be
		// built after setBounds.
		Shape shape = new RoundRectangle2D.Double(0, 0, frame.getWidth(), frame.getHeight(), 5.5, 5.5);

		AWTUtilities.setWindowShape(frame, shape);
		frame.getContentPane().setBackground(Color.WHITE);

		frame.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Records the press point relative to the frame. For example, a press at (50,10)
				// and a drag to screen (500,300) place the frame at (450,290), keeping the grabbed
				// point under the cursor.
				mouseAtX = e.getPoint().x;
				mouseAtY = e.getPoint().y;
			}
		});
		frame.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				frame.setLocation(e.getXOnScreen() - mouseAtX, e.getYOnScreen() - mouseAtY);
			}
		});

		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(null);
		titlePanel.setBackground(bgColor);
		titlePanel.setBounds(0, 0, frame.getWidth(), 32);
		frame.add(titlePanel);

		// 标题
		JLabel lb = new JLabel("微开票V2.0");
		lb.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		lb.setForeground(Color.white);
		lb.setBounds(3, 1, 100, 32);
		lb.setHorizontalAlignment(SwingConstants.LEFT);
		lb.setVerticalAlignment(SwingConstants.CENTER);
		titlePanel.add(lb);

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// 关闭按钮
		ImageIcon icon1 = new ImageIcon(toolkit.createImage(getClass().getResource("/images/c.png")));
		JLabel btnclose = new JLabel(icon1);
		btnclose.setIcon(icon1);
		btnclose.setOpaque(false);
		btnclose.setBorder(null);
		btnclose.setHorizontalAlignment(SwingConstants.CENTER);
		// With a panel width of 380, the close icon sits at x=340 and the minimise icon below at
		// 340-40=300.
		btnclose.setBounds(titlePanel.getWidth() - 40, 1, 30, 30);
		titlePanel.add(btnclose);
		btnclose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Ends the whole JVM, not just this window.
				System.exit(0);
			}

		});
		// 最小化按钮
		ImageIcon icon2 = new ImageIcon(toolkit.createImage(getClass().getResource("/images/m.png")));
		JLabel btnmin = new JLabel(icon2);
		btnmin.setIcon(icon2);
		btnmin.setOpaque(false);
		btnmin.setBorder(null);
		btnmin.setHorizontalAlignment(SwingConstants.CENTER);
		btnmin.setBounds((int) (btnclose.getBounds().getX() - 40), 1, 30, 30);
		titlePanel.add(btnmin);
		btnmin.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				frame.setExtendedState(JFrame.ICONIFIED);
			}
		});

		// Layout trace with cx=190: the heading sits at y=50, the account row at y=100 (field x
		// 100..280, label at tmpx=60, link at 285), the password row at 140, the checkboxes at 170
		// and the button at 215..250, inside the 280 height.
		int cx = Width / 2;
		int startY = 60;
		int tmpx = cx;
		lbttop = new JLabel("微开票");
		lbttop.setHorizontalAlignment(SwingConstants.CENTER);
		lbttop.setBounds(cx - 50, startY - 10, 100, 30);
		lbttop.setFont(new Font("楷体", Font.BOLD, 20));
		frame.getContentPane().add(lbttop);

		startY += 40;
		txtAccount = new PlaceholderTextField();
		txtAccount.setBounds(cx - 90, startY, 180, 28);
		frame.getContentPane().add(txtAccount);
		txtAccount.setPlaceholder("输入3290代码");
		txtAccount.setColumns(10);

		tmpx -= 90;
		tmpx -= 40;
		JLabel lbAccountTip = new JLabel("账号：");
		lbAccountTip.setBounds(tmpx, startY, 40, 28);
		frame.getContentPane().add(lbAccountTip);

		lbNoAccountTip = new JLabel("没有账号?");
		lbNoAccountTip.setBounds(cx + 95, startY, 70, 28);
		Font font = lbNoAccountTip.getFont();
		// This underlined attribute map is reused for the password link, so both links share the
		// blue underlined font.
		Map attributes = font.getAttributes();
		lbNoAccountTip.setForeground(Color.BLUE);
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		lbNoAccountTip.setFont(font.deriveFont(attributes));
		frame.getContentPane().add(lbNoAccountTip);

		startY += 40;
		lbPwdTip = new JLabel("密码：");
		lbPwdTip.setBounds(tmpx, startY, 40, 28);
		frame.getContentPane().add(lbPwdTip);

		lbFindPwdTip = new JLabel("找回密码?");
		lbFindPwdTip.setBounds(cx + 95, startY, 70, 28);
		lbFindPwdTip.setFont(font.deriveFont(attributes));
		lbFindPwdTip.setForeground(Color.BLUE);
		frame.getContentPane().add(lbFindPwdTip);

		passwordField = new JPasswordField();
		passwordField.setBounds(cx - 90, startY, 180, 28);
		frame.getContentPane().add(passwordField);

		startY += 30;
		chAutoLogin = new JCheckBox("自动登录");
		chAutoLogin.setBounds(cx - 85, startY, 80, 28);
		frame.getContentPane().add(chAutoLogin);
		chRemberPwd = new JCheckBox("记住密码");
		chRemberPwd.setBounds(cx + 5, startY, 80, 28);
		frame.getContentPane().add(chRemberPwd);

		startY += 45;
		btnLogin = new JButton("登  录");
		btnLogin.setBounds(cx - 80, startY, 150, 35);
		btnLogin.setBackground(bgColor);
		btnLogin.setBorder(new RoundBorder(Color.WHITE));
		btnLogin.setForeground(Color.WHITE);
		btnLogin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String account = txtAccount.getText();
				// getPassword returns a char array, which is turned into a String for the service
				// call.
				String pwd = new String(passwordField.getPassword());
				try {
					loginUserPwd(account, pwd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		frame.getContentPane().add(btnLogin);

		// Both links later read their message from the tooltip text set just below, so the
		// tooltips double as the click dialog text.
		lbNoAccountTip.addMouseListener(new LbMouseListener(1, lbNoAccountTip));
		lbFindPwdTip.addMouseListener(new LbMouseListener(2, lbFindPwdTip));
		lbNoAccountTip.setToolTipText("请联系市公司运维人员");

		lbFindPwdTip.setToolTipText("请联系市公司运维人员");

		// The account is always prefilled. The password and the remember box are restored only
		// when the saved flag is exactly "true".
		txtAccount.setText(config.Uid.getValue());
		if ("true".equals(config.remberPwd.getValue())) {
			passwordField.setText(config.pwd.getValue());
			chRemberPwd.setSelected(true);
		}
		if ("true".equals(config.autoLogin.getValue())) {
			chAutoLogin.setSelected(true);
		}
	}

	/**
	 * Shows a label's tooltip text as a dialog on click. On release it re-sets the tooltip and
	 * feeds a synthetic MOUSE_MOVED at (0,0) into ToolTipManager, so the tooltip can show again
	 * right after the click.
	 */
	public static class LbMouseListener extends MouseAdapter {
		private final JLabel lb;

		public LbMouseListener(int t, JLabel l) {
			lb = l;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			JOptionPane.showMessageDialog(null, lb.getToolTipText());
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			JComponent component = (JComponent) e.getSource();
			component.setToolTipText(lb.getToolTipText());
			MouseEvent phantom = new MouseEvent(component, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 0,
					0, 0, false);
			ToolTipManager.sharedInstance().mouseMoved(phantom);
		}
	}

	/**
	 * Every failure path first makes the frame visible, so an auto-login started with a hidden
	 * window still leaves the user a form to retry.
	 */
	private void loginUserPwd(String account, String pwd) {
		String data = null;
		try {
			data = UserApiService.userLogin(account, pwd);
			// A null or empty reply is reported as a wrong account or password, without parsing.
			if (data == null || data.isEmpty()) {
				if (!frame.isVisible())
					frame.setVisible(true);

				JOptionPane.showMessageDialog(null, "用户名或密码错误");
				return;
			}

			final JSONObject result = new JSONObject(data);
			// A missing errorCode defaults to -1 and counts as failure. For example,
			// {"errorCode":3,"message":"x"} shows "x", while a reply without a message shows the
			// default text.
			final int code = result.optInt("errorCode", -1);
			if (code != 0) {
				if (!frame.isVisible())
					frame.setVisible(true);

				JOptionPane.showMessageDialog(null, result.optString("message", "登陆失败!"));
				return;
			}

			// If "value", "user", "name" or a station field is missing, the null reference or
			// JSONException is caught below and reported as a login exception.
			final JSONObject u = result.optJSONObject("value");
			final String token = u.optString("token", null);

			JSONObject userJson = u.getJSONObject("user");
			User user = new User();
			user.setAccount(account);
			user.setName(userJson.getString("name"));
			user.setSign(token);
			UserApiService.initUser(user);

			config.Uid.setValue(account);
			// The password is kept whenever auto-login is ticked, because start replays the stored
			// password. Otherwise it is cleared.
			if (chRemberPwd.isSelected() || chAutoLogin.isSelected()) {
				config.pwd.setValue(pwd);
			} else {
				config.pwd.setValue("");
			}
			config.station.setValue(userJson.getString("stationCode"));
			config.stationName.setValue(userJson.getString("stationName"));
			config.autoLogin.setValue(chAutoLogin.isSelected());
			config.remberPwd.setValue(chRemberPwd.isSelected());

			// 登录成功
			eventBus.post(new TrayLoginEvent().setIsOnline(true));
			// Home opens before this frame is disposed.
			homeWindow.show();
			frame.dispose();
		} catch (Exception e) {
			if (!frame.isVisible())
				frame.setVisible(true);

			JOptionPane.showMessageDialog(null, "登录出现异常");
			e.printStackTrace();
		}
	}

}
