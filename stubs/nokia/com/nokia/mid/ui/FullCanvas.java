/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry serves.
 * A plain MIDP Canvas; the game switches it to full screen itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here doesn't throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
}
