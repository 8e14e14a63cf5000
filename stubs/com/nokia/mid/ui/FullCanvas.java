/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, which the phone supplies and no
 * registry serves: an abstract Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand and setCommandListener; this
 * stub keeps Canvas's working ones.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
