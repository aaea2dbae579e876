/*
 * Stand-in for com.sun.awt.AWTUtilities, which Java 8 had and later Java lacks; 002's windows
 * call it to round their corners. Window.setShape does the same work now.
 */
package com.sun.awt;

import java.awt.Shape;
import java.awt.Window;

public class AWTUtilities {

    public static void setWindowShape(Window window, Shape shape) {
        window.setShape(shape);
    }
}
