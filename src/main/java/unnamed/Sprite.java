/*
 * Holds an Image plus frame, trim, bounds, rotation and anchor values, each copied once in the
 * constructor from a Mesh3D's fields. draw uses only the image and anchor, placing the image so
 * its anchor point lands on the given position.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
		public int frameX;
		public int frameY;
		public int frameWidth;
		public int frameHeight;
		public int trimWidth;
		public int trimHeight;
		public int boundsWidth;
		public int boundsHeight;
		public int rotation;
		public int anchorX;
		public int anchorY;
	public  Image image;

	// =========================================================================
	public Sprite(Image i, Mesh3D m)
	{
		image        = i;
		frameX       = m.offsetX;
		frameY       = m.offsetY;
		frameWidth   = m.cameraDistance;
		frameHeight  = m.yaw;
		trimWidth    = m.pitch;
		trimHeight   = m.unusedValue;
		boundsWidth  = m.scaledSizeX;
		boundsHeight = m.scaledSizeY;
		rotation     = m.scaledSizeZ;
		// The anchor comes from index 0 of the mesh's screenX and screenY arrays, so both must be
		// non-empty.
		anchorX      = m.screenX[0];
		anchorY      = m.screenY[0];
	}

	// =========================================================================
	public void draw(Graphics g, int x, int y)
	{
		DirectGraphics graphics = DirectUtils.getDirectGraphics(g);
		// Subtracting the anchor puts that image point at (x, y); the final 0 draws the image
		// without rotation or flipping.
		graphics.drawImage(image, x-anchorX, y-anchorY,
			Graphics.TOP | Graphics.LEFT,
			0);
	}
}
