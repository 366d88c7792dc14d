/*
 * Draws a labelled option using Menu.menuFont: a grey shadow one pixel down and right, then the
 * label in red, or in yellow when highlighted. Only kind 1 has a box, and only kind 1 responds to
 * check, uncheck and toggle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CheckBox {
	public boolean checked;
	public boolean highlighted;
	public int kind; //Shape to be drawn next to the label
	public String text; //Label

	public CheckBox(String text, int kind) {
		this.text = text;
		this.kind = kind;
		highlighted = false;
		// A new box starts checked.
		checked = true;
	}

	public void paint(Graphics graphics, int x, int y, int width) {
		int color = highlighted ? 0xFECB32 : 0xCB0000;
		graphics.setFont(Menu.menuFont);
		graphics.setColor(0x404040);
		graphics.drawString(text, x + 5, y + 3, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
		switch (kind) {
			case 1:
				// The box size comes from the font height. For a font height of 14, cSize is 12:
				// the outline is 10 by 10 at x + width - 10, and the fill is 7 by 7, inset by 2.
				int cSize = Menu.menuFont.getHeight() - 2;
				graphics.drawRect(x + width - cSize + 2, y + 3, cSize - 2, cSize - 2);
				if (checked) {
					graphics.fillRect(x + width - cSize + 4, y + 5, cSize - 5, cSize - 5);
				}
				break;
		}
	}

	public void check() {
		switch (kind) {
			case 1:
				checked = true;
				break;
		}
	}

	public void uncheck() {
		switch (kind) {
			case 1:
				checked = false;
				break;
		}
	}

	public void toggle() {
		switch (kind) {
			case 1:
				checked = !checked;
				break;
		}
	}
}
