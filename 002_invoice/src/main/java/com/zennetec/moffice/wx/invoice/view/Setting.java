/*
 * Builds and shows a borderless Swing settings window with two left-side tabs: a push-history
 * query table and an about page. show() builds the frame once, and the builder methods then share
 * it through fields such as the drag offset, the table model and hisRecords. The history tab posts
 * the current filters through UserApiService, then fills hisRecords and the table in the same
 * order, so a row's link can resend the matching record. The about tab saves a PNG QR code built
 * from the user's account. A server reply counts as success only when errorCode is present and not
 * above zero.
 */
package com.zennetec.moffice.wx.invoice.view;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zennetec.moffice.qr.invoice.Config;
import com.zennetec.moffice.qr.invoice.MessageException;
import com.zennetec.moffice.wx.invoice.entity.InvoiceRecordParam;
import com.zennetec.moffice.wx.invoice.service.UserApiService;
import com.zennetec.moffice.wx.invoice.view.component.DateChooser;
import com.zennetec.moffice.wx.invoice.view.component.LinkLabelEditor;
import com.zennetec.moffice.wx.invoice.view.component.LinkLabelEvent;
import com.zennetec.moffice.wx.invoice.view.component.LinkLabelEventHandler;
import com.zennetec.moffice.wx.invoice.view.component.LinkLabelRenderer;
import com.sun.awt.AWTUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Setting {

    /**
     * Injected when Spring creates this bean; initialize() builds a Config itself if the field is
     * still null.
     */
    @Autowired
    private Config config;

    /**
     * Offset of the pointer inside the frame at mouse press, used by the drag handler to keep that
     * point under the cursor.
     */
    private int mouseAtX;// 鼠标点的坐标
    private int mouseAtY;
    private JFrame frame;// 窗体对象
    private JPanel panelAbout;// 关于
    private JPanel panelSendHis;// 推送历史
    private JTable hisTable;
    private DefaultTableModel hisTableModel;
    /**
     * Records behind the table rows, kept in row order so a row index from the link editor maps
     * straight onto a record.
     */
    private List<JSONObject> hisRecords;

    private final static int SIDEBAR_WIDTH = 100;// 侧边栏宽度
    private final static int CONTENT_WIDTH = 610;// 主内容宽度
    private final static int HEIGHT = 400;// 主内容高度
    /**
     * Shown in grey while the title field is empty; getCurParam() treats it as an empty title, so
     * it never reaches the server as a filter.
     */
    private final String placeHolderText = "输入发票抬头查询";
    private final JTextField txtTitle = new JTextField(placeHolderText);
    private DateChooser dateChooser;
    private JComboBox cbxStatus;

    /**
     * Guards show() so the frame and its listeners are built only on the first call.
     */
    private boolean hasInit = false;

    /**
     * Because closing disposes the frame rather than dropping it, later calls show the same frame
     * again with its earlier filters and rows.
     */
    public void show() {
        if (!hasInit) {
            initialize();
            setWindowIcon();
            hasInit = true;
        }
        this.frame.setVisible(true);
    }

    private void initialize() {
        setLookAndFeel();
        // txtTitle is built with the object, before setLookAndFeel() runs, so its UI delegate is
        // refreshed here to pick up the new look and feel.
        txtTitle.updateUI();
        try {
            if (config == null) {
                config = new Config();
            }
        } catch (MessageException e) {
            e.printStackTrace();
        }

        this.frame = new JFrame();
        this.frame.setTitle("设置");
        // The frame is 710 by 400: the 100-pixel sidebar plus the 610-pixel content area.
        this.frame.setBounds(0, 0, SIDEBAR_WIDTH + CONTENT_WIDTH, HEIGHT);
        this.frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.frame.setLocationRelativeTo(null);
        // Null layout: every child is placed by the absolute bounds set in the builder methods.
        this.frame.getContentPane().setLayout(null);
        this.frame.setResizable(false);
        // Must run before the frame is shown, because it calls setUndecorated, which Swing rejects
        // once a frame is displayable.
        createUserTitle();
        // 创建发票列表
        createSendHistoryList();
        // 创建关于
        createAbout();

        // Tabs sit on the left and the pane starts at y=32, just below the custom title bar.
        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        tabbedPane.add("推送历史", panelSendHis);
        tabbedPane.add("关于", panelAbout);
        tabbedPane.setBounds(0, 32, CONTENT_WIDTH + SIDEBAR_WIDTH, HEIGHT);
        this.frame.getContentPane().add(tabbedPane);
    }

    private void setWindowIcon() {
        ImageIcon imageIcon = new ImageIcon(getClass().getResource("/images/trayIcon.png"));
        this.frame.setIconImage(imageIcon.getImage());
    }

    /**
     * Picks Nimbus when it is installed; otherwise the current look and feel stays, and a failure
     * is only printed.
     */
    private void setLookAndFeel() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());// 设置外观
                    break;
                }
            }
        } catch (ClassNotFoundException | UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建标题栏组件
     */
    private void createUserTitle() {
        Color bgColor = new Color(240, 41, 41);// 记录背景颜色
        // 标题栏面板
        final JPanel titlePanel = new JPanel();
        titlePanel.setLayout(null);
        titlePanel.setBackground(bgColor);
        titlePanel.setBounds(0, 0, this.frame.getWidth(), 32);
        this.frame.add(titlePanel);
        // 设置无边框窗口
        this.frame.setUndecorated(true);
        // The rounded shape uses the frame size known at this point, so changing the frame bounds
        // later would need the shape set again.
        Shape shape = new RoundRectangle2D.Double(0, 0, this.frame.getWidth(), this.frame.getHeight(), 5.5, 5.5);
        AWTUtilities.setWindowShape(this.frame, shape);

        // 标题标签
        final JLabel lb = new JLabel("设置");
        lb.setFont(new Font("微软雅黑", Font.PLAIN, 12));// 设置微软雅黑12号字体
        lb.setForeground(Color.white);// 字体颜色
        lb.setBounds(10, 1, 100, 32);// 位置
        lb.setHorizontalAlignment(SwingConstants.LEFT);// 左对齐
        lb.setVerticalAlignment(SwingConstants.CENTER);// 居中对齐
        titlePanel.add(lb);
        // 窗口关闭按钮
        Toolkit toolkit = Toolkit.getDefaultToolkit();// 获取缺省工具箱
        final ImageIcon icon1 = new ImageIcon(
                toolkit.createImage(getClass().getResource("/images/c.png")));// 创建图标图片对象
        final JLabel btnclose = new JLabel(icon1);// 创建按钮组件
        btnclose.setIcon(icon1);// 设置按钮图标
        btnclose.setOpaque(false);
        btnclose.setBorder(null);
        btnclose.setHorizontalAlignment(SwingConstants.CENTER);
        // With the title bar as wide as the frame (710), the close icon sits at x=670.
        btnclose.setBounds(titlePanel.getWidth() - 40, 1, 30, 30);// 设置按钮的边界
        titlePanel.add(btnclose);
        btnclose.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                frame.dispose();
            }
        });
        this.frame.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Records where inside the frame the press happened, for the drag handler below.
                mouseAtX = e.getPoint().x;
                mouseAtY = e.getPoint().y;
            }
        });
        // 为窗体添加拖动事件
        this.frame.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Screen position minus the press offset, e.g. a press at (50,10) dragged to
                // screen (400,300) moves the frame to (350,290).
                frame.setLocation(e.getXOnScreen() - mouseAtX, e.getYOnScreen() - mouseAtY);
            }
        });
    }

    /**
     * Builds a hotkey panel whose text field records a key combination, with buttons that write it
     * or the default into config.hotKey.
     */
    private void createHotKey() {
        final JPanel panelKeySetting = new JPanel(null);
        panelKeySetting.setBounds(0, 32, CONTENT_WIDTH, HEIGHT);

        JPanel panel = new JPanel();
        panel.setBounds(20, 0, CONTENT_WIDTH, HEIGHT);

        final JLabel lbFunction = new JLabel();
        lbFunction.setHorizontalAlignment(SwingConstants.LEFT);// 左对齐
        lbFunction.setText("功能说明");
        lbFunction.setFont(new Font("楷体", Font.BOLD, 16));
        lbFunction.setBounds(20, 20, 100, 30);

        final JLabel lbHotKey = new JLabel();
        lbHotKey.setText("快捷键");
        lbHotKey.setHorizontalAlignment(JLabel.LEFT);
        lbHotKey.setFont(new Font("楷体", Font.BOLD, 16));
        lbHotKey.setBounds(120, 20, 100, 30);

        final JLabel lbOutputKey = new JLabel();
        lbOutputKey.setHorizontalAlignment(SwingConstants.LEFT);// 左对齐
        lbOutputKey.setText("输出快捷键");
        lbOutputKey.setBounds(20, 55, 120, 30);

        final JTextField txtHotKey = new JTextField();
        // Shows the stored hotkey, if any, as the starting text.
        if (config.hotKey != null) {
            txtHotKey.setText(config.hotKey.getValue());
        }
        txtHotKey.setHorizontalAlignment(SwingConstants.LEFT);
        txtHotKey.setBounds(120, 55, 120, 30);
        txtHotKey.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Joins the modifier text and the key text with a plus sign, e.g. Ctrl and Alt
                // held while pressing 1 gives "Ctrl+Alt+1" in an English locale; a lone modifier
                // press repeats it, like "Ctrl+Ctrl".
                String keyText = KeyEvent.getKeyModifiersText(e.getModifiers());
                keyText = keyText + "+" + KeyEvent.getKeyText(e.getKeyCode());
                // Each press replaces the whole text, so only the last combination is kept.
                txtHotKey.setText("");
                txtHotKey.setText(keyText);
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }
        });

        // 保存设置
        final JButton btnSave = new JButton();
        btnSave.setText("保存");
        btnSave.setBounds(400, HEIGHT - 90, 60, 40);
        btnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes the field text into config.hotKey as is, with no check of its format.
                config.hotKey.setValue(txtHotKey.getText());
                JOptionPane.showMessageDialog(null, "保存成功", "提示", JOptionPane.ERROR_MESSAGE);
            }
        });

        // 还原默认值
        final JButton btnReset = new JButton();
        btnReset.setText("还原默认值");
        btnReset.setBounds(480, HEIGHT - 90, 100, 40);
        btnReset.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The default combination is written to both the field and config.hotKey.
                txtHotKey.setText("Ctrl+Alt+1");
                config.hotKey.setValue(txtHotKey.getText());
                JOptionPane.showMessageDialog(null, "操作成功", "提示", JOptionPane.ERROR_MESSAGE);
            }
        });

        panelKeySetting.add(lbFunction);
        panelKeySetting.add(lbHotKey);
        panelKeySetting.add(lbOutputKey);
        panelKeySetting.add(txtHotKey);
        panelKeySetting.add(btnSave);
        panelKeySetting.add(btnReset);
        panelKeySetting.add(panel);
    }


    /**
     * Lays out the about labels top to bottom by moving starty: 30, 70, 110, 170, then 205.
     */
    private void createAbout() {
        int pW = CONTENT_WIDTH;
        int pItemH = 30;
        int starty = 30;
        panelAbout = new JPanel(null);
        panelAbout.setBounds(0, 32, pW, HEIGHT);
        // Starts hidden; the tabbed pane shows it when its tab is selected.
        panelAbout.setVisible(false);

        JLabel lb = new JLabel("<html><strong>微开票</strong></html>");
        lb.setBounds(5, starty, pW, pItemH);
        lb.setHorizontalAlignment(JLabel.CENTER);
        panelAbout.add(lb);

        starty += pItemH + 10;
        JLabel lbVersion = new JLabel("当前版本：2.0");
        lbVersion.setBounds(0, starty, pW, pItemH);
        lbVersion.setHorizontalAlignment(JLabel.CENTER);
        panelAbout.add(lbVersion);

        starty += pItemH + 10;
        JLabel lbAsk = new JLabel("<html>本软件由示例科技企业提供<br><br>更多版本请访问：http://www.vendor.example</html>");
        lbAsk.setBounds(0, starty, pW, pItemH * 2);
        lbAsk.setHorizontalAlignment(JLabel.CENTER);
        panelAbout.add(lbAsk);

        starty += pItemH + pItemH;
        // Reads config.station, so Config must be set by the time this runs.
        JLabel lbLocation = new JLabel("当前加油站:" + config.station.getValue());
        lbLocation.setBounds(0, starty, pW, pItemH * 2);
        lbLocation.setHorizontalAlignment(JLabel.CENTER);
        panelAbout.add(lbLocation);

        starty += pItemH + 5;
        JLabel lbQRPic = new JLabel("下载本站二维码");
        lbQRPic.setBounds(0, starty, pW, pItemH * 2);
        Font font = lbQRPic.getFont();
        // getAttributes gives a map of this font's attributes; adding underline and deriving a new
        // font leaves the original font unchanged.
        Map attributes = font.getAttributes();
        lbQRPic.setForeground(Color.BLUE);
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        lbQRPic.setFont(font.deriveFont(attributes));
        lbQRPic.setHorizontalAlignment(JLabel.CENTER);
        lbQRPic.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setAcceptAllFileFilterUsed(false);
                // Only the PNG filter is offered, since the catch-all filter was turned off just
                // above.
                jfc.addChoosableFileFilter(new ExtensionFileFilter("png"));
                jfc.setSelectedFile(new File("微开票二维码.png"));
                if (JFileChooser.APPROVE_OPTION == jfc.showSaveDialog(frame)) {
                    File saveFile = jfc.getSelectedFile();
                    // Adds the extension when the user leaves it off, e.g. "code" becomes
                    // "code.png".
                    if (!saveFile.getPath().endsWith(".png")) {
                        saveFile = new File(saveFile.getPath() + ".png");
                    }
                    try {
                        // The file is created before the image is written. A failure from
                        // creation or encoding is reported.
                        if (!saveFile.exists()) {
                            saveFile.createNewFile();
                        }
                        generateQRCodeImage(saveFile);
                        JOptionPane.showMessageDialog(null, "二维码已生成，请在您的保存目录内查找");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null, "处理错误，请重试");
                    }
                }
            }
        });
        panelAbout.add(lbQRPic);
    }

    /**
     * File chooser filter that accepts directories and any file whose extension, lowercased,
     * equals ext.
     */
    public static class ExtensionFileFilter extends javax.swing.filechooser.FileFilter {

        /**
         * Compared against a lowercased extension, so it has to be given in lower case to ever
         * match.
         */
        private final String ext;

        public ExtensionFileFilter(String ext) {
            super();
            this.ext = ext;
        }

        @Override
        public boolean accept(File file) {
            try {
                // Directories must pass so the user can still browse folders in the chooser.
                if (null == file || file.isDirectory()) {
                    return true;
                }
                String fileName = file.getName();
                int index = fileName.lastIndexOf('.');
                // Only a dot with text both before and after it counts: "a.PNG" yields "png" and
                // passes, "a.jpg" fails, while "README", ".png" and "a." have no extension and
                // pass.
                if (index > 0 && index < fileName.length() - 1) {
                    String extension = fileName.substring(index + 1).toLowerCase();
                    if (!extension.equals(ext)) {
                        return false;
                    }
                }
                return true;

            } catch (Exception ex) {
                // Any error while checking lets the file through rather than hiding it.
                return true;
            }
        }

        @Override
        public String getDescription() {
            // Only the png filter has a label; any other extension gets an empty description.
            if (ext.equals("png")) {
                return "图片(*.png)";
            }

            return "";
        }
    }

    /**
     * Encodes a URL carrying the current user's account as stationNo into a 450 by 450 QR code and
     * writes it as PNG, adding ".png" to the path when it is missing.
     */
    private void generateQRCodeImage(File f) throws WriterException, IOException {
        String fileName = f.getPath();
        if (!fileName.endsWith(".png")) {
            fileName += ".png";
        }
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // Depends on UserApiService.getUser() returning the logged-in user; its account is the
        // only value that changes the code.
        BitMatrix bitMatrix = qrCodeWriter.encode("http://abc.vendor.example/front/invoice_apply?stationNo=" + UserApiService.getUser().getAccount(), BarcodeFormat.QR_CODE, 450, 450);
        Path path = FileSystems.getDefault().getPath(fileName);
        MatrixToImageWriter.writeToPath(bitMatrix, "PNG", path);
    }

    /**
     * Builds the filter row (start date, title, status, query button) and the history table with a
     * resend link in its last column.
     */
    private void createSendHistoryList() {
        panelSendHis = new JPanel(null);
        panelSendHis.setBounds(0, 32, CONTENT_WIDTH, HEIGHT);

        // 开始时间DateChooser组件
        JTextField txtDate = new JTextField();
        dateChooser = DateChooser.getInstance("yyyy-MM-dd");
        dateChooser.register(txtDate);
        // 日期格式化类SimpleDateFormat
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        try {
            // 用SimpleDateFormat的parse()方法生成Date
            date = sdf.parse(sdf.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateChooser.setDate(date);
        txtDate.setBounds(5, 10, 140, 30);
        panelSendHis.add(txtDate);

        // 发票抬头
        txtTitle.setForeground(Color.GRAY);
        txtTitle.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Clears the field only while it still shows the placeholder, so real input is
                // kept on focus.
                boolean sameText = txtTitle.getText().equals(placeHolderText);
                if (sameText) {
                    txtTitle.setText("");
                    txtTitle.setForeground(Color.BLACK);
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Puts the grey placeholder back when the user leaves the field empty.
                if (txtTitle.getText().isEmpty()) {
                    txtTitle.setForeground(Color.GRAY);
                    txtTitle.setText(placeHolderText);
                }
            }
        });
        txtTitle.setBounds(150, 10, 120, 30);
        panelSendHis.add(txtTitle);

        // The selected index itself is sent as the status filter, so item order fixes the codes:
        // 0, 1 and 2.
        cbxStatus = new JComboBox(new Object[]{"发送中", "成功", "失败"});
        cbxStatus.setBounds(275, 10, 85, 30);
        // Defaults to the second item, status 1.
        cbxStatus.setSelectedIndex(1);
        panelSendHis.add(cbxStatus);

        // 查询按钮
        final JButton btnQuery = new JButton();
        btnQuery.setText("查询");
        btnQuery.setBounds(370, 10, 60, 30);
        btnQuery.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Empties the old rows before the new query so results do not pile up across
                // clicks.
                hisTableModel.getDataVector().removeAllElements();
                hisTableModel.fireTableDataChanged();
                try {
                    queryHisData();
                    // Sizing runs after the rows are in, since widths come from the cell contents.
                    fitTableColumns(hisTable);
                } catch (MessageException e1) {
                    e1.printStackTrace();
                }
            }
        });
        panelSendHis.add(btnQuery);

        String[] head = {"发送时间", "微信号", "发票抬头", "油品", "金额", "发票地址", "状态", "操作"};

        hisTableModel = new DefaultTableModel(null, head) {
            public boolean isCellEditable(int row, int column) {
                // 只有操作列可编辑
                return column == 7;
            }
        };

        // 设置表格
        hisTable = new JTable(hisTableModel);
        hisTable.setRowHeight(30);
        hisTable.setBounds(5, 5, 610, 310);
        hisTable.getColumn("操作").setCellRenderer(new LinkLabelRenderer());
        LinkLabelEventHandler event = new LinkLabelEventHandler() {
            @Override
            public void invoke(LinkLabelEvent e) {
                // The view row is used directly as the hisRecords index; this holds because rows
                // are added in list order and the table has no sorter.
                int row = e.getRow();
                JSONObject obj = hisRecords.get(row);
                if (obj != null) {
                    sendToResend(obj);
                }
                System.out.println("row:" + e.getRow() + "column :" + e.getColumn());
            }
        };
        hisTable.getColumn("操作").setCellEditor(new LinkLabelEditor(event));

        hisTable.setRowSelectionAllowed(false);
        hisTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(hisTable);
        scrollPane.setBounds(5, 53, 610, 310);
        panelSendHis.add(scrollPane);
    }

    /**
     * Refreshes hisRecords from the server, then adds one row per record in the same order.
     */
    private void queryHisData() throws MessageException {
        getHisData();
        if (hisRecords != null) {
            for (int i = 0; i < hisRecords.size(); i++) {
                hisTableModel.insertRow(hisTableModel.getRowCount(), convertDataToRowData(hisRecords.get(i)));
                hisTable.updateUI();
            }
        }
    }

    /**
     * Reuses and clears the list instead of replacing it, then fills it from the "value" array of
     * the reply; on failure it stays empty and a dialog is shown.
     */
    private void getHisData() {
        if (hisRecords == null) {
            hisRecords = new ArrayList<JSONObject>();
        } else {
            hisRecords.clear();
        }

        InvoiceRecordParam param = getCurParam();
        String paramStr = param.toJsonString();
        String d = UserApiService.httpPostJSon("queryHisInvoice", paramStr);
        JSONObject json = new JSONObject(d);
        // A missing errorCode defaults to 1 and so counts as failure; only zero or below is
        // success.
        int code = json.optInt("errorCode", 1);
        if (code > 0) {
            JOptionPane.showMessageDialog(null, "数据请求失败，请重试");
        } else {
            JSONArray arr = json.optJSONArray("value");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    hisRecords.add(obj);
                }
            }

        }
    }

    /**
     * Cell order follows the header array; optString turns missing keys into empty text, and the
     * last cell is the fixed link text.
     */
    private Object[] convertDataToRowData(JSONObject record) {
        return new Object[]{record.optString("sendTimeText"), record.optString("weChatAccount"), record.optString("title"),
                record.optString("oils"), record.optString("amount"), record.optString("invoice_url"), record.optString("statusText"), "重发"};
    }

    /**
     * Collects the filters into the request: the account of the current user, the title (empty
     * when the placeholder shows), the chosen start date and the status index.
     */
    private InvoiceRecordParam getCurParam() {
        InvoiceRecordParam param = new InvoiceRecordParam();
        // 获取条件值
        String titleInput = this.txtTitle.getText().equals(placeHolderText) ? "" : this.txtTitle.getText();
        param.setStationNo(UserApiService.getUser().getAccount());
        param.setTitle(titleInput);
        param.setBeginTime(this.dateChooser.getDate());
        param.setStatus(this.cbxStatus.getSelectedIndex());

        return param;
    }

    /**
     * Copies fifteen fields of the clicked record into a new object and posts it; get throws for a
     * key that is absent, so such a record fails before anything is sent.
     */
    private void sendToResend(JSONObject obj) {
        boolean result = false;
        JSONObject newObj = new JSONObject();
        newObj.put("amount", obj.get("amount"));
        newObj.put("sendTime", obj.get("sendTime"));
        newObj.put("lastSendTime", obj.get("lastSendTime"));
        newObj.put("openID", obj.get("openID"));
        newObj.put("title", obj.get("title"));
        newObj.put("invoiceCode", obj.get("invoiceCode"));
        newObj.put("invoiceNum", obj.get("invoiceNum"));
        newObj.put("statioNo", obj.get("statioNo"));
        newObj.put("stationName", obj.get("stationName"));
        newObj.put("oils", obj.get("oils"));
        newObj.put("id", obj.get("id"));
        newObj.put("taxNo", obj.get("taxNo"));
        newObj.put("invoice_url", obj.get("invoice_url"));
        newObj.put("printTime", obj.get("printTime"));
        newObj.put("status", obj.get("status"));

        String d = UserApiService.httpPostJSon("reresendInvoice", newObj.toString());
        JSONObject json = new JSONObject(d);
        // Same rule as the query: errorCode must be present and not above zero, otherwise the
        // request-failed dialog shows and nothing else happens.
        int code = json.optInt("errorCode", 1);
        if (code > 0) {
            JOptionPane.showMessageDialog(null, "数据请求失败，请重试");
            return;
        } else {
            // A missing or non-boolean value reads as false and is reported as a failure.
            result = json.optBoolean("value");
        }

        // 提示重发结果
        if (!result) {
            JOptionPane.showMessageDialog(null, "数据请求失败，请重试");
        } else {
            JOptionPane.showMessageDialog(null, "重发成功");
        }
    }

    /**
     * Sets each column's width to the widest of its header and its cell renderers, except four
     * text columns held at 85.
     */
    private void fitTableColumns(JTable myTable) {
        JTableHeader header = myTable.getTableHeader();
        int rowCount = myTable.getRowCount();
        Enumeration<TableColumn> columns = myTable.getColumnModel().getColumns();

        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            int col = header.getColumnModel().getColumnIndex(column.getIdentifier());
            // The header renderer's width is the floor, e.g. header 40 and cells 52 and 60 give
            // 60.
            int width = (int) myTable.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(myTable, column.getIdentifier()
                            , false, false, -1, col).getPreferredSize().getWidth();

            for (int row = 0; row < rowCount; row++) {
                int preferedWidth = (int) myTable.getCellRenderer(row, col)
                        .getTableCellRendererComponent(myTable,
                                myTable.getValueAt(row, col), false, false, row, col).getPreferredSize()
                        .getWidth();
                width = Math.max(width, preferedWidth);
            }
            String headerText = (String) column.getHeaderValue();
            if ("微信号".equals(headerText) || "发票抬头".equals(headerText)
                    || "油品".equals(headerText) || "发票地址".equals(headerText)) {
                // These columns can hold long text, so a fixed width keeps them from pushing the
                // table wide.
                width = 85;
            }
            // Marking the column as the one being resized makes the table's layout treat the new
            // width as a user resize rather than recalculating over it.
            header.setResizingColumn(column); // 此行很重要
            column.setWidth(width + myTable.getIntercellSpacing().width);
        }
    }

    // 设置全局字体
    private static void InitGlobalFont(Font font) {
        FontUIResource fontRes = new FontUIResource(font);
        for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            // Only FontUIResource values are replaced, so fonts an application set as plain Font
            // objects are kept.
            if (value instanceof FontUIResource) {
                UIManager.put(key, fontRes);
            }
        }
    }
}
