/*
 * Shows a small modeless, undecorated busy box with a message followed by an animated run of one
 * to five dots. The dialog is centred on a point given relative to the parent component's bounds.
 * showProgress re-reads those bounds, adds the label and starts the animation; dismissProgress
 * hides the dialog, removes the label and stops the animation.
 */
package com.zennetec.moffice.wx.invoice.view.component;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Loading对话框
 */
public class LoadingDialog extends JDialog {

    private JLabel lbProgress;
    private AnimatedIcon lbProgressAnimated;
    private Component parent;
    //x,y坐标
    private int initX;
    private int initY;

    public LoadingDialog(Component componet, int x, int y) {
        super(JOptionPane.getFrameForComponent(componet), false);
        setUndecorated(true);
        this.parent = componet;
        setTitle("sss");
        getContentPane().setLayout(null);

        lbProgress = new JLabel("连接中，请稍后 ");
        lbProgress.setHorizontalAlignment(SwingConstants.CENTER);

        Rectangle r = parent.getBounds();
        initX = x;
        initY = y;
        // The 160x60 box is offset by half its size, so the point is its centre: a parent at
        // (100,50) with x=400, y=300 gives bounds (420,320,160,60).
        this.setBounds(r.x + initX - 80, r.y + initY - 30, 160, 60);
        lbProgress.setBounds(0,0,160,60);
        lbProgress.setHorizontalTextPosition(SwingConstants.LEADING);

        lbProgressAnimated = new AnimatedIcon(lbProgress);
        lbProgressAnimated.setAlignmentX(Component.LEFT_ALIGNMENT);
        lbProgressAnimated.addIcon(new TextIcon(lbProgress, "."));
        lbProgressAnimated.addIcon(new TextIcon(lbProgress, ".."));
        lbProgressAnimated.addIcon(new TextIcon(lbProgress, "..."));
        lbProgressAnimated.addIcon(new TextIcon(lbProgress, "...."));
        lbProgressAnimated.addIcon(new TextIcon(lbProgress, "....."));

        lbProgress.setIcon(lbProgressAnimated);

    }
    /**
     * Takes absolute coordinates, not parent-relative ones, and the next showProgress overrides
     * them.
     */
    public void location(int x,int y){
        this.setBounds(x - 80, y - 30, 160, 60);
    }

    public void showProgress(String msg) {
        setVisible(true);
        Rectangle r = parent.getBounds();
        this.setBounds(r.x + initX - 80, r.y + initY - 30, 160, 60);
        lbProgress.setText(msg);
        getContentPane().add(lbProgress);
        lbProgressAnimated.start();

    }

    public void dismissProgress() {
        setVisible(false);
        getContentPane().remove(lbProgress);
        lbProgressAnimated.stop();
    }


}
