/*
 * Static drawing helpers for a fixed 320 by 240 screen, built on clipping. A region of a sheet
 * image is drawn by clipping to the target rectangle and offsetting the whole image; the clip is
 * then reset to full screen, so callers never restore it themselves. Digit strings are drawn glyph
 * by glyph through that same region blit, and text wrapping measures with the canvas's shared
 * font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 绘图与文字的工具 */
public final class GraphicsUtil {
	/** 数字图中字形的顺序 */
	private static final String DIGITS = "0123456789/+-";

	static void resetClip(Graphics g) {
		g.setClip(0, 0, 320, 240);
	}

	/** 按锚点绘制图片的一块区域, 区域可超出图片边缘; 之后裁剪区恢复为全屏 */
	static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy,
			int w, int h, int anchor) {
		// The anchor moves the top-left corner; HCENTER with w 20 moves x left by 10. RIGHT and
		// BOTTOM are used only when the matching centre flag is not set.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		g.setClip(x, y, w, h);
		// Shifting the whole image by (-sx, -sy) puts pixel (sx, sy) at (x, y), and the clip hides
		// everything outside the w by h target.
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		resetClip(g);
	}

	/** 以fill填充的方框, 边框由外向内为c1, c2, c3 */
	static void drawBox(Graphics g, int x, int y, int w, int h, int fill,
			int c1, int c2, int c3) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(c1);
		// Each ring is one pixel inside the last. drawRect covers w + 1 by h + 1 pixels, hence w -
		// 1, w - 3 and w - 5.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(c2);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setColor(c3);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}

	/** 菜单的边框: 图片0-3为四角, 4为边 */
	static void drawFrame(Graphics g, Image[] uiImages, int x, int y, int w, int h) {
		// Edge tiles are treated as squares the width of image 4; the loops stop one tile short of
		// each end, where the corners go.
		int size = uiImages[4].getWidth();
		for (int i = x + size; i < x + w - size; i += size) {
			g.drawImage(uiImages[4], i, y, 20);
			g.drawImage(uiImages[4], i, y + h - size, 20);
		}
		for (int j = y + size; j < y + h - size; j += size) {
			g.drawImage(uiImages[4], x, j, 20);
			g.drawImage(uiImages[4], x + w - size, j, 20);
		}
		// Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT, so each
		// corner image sits inside the box at its own corner.
		g.drawImage(uiImages[0], x, y, 20);
		g.drawImage(uiImages[1], x + w, y, 24);
		g.drawImage(uiImages[2], x, y + h, 36);
		g.drawImage(uiImages[3], x + w, y + h, 40);
	}

	/** 弹出框: 以colour填充, 外加边框 */
	static void drawPanel(Graphics g, Image[] uiImages, int colour, int x, int y,
			int w, int h) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		drawFrame(g, uiImages, x, y, w, h);
	}

	/** 用数字图绘制数字, 其他字符跳过 */
	static void drawText(Graphics g, String text, Image digits, int x, int y, int anchor) {
		// Glyph width is the strip width divided by 13 glyphs. With a 130-pixel strip each glyph
		// is 10 wide, and "12/30" takes its glyphs from offsets 10, 20, 100, 30 and 0.
		int w = digits.getWidth() / DIGITS.length();
		int h = digits.getHeight();
		StringBuffer glyphs = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (DIGITS.indexOf(text.charAt(i)) != -1) {
				glyphs.append(text.charAt(i));
			}
		}
		// Alignment counts only the drawable glyphs, so skipped characters take no space.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= glyphs.length() * w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= glyphs.length() * w;
		}
		for (int i = 0; i < glyphs.length(); i++) {
			// Each glyph is left-anchored at its own x and keeps only the vertical part of the
			// caller's anchor.
			drawRegion(g, digits, x + i * w, y, DIGITS.indexOf(glyphs.charAt(i)) * w, 0,
					w, h, anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER) | Graphics.LEFT);
		}
	}

	/** 以c1绘制并以c2描边的文字 */
	static void drawTextColored(Graphics g, String text, int x, int y, int c1,
			int c2, int anchor) {
		g.setColor(c2);
		// The four one-pixel offsets in c2 form the outline under the c1 text.
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(c1);
		g.drawString(text, x, y, anchor);
	}

	static Image loadImage(String path) {
		try {
			// Any failure returns null, so every caller has to allow for a missing image.
			return Image.createImage(path);
		} catch (Exception ex) {
			logError("\u8bfb\u53d6\u56fe\u7247\u51fa\u9519" + path + ex);
			return null;
		}
	}

	/** 按GameCanvas.font把文字切成不宽于width的行, 至少一行 */
	static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		// i starts at 1, so a line always holds at least one character, even one wider than width.
		// When character i would push the line past width, the line ends before i. Empty text
		// yields one empty line.
		for (int i = 1; i < text.length(); i++) {
			if (GameCanvas.font.substringWidth(text, start, i + 1 - start) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static void logError(String msg) {
		System.out.println(msg);
	}
}
