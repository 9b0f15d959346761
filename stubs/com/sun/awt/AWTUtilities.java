/*
 * Stand-in for com.sun.awt.AWTUtilities, which JDK 17 no longer has: only the member
 * FrameDropTarget calls, handed on to java.awt.Window's own opacity.
 */
package com.sun.awt;

import java.awt.Window;

public class AWTUtilities {

    public static void setWindowOpacity(Window window, float opacity) {
        window.setOpacity(opacity);
    }
}
