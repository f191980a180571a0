package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * MIDP Canvas in full-screen mode, so the whole screen is drawn and the soft keys reach
 * keyPressed and keyReleased as the codes -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
