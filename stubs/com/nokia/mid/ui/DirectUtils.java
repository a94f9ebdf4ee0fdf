/*
 * Stand-in for Nokia's UI extension (com.nokia.mid.ui), which no registry serves.
 * Only the members the game calls; it draws through plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
