/*
 * Checks the map and screen while playing: moving the cursor with held arrows and scrolling the
 * view, the fog lifting round own units and the uncover cheat, and hiding the game behind another
 * screen. Each test runs after wipe() and starts with newGame().
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** Cursor and view, fog, hide and resume. */
public class MapTest
{
	@Before
	public void clean() { wipe(); }

	private static boolean hidden(int x, int y)
	{
		Loader map = game.map;
		// Reads the fog flag of the cell under a map pixel, indexed row by row as the map stores
		// it.
		return ((boolean[]) get(map, "hidden"))[y / Assets.halfBuildingHeight * map.columns + x / Assets.halfTileHeight];
	}

	@Test
	public void heldArrowsMoveTheCursorFasterAndScrollTheViewUpToTheEdge() throws Exception
	{
		newGame();
		int startX = (Integer) get(game, "cursorX");
		hold(RIGHT, 300);
		int early = (Integer) get(game, "cursorX") - startX;
		assertTrue("moved", early > 0);
		phone().keyPressed(RIGHT);
		waitFor("the view to scroll", () -> game.map.scrollX > 0);
		// Keeping the key down speeds the cursor up until it stops at the map's right edge.
		waitFor("the map edge", () -> (Integer) get(game, "cursorX") == game.map.mapWidth, 10000);
		assertTrue("sped up", (Integer) get(game, "speedLevel") > 0);
		phone().keyReleased(RIGHT);
		// The view stops where its right side meets the map's, like Loader.scrollTo clamps it.
		assertEquals(game.map.mapWidth - game.map.viewWidth, game.map.scrollX);
		hold(RIGHT, 200);
		assertEquals(game.map.mapWidth, get(game, "cursorX"));
	}

	@Test
	public void fogLiftsRoundOwnUnitsAndTheCheatUncoversAll() throws Exception
	{
		newGame();
		Sprite hq = find(game.towers, 0);
		assertFalse(hidden(hq.x, hq.y));
		assertTrue(hidden(game.map.mapWidth - 1, game.map.mapHeight - 1));
		Unit fighter = (Unit) find(game.units, 101);
		// A spot 60 pixels below the fighter, still fogged, is uncovered only once the fighter
		// walks there.
		int x = fighter.x, y = fighter.y + 60;
		assertTrue(hidden(x, y));
		fireAt(fighter);
		action(50);
		cursor(x + 7, y + 7);
		key(FIRE);
		waitFor("the fighter to walk", () -> !hidden(x, y));
		// "1298*" uncovers the whole map, including the far corner.
		type("1298*");
		assertFalse(hidden(game.map.mapWidth - 1, game.map.mapHeight - 1));
	}

	/** What takes the screen from the game for a moment, such as a call. */
	private static Canvas call()
	{
		Canvas call = new Canvas() { protected void paint(Graphics g) { } };
		call.setFullScreenMode(true);
		return call;
	}

	@Test
	public void hiddenInPlayComesBackToThePauseMenuAndInTheMenuIsRedrawn() throws Exception
	{
		newGame();
		display().setCurrent(call());
		waitFor("hidden", () -> !game.isShown() && game.hidden);
		display().setCurrent(game);
		// Hidden during play, the game comes back paused, in state 3 with the menu open.
		waitFor("the pause menu", () -> game.gameState == 3 && game.menuOpen && !game.hidden);
		display().setCurrent(call());
		// Hidden in the menu, it only marks a redraw, which is done once it is shown again.
		waitFor("hidden", () -> !game.isShown() && game.needsRedraw);
		display().setCurrent(game);
		waitFor("the menu redrawn", () -> game.isShown() && !game.needsRedraw && game.menuOpen);
	}
}
