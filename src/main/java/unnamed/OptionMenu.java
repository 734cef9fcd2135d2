/*
 * Draws and runs an animated vertical menu. setContent stores a title and items, resets the
 * selection and measures the widest line. update moves the cursor and records a choice from the
 * key state, and render draws rows that slide in one after another, with the cursor row pulsing.
 * timer drives the entry slide and, after a choice, the exit slide. Once an exit has run for 300 +
 * 100 ms per item, getChosenIndex reports the choice, and update and render then return at once.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import racing.RaceMidlet;

public class OptionMenu {
    public int fadeColor = -1342177280;
    public int dimColor = -7968;
    public int highlightColor = -1867863297;
    public int timer;
    public String title;
    public String[] items;
    public int itemCount;
    public int maxWidth;
    public int cursor;
    public int chosen;
    /**
     * -1 while sliding in, 1 while sliding out after a choice, and 0 once the entry has settled.
     */
    public byte phase;
    /**
     * True when no key was held on the previous update.
     */
    public boolean idle;
    public static Image blankImage = Image.createImage(1, 1);

    public void setContent(String title, String[] items) {
        this.title = title != null ? title : "";
        this.items = items;
        this.itemCount = this.items == null ? 0 : this.items.length;
        this.reset();
        this.maxWidth = RaceMidlet.fontBold.getStringWidth(this.title);

        for (int i = 0; i < this.itemCount; ++i) {
            this.maxWidth = Math.max(this.maxWidth, RaceMidlet.fontBlack.getStringWidth(this.items[i]));
        }

    }

    public void reset() {
        this.cursor = 0;
        this.chosen = -1;
        this.idle = false;
        this.timer = 0;
        this.phase = -1;
    }

    public String getChosenItem() {
        int index = this.getChosenIndex();
        return index < 0 ? null : this.items[index];
    }

    public int getChosenIndex() {
        // While nothing is chosen this returns chosen itself, which is negative; a choice shows
        // only after the exit delay, 600 ms for 3 items.
        return this.itemCount != 0 && (this.chosen < 0 || this.timer >= 300 + 100 * this.itemCount) ? this.chosen : -1;
    }

    public void update(int elapsed, KeyState keys) {
        if (this.getChosenIndex() >= 0) {
            return;
        }

        this.timer += elapsed;

        boolean anyKey = keys.up || keys.down || keys.left || keys.right || keys.fire;
        // keys only act after they have all been released
        if (this.idle && this.chosen < 0) {
            // Up or left wins over down or right. A direction at the end of the list falls
            // through, so fire can still choose, and choosing restarts timer for the exit slide.
            if (!keys.up && !keys.left || this.cursor <= 0) {
                if (!keys.down && !keys.right || this.itemCount - 1 <= this.cursor) {
                    if (keys.fire && this.cursor < this.itemCount) {
                        this.timer = 0;
                        this.chosen = this.cursor;
                    }
                } else {
                    ++this.cursor;
                }
            } else {
                --this.cursor;
            }
        }

        this.idle = !anyKey;
        if (this.chosen >= 0 && this.timer < 300 + 100 * this.itemCount) {
            this.phase = 1;
        } else if (this.phase == -1 && this.chosen < 0 && this.timer >= 700 + 350 * this.itemCount) {
            this.phase = 0;
        }
    }

    public void render(Graphics g, DirectGraphics dg) {
        if (this.getChosenIndex() >= 0) {
            return;
        }

        int slideX = 0;
        int cx = g.getClipWidth();
        int centerX = g.getClipX() + cx / 2;
        // Centres the title plus all item rows vertically in the clip, never above its top.
        int y = g.getClipY() + Math.max(0, (g.getClipHeight() - this.itemCount * (RaceMidlet.fontBlack.getHeight() + 2) - RaceMidlet.fontBold.getHeight()) / 2);
        if (this.itemCount >= 0) {
            // row 0 is the title, rows 1..itemCount are the items
            for (int i = 0; i <= this.itemCount; ++i) {
                int slide = 1228;
                if (this.phase == -1) {
                    slide = 526;
                }

                // Each row starts 100 ms after the one before and reaches 90 degrees (368640). The
                // entry rate of 526 per ms takes about 700 ms; the exit rate of 1228 takes about
                // 300 ms.
                int angle = Math.min(368640, slide * Math.max(0, this.timer - i * 100));
                if (this.phase == 1) {
                    // Exit moves rows from 0 to -cx, and entry moves them from cx to 0; when
                    // settled slideX stays 0.
                    slideX = -(cx * (4096 - FixedMath.cosineDegrees(angle))) >> 12;
                } else if (this.phase == -1) {
                    slideX = cx - (cx * FixedMath.sineDegrees(angle) >> 12);
                }

                // The cursor row pulses over 800 ms, fully highlighted at multiples of 800 and
                // fully dim 400 ms later, and it holds the highlight during exit.
                int blendFactor = i - 1 != this.cursor ? 0 : (this.phase == 1 ? 255 : 255 * Math.abs(this.timer % 800 - 400) / 400);
                int rowColor = i == 0 ? this.fadeColor : GameApp.blendArgb(this.highlightColor, this.dimColor, blendFactor);
                g.setColor(rowColor);
                g.fillRect(0, 0, 0, 0);
                // Only colours with the top bit set, an alpha of 128 or more, get the backing box.
                if (rowColor < 0) {
                    g.setColor(rowColor);
                    g.fillRect(centerX + slideX - this.maxWidth / 2 - 2, y - 1, this.maxWidth + 4, RaceMidlet.fontBlack.getHeight() + 2);
                }

                String label;
                if (i == 0) {
                    label = this.title;
                    RaceMidlet.fontBold.drawText(g, label, centerX + slideX, y + 2, Graphics.HCENTER | Graphics.TOP);
                    y += RaceMidlet.fontBold.getHeight() + 2;
                } else {
                    label = this.items[i - 1];
                    RaceMidlet.fontBlack.drawText(g, label, centerX + slideX, y, Graphics.HCENTER | Graphics.TOP);
                    y += RaceMidlet.fontBlack.getHeight() + 2;
                }
            }
        }
    }
}
