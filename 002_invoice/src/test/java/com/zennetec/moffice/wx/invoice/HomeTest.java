/*
 * Runs ordered tests against one Home frame that loggedIn opens once and every test shares through
 * home and table. The order matters: the fifth test deletes a row, while the earlier ones expect
 * both of the station's requests. Interaction goes through the Swing event thread, mouse clicks
 * and dialog answers, and the results are checked in the table, the clipboard, the server's list
 * and a saved QR image.
 */
package com.zennetec.moffice.wx.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zennetec.moffice.wx.invoice.service.UserApiService;
import com.zennetec.moffice.wx.invoice.view.component.TagLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** 微开票's Home, logged in by itself: the list, copy, delete, the details and the settings. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomeTest extends Wx {

    /**
     * The exact clipboard text expected for the first request: four labelled lines joined by
     * newlines, with no trailing newline.
     */
    static final String TICKET_1 = "名称：杭州明远贸易有限公司\n税号：91330100MA2B3C4D5E\n"
            + "地址、电话：杭州市滨江区江南大道100号 0571-88886666\n开户行及账号：工商银行滨江支行 1202020209000012345";

    static JFrame home;

    static JTable table;

    @BeforeAll
    static void loggedIn() throws Exception {
        // With autoLogin set, App.main is expected to reach the online Home frame without any
        // login dialog being answered.
        serve(Map.of("uid", "32900001", "pwd", "123456", "autoLogin", "true"));
        App.main(new String[0]);
        home = frameWith("[ 在线 ]");
        table = first(home.getContentPane(), JTable.class);
        // The rows arrive after the frame shows, so the test waits for both before any test
        // starts.
        until(() -> table.getRowCount() == 2, "the station's two requests");
    }

    static void clearClipboard() throws Exception {
        // Clearing first means a clipboard that already held the ticket text cannot pass the copy
        // tests by itself.
        onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null));
    }

    static String clipboard() throws Exception {
        // The cast and the string flavour assume the program put plain text on the clipboard;
        // other contents make getData throw.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /** Selects the row and presses the link or icon that its editor shows in the column. */
    static void pressInRow(int row, int column) throws Exception {
        // A one-element array carries the editor's label out of the event-thread lambda.
        Component[] editor = new Component[1];
        onEdt(() -> {
            table.setRowSelectionInterval(row, row);
            // editCellAt installs the cell's editor, so the click goes to the editor's TagLabel
            // rather than to the renderer's painted image.
            table.editCellAt(row, column);
            editor[0] = first((Container) table.getEditorComponent(), TagLabel.class);
        });
        mouse(editor[0], 1);
    }

    @Test
    @Order(1)
    void homeShowsTheUserTheStateAndTheStationsRequests() throws Exception {
        assertNotNull(withText(home, "滨江站开票员"));
        assertNotNull(withText(home, "32900001"));
        assertTrue(String.valueOf(table.getValueAt(0, 0)).contains("杭州明远贸易有限公司"));
        assertTrue(String.valueOf(table.getValueAt(1, 0)).contains("宁波东港物流有限公司"));
        // The keep-alive runs after login, so the state reaches 1 only after some delay.
        until(() -> UserApiService.getUserLoginState() == 1, "the keep-alive");
    }

    @Test
    @Order(2)
    void copyPutsTheTicketOnTheClipboard() throws Exception {
        clearClipboard();
        // Column 2 holds the copy icon of the first row.
        pressInRow(0, 2);
        until(() -> withText(home, "信息已复制到剪切板！") != null, "the copy note");
        assertEquals(TICKET_1, clipboard());
    }

    @Test
    @Order(3)
    void aDoubleClickOpensTheDetailsWithTheOilsList() throws Exception {
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        // A double click on the selected row opens the details frame.
        mouse(table, 2);
        JFrame detail = frameWith("输出开票信息");
        until(() -> withText(detail, "杭州明远贸易有限公司") != null, "the request's fields");
        JComboBox<?> oils = first(detail.getContentPane(), JComboBox.class);
        assertEquals(List.of("92#汽油", "95#汽油", "98#汽油", "0#柴油"),
                List.of(oils.getItemAt(0), oils.getItemAt(1), oils.getItemAt(2), oils.getItemAt(3)));
        // The first oil in the list is expected to be preselected.
        assertEquals("92#汽油", oils.getSelectedItem());

        clearClipboard();
        mouse(withText(detail, "复制"), 1);
        until(() -> withText(detail, "抬头信息已复制到剪切板！") != null, "the copy note");
        assertEquals(TICKET_1, clipboard());
        onEdt(detail::dispose);
    }

    @Test
    @Order(4)
    void settingsListTheHistoryResendAndWriteTheStationsQrCode() throws Exception {
        // Content pane child 1 is taken as the title bar and its fourth child as the settings
        // button, so a change in layout order breaks this test.
        JPanel title = (JPanel) home.getContentPane().getComponent(1);
        mouse(title.getComponent(3), 1);
        JFrame settings = frameWith("查询");
        JTable history = first(settings.getContentPane(), JTable.class);
        JComboBox<?> status = first(settings.getContentPane(), JComboBox.class);

        onEdt(() -> status.setSelectedIndex(0));
        mouse(withText(settings, "查询"), 1);
        // An empty result has nothing to wait for, so a fixed pause gives the query time to finish
        // before checking for no rows and no dialog.
        Thread.sleep(500);
        assertEquals(0, history.getRowCount());
        assertEquals(null, showingPane());

        onEdt(() -> status.setSelectedIndex(2));
        mouse(withText(settings, "查询"), 1);
        // Status index 2 is expected to find exactly the one failed push.
        until(() -> history.getRowCount() == 1, "the failed push");
        assertEquals("宁波东港物流有限公司", history.getValueAt(0, 2));

        Component[] link = new Component[1];
        onEdt(() -> {
            // Column 7 is the resend link; its editor's label is what gets clicked.
            history.editCellAt(0, 7);
            link[0] = first((Container) history.getEditorComponent(), JLabel.class);
        });
        mouse(link[0], 1);
        // answer closes the confirmation and returns its message.
        assertEquals("重发成功", answer(null));
        // a click on the link, then on another cell: the link's text stays as it was
        onEdt(() -> {
            history.editCellAt(0, 7);
            history.editCellAt(0, 1);
        });
        // The cell keeps the link text after its editor is started and left for another cell.
        assertEquals("重发", history.getValueAt(0, 7));

        // Tab 1 holds the station's QR code download.
        onEdt(() -> first(settings.getContentPane(), JTabbedPane.class).setSelectedIndex(1));
        mouse(withText(settings, "下载本站二维码"), 1);
        File png = new File("station-qr.png");
        // Removing any earlier file makes sure the image decoded below comes from this run.
        png.delete();
        until(() -> chooser() != null, "the save dialog");
        onEdt(() -> {
            chooser().setSelectedFile(png);
            chooser().approveSelection();
        });
        assertEquals("二维码已生成，请在您的保存目录内查找", answer(null));
        // The saved PNG is decoded with ZXing to check the encoded text, not just that a file
        // exists.
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(png))))).getText();
        assertEquals("http://abc.vendor.example/front/invoice_apply?stationNo=32900001", text);
    }

    /**
     * The first showing window that contains a file chooser, or null; the save dialog opens
     * asynchronously, so callers poll this.
     */
    static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            JFileChooser chooser = w.isShowing() ? first(w, JFileChooser.class) : null;
            if (chooser != null) {
                return chooser;
            }
        }
        return null;
    }

    @Test
    @Order(5)
    void theDeleteIconRemovesTheRequestOnTheServerAndAFailedDeleteSaysSo() throws Exception {
        // Column 3 is the delete icon, pressed on the second row.
        pressInRow(1, 3);
        until(() -> table.getRowCount() == 1, "the row to go");
        // The server's own list is queried directly to confirm the delete reached it, not only the
        // table.
        assertTrue(UserApiService.httpPostJSon("invoiceList", "{\"statioNo\":32900001}").contains("杭州明远"));
        assertTrue(!UserApiService.httpPostJSon("invoiceList", "{\"statioNo\":32900001}").contains("宁波东港"));

        // another desk has removed the last request already
        UserApiService.httpPostJSon("rmInvoice", "{\"id\":1}");
        pressInRow(0, 3);
        // A failed delete must report it and leave the row in the table.
        assertEquals("删除失败，请重试", answer(null));
        assertEquals(1, table.getRowCount());
    }
}
