/*
 * Draws the game's bottom bar: a queue of action icons for the selected unit with a cursor, the
 * money counter, the two halves of the status icons, and a caption for the selected action shown
 * for two seconds after each change. setUnit loads the queue from the unit and advance moves the
 * cursor. Both set dirty and flashing and invalidate a map strip. paint redraws the caption on
 * every call while flashing but redraws the bar body only while dirty. tick ends the caption by
 * invalidating its row so the map repaints over it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionBar
{

	/**
	 * Number of icon slots shown at once: 3, or 2 when the bar is narrower than 120 pixels.
	 */
	private int visibleSlots;
	private boolean wide;

	private int[] queue;
	private int cursor;
	/**
	 * Queue index shown in the first slot; it scrolls so the cursor stays among the visible slots.
	 */
	private int scrollOffset;

	private Sprite unit;

	public int width, height;
	public int x, y;

	public boolean dirty;
	public boolean hidden;

	private boolean flashing;
	/**
	 * Time of the last setUnit or advance; tick clears flashing once more than 2000 ms have passed
	 * since then.
	 */
	private long timestamp;

	private Font font;
	private GameScreen game;

	public ActionBar(GameScreen game, int x, int y, int width, int height)
	{
		this.visibleSlots = 3;
		wide = false;
		hidden = false;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		this.game = game;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		cursor = 0;
		scrollOffset = 0;
		queue = null;
		unit = null;

		// Wide screens have room for the money counter even with a unit selected; with
		// halfTileHeight 16 the threshold is 3 * 17 + 45 = 96 pixels.
		wide = (game.getWidth() > 3 * (Assets.halfTileHeight + 1) + 45);
		dirty = true;

		if (width < 120) visibleSlots = 2;
	}

	public void paint(Graphics gfx)
	{
		int statBarSplit = (Assets.statusIcons.getWidth() / 2);
		int statBarHeight = (Assets.statusIcons.getHeight());

		// Draw action text
		if (!hidden && queue != null && flashing)
		{
			// The caption sits in a strip one font height tall just above the bar and does not
			// depend on dirty.
			String txt = actionText();
			if (txt != "")
			{
				gfx.setClip(x, y - font.getHeight() - 1, width, (font.getHeight() + 1));
				gfx.setFont(font);

				gfx.setColor(0x404040);
				// A dark copy offset one pixel right and down forms a shadow under the white text.
				gfx.drawString(txt, (x + 3), (y - font.getHeight()), (Graphics.TOP | Graphics.LEFT));

				gfx.setColor(0xFFFFFF);
				gfx.drawString(txt, (x + 2), (y - 1 - font.getHeight()), (Graphics.TOP | Graphics.LEFT));
			}
		}

		// Everything below repaints only after setUnit or advance has set dirty.
		if (!dirty) return;
		dirty = false;

		int slot = 0;
		gfx.setClip(x, y, width, height);
		gfx.setColor(0x980000);
		gfx.fillRect(x, y, width, height);
		gfx.setColor(0xFF0000);
		gfx.drawLine(x, y, x + width, y);

		if (hidden)
		{
			// Draw the bottom-left and bottom-right labels with a shadow

			gfx.setColor(0x000000);
			// Hidden mode shows texts[21] at the left and texts[20] right-aligned, each over a
			// black copy offset by one pixel as a shadow.
			gfx.drawString(game.texts[21], (x + 7), (y + (height) - (font.getHeight() + 3)), (Graphics.TOP | Graphics.LEFT));
			gfx.drawString(game.texts[20], ((x + width) - font.stringWidth(game.texts[20]) - 8), (y + (height) - (font.getHeight() + 3)), (Graphics.TOP | Graphics.LEFT));

			gfx.setColor(0xFECB32);
			gfx.drawString(game.texts[21], (x + 6), (y + (height) - (font.getHeight() + 4)), (Graphics.TOP | Graphics.LEFT));
			gfx.drawString(game.texts[20], ((x + width) - font.stringWidth(game.texts[20]) - 9), (y + (height) - (font.getHeight() + 4)), (Graphics.TOP | Graphics.LEFT));
		}
		else
		{
			// Draw actions queue

			if (queue != null)
			{
				// Draw the left status bar side
				gfx.setClip(x + 1, y + (height) - 1 - statBarHeight, statBarSplit, statBarHeight);
				// Clipping to statBarSplit pixels shows only the left half of statusIcons.
				gfx.drawImage(Assets.statusIcons, (x + 1), (y + (height) - 1 - statBarHeight), (Graphics.TOP | Graphics.LEFT));

				// Draw action icons
				for (slot = 0; slot < (visibleSlots <= queue.length ? visibleSlots : queue.length); slot++)
				{
					// At most visibleSlots icons are drawn, starting at scrollOffset. The icon
					// sheets are grids of halfTileHeight squares, and srcX and srcY pick the cell.
					// For example, code 2 with halfTileHeight 16 gives srcX 32, the third column.
					// Codes 6 to 9 take the second column of unitsImage instead.
					int srcX = 0;
					int srcY = 0;
					Image icons = Assets.actionIcons;

					switch (queue[slot + scrollOffset])
					{
						case 0: srcX = 0; break;
						case 1: srcX = Assets.halfTileHeight; break;
						case 2: srcX = 2 * Assets.halfTileHeight; break;
						case 3: srcX = 3 * Assets.halfTileHeight; break;
						case 4: srcX = 4 * Assets.halfTileHeight; break;
						case 5: srcX = 7 * Assets.halfTileHeight; break;

						case 6: icons = Assets.unitsImage; srcX = Assets.halfTileHeight; srcY = 4 * Assets.halfTileHeight; break;
						case 7: icons = Assets.unitsImage; srcX = Assets.halfTileHeight; srcY = 1 * Assets.halfTileHeight; break;
						case 8: icons = Assets.unitsImage; srcX = Assets.halfTileHeight; srcY = 2 * Assets.halfTileHeight; break;
						case 9: icons = Assets.unitsImage; srcX = Assets.halfTileHeight; srcY = 3 * Assets.halfTileHeight; break;

						case 10: srcX = 10 * Assets.halfTileHeight; break;
						case 50: srcX = 5 * Assets.halfTileHeight; break;
						case 51: srcX = 6 * Assets.halfTileHeight; break;
						case 52: srcX = 7 * Assets.halfTileHeight; break;
						case 53: srcX = 8 * Assets.halfTileHeight; break;
						case 54: srcX = 4 * Assets.halfTileHeight; break;
					}

					int bkgndClr = 0xEEBB22;
					if ((slot + scrollOffset) == cursor) bkgndClr = 0xEEBB22;

					// Slots are halfTileHeight wide with a one-pixel gap and begin after the left
					// status half. The clip limits drawing to this slot, so shifting the sheet
					// left by srcX and up by srcY leaves only the chosen cell visible.
					gfx.setClip(x + slot * (Assets.halfTileHeight + 1) + statBarSplit + 2, y + 2, Assets.halfTileHeight, Assets.halfTileHeight);
					gfx.setColor(bkgndClr);
					gfx.fillRect(x + slot * (Assets.halfTileHeight + 1) + statBarSplit + 2, y + 2, Assets.halfTileHeight, Assets.halfTileHeight);
					gfx.drawImage(icons, (x + (slot * (Assets.halfTileHeight + 1)) + statBarSplit + 2 - srcX), (y + 2 - srcY), (Graphics.TOP | Graphics.LEFT));

					// Draw an overlay over unselected slots
					if ((slot + scrollOffset) != cursor) gfx.drawImage(Assets.actionIcons, (x + (slot * (Assets.halfTileHeight + 1)) + statBarSplit + 2 - 9 * Assets.halfTileHeight), (y + 2), (Graphics.TOP | Graphics.LEFT));
				}
			}

			// Draw money
			gfx.setClip(x, y, width, height);
			// The counter is padded with zeros to five digits, centred vertically and placed left
			// of the right status half.
			if (wide || unit == null)
			{
				gfx.setColor(0xD0D0D0);
				gfx.setFont(font);
				String txtVal = Assets.padNumber(game.money, 5);
				gfx.drawString(txtVal, (x + width) - font.stringWidth(txtVal) - 4 - statBarSplit, (y + (((height - 2) - font.getHeight()) / 2) + 2), (Graphics.TOP | Graphics.LEFT));
			}

			// Draw the right status bar side
			gfx.setClip(x + width - statBarSplit - 1, y + (height) - 1 - statBarHeight, statBarSplit, statBarHeight);
			// The sheet is drawn statBarSplit pixels further left than the clip, so only its right
			// half shows, in the bar's right corner.
			gfx.drawImage(Assets.statusIcons, (x + (width) - 2 * statBarSplit - 1), (y + (height) - 1 - statBarHeight), (Graphics.TOP | Graphics.LEFT));
		}
	}

	/**
	 * Returns the caption for the code at the cursor from game.texts, or an empty string when
	 * there is no queue or the code has no case.
	 */
	private String actionText()
	{
		String txt = "";

		if (queue != null && cursor != -1)
		{
			switch (queue[cursor])
			{
				case 0: txt = game.texts[1]; break;
				case 1: txt = game.texts[2]; break;
				case 2: txt = game.texts[4]; break;
				case 3: txt = game.texts[3]; break;
				case 4: txt = game.texts[5]; break;
				case 5: txt = game.texts[0]; break;

				case 6: txt = game.texts[9]; break;
				case 7: txt = game.texts[10]; break;
				case 8: txt = game.texts[11]; break;
				case 9: txt = game.texts[12]; break;

				case 10: txt = game.texts[13]; break;
				case 50: txt = game.texts[6]; break;
				case 51: txt = game.texts[7]; break;
				case 52: txt = game.texts[0]; break;
				case 53: txt = game.texts[8]; break;
				case 54: txt = game.texts[5]; break;
			}
		}

		return txt;
	}

	/**
	 * Moves the cursor one step and wraps to the first entry after the last. When the cursor
	 * passes the last visible slot the view scrolls by one: with 3 slots and the cursor going from
	 * 2 to 3, 3 - 0 > 2, so scrollOffset becomes 1 and entries 1 to 3 are shown.
	 */
	public void advance()
	{
		if (queue == null) return;

		if (cursor < queue.length - 1)
		{
			cursor++;
			if ((cursor - scrollOffset) > (visibleSlots - 1)) scrollOffset++;
		}
		else
		{
			cursor = 0;
			scrollOffset = 0;
		}

		// Invalidates the 15-pixel strip at the bottom of the map view so that area repaints;
		// dirty and flashing then restart the bar body and the caption.
		game.map.invalidate(game.map.scrollX, game.map.scrollY + game.map.viewHeight - 15, width, 15);
		dirty = true;
		flashing = true;
		timestamp = System.currentTimeMillis();
	}

	public int currentAction()
	{
		// Returns -1 when no unit is selected, otherwise the code under the cursor.
		if (queue == null) return -1;

		return queue[cursor];
	}

	public void setUnit(Sprite unit)
	{
		this.unit = unit;

		// Kinds below 100 are cast to Tower and take its next types; all others are cast to Chaser
		// and use its moveStates array as the queue.
		if (unit == null) queue = null;
		else if (unit.kind < 100) queue = ((Tower)unit).getNextTypes();
		else queue = ((Chaser)unit).moveStates;

		// A new queue always starts at its first entry.
		cursor = 0;
		scrollOffset = 0;

		// The map may not exist yet, so invalidation is skipped in that case.
		if (game.map != null) game.map.invalidate(game.map.scrollX, game.map.scrollY + game.map.viewHeight - 15, width, 15);
		dirty = true;
		flashing = true;
		timestamp = System.currentTimeMillis();
	}

	public void tick(long currentTime)
	{
		if (queue == null || !flashing) return;

		if ((currentTime - timestamp) > 2000)
		{
			timestamp = 0;
			flashing = false;

			// Invalidates a row one font height tall, ending one pixel above the bottom of the map
			// view, so the map covers the caption.
			game.map.invalidate(game.map.scrollX, game.map.scrollY + game.map.viewHeight - font.getHeight() - 1, game.map.viewWidth, font.getHeight());
		}
	}
}
