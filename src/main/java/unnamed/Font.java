package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A system font drawn in its own colour. It places the text itself, so it also takes the anchors
 * that MIDP text calls refuse: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32; 0 is top-left.
 */
public final class Font {

	public final javax.microedition.lcdui.Font systemFont;
	public final int height;
	private final int colour;

	public Font(javax.microedition.lcdui.Font systemFont, int colour) {
		this.systemFont = systemFont;
		this.height = systemFont.getHeight();
		this.colour = colour;
	}

	public int charWidth(char c) {
		return systemFont.charWidth(c);
	}

	public int stringWidth(String s) {
		return systemFont.stringWidth(s);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		prepare(g);
		// Position is worked out here, so the system call always gets TOP | LEFT.
		g.drawString(s, left(x, stringWidth(s), anchor), top(y, anchor), Graphics.TOP | Graphics.LEFT);
	}

	public void drawChar(Graphics g, char c, int x, int y, int anchor) {
		prepare(g);
		g.drawChar(c, left(x, charWidth(c), anchor), top(y, anchor), Graphics.TOP | Graphics.LEFT);
	}

	private void prepare(Graphics g) {
		g.setColor(colour);
		g.setFont(systemFont);
	}

	private static int left(int x, int width, int anchor) {
		// HCENTER wins over RIGHT. Width 40 centred on x 100 starts at 80.
		if ((anchor & Graphics.HCENTER) != 0) return x - (width >> 1);
		if ((anchor & Graphics.RIGHT) != 0) return x - width;
		return x;
	}

	private int top(int y, int anchor) {
		// VCENTER wins over BOTTOM.
		if ((anchor & Graphics.VCENTER) != 0) return y - (height >> 1);
		if ((anchor & Graphics.BOTTOM) != 0) return y - height;
		return y;
	}
}
