/*
 * Opens the panel with 0 in a new game, draws the small map into an offscreen image, checks the
 * colours of three cells, then closes the panel with 0 again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The panel shows the small map of the whole level; 0 again returns to the cursor. */
public class PanelTest
{
	@Test
	public void panelShowsTheSmallMapAndClosesBackToTheCursor() throws Exception
	{
		newGame();
		key('0');
		assertTrue((Boolean) get(game, "panelOpen"));
		assertFalse((Boolean) get(game, "cursorVisible"));

		Image small = Image.createImage(game.map.panelWidth(), game.map.panelHeight());
		game.map.drawPanel(small.getGraphics(), 0, 0);
		int[] cell = new int[1];
		// Cell 3,3 is read at 3*5+2 = 17 on both axes, the middle pixel if each cell takes 5
		// pixels; the mask drops alpha.
		small.getRGB(cell, 0, 1, 3 * 5 + 2, 3 * 5 + 2, 1, 1);
		assertEquals("the HQ's cell is built on", 0xC0C0C0, cell[0] & 0xFFFFFF);
		small.getRGB(cell, 0, 1, 1 * 5 + 2, 1 * 5 + 2, 1, 1);
		assertEquals("an open cell by the HQ", 0x3C8C3C, cell[0] & 0xFFFFFF);
		small.getRGB(cell, 0, 1, 30 * 5 + 2, 22 * 5 + 2, 1, 1);
		assertEquals("a far cell under fog", 0, cell[0] & 0xFFFFFF);

		key('0');
		assertFalse((Boolean) get(game, "panelOpen"));
		assertTrue((Boolean) get(game, "cursorVisible"));
		// Closing puts the cursor at the middle of the view.
		assertEquals(game.map.scrollX + game.map.viewWidth / 2, get(game, "cursorX"));
	}
}
