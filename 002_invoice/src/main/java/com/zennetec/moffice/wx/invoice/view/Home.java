/*
 * Runs the main Swing window of a desktop invoicing client. The window is a borderless 340x700
 * frame with a red title bar and a user header, a four-column table of invoice entries fetched
 * from UserApiService, and a footer showing copy feedback and the last sync time. show() builds
 * and lays out the window, sets the login state and starts the background jobs: a 5-second
 * login-state timer, a 5-second timer that hands DataService.syncData to a thread pool, and a
 * timer that rereads order text files from dated backup folders and posts them as JSON. The shared
 * data list feeds the table model, and the copy and delete buttons index into it by row. Events
 * travel over the EventBus: sync posts a 刷新 action that updates the footer, and login changes post
 * a TrayLoginEvent.
 */
package com.zennetec.moffice.wx.invoice.view;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.FIFOCache;
import cn.hutool.json.JSONUtil;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.zennetec.moffice.qr.invoice.NativeUtils;
import com.zennetec.moffice.qr.invoice.Config;
import com.zennetec.moffice.wx.invoice.entity.InvoiceObj;
import com.zennetec.moffice.wx.invoice.entity.OrderData;
import com.zennetec.moffice.wx.invoice.entity.OrderDetail;
import com.zennetec.moffice.wx.invoice.entity.PaymentDetail;
import com.zennetec.moffice.qr.invoice.Result;
import com.zennetec.moffice.wx.invoice.entity.ResultObj;
import com.zennetec.moffice.wx.invoice.entity.User;
import com.zennetec.moffice.wx.invoice.event.FormActionEvent;
import com.zennetec.moffice.wx.invoice.event.TrayLoginEvent;
import com.zennetec.moffice.wx.invoice.service.DataService;
import com.zennetec.moffice.wx.invoice.service.UserApiService;
import com.zennetec.moffice.wx.invoice.utility.TimeUtil;
import com.zennetec.moffice.wx.invoice.view.component.AnimatedIcon;
import com.zennetec.moffice.wx.invoice.view.component.CopyCellEditor;
import com.zennetec.moffice.wx.invoice.view.component.CopyCellRender;
import com.zennetec.moffice.wx.invoice.view.component.CustomPanel;
import com.zennetec.moffice.wx.invoice.view.component.IconCellEditor;
import com.zennetec.moffice.wx.invoice.view.component.IconCellRender;
import com.zennetec.moffice.wx.invoice.view.component.LoadingDialog;
import com.zennetec.moffice.wx.invoice.view.component.TagLabel;
import com.sun.awt.AWTUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.styles.TexturedBalloonStyle;
import net.java.balloontip.utils.TimingUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Home {

    private static final Logger logger = LoggerFactory.getLogger(Home.class);

    @Autowired
    private Config config;

    @Autowired
    private Detail detailWindow;

    @Autowired
    private EventBus eventBus;

    private final NativeUtils nativeUtils = new NativeUtils();

    @Autowired
    private DataService dataService;

    private JFrame frame;      //窗体
    private JTable table;      //表格
    private JPanel topPanel;   //上布局
    private JPanel middlePanel;//中间布局
    private JPanel statePanel; //状态选择控件
    private JPanel bottom;
    private JPanel titlePanel; //标题栏

    /**
     * loadInvoiceData fills this list in place. The table model keeps its own copy, so changes
     * here show only after refreshData. The detail, copy and delete handlers look rows up here by
     * table row index, so its order must match the model's.
     */
    private volatile List<InvoiceObj> data;    //表格数据
    protected AnimatedIcon lbProgressAnimated;
    protected JLabel lbState;        //登陆状态
    protected JLabel lbProgress;     //连接提示
    private JScrollPane scrollPane;  //滚动条-列表

    private Timer syncTimer;        //定时器-同步用
    private Timer clearTimer;       //定时器-清楚数据
    private Timer loginStateTimer;  //定时器-检查登陆状态
    /**
     * While true, the login-state timer counts failed checks and turns this off after 30 of them.
     * Picking a state by hand also clears it. When it is false, switching to offline calls
     * UserApiService.loginLeave and stops the login-state timer.
     */
    private volatile boolean autoLost = true;
    private Timer copyResultTimer;  //复制结果定时
    private LoadingDialog loadingDialog;

    private JLabel lbCopyResult;

    private CustomTableModel dataModel;

    JLabel syncTimeText;

    private final Color bgColor = new Color(240, 41, 41);

    /**
     * Starts at -1 so the first changeStateShow call is never skipped as unchanged. After that it
     * holds 1 for online and 0 for offline.
     */
    private int curOnlineStatus = -1;

    /**
     * The pointer offset inside the frame at the moment of pressing. Dragging subtracts it from
     * the screen position so the grabbed point stays under the cursor.
     */
    private int mouseAtX;//鼠标在frame上点击的坐标
    private int mouseAtY;

    /**
     * Holds at most one entry, under the key "list": the file paths last accepted by the server in
     * syncReq. The order timer subtracts them from the current files to find new ones.
     */
    FIFOCache<String, List<String>> cache = CacheUtil.newFIFOCache(1);

    /**
     * Runs the periodic DataService sync off the Swing event thread. A cached pool makes a thread
     * when none is idle.
     */
    public static ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * 开始显示
     */
    public void show(){
        boolean hasInit = false;
        if (!hasInit) {
            initialize();
            setWindowIcon();
        }
        frame.setVisible(true);
        frame.getContentPane().setBackground(Color.WHITE);
        frame.setTitle("微开票V2.0");
        frame.setFont(new Font("微软雅黑", Font.PLAIN,12));
        //中间布局
        int startY = (int) (topPanel.getBounds().getY() + topPanel.getHeight());
        int h = frame.getHeight() - frame.getInsets().top - topPanel.getHeight() - titlePanel.getHeight() - frame.getInsets().bottom;
        int w = frame.getWidth() - frame.getInsets().left - frame.getInsets().right;
        middlePanel.setBounds(0, startY, w, h - 35);
        middlePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        scrollPane.setBounds(0, 0, w, h - 35);
        //底部布局
        startY = frame.getHeight() - frame.getInsets().top - 35 - frame.getInsets().bottom;
        bottom.setBounds(0, startY, w, 35);
        // Column 0 takes the table width minus 115 px. The three button and time columns get 45 px
        // each.
        table.getColumnModel().getColumn(0).setPreferredWidth(table.getWidth() - 115);
        table.getColumnModel().getColumn(1).setPreferredWidth(45);
        table.getColumnModel().getColumn(2).setPreferredWidth(45);
        table.getColumnModel().getColumn(3).setPreferredWidth(45);

        // Re-arms automatic offline detection each time the window is shown.
        autoLost = true;

        // Goes online at once if UserApiService already reports a login; otherwise it logs in with
        // the configured credentials.
        changeStateShow(1);

        startTimer();

        logger.info("读取文件并开始同步----------");
        // A full pass over today's and yesterday's order files, sent with type "all", runs on the
        // calling thread before the incremental timer starts.
        syncOrders();
        startOrderTimer();
    }

    private void initialize() {
        // Registers onFormActionEvent with the bus, so tray and sync events reach this window.
        eventBus.register(this);
        frame = new JFrame();
        frame.setUndecorated(true);
        // The list must exist before createMiddlePanel builds the table model from it.
        data = new ArrayList<>();
        frame.setTitle("微开票");
        frame.setBounds(0, 0, 340, 700);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.getContentPane().setLayout(null);
        // The frame is undecorated, so these two listeners let the user drag it by any spot not
        // covered by a child that takes the mouse events. An open loading dialog is re-centred as
        // the frame moves.
        frame.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                mouseAtX = e.getPoint().x;
                mouseAtY = e.getPoint().y;
            }
        });

        frame.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                frame.setLocation(e.getXOnScreen() - mouseAtX, e.getYOnScreen() - mouseAtY);
                if (loadingDialog != null && loadingDialog.isVisible()) {
                    loadingDialog.setLocationRelativeTo(frame);
                }
            }
        });

        // The order matters. createTopPanel creates titlePanel, topPanel and lbState, and the
        // state popup placed from them. createMiddlePanel places the table below topPanel.
        createTopPanel();
        createMiddlePanel();
        createBottomPanel();
        frame.getContentPane().add(titlePanel);
        frame.getContentPane().add(topPanel);
        frame.getContentPane().add(middlePanel);
        frame.getContentPane().add(bottom);

        // Clips the frame to a rectangle with 5.5 px rounded corners, using the com.sun
        // AWTUtilities call.
        Shape shape = new RoundRectangle2D.Double(0, 0, frame.getWidth(), frame.getHeight(), 5.5d, 5.5d);
        AWTUtilities.setWindowShape(frame, shape);

    }

    /**
     * 顶部布局
     */
    void createTopPanel() {
        // The title bar is 40 px high across the full frame width. The buttons are placed from the
        // right edge: close at 340 - 40 = 300, minimise at 260, settings at 220.
        titlePanel = new JPanel();
        titlePanel.setLayout(null);
        titlePanel.setBackground(bgColor);
        titlePanel.setBounds(0, 0, frame.getWidth(), 40);
        int tmpstartX = 0;
        JLabel lb = new JLabel("微开票V2.0");
        lb.setFont(new Font("微软雅黑", Font.PLAIN, 12));
        lb.setForeground(Color.white);
        lb.setBounds(10, 10, 100, 32);
        lb.setHorizontalAlignment(SwingConstants.LEFT);
        lb.setVerticalAlignment(SwingConstants.TOP);
        titlePanel.add(lb);
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        ImageIcon icon1 = new ImageIcon(toolkit.createImage(getClass().getResource("/images/c.png")));
        JLabel btnclose = new JLabel(icon1);
        btnclose.setIcon(icon1);
        btnclose.setOpaque(false);
        btnclose.setBorder(null);
        btnclose.setHorizontalAlignment(SwingConstants.CENTER);
        btnclose.setBounds(titlePanel.getWidth() - 40, 5, 30, 30);
        titlePanel.add(btnclose);
        btnclose.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // OK_OPTION and YES_OPTION share the value 0, so answering yes exits the process.
                if (JOptionPane.showConfirmDialog(frame, "确定退出嘛?",
                        "退出提醒", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                    System.exit(0);
                }
            }
        });

        ImageIcon icon2 = new ImageIcon(toolkit.createImage(getClass().getResource("/images/m.png")));
        JLabel btnmin = new JLabel(icon2);
        btnmin.setIcon(icon2);
        btnmin.setOpaque(false);
        btnmin.setBorder(null);
        btnmin.setHorizontalAlignment(SwingConstants.CENTER);
        btnmin.setBounds((int)(btnclose.getBounds().getX()-40), 5, 32, 32);
        titlePanel.add(btnmin);

        btnmin.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                // Minimising also hides the frame. The 最大化 action in onFormActionEvent shows it
                // again and restores the NORMAL state.
                frame.setExtendedState(JFrame.ICONIFIED);
                frame.setVisible(false);
            }
        });

        ImageIcon icon = new ImageIcon(toolkit.createImage(getClass().getResource("/images/s.png")));
        JLabel btnSetting = new JLabel(icon);
        btnSetting.setOpaque(false);
        btnSetting.setBorder(null);
        btnSetting.setHorizontalAlignment(SwingConstants.CENTER);
        btnSetting.setBounds((int) (btnmin.getBounds().getX()-40), 5, 32, 32);
        titlePanel.add(btnSetting);

        btnSetting.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 1) {
                    // Each click opens a new Setting window.
                    Setting s = new Setting();
                    s.show();
                }
                super.mouseClicked(e);
            }
        });

        //上布局
        topPanel = new JPanel();
        topPanel.setLayout(null);
        topPanel.setBackground(bgColor);
        topPanel.setBounds(0, titlePanel.getHeight(), frame.getWidth(), 80);
        //用户名
        User currentUser = UserApiService.getUser();
        JLabel lbUserName = new JLabel("tmp");
        lbUserName.setText(currentUser.getName());
        lbUserName.setFont(new Font("微软雅黑", Font.PLAIN, 20));
        lbUserName.setBounds(10, 10, frame.getWidth() / 2, 20);
        lbUserName.setForeground(Color.white);
        topPanel.add(lbUserName);

        //账号
        JLabel lbAccount = new JLabel("30909012");
        lbAccount.setText(currentUser.getAccount());
        lbAccount.setBounds(12, 35, 100, 20);
        lbAccount.setFont(new Font("楷体", Font.PLAIN, 15));
        lbAccount.setForeground(Color.white);
        topPanel.add(lbAccount);
        //状态
        tmpstartX = lbUserName.getWidth() + 20;
        lbState = new JLabel("查询中...");
        lbState.setFont(new Font("微软雅黑", Font.PLAIN, 13));
        lbState.setBounds(tmpstartX, 3, 60, 30);
        lbState.setForeground(Color.WHITE);
        topPanel.add(lbState);
        //状况选择
        initStateLayout();
    }

    /**
     * 中间布局
     */
    void createMiddlePanel() {
        //分析-列表
        middlePanel = new JPanel();

        // These bounds are provisional: 700 - 70 - 32 = 598 with zero insets. show() recomputes
        // the panel and scroll pane sizes once the frame is visible.
        int h = frame.getHeight() - frame.getInsets().top - 70 - 32;
        int startY = (int) (topPanel.getBounds().getY() + topPanel.getHeight());
        middlePanel.setBounds(0, startY, frame.getWidth(), h);
        // The model copies the list, which is still empty here. Rows appear only through
        // refreshData.
        dataModel = new CustomTableModel(data);
        table = new JTable(dataModel);
        table.setBackground(Color.WHITE);
        middlePanel.setBackground(Color.WHITE);
        table.getTableHeader().setVisible(false);
        table.getTableHeader().setBackground(Color.WHITE);
        table.getColumnModel().getColumn(0).setPreferredWidth(table.getWidth() - 115);
        table.getColumnModel().getColumn(1).setPreferredWidth(45);
        table.getColumnModel().getColumn(2).setPreferredWidth(45);
        table.getColumnModel().getColumn(3).setPreferredWidth(45);
        // Columns 2 and 3 are the only editable columns, so a click there starts their editor. The
        // editor forwards the press to SendMouseClick (copy) or DeleteMouseClick (delete).
        table.getColumnModel().getColumn(2).setCellRenderer(new CopyCellRender());
        table.getColumnModel().getColumn(2).setCellEditor(new CopyCellEditor(new SendMouseClick(this)));
        table.getColumnModel().getColumn(3).setCellRenderer(new IconCellRender("/images/d.png"));
        table.getColumnModel().getColumn(3).setCellEditor(new IconCellEditor("/images/d.png", new DeleteMouseClick(this)));


        // Columns 0 and 1 show HTML strings from the model, and their spans carry their own
        // colours. These renderers only add a 10 px left indent.
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = -4633039651750413272L;

            @Override
            public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                c.setForeground(Color.WHITE);
                JLabel lb = (JLabel) c;
                lb.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                return c;
            }
        });
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = -4633039651750413272L;

            @Override
            public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                c.setForeground(Color.WHITE);
                JLabel lb = (JLabel) c;
                lb.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
                return c;
            }
        });
        // The 75 px rows leave room for the two-line HTML entry in column 0.
        table.setRowHeight(75);
        Color c = new Color(255, 253, 206);
        table.setSelectionBackground(c);
        table.setTableHeader(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane = new JScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        middlePanel.setLayout(null);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 1));

        scrollPane.setBounds(0, 0, middlePanel.getWidth() - 5, middlePanel.getHeight() - 70);
        scrollPane.setBackground(Color.WHITE);

        middlePanel.add(scrollPane);
        // Any click closes the online/offline popup. A double-click opens the detail window for
        // the clicked row, provided a row is also selected.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                //e.getClickCount() == 1？单击事件：双击事件
                if (e.getClickCount() >= 1) {
                    statePanel.setVisible(false);
                }
                if (e.getClickCount() >= 2) {
                    System.err.println("addMouseListener->table");
                    JTable table = (JTable) e.getSource();
                    Point point = e.getPoint();
                    int row = table.rowAtPoint(point);
                    if (table.getSelectedRow() != -1 && row != -1) {
                        // The table has no sorter and the model keeps data's order, so the view
                        // row index is also the index into data.
                        detailWindow.show(data.get(row));
                    }
                }
            }
        });
        // The frame ignores closing by default. The window-close request asks for confirmation the
        // same way as the close button.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (JOptionPane.showConfirmDialog(frame, "确定退出嘛?",
                        "退出提醒?", JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                    System.exit(0);
                }
            }
        });

        // Every 5 s: count failed checks while autoLost is set, then show online when the login
        // state is above 0, otherwise offline. While the state is above 1, the invoice list
        // reloads on each tick after the first. The count is 0 on tick one, then reset to 0 and
        // raised back to 1 on every reload.
        loginStateTimer = new Timer(5000, new ActionListener() {
            private int count = 0;
            private int tryCount = 0;

            public void actionPerformed(ActionEvent e) {
                if (autoLost && UserApiService.getUserLoginState() < 1) {
                    if (tryCount >= 30) {
                        tryCount = 0;
                        autoLost = false;
                    }
                    tryCount++;
                }

                // changeStateShow returns at once when the state is unchanged, so only a real
                // change touches the UI or logs in.
                changeStateShow(UserApiService.getUserLoginState() > 0 ? 1 : 0);

                if (UserApiService.getUserLoginState() > 1 && count > 0) {
                    loadInvoiceData();
                    count = 0;
                }
                count++;
                // Closes any loading dialog left open by a login attempt, on every tick.
                dismissProgress();
            }
        });
        loginStateTimer.start();
    }

    /**
     * 加载开票数据并刷新表格
     */
    private void loadInvoiceData(){
        // The list is cleared and refilled rather than replaced, because the click handlers read
        // ctx.data directly. A null result leaves the table empty.
        List<InvoiceObj> objs = UserApiService.getCurrentStationList();
        data.clear();
        if (objs != null) {
            data.addAll(objs);
        }
        refreshData();
    }

    /**
     * Stops a new sync from running while an earlier one is still busy on the pool. A busy tick is
     * logged and dropped.
     */
    private volatile boolean isSyncing = false;

    /**
     * 数据定时同步功能
     */
    void startTimer() {
        // The timer is built only once. Stopping and restarting it on later calls restarts its 5 s
        // delay instead of adding a second timer.
        if (syncTimer == null) {
            // The Swing timer fires on the event thread and only submits the work. The network
            // sync runs on a pool thread.
            syncTimer = new Timer(5000, e -> executorService.submit(()-> {
                if (isSyncing) {
                    logger.info("还在同步中，新的进程自动关闭..");
                    return;
                }

                String newStr = TimeUtil.date2str(new Date(), "yyyy-MM-dd HH:mm:ss");
                try {
                    isSyncing = true;
                    int successCount = dataService.syncData();
                    // Only a sync that uploaded at least one record posts 刷新. So the footer time
                    // shows the last sync that sent something, not the last attempt.
                    if (successCount > 0) {
                        eventBus.post(new FormActionEvent().setAction("刷新"));

                        newStr = newStr + "上传成功" + successCount + "条";

                        logger.info(newStr);
                    }

                } catch (Exception exception) {
                    newStr = newStr + exception.getMessage() + "\n";
                    exception.printStackTrace();
                    logger.info(newStr, 0);
                } finally {
                    // Cleared in finally, so a failed sync does not block all later ticks.
                    isSyncing = false;
                }

            }));
        }
        syncTimer.stop();
        syncTimer.start();

    }

    /**
     * 创建底部布局
     */
    private void createBottomPanel() {
        bottom = new JPanel();
        bottom.setOpaque(true);
        bottom.setLayout(null);
        bottom.setBackground(bgColor);
        // Shows copy feedback from SendMouseClick. A one-shot timer empties it again after 2 s.
        lbCopyResult = new JLabel();
        lbCopyResult.setBounds(20, 2, frame.getWidth(), 30);
        lbCopyResult.setForeground(Color.GREEN);
        lbCopyResult.setHorizontalAlignment(SwingConstants.LEFT);
        bottom.add(lbCopyResult);

        // The 刷新 handler in onFormActionEvent replaces this text with the current time.
        syncTimeText = new JLabel("最近同步时间: - ");
        syncTimeText.setBounds(150, 5, 180, 20);
        syncTimeText.setFont(new Font("微软雅黑", Font.PLAIN, 13));
        syncTimeText.setForeground(Color.white);
        bottom.add(syncTimeText);

    }

    //改变登陆状态
    private void initStateLayout() {
        //状态选择控件
        lbState.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The popup stays open until a state is chosen or the table is clicked.
                statePanel.setVisible(true);
            }

        });

        statePanel = new CustomPanel();
        Rectangle r = lbState.getBounds();
        // Placed under the state label in frame coordinates: x = 190 - 15 = 175, y = 3 + 30 + 40 =
        // 73, where 40 is the title bar height, because the label's bounds are relative to
        // topPanel.
        statePanel.setBounds((int) (r.getX()) - 15, (int) (r.getY() + lbState.getHeight() + titlePanel.getHeight()), 60, 60);
        statePanel.setLayout(null);
        statePanel.setBackground(bgColor);
        statePanel.setVisible(false);
        // It joins the content pane before the title, header, table and footer panels. Having the
        // lowest index, it is painted on top of them.
        frame.add(statePanel);
        statePanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));

        final JLabel lbOnline = new JLabel("在线");
        lbOnline.setHorizontalAlignment(SwingConstants.CENTER);
        lbOnline.setForeground(Color.BLUE);
        lbOnline.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                statePanel.setVisible(false);
                // A manual choice turns off automatic offline detection. Going offline this way
                // then also logs out and stops the login-state timer.
                autoLost = false;
                changeStateShow(1);
            }
        });
        lbOnline.setBounds(0, 5, 60, 25);
        statePanel.add(lbOnline);

        final JLabel lbOff = new JLabel("离线");
        lbOff.setForeground(Color.BLACK);
        lbOff.setHorizontalAlignment(SwingConstants.CENTER);
        lbOff.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                statePanel.setVisible(false);
                autoLost = false;
                changeStateShow(0);
            }
        });
        lbOff.setBounds(0, 30, 60, 25);
        statePanel.add(lbOff);

        lbProgress = new JLabel("连接中，请稍后 ");
        int w = (frame.getWidth() - frame.getInsets().left - frame.getInsets().right) / 2;
        int h = (frame.getHeight() - frame.getInsets().top - frame.getInsets().bottom) / 2;
        // The loading dialog is half the frame's inner size, 170x350 with zero insets, and stays
        // on top of other windows.
        loadingDialog = new LoadingDialog(frame, w, h);
        loadingDialog.setAlwaysOnTop(true);
        loadingDialog.setLocationRelativeTo(frame);
    }

    //在线离线状态显示
    private void changeStateShow(int state) {
        // Repeated calls with the current state do nothing, not even post an event.
        if (state == curOnlineStatus) {
            return;
        }
        boolean isChanged = false;
        // Going online restarts the login-state timer if a manual offline had stopped it. When the
        // service already reports a login, only the label and the invoice list change. Otherwise
        // loginForChange runs, and an exception from it counts as a failed login, which shows
        // offline.
        if (state == 1) {
            showProgress("正在登陆，请稍候");
            if (!loginStateTimer.isRunning()) {
                loginStateTimer.start();
            }

            if (UserApiService.getUserLoginState() > 0) {
                lbState.setText("[ 在线 ]");
                lbState.setForeground(Color.white);
                curOnlineStatus = 1;
                autoLost = true;
                isChanged = true;
                loadInvoiceData();
                dismissProgress();
            } else {
                //开始登陆
                boolean loginResult = false;
                try {
                    loginResult = loginForChange();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (loginResult) {
                    lbState.setText("[ 在线 ]");
                    lbState.setForeground(Color.white);
                    curOnlineStatus = 1;
                    isChanged = true;
                    autoLost = true;
                    loadInvoiceData();
                    dismissProgress();
                } else {
                    lbState.setText("[ 离线 ]");
                    lbState.setForeground(Color.GRAY);
                    dismissProgress();
                    curOnlineStatus = 0;
                    isChanged = true;
                }
            }
        } else {
            // Automatic offline, with autoLost still set, only changes the label and keeps the
            // timer running so a later login is picked up. Manual or timed-out offline logs out
            // and stops the timer.
            lbState.setText("[ 离线 ]");
            lbState.setForeground(Color.GRAY);
            if (!autoLost) {
                UserApiService.loginLeave();
                loginStateTimer.stop();
            }
            dismissProgress();
            curOnlineStatus = 0;
            isChanged = true;
        }
        // Each path that gets past the early return reports the resulting state, so the tray
        // matches even after a failed login.
        if (isChanged) {
            boolean isOnline = curOnlineStatus == 1;
            eventBus.post(new TrayLoginEvent().setIsOnline(isOnline));
        }
    }

    //登陆
    private boolean loginForChange() throws Exception {
        // The credentials come from Config. A null or empty response is reported to the user as a
        // wrong name or password.
        String data = UserApiService.userLogin(config.Uid.getValue(), config.pwd.getValue());
        if (data == null || data.isEmpty()) {
            JOptionPane.showMessageDialog(null, "用户名或密码错误");
            return false;
        }
        JSONObject result = new JSONObject(data);
        // A missing errorCode reads as -1 and counts as failure. The server's message, or a
        // default text, is shown to the user.
        int code = result.optInt("errorCode", -1);
        if (code != 0) {
            JOptionPane.showMessageDialog(null, result.optString("message", "登陆失败!"));
            return false;
        }
        // The token and name come from value and value.user. A response without those objects
        // throws, which changeStateShow treats as a failed login. The account is taken from
        // Config, not from the response.
        JSONObject u = result.optJSONObject("value");
        String sign = u.optString("token", null);
        String name = u.getJSONObject("user").optString("name", null);
        String account = config.Uid.getValue();
        User user = new User();
        user.setAccount(account);
        user.setName(name);
        user.setSign(sign);
        //初始化当前登陆用户
        UserApiService.initUser(user);
        return true;
    }

    private void showProgress(String msg) {
        loadingDialog.showProgress(msg);
    }

    private void dismissProgress() {
        loadingDialog.dismissProgress();
    }

    //刷新表格
    private void refreshData() {
        // Queued onto the event thread because callers include pool threads. The model's copy is
        // replaced from data, then change events repaint the rows and reShowTable reapplies the
        // styling.
        SwingUtilities.invokeLater(() -> {
            table.clearSelection();
            table.removeAll();
            dataModel.addObjRow(data);
            dataModel.fireTableDataChanged();
            table.repaint();
            table.validate();
            table.updateUI();
            table.clearSelection();
            reShowTable();
        });
    }

    private void reShowTable() {
        //处理表格样式
        table.setGridColor(new Color(243, 243, 243));
        table.setShowHorizontalLines(true);
        table.setRowSelectionAllowed(true);
        table.setRowMargin(20);
        // setIntercellSpacing also sets the row margin to its height, so rows are separated by 3
        // px and columns by none.
        table.setIntercellSpacing(new Dimension(0, 3));
    }


    /**
     * 删除按钮事件代码
     */
    public static class DeleteMouseClick extends MouseAdapter {
        private final Home ctx;

        DeleteMouseClick(Home f) {
            this.ctx = f;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // The icon editor passes a TagLabel whose tag is the row's index as an Integer. That
            // index selects both the server id and the entry removed locally.
            TagLabel btn = (TagLabel) e.getSource();
            int index = (Integer) btn.getTag();
            InvoiceObj obj = ctx.data.get(index);
            //告知服务器舍弃
            String d = UserApiService.httpPostJSon("rmInvoice", "{\"id\":" + obj.getId() + "}");
            JSONObject json = new JSONObject(d);
            // A missing errorCode reads as 1. Any positive code keeps the row and asks the user to
            // retry.
            int code = json.optInt("errorCode", 1);
            if (code > 0) {
                JOptionPane.showMessageDialog(ctx.table, "删除失败，请重试");
            } else {
                //本地移除数据
                ctx.data.remove(index);
                int row = -1;
                try {
                    row = ctx.table.getSelectedRow();
                    ctx.dataModel.fireTableCellUpdated(row, 2);
                    if (row >= 0) {
                        ctx.table.getCellRenderer(row, 2)
                                .getTableCellRendererComponent(ctx.table, null, false, false, row, 2);
                        ctx.table.getCellRenderer(row + 1, 2)
                                .getTableCellRendererComponent(ctx.table, null, false, false, row, 2);
                    }
                } catch (Exception ex) {
                    System.err.println(ex);
                }
                ctx.refreshData();
            }
        }
    }

    /**
     * 发送事件代码
     */
    public static class SendMouseClick extends MouseAdapter {
        private final Home ctx;

        SendMouseClick(Home f) {
            this.ctx = f;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // The row comes from the table's selection, not from the button's tag, so it depends
            // on the press having selected that row.
            int row = ctx.table.getSelectedRow();
            InvoiceObj obj = ctx.data.get(row);
            ResultObj<String> res = UserApiService.getInvoiceTicket(obj);
            // A non-zero error code stops here, before anything is copied.
            if (res.getErrorCode() != 0) {
                JOptionPane.showMessageDialog(null, "数据错误，请重试");
                return;
            }
            try {
                setClipboardString(res.getValue());
                // TexturedBalloonStyle loads the pattern image and can throw IOException. In that
                // case the clipboard already holds the text, but neither the balloon nor the
                // footer message appears.
                BalloonTip balloonTip = new BalloonTip(
                        (TagLabel) e.getSource(),
                        new JLabel("信息已复制到剪切板"),
                        new TexturedBalloonStyle(5, 5, Home.class.getResource("/images/bgPattern.png"), Color.BLUE),
                        BalloonTip.Orientation.LEFT_BELOW, BalloonTip.AttachLocation.ALIGNED, 10, 10, false);
                balloonTip.setPadding(5);
                TimingUtils.showTimedBalloon(balloonTip, 1500);
                ctx.lbCopyResult.setText("信息已复制到剪切板！");
                // Each copy starts its own one-shot 2 s timer that clears the footer message.
                ctx.copyResultTimer = new Timer(2000, e1 -> {
                    ctx.lbCopyResult.setText("");
                });
                ctx.copyResultTimer.setRepeats(false);
                ctx.copyResultTimer.start();

            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }

        private void setClipboardString(String text) {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();  //获取系统剪贴板
            Transferable trans = new StringSelection(text);
            // A null owner means no callback when another program takes the clipboard.
            clipboard.setContents(trans, null);
        }

    }

    /**
     * The model keeps its own list of invoice objects and overrides the row and column counts, so
     * DefaultTableModel's vector storage is not used for rows.
     */
    public static class CustomTableModel extends DefaultTableModel {

        private static final long serialVersionUID = 3510095946471214514L;
        private final List<InvoiceObj> objs;

        CustomTableModel(List<InvoiceObj> t) {
            objs = new ArrayList<>();
            objs.clear();
            // The constructor copies the list rather than sharing it, so later changes to
            // Home.data need addObjRow to appear.
            objs.addAll(t);
        }

        @Override
        public String getColumnName(int column) {
            return "";
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        /**
         * Replaces the whole list. The caller must fire a table change afterwards, as refreshData
         * does.
         */
        void addObjRow(List<InvoiceObj> t) {
            objs.clear();
            objs.addAll(t);
        }

        @Override
        public int getRowCount() {
            // objs can still be null here, because the superclass constructor can call this
            // override before the field is assigned.
            if (objs == null) {
                return 0;
            } else {
                return objs.size();
            }
        }

        /**
         * Column 0 builds an HTML block with the title, oils and amount, and column 1 shows the
         * time. Columns 2 and 3 return a fixed text, because their renderers draw icons instead.
         */
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                InvoiceObj obj = objs.get(row);
                return "<html>\n" +
                        "<body>\n" +
                        "\t<div style=\"float: left;\">\n" +
                        "\t\t<span style=\"color: black; margin-left: 10px;font-family:'微软雅黑';font-size:10px\">" + obj.getTitle() + "</span> <br>\n" +
                        "\t\t<span style=\"color: gray; margin-left: 10px;font-family:'微软雅黑'\">" + obj.getOils() + "</span> <span\n" +
                        "\t\t\tstyle=\"color: gray; margin-left: 10px;font-family:'微软雅黑'\">" + obj.getAmount() + "</span>\n" +
                        "\t</div>\n" +
                        "\t</div>\n" +
                        "</body>\n" +
                        "</html>";
            } else if (col == 1) {
                InvoiceObj obj = objs.get(row);
                return "<html><span style=\"color: gray; margin-left: 0px;margin-top: 7px\">" + obj.getAptime() + "</span></html>";
            }
            return "测试";
        }

        public void setValueAt(Object aValue, int row, int column) {
            // The edited value is dropped and only a repaint of the cell is requested, so the
            // button editors never change the data.
            this.fireTableCellUpdated(row, column);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the two button columns are editable, which lets their editors receive the
            // clicks.
            return columnIndex >= 2;
        }
    }

    // 设置窗口图标
    private void setWindowIcon() {
        ImageIcon imageIcon = new ImageIcon(getClass().getResource("/images/trayIcon.png"));
        frame.setIconImage(imageIcon.getImage());
    }

    @Subscribe
    public void onFormActionEvent(FormActionEvent event) {
        if (event != null) {
            String action = event.getAction();
            switch (action) {
                case "上线":
                    autoLost = false;
                    changeStateShow(1);
                    break;
                case "离线":
                    autoLost = false;
                    changeStateShow(0);
                    break;
                case "最大化":
                    frame.setVisible(true);
                    frame.setExtendedState(JFrame.NORMAL);
                    frame.toFront();
                    break;
                case "刷新":
                    if (syncTimeText != null) {
                        syncTimeText.setText("最近同步时间:" + TimeUtil.date2str(new Date(), "MM-dd HH:mm:ss"));
                    }
                    break;
            }
        }
    }

    /**
     * Parses a yyyy-MM-dd day and returns the day before in the same format. The first of a month
     * gives the last day of the previous month, because Calendar.add carries into the month.
     */
    private static String getBeforeDay(String dateTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            logger.error("String转Date日期失败:", e);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return simpleDateFormat.format(calendar.getTime());
    }

    public static List<String> find(File root) {
        // Only the direct children of root are checked, not subfolders. A missing or unreadable
        // folder gives an empty list.
        List<String> res = new ArrayList<>();
        File[] sons = root.listFiles();
        if (null != sons && sons.length > 0) {
            for (File son : sons) {
                // Keeps a file only when the segment after its first dot is exactly "txt".
                // "a.b.txt" and a name with no dot are skipped.
                String[] parts = son.getName().split("\\.");
                if (son.isFile() && parts.length > 1 && "txt".equals(parts[1])) {
                    res.add(son.toString());
                }
            }
        }
        return res;
    }

    private List<String> getFileList() {
        // The configured path is joined to "bak_" and the date with no separator added, so the
        // setting must end with a path separator. Today's files come first, then yesterday's.
        String path = config.OrderFilePath.getValue();
        String newDate = TimeUtil.date2str(new Date(), "yyyy-MM-dd");
        String prefix = "bak_";
        String newPath = path.concat(prefix).concat(newDate);
        List<String> newOrderList = find(new File(newPath));
        String beforePath = path.concat(prefix).concat(getBeforeDay(newDate));
        List<String> beforeOrderList = find(new File(beforePath));
        newOrderList.addAll(beforeOrderList);
        return newOrderList;
    }

    private String txtToString(File file) {
        StringBuilder result = new StringBuilder();
        // Files are decoded as GBK.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "GBK"))) {
            String s;
            while ((s = br.readLine()) != null) {
                // Every line, the first included, is preceded by a separator, so the result starts
                // with one. The parsers trim their pieces for that. On a read error nothing is
                // returned, so the file is skipped.
                result.append(System.lineSeparator()).append(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setLength(0);
        }
        return result.toString();
    }

    private OrderData editString(String txt) {
        // Both separators must be there, and missing fields or bad numbers also give null.
        if (null == txt || !txt.contains("&")|| !txt.contains(";;")) {
            return null;
        }
        // The expected layout: header fields separated by ';' before the first ';;', goods lines
        // between that ';;' and the first '&', and payment lines after the '&'. Any parse
        // exception makes the whole file count as unparsable.
        try {
            OrderData data = createOrder(txt);
            List<OrderDetail> orderGoods = getOrderGoods(txt);
            data.setOrderDetail(orderGoods);
            List<PaymentDetail> paymentDetails = getPaymentDetails(txt);
            data.setPaymentDetail(paymentDetails);
            setDiscount(data, paymentDetails);
            return data;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<OrderDetail> getOrderGoods(String txt) {
        String goodsInfo = txt.split("&")[0].split(";;")[1].trim();
        // Only the leading ";0" is removed.
        if (goodsInfo.startsWith(";0")) {
            goodsInfo = goodsInfo.substring(2);
        }
        // Splitting on an optional \r before \n handles both line endings, including those added
        // by txtToString.
        String[] goodsArray = goodsInfo.trim().split("\\r?\\n");
        List<OrderDetail> orderDetails = new ArrayList<>();
        for (String gd : goodsArray) {
            // Each goods line needs at least six ';' fields, and the third must be a decimal. For
            // example, "A;B;2.5;C;D;E" becomes a detail with 2.5 as its number. A shorter line
            // throws and the file is skipped.
            String[] goods = gd.split(";");
            OrderDetail detail = new OrderDetail(goods[0], goods[1], new BigDecimal(goods[2]),
                    goods[3], goods[4], goods[5]);
            orderDetails.add(detail);
        }
        return orderDetails;
    }

    private void setDiscount(OrderData data, List<PaymentDetail> details) {
        // The total is the sum of all payments, and the discount is that total minus the order's
        // actual amount. Payments of 100 and 20 against an actual amount of 110 give a total of
        // 120 and a discount of 10.
        BigDecimal totalAmount = new BigDecimal(0);
        for (PaymentDetail detail : details) {
            totalAmount = totalAmount.add(detail.getPaymentAmount());
        }
        BigDecimal discountAmount = totalAmount.subtract(data.getActualAmount());
        data.setDiscountAmount(discountAmount);
        data.setTotalAmount(totalAmount);
    }

    private OrderData createOrder(String txt) {
        // Only the header's first, second and fifth fields are used, the fifth parsed as a
        // decimal. A header with fewer than five fields throws.
        String[] info = txt.split(";;")[0].trim().split(";");
        return new OrderData(info[0], info[1], new BigDecimal(info[4]));
    }

    private List<PaymentDetail> getPaymentDetails(String txt) {
        // Only the text between the first '&' and any second '&' is read. Each payment line needs
        // five ';' fields, the third a decimal.
        String[] payArr = txt.split("&")[1].trim().split("\\r?\\n");
        List<PaymentDetail> paymentDetails = new ArrayList<>();
        for (String pa : payArr) {
            String[] property = pa.split(";");
            PaymentDetail payInfo = new PaymentDetail(property[0], property[1], new BigDecimal(property[2]),
                    property[3], property[4]);
            paymentDetails.add(payInfo);
        }
        return paymentDetails;
    }

    private void syncOrders() {
        // With no files today or yesterday, nothing is sent and the cache stays empty, so the
        // order timer later treats every file as new.
        List<String> newOrderList = getFileList();
        if (newOrderList.size() == 0) {
            logger.info("日志文件为空----------");
            return;
        }
        List<OrderData> orderData = new ArrayList<>();
        for (String filePath : newOrderList) {
            String orderTxt = txtToString(new File(filePath));
            OrderData data = editString(orderTxt);
            // 跳过无法解析的订单文件
            if (data == null) {
                continue;
            }
            data.setRecordTime(getRecordTime(filePath));
            orderData.add(data);
        }
        // The full path list goes to syncReq, including skipped files. On success all of them
        // count as sent, and the timer will not retry them.
        syncReq(newOrderList, orderData, "all");
    }

    private static String getRecordTime(String filePath) {
        if(null != filePath) {
            // The name is whatever follows the last backslash, so only Windows-style separators
            // are split.
            String[] fileArr = filePath.split("\\\\");
            String sn = fileArr[fileArr.length -1];
            if (null == sn) {
                return null;
            }
            String time;
            try {
                if (sn.contains("__")) {
                    // Takes the part after the first "__", then its second "_" field, then the
                    // first 12 characters, read as yyyyMMddHHmm and returned as "yyyy-MM-dd HH:mm".
                    // A name with too few fields, fewer than 12 characters or non-digits has no
                    // record time.
                    time = sn.split("__")[1].trim().split("_")[1].trim().substring(0, 12);
                }else {
                    // Without "__", the third '_'-separated field of the name supplies the 12
                    // digits.
                    time = sn.split("_")[2].trim().substring(0, 12);
                }

                Date date = TimeUtil.str2date(time, "yyyyMMddHHmm");
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
            } catch (ParseException | RuntimeException e) {
                return null;
            }

        }
        return null;
    }

    private void startOrderTimer() {
        // Fires every InputTime milliseconds. It sends only the files that are not among the paths
        // the server last accepted. If nothing is new, the tick ends before any file is read.
        Timer timer = new Timer(config.InputTime.getInt(), e -> {
            List<String> fileList = getFileList();
            List<String> cacheList = new ArrayList<>(fileList);
            if (fileList.size() > 0 && cache.get("list") != null) {
                fileList.removeAll(cache.get("list"));
            }
            if (fileList.size() == 0) {
                return;
            }
            List<OrderData> orderData = new ArrayList<>();
            for (String filePath : fileList) {
                String orderTxt = txtToString(new File(filePath));
                OrderData orderObj = editString(orderTxt);
                // 跳过无法解析的订单文件
                if (orderObj == null) {
                    continue;
                }
                orderObj.setRecordTime(getRecordTime(filePath));
                orderData.add(orderObj);
            }
            // The full current list, not just the new files, is passed as the next cache value.
            // After a success, the following tick skips everything seen so far. After a failure,
            // the cache is unchanged and the same files are sent again.
            syncReq(cacheList, orderData, "new");
        });
        timer.start();
    }

    private void syncReq(List<String> newOrderList, List<OrderData> orderData, String type) {
        // The orders are serialised to JSON and sent with the type "all" or "new".
        String rsp = dataService.syncOrderData(JSONUtil.toJsonStr(orderData), type);
        if (null != rsp) {
            Result result = JSONUtil.toBean(rsp, Result.class);
            // The cache is replaced only when the response parses to a Result whose error code is
            // 0. A null response or any other code leaves it as it was.
            if (null != result && result.getErrorCode() == 0) {
                cache.put("list", newOrderList);
                logger.info(result.getMessage());
            }
        }
    }

}
