package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which is on no registry: a MIDP 2.0
 * Canvas that takes the whole screen from the start.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * This stub accepts commands, unlike Nokia's FullCanvas, whose addCommand throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
