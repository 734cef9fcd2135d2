/*
 * Renders numbers in bitmap digit fonts cut from a shared sheet image. The constructor slices one
 * font's glyphs into separate images, and drawNumber measures the string, shifts the position by
 * the anchor and then draws one glyph after another. sheetX gives each font's vertical band on the
 * sheet and glyphOffsets the left edge of each glyph, so a glyph's width is the next offset minus
 * its own.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import racing.RaceMidlet;

public class NumberFont
{
  public int fontIndex;
  public int digitHeight;
  /**
   * Three fonts: entry i is the top row of font i and entry i+1 its bottom, so font 0 is 15 - 0 =
   * 15 pixels tall.
   */
  public static final int[] sheetX = { 0, 15, 34, 48 };

  /**
   * Example: in font 0, glyph 3 runs from 30 to 40, so it is 10 pixels wide.
   */
  public static final int[][] glyphOffsets = { { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 124, 128, 138, 151, 164, 175, 203, 229 }, { 0, 13, 26, 39, 52, 65, 78, 91, 104, 117, 130, 137, 172 }, { 0, 89, 170 } };

  public Image[][] digitImages = new Image[3][];

  /**
   * index must be 0, 1 or 2 to stay within sheetX and glyphOffsets.
   */
  public NumberFont(int index)
  {
    this.fontIndex = index;
    this.digitHeight = (sheetX[(this.fontIndex + 1)] - sheetX[this.fontIndex]);
    if (this.digitImages[index] == null) {
      int count = glyphOffsets[index].length - 1;
      Image[] images = this.digitImages[index] = new Image[count];
      // cut each glyph out of the shared font sheet
      for (int glyph = count - 1; glyph >= 0; glyph--) {
        int left = glyphOffsets[this.fontIndex][glyph];
        int top = sheetX[this.fontIndex];
        // An ARGB value of 0 starts the glyph image fully transparent.
        images[glyph] = DirectUtils.createImage(glyphOffsets[this.fontIndex][(glyph + 1)] - left, sheetX[(this.fontIndex + 1)] - top, 0);

        DirectGraphics glyphGraphics = DirectUtils.getDirectGraphics(images[glyph].getGraphics());
        // Drawing the whole sheet shifted by -left and -top puts this glyph at the origin; the
        // rest of the sheet falls outside the small image.
        glyphGraphics.drawImage(RaceMidlet.fontImage, -left, -top, Graphics.TOP | Graphics.LEFT, 0);
      }
    }
  }

  /**
   * Uses text when it is not null, otherwise chars. Characters below '0' are skipped and add no
   * width; others pick a glyph by their distance from '0', so ':' picks glyph 10. BASELINE is
   * handled like BOTTOM. Example: a RIGHT anchor at x 100 with width 30 starts drawing at 70.
   */
  public void drawNumber(Graphics g, DirectGraphics dg, String text, char[] chars, int x, int y, int anchor)
  {
    int width = 0;
    if (text != null)
      width = measureString(text);
    else {
      width = measureChars(chars);
    }

    if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    } else if ((anchor & Graphics.HCENTER) != 0) {
      x -= width / 2;
    }
    if (((anchor & Graphics.BOTTOM) != 0) || ((anchor & Graphics.BASELINE) != 0)) {
      y -= this.digitHeight;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= this.digitHeight / 2;
    }
    int length = text != null ? text.length() : chars.length;

    for (int i = 0; i < length; i++) {
      int glyph = text != null ? text.charAt(i) - '0' : chars[i] - '0';
      if (glyph < 0) {
        continue;
      }
      dg.drawImage(this.digitImages[this.fontIndex][glyph], x, y, Graphics.TOP | Graphics.LEFT, 0);

      x += glyphOffsets[this.fontIndex][(glyph + 1)] - glyphOffsets[this.fontIndex][glyph];
    }
  }

  public int getDigitHeight()
  {
    return this.digitHeight;
  }

  public int measureString(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      int glyph = text.charAt(i) - '0';
      if (glyph < 0) {
        continue;
      }
      width += glyphOffsets[this.fontIndex][(glyph + 1)] - glyphOffsets[this.fontIndex][glyph];
    }

    return width;
  }

  public int measureChars(char[] chars) {
    int width = 0;
    for (int i = 0; i < chars.length; i++) {
      int glyph = chars[i] - '0';
      if (glyph < 0) {
        continue;
      }
      width += glyphOffsets[this.fontIndex][(glyph + 1)] - glyphOffsets[this.fontIndex][glyph];
    }

    return width;
  }
}
