/*
 * Shows one invoice record in a borderless, rounded, draggable Swing window and sends the user's
 * amount and oil choice back to the server, then copies the text the server returns to the
 * clipboard. show builds the window only on its first call, through initialize and setWindowIcon.
 * It then stores the record in currentData and fills the fields through initData, so later calls
 * reuse the same frame and only refill it. The copy button's listener writes the amount field and
 * oil combo back into currentData before calling UserApiService.getInvoiceTicket.
 */
package com.zennetec.moffice.wx.invoice.view;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennetec.moffice.wx.invoice.entity.DictionaryItem;
import com.zennetec.moffice.wx.invoice.entity.InvoiceObj;
import com.zennetec.moffice.wx.invoice.entity.ResultObj;
import com.zennetec.moffice.wx.invoice.service.UserApiService;
import com.zennetec.moffice.wx.invoice.view.component.RoundBorder;
import com.sun.awt.AWTUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.TexturedBalloonStyle;
import net.java.balloontip.utils.TimingUtils;

import org.springframework.stereotype.Component;

@Component
public class Detail {
	
	private JFrame frame;
	private JTextField edit_je;
	private JLabel lbWx;
	private JLabel lbName;
	private JLabel lbTaxNum;
	private JLabel lbOilGun;
	private JLabel lbAddress;
	private JLabel lbTel;
	private JLabel lbBankName;
	private JLabel lbBankAccount;
	private JLabel lbUserTelPhone;
	private JLabel lbCopyResult;
	private JComboBox<String> ch_OilType;
	/**
	 * Holds the record most recently passed to show. The copy listener writes the edited amount
	 * and oil into this same object, so the caller's object changes as well.
	 */
	private InvoiceObj currentData;
	private static final int Width = 400;
	private static final int Height = 450;
	/**
	 * Cursor offset inside the frame, captured on mouse press; dragging subtracts it from the
	 * screen position so the window keeps the same grab point.
	 */
	private int mouseAtX;
	private int mouseAtY;
	/**
	 * Set after the first show, so initialize, which also fetches the oil list, runs at most once
	 * per Detail instance.
	 */
	private boolean hasInit = false;
	
