/*
 * Full-screen Nokia canvas that forwards paint, show, hide and key events to the GameApp
 * registered through setApp, and offers drawing helpers built on the Nokia DirectUtils and
 * DirectGraphics API. One shared instance is created when the class loads, and GameApp's
 * constructor binds itself to it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{

    public GameCanvas()
    {
        useDirect = false;
    }

    public void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int rgb)
    {
        DirectUtils.getDirectGraphics(g).fillTriangle(x1, y1, x2, y2, x3, y3, rgb);
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    public Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public void setApp(GameApp app)
    {
        this.app = app;
    }

    public void paint(Graphics g)
    {
        app.paintAll(g);
    }

    public void showNotify()
    {
        app.onShow();
    }

    public void hideNotify()
    {
        app.onHide();
    }

    public void keyPressed(int keyCode)
    {
        app.keyDown(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        app.keyUp(keyCode);
    }

    public Image createBuffer(int width, int height, int argb)
    {
        return DirectUtils.createImage(width, height, argb);
    }

    // Draws ARGB pixels through DirectGraphics, falling back to per-pixel fills
    // when the device rejects the pixel format.
    public void drawArgb(Graphics g, int x, int y, int data[], int offset, int scanlength, int width, int height)
    {
        // The DirectGraphics wrapper is cached and fetched again only when a different Graphics
        // object is passed.
        if(lastGraphics != g)
        {
            lastGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(lastGraphics);
        }
        // The first call tries 8888 ARGB; once that succeeds, useDirect stays set and later calls
        // go straight to drawPixels.
        if(!useDirect || pixelFormat == DirectGraphics.TYPE_INT_8888_ARGB)
            try
            {
                directGraphics.drawPixels(data, true, offset, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                pixelFormat = DirectGraphics.TYPE_INT_8888_ARGB;
                useDirect = true;
            }
            catch(IllegalArgumentException iae) { }
        if(!useDirect || pixelFormat == 0xffffffff)
        {
            for(int h = 0; h < height; h++)
            {
                for(int w = 0; w < width; w++)
                {
                    int color = data[offset++];
                    // Only pixels with the top alpha bit set are drawn, as 1x1 fills; the others
                    // are skipped.
                    if((color & 0x80000000) != 0)
                    {
                        g.setColor(color);
                        g.fillRect(w + x, h + y, 1, 1);
                    }
                }

                // Skips the rest of the source row beyond width so offset reaches the start of the
                // next scanline.
                offset += scanlength - width;
            }

            return;
        }
        return;
    }

    public GameApp app;
    public int pixelFormat;
    public boolean useDirect;
    public Graphics lastGraphics;
    public DirectGraphics directGraphics;
    /**
     * Shared instance that GameApp's constructor picks up.
     */
    public static final GameCanvas instance = new GameCanvas();

}
