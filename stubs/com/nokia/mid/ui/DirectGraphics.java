/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game
 * calls. DirectUtils hands out the working implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int TYPE_USHORT_4444_ARGB = 4444;
    int TYPE_INT_8888_ARGB = 8888;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