	/**
	 * Lays out every component with absolute bounds on a frame fixed at 400x450. The oil list is
	 * fetched from the server here, so its choices stay as first loaded for the life of this
	 * window.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(0, 0, Width, Height);
		frame.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().setLayout(null);
		frame.setLocationRelativeTo(null);
		
		// With no system title bar, the red title panel below provides the caption and close icon,
		// and the frame's mouse listeners at the end provide dragging.
		frame.setUndecorated(true);
		
		// 圆角
		Shape shape = new RoundRectangle2D.Double(0, 0, frame.getWidth(), frame.getHeight(), 5.5, 5.5);
		// The rounded shape is computed from the current bounds, which stay valid only because the
		// frame is not resizable.
		AWTUtilities.setWindowShape(frame, shape);
		
		Color bgColor=new Color(240, 41, 41);
		// 标题栏
		JPanel titlePanel=new JPanel();
		titlePanel.setLayout(null);
		titlePanel.setBackground(bgColor);
		titlePanel.setBounds(0, 0, frame.getWidth(), 32);
		frame.add(titlePanel);
		
		JLabel lb=new JLabel("微开票V2.0");
		lb.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		lb.setForeground(Color.white);
		lb.setBounds(5, 1, 100, 32);
		lb.setHorizontalAlignment(SwingConstants.LEFT);
		lb.setVerticalAlignment(SwingConstants.CENTER);
		titlePanel.add(lb);
		
		//按钮右边
		Toolkit toolkit = Toolkit.getDefaultToolkit();  
		ImageIcon icon1 = new ImageIcon(toolkit.createImage(getClass().getResource("/images/c.png")));
		JLabel btnclose=new JLabel(icon1);
		btnclose.setIcon(icon1);
		btnclose.setOpaque(false);
		btnclose.setBorder(null);
		btnclose.setHorizontalAlignment(SwingConstants.CENTER);
		// Right-aligned in the title bar: 400 - 40 places the 30-pixel icon at x 360, leaving 10
		// pixels to the edge.
		btnclose.setBounds(titlePanel.getWidth()-40, 1, 30, 30);
		titlePanel.add(btnclose);
		// 关闭窗口
		btnclose.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				frame.dispose();
			}
		});
		
		// Running vertical position: the header row sits at 30 and the detail grid at 30 + 35 =
		// 65. With its 330-pixel height, the grid ends at 395, just above the bottom panel at 400.
		int startY=30; // 初始位置
		JPanel topPanel = new JPanel();
		topPanel.setBounds(2, startY, Width - 5, 30);
		topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
		frame.getContentPane().add(topPanel);
		topPanel.setLayout(null);
		
		JLabel lbHeader = new JLabel("输出开票信息");
		lbHeader.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		lbHeader.setBounds(0, 6, 100, 20);
		lbHeader.setHorizontalAlignment(SwingConstants.CENTER);
		topPanel.add(lbHeader);

		startY+=35; // 起始位置
		// 中间
		JPanel middlePanel = new JPanel();
		middlePanel.setBounds(2, startY, Width - 5, 330);
		frame.getContentPane().add(middlePanel);
		// Zero columns lets GridLayout derive the column count from the 11 rows. The eleven row
		// panels added below each get 330 / 11 = 30 pixels, which fits the 28-to-30-pixel controls
		// placed inside them.
		middlePanel.setLayout(new GridLayout(11, 0, 0, 0));
		middlePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));
		
		// 油品
		JPanel mp_ypPanel = new JPanel();
		middlePanel.add(mp_ypPanel);
		mp_ypPanel.setLayout(null);
		
		JLabel lb_yp_tip = new JLabel("油品：");
		lb_yp_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_yp_tip.setBounds(6, 6, 81, 16);
		mp_ypPanel.add(lb_yp_tip);
		
		ch_OilType = new JComboBox<String>();
		ch_OilType.setBounds(87, 0, 174, 30);
		
		// This call blocks while the window is being built. A null, empty or unparsable reply
		// shows a dialog and leaves the combo empty, but the rest of the window is still built.
		String data = UserApiService.httpPostJSon("getOilsList", "");
		Gson gson = new Gson();
		try {
			// The anonymous TypeToken subclass keeps the generic type, so Gson produces
			// DictionaryItem objects inside the list instead of untyped maps.
			ResultObj<List<DictionaryItem>> items = gson.fromJson(data,new TypeToken<ResultObj<List<DictionaryItem>>>(){}.getType());
			if (items == null || items.getValue() == null || items.getValue().size() == 0) {
				JOptionPane.showMessageDialog(frame.getContentPane(), "获取油品失败");
			}
			else {
				List<DictionaryItem> oilsItems = items.getValue();
				for (DictionaryItem item : oilsItems) {
					ch_OilType.addItem(item.getDictName());
				}
			}
		} 
		catch (Exception ex) {
			JOptionPane.showMessageDialog(frame.getContentPane(), "获取油品失败");
		}
		
		mp_ypPanel.add(ch_OilType);
		
		// 金额
		JPanel mp_jePanel = new JPanel();
		mp_jePanel.setLayout(null);
		middlePanel.add(mp_jePanel);
		
		JLabel lb_je_tip = new JLabel("金额：");
		lb_je_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_je_tip.setBounds(6, 6, 81, 16);
		mp_jePanel.add(lb_je_tip);
		
		// The initial texts here and in the labels below are overwritten by initData each time
		// show runs.
		edit_je = new JTextField("11");
		edit_je.setBounds(87, 0, 260, 28);
		edit_je.setColumns(10);
		mp_jePanel.add(edit_je);
		
		// 加油枪号
		JPanel mp_gunPanel = new JPanel();
		middlePanel.add(mp_gunPanel);
		mp_gunPanel.setLayout(null);
		
		JLabel lb_gun_tip = new JLabel("加油枪号：");
		lb_gun_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_gun_tip.setBounds(6, 6, 81, 16);
		mp_gunPanel.add(lb_gun_tip);
		
		lbOilGun = new JLabel("11");
		lbOilGun.setBounds(87, 0, 260, 28);
		mp_gunPanel.add(lbOilGun);
		
		// 微信号
		JPanel mp_wxPanel = new JPanel();
		middlePanel.add(mp_wxPanel);
		mp_wxPanel.setLayout(null);
		
		JLabel lb_wx_tip = new JLabel("微信号：");
		lb_wx_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_wx_tip.setBounds(6, 6, 81, 16);
		mp_wxPanel.add(lb_wx_tip);
		
		lbWx = new JLabel("测试");
		lbWx.setBounds(87, 0, 260, 28);
		mp_wxPanel.add(lbWx);	
		
		// 名称
		JPanel mp_mcPanel = new JPanel();
		mp_mcPanel.setLayout(null);
		middlePanel.add(mp_mcPanel);
		
		JLabel lb_name_tip = new JLabel("名称：");
		lb_name_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_name_tip.setBounds(6, 6, 81, 16);
		mp_mcPanel.add(lb_name_tip);
		
		lbName = new JLabel();
		lbName.setBounds(87, 0, 260, 28);
		mp_mcPanel.add(lbName);
		
		// 税号
		JPanel mp_zhPanel = new JPanel();
		mp_zhPanel.setLayout(null);
		middlePanel.add(mp_zhPanel);
		
		JLabel lb_tax_tip = new JLabel("税号：");
		lb_tax_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_tax_tip.setBounds(6, 6, 81, 16);
		mp_zhPanel.add(lb_tax_tip);
		
		lbTaxNum = new JLabel();
		lbTaxNum.setBounds(87, 0, 260, 28);
		mp_zhPanel.add(lbTaxNum);
		
		// 单位地址
		JPanel mp_dwdzPanel = new JPanel();
		mp_dwdzPanel.setLayout(null);
		middlePanel.add(mp_dwdzPanel);
		
		JLabel lb_addr_tip = new JLabel("单位地址：");
		lb_addr_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_addr_tip.setBounds(6, 6, 81, 16);
		mp_dwdzPanel.add(lb_addr_tip);
		
		lbAddress = new JLabel();
		lbAddress.setBounds(87, 0, 260, 28);
		mp_dwdzPanel.add(lbAddress);
		
		// 电话号码
		JPanel mp_dhPanel = new JPanel();
		mp_dhPanel.setLayout(null);
		middlePanel.add(mp_dhPanel);
		
		JLabel lb_tel_tip = new JLabel("电话号码：");
		lb_tel_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_tel_tip.setBounds(6, 6, 81, 16);
		mp_dhPanel.add(lb_tel_tip);
		
		lbTel = new JLabel();
		lbTel.setBounds(87, 0, 260, 28);
		mp_dhPanel.add(lbTel);
		
		// 手机号码
		JPanel mp_mpPanel = new JPanel();
		mp_mpPanel.setLayout(null);
		middlePanel.add(mp_mpPanel);
		
		JLabel lb_mp_tip = new JLabel("手机号码：");
		lb_mp_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_mp_tip.setBounds(6, 6, 81, 16);
		mp_mpPanel.add(lb_mp_tip);
		
		lbUserTelPhone = new JLabel();
		lbUserTelPhone.setBounds(87, 0, 260, 28);
		mp_mpPanel.add(lbUserTelPhone);
		
		// 开户银行
		JPanel mp_khyhPanel = new JPanel();
		mp_khyhPanel.setLayout(null);
		middlePanel.add(mp_khyhPanel);
		
		JLabel lb_bank_tip = new JLabel("开户银行：");
		lb_bank_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_bank_tip.setBounds(6, 6, 81, 16);
		mp_khyhPanel.add(lb_bank_tip);
		
		lbBankName = new JLabel();
		lbBankName.setBounds(87, 0, 260, 28);
		mp_khyhPanel.add(lbBankName);
		
		// 银行账户
		JPanel mp_yhzhPanel = new JPanel();
		mp_yhzhPanel.setLayout(null);
		middlePanel.add(mp_yhzhPanel);
		
		JLabel lb_bankAc_tip = new JLabel("银行账号：");
		lb_bankAc_tip.setHorizontalAlignment(SwingConstants.RIGHT);
		lb_bankAc_tip.setBounds(6, 6, 81, 16);
		mp_yhzhPanel.add(lb_bankAc_tip);
		
		lbBankAccount = new JLabel();
		lbBankAccount.setBounds(87, 0, 260, 28);
		mp_yhzhPanel.add(lbBankAccount);

		// 底部
		JPanel buttomPanel = new JPanel();
		// Placed at y 400, below the grid's end at 395; its 40-pixel height reaches 440, inside
		// the 450-pixel frame.
		buttomPanel.setBounds(2, 400, Width - 5, 40);
		frame.getContentPane().add(buttomPanel);
		buttomPanel.setLayout(null);
		
		// 复制按钮
		JButton btnSend = new JButton("复制");
		btnSend.setBounds(80, 5, 100, 35);
		buttomPanel.add(btnSend);
		btnSend.setBackground(bgColor);
		btnSend.setBorder(new RoundBorder(Color.WHITE));
		btnSend.setForeground(Color.WHITE);
		
		// Fires on mouse release. The server call uses currentData after the edited amount and
		// selected oil are written into it, and a non-zero error code returns before any balloon
		// or clipboard change.
		btnSend.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				try {
					currentData.setAmount(edit_je.getText());
					currentData.setOils((String) ch_OilType.getSelectedItem());
					ResultObj<String> res = UserApiService.getInvoiceTicket(currentData);
					if (res.getErrorCode() != 0) {
						JOptionPane.showMessageDialog(null, "数据错误，请重试");
						return;
					}	
					BalloonTip balloonTip = null;
					try {
						// The balloon is anchored to the button that received the event and uses a
						// textured background loaded from a classpath image.
						balloonTip = new BalloonTip((JButton) e.getSource(),
								new JLabel("信息已复制到剪切板"),
							new TexturedBalloonStyle(5, 5, Home.class.getResource("/images/bgPattern.png"),
									Color.BLUE), BalloonTip.Orientation.RIGHT_ABOVE, BalloonTip.AttachLocation.ALIGNED,
									10, 10, false);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					balloonTip.setPadding(5);
					// The balloon hides after 1500 ms; the clipboard copy below runs at once
					// without waiting for it.
					TimingUtils.showTimedBalloon(balloonTip, 1500);
					// The clipboard receives the server's returned value as is, not the text shown
					// in the window.
					setClipboardString(res.getValue());
					lbCopyResult.setText("抬头信息已复制到剪切板！");
				} catch (Exception e1) {
					// Any failure in the request or in the steps after it is printed and reported
					// with one generic dialog.
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null, "处理错误，请重试");
				}
			}
		});
		
		JButton btnClose = new JButton("关闭");
		btnClose.setBounds(210, 5, 100, 35);
		btnClose.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				frame.dispose();
			}
		});
		buttomPanel.add(btnClose);
		btnClose.setBackground(bgColor);
		btnClose.setBorder(new RoundBorder(Color.WHITE));
		btnClose.setForeground(Color.WHITE);
		// This empty border is the last one set, so it replaces the RoundBorder set just above.
		btnClose.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		lbCopyResult = new JLabel("");
		lbCopyResult.setBounds(60, 28, 160, 30);
		lbCopyResult.setFont(new Font("微软雅黑", Font.PLAIN, 11));
		lbCopyResult.setForeground(Color.GREEN);
		buttomPanel.add(lbCopyResult);
		
		// 拖动窗口鼠标监听事件
		frame.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The press position is relative to the frame and is kept for the drag handler.
				mouseAtX = e.getPoint().x;
				mouseAtY = e.getPoint().y;
			}
		});
		
		frame.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// Example: pressed at (100, 10) in the frame with the cursor now at screen (500,
				// 300), the frame moves to (400, 290) and stays under the same point.
				frame.setLocation(e.getXOnScreen() - mouseAtX, e.getYOnScreen() - mouseAtY);
			}
		});	
	}

	/**
	 * 复制文字到剪切板
	 */
	private void setClipboardString(String text) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable trans = new StringSelection(text);
		// A null owner means this window gets no callback when another program replaces the
		// clipboard content.
		clipboard.setContents(trans, null);
	}
	
	/**
	 * 设置窗体图标
	 */
	private void setWindowIcon(){
		ImageIcon imageIcon = new ImageIcon(getClass().getResource("/images/trayIcon.png"));
		frame.setIconImage(imageIcon.getImage());
	}
	
	/**
	 * 显示
	 */
	public void show(InvoiceObj obj) {
		// The first call builds the frame and icon; later calls skip this and reuse the existing
		// components.
		if (!hasInit) {
			initialize();
			setWindowIcon();	
			hasInit = true;
		}
		
		// currentData is replaced before the window shows so that the copy button acts on this
		// record. initData then refills every field, discarding edits left from a previous record.
		currentData = obj;
		frame.setVisible(true);
		initData(obj);
	}
	
	/**
	 * 初始数据
	 */
	private void initData(InvoiceObj obj) {
		// Each value is put into its control as given; setSelectedItem changes the choice only
		// when the combo holds an equal oil name.
		lbWx.setText(obj.getOpenID());
		lbName.setText(obj.getTitle());
		lbTaxNum.setText(obj.getTaxno());
		lbOilGun.setText(obj.getOil_gun());
		lbAddress.setText(obj.getAddr());
		lbTel.setText(obj.getPhone());
		lbBankName.setText(obj.getBanktype());
		lbBankAccount.setText(obj.getBankno());
		lbUserTelPhone.setText(obj.getUser_phone());
		ch_OilType.setSelectedItem(obj.getOils());
		edit_je.setText(obj.getAmount());
	}
}
