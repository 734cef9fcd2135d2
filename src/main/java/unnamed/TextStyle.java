/*
 * Pairs a font with a colour for drawing strings, choosing the font size so that a sample string
 * fits given bounds.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextStyle
{
  public int color;
  public Font font;

  public TextStyle()
  {
    this.font = Font.getDefaultFont();
    this.color = -16777216;
  }

  public TextStyle(int face, int style, int color, String sample, int maxWidth, int maxHeight)
  {
    chooseFont(face, style, color, sample, maxWidth, maxHeight);
  }

  // Picks the largest font size in which the sample text fits the given bounds
  public void chooseFont(int face, int style, int color, String sample, int maxWidth, int maxHeight)
  {
    // Example: if the sample is 120 pixels wide in the large font and 90 in the medium one, a
    // maxWidth of 80 ends in the small font.
    this.font = Font.getFont(face, style, Font.SIZE_LARGE);
    if ((this.font.stringWidth(sample) > maxWidth) || (this.font.getHeight() > maxHeight)) {
      this.font = Font.getFont(face, style, Font.SIZE_MEDIUM);
      if ((this.font.stringWidth(sample) > maxWidth) || (this.font.getHeight() > maxHeight)) {
        // Small is taken without a check, as the last choice.
        this.font = Font.getFont(face, style, Font.SIZE_SMALL);
      }
    }
    this.color = color;
  }

  public void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    // Sets the font and colour on the Graphics on every call, and they stay set afterwards.
    g.setFont(this.font);
    g.setColor(this.color);
    g.drawString(text, x, y, anchor);
  }

  public int getHeight() {
    return this.font.getHeight();
  }

  public int getStringWidth(String text) {
    return this.font.stringWidth(text);
  }

  public int getCharWidth(char ch) {
    return this.font.charWidth(ch);
  }
}
