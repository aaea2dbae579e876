package com.zennetec.moffice.wx.invoice.view.component;

import javax.swing.JPanel;

/**
 * The panel that drops down under Home's state label with the "在线" and "离线" choices.
 */
public class CustomPanel extends JPanel {
    private static final long serialVersionUID = 1L;
}
