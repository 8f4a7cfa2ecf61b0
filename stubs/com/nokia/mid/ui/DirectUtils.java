// Stand-in for the Nokia UI API, which no package registry serves; only the members the engine calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Hands out the DirectGraphics of a Graphics. */
public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
