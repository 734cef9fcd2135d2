/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: DirectGraphics over
 * MicroEmulator's graphics, and mutable images that keep an alpha channel.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new J2SEDirectGraphics(g);
    }

    /** A mutable w by h image filled with the ARGB value argb; 0 is fully transparent. */
    public static Image createImage(int w, int h, int argb)
    {
        return new ArgbImage(w, h, argb);
    }
}
