/*
 * Part of the stand-in for the Nokia UI API: DirectGraphics drawing through the java.awt
 * Graphics2D behind MicroEmulator's Graphics, so translation and clip apply and pixels outside
 * the target are dropped.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;

class J2SEDirectGraphics implements DirectGraphics
{
    private final Graphics graphics;
    private final Graphics2D awt;

    J2SEDirectGraphics(Graphics g)
    {
        graphics = g;
        awt = ((J2SEDisplayGraphics) g).getGraphics();
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        // This stub ignores manipulation, so the image is drawn unflipped and unrotated, unlike
        // the Nokia UI API, which applies the requested flips and rotation.
        graphics.drawImage(img, x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        if (format != TYPE_USHORT_4444_ARGB)
            throw new IllegalArgumentException("format " + format);
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                // Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
                argb[row * width + col] = ((p >> 12 & 15) * 17) << 24 | ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8 | (p & 15) * 17;
            }
        draw(argb, transparency, 0, width, x, y, width, height);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        if (format != TYPE_INT_8888_ARGB)
            throw new IllegalArgumentException("format " + format);
        // As in the short overload, manipulation is ignored here, so pixels are drawn
        // untransformed where the Nokia UI API would flip or rotate them.
        draw(pixels, transparency, offset, scanlength, x, y, width, height);
    }

    private void draw(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                image.setRGB(col, row, transparency ? p : p | 0xff000000);
            }
        awt.drawImage(image, x, y, null);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
    {
        Color color = awt.getColor();
        awt.setColor(new Color(argbColor, true));
        awt.fillPolygon(new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, 3);
        awt.setColor(color);
    }
}
