/*
 * Part of the stand-in for the Nokia UI API: a MicroEmulator mutable image backed by an ARGB
 * buffer, since the emulator's own mutable images are opaque RGB. Drawing it onto another image
 * or the screen blends by its alpha.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

class ArgbImage extends J2SEMutableImage
{
    private final BufferedImage argb;

    ArgbImage(int w, int h, int color)
    {
        super(w, h);
        argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Arrays.fill(((DataBufferInt) argb.getRaster().getDataBuffer()).getData(), color);
    }

    public java.awt.Image getImage()
    {
        return argb;
    }

    public Graphics getGraphics()
    {
        Graphics2D g = argb.createGraphics();
        g.setClip(0, 0, getWidth(), getHeight());
        J2SEDisplayGraphics graphics = new J2SEDisplayGraphics(g, this);
        graphics.setColor(0);
        return graphics;
    }
}
