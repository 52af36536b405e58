/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain Canvas
 * that takes the whole screen. The soft-key codes are the ones MicroEmulator's default device
 * sends for its two soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
