/*
 * Plays a game through its ends and its menus: losing the own HQ, winning a stage by destroying
 * the enemy HQ up to the closing box, the pause menu's continue, retry and end, and saving then
 * loading. Each test runs after wipe() and starts with newGame(), so checks of stage 1 see its
 * starting money of 2000. Game state -1 is the main menu, 2 play, 3 the pause menu and 4 game
 * over, as the assertions use them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Lose, win a stage and the end, the pause menu, save and load. */
public class FlowTest
{
	@Before
	public void clean() { wipe(); }

	/**
	 * Back in the main menu the first item shows the first label again, not a pause entry.
	 */
	private static void assertBackInTheMainMenu()
	{
		assertEquals(-1, game.gameState);
		assertTrue(game.menuOpen);
		assertEquals(game.menu.labels[0], game.menu.items[0].text);
	}

	@Test
	public void losingTheHqEndsTheGameAndAKeyReturnsToTheMenu() throws Exception
	{
		newGame();
		Tower hq = (Tower) find(game.towers, 0);
		fireAt(hq);
		// Action 4 then FIRE asks to destroy, and SOFT2 confirms.
		action(4);
		key(FIRE);
		key(SOFT2);
		assertFalse(game.towers.contains(hq));
		waitFor("game over", () -> game.gameState == 4 && game.texts[16].equals(get(game, "messageText")));
		key('7');
		assertBackInTheMainMenu();
	}

	@Test
	public void destroyingTheEnemyHqWinsTheStageAndTheLastStageEndsInTheClosingBox() throws Exception
	{
		newGame();
		// The enemy HQ is kind 4; the fighter is moved just above it with the HQ at 5 health so
		// one attack ends it.
		Tower enemyHq = (Tower) find(game.enemyTowers, 4);
		Unit fighter = (Unit) find(game.units, 101);
		fighter.x = enemyHq.x + 7;
		fighter.y = enemyHq.y - 30;
		enemyHq.health = 5;
		fireAt(fighter);
		action(52);
		fireAt(enemyHq);
		// The game thread shows the message just after it removes the HQ.
		waitFor("the enemy HQ destroyed and Level complete", () -> !game.enemyTowers.contains(enemyHq) && game.texts[18].equals(get(game, "messageText")));
		waitFor("stage 2", () -> game.gameState == 2 && "Stage 2".equals(get(game, "missionTitle")));
		// Stage 2 starts with its own money, 1000, read from its stage section.
		assertEquals(1000, game.money);
		assertEquals(2, get(game, "stageNumber"));
		waitFor("the mission box", () -> get(game, "dialog") != null);
		key(FIRE);
		// The cheat completes stage 2, the last one, so the game ends in the closing box with the
		// menu open.
		type("1298#");
		waitFor("the end", () -> game.menuOpen && get(game, "dialog") != null);
		assertEquals(game.menu.labels[11], ((MessageBox) get(game, "dialog")).caption);
		assertEquals(-1, game.gameState);
	}

	@Test
	public void thePauseMenuContinuesRetriesAndEnds() throws Exception
	{
		newGame();
		key(SOFT2);
		assertEquals(3, game.gameState);
		assertEquals("Continue;Save game;Retry;Sound;Vibration;End game;", entries());
		// The number passed to choose picks a menu entry by its id, not by its place in the list
		// shown.
		choose(5);
		assertFalse(game.menuOpen);
		assertEquals(2, game.gameState);

		// Money is lowered so that retry is seen to restore the stage's starting 2000.
		game.money = 5;
		key(SOFT2);
		choose(12);
		waitFor("the stage again", () -> game.gameState == 2 && game.money == 2000);
		waitFor("the mission box", () -> get(game, "dialog") != null);
		key(FIRE);

		key(SOFT2);
		choose(8);
		assertBackInTheMainMenu();
	}

	@Test
	public void aSavedGameComesBackAfterARestart() throws Exception
	{
		newGame();
		Tower hq = (Tower) find(game.towers, 0);
		fireAt(hq);
		action(2);
		cursor(152, 152);
		key(FIRE);
		Unit fighter = (Unit) find(game.units, 101);
		fireAt(fighter);
		cursor(fighter.x + 7, fighter.y + 67);
		key(FIRE);
		waitFor("the fighter on its way", () -> fighter.walking);
		// Uncovering the map first gives the saved fog a known pattern to compare, and holding
		// DOWN moves the cursor away from its start.
		type("1298*");
		hold(DOWN, 400);

		key(SOFT2);
		choose(9);
		assertEquals(game.texts[17], get(game, "messageText"));
		// The fog array is cloned because loading overwrites the map's own array.
		boolean[] hidden = ((boolean[]) get(game.map, "hidden")).clone();
		int money = game.money, scrollX = game.map.scrollX, scrollY = game.map.scrollY;
		int cursorX = (Integer) get(game, "cursorX"), cursorY = (Integer) get(game, "cursorY");
		int x = fighter.x, y = fighter.y, targetX = fighter.targetX, targetY = fighter.targetY;
		boolean walking = fighter.walking;
		int towers = game.towers.size(), enemyTowers = game.enemyTowers.size();

		menu();
		// The game loop is ended first, so that the walking fighter takes no step between the load
		// and the checks.
		Thread loop = (Thread) get(game, "thread");
		game.stopGame();
		loop.join();
		choose(10);
		waitFor("the saved game", () -> game.gameState == 2);
		assertTrue(Arrays.equals(hidden, (boolean[]) get(game.map, "hidden")));
		assertEquals(money, game.money);
		assertEquals(scrollX, game.map.scrollX);
		assertEquals(scrollY, game.map.scrollY);
		assertEquals(cursorX, get(game, "cursorX"));
		assertEquals(cursorY, get(game, "cursorY"));
		assertEquals(towers, game.towers.size());
		assertEquals(enemyTowers, game.enemyTowers.size());
		// The wall built with action 2 comes back as the last tower, of kind 6, and its cell built
		// on again.
		assertEquals(6, ((Sprite) game.towers.lastElement()).kind);
		assertFalse("the wall's cell is built on", game.map.isFree(152, 152, true));
		Unit loaded = (Unit) find(game.units, 101);
		// The selection is saved too, and no mission box is shown for a loaded game.
		assertSame(loaded, get(game, "selected"));
		assertEquals(x, loaded.x);
		assertEquals(y, loaded.y);
		assertEquals(targetX, loaded.targetX);
		assertEquals(targetY, loaded.targetY);
		assertEquals(walking, loaded.walking);
		assertNull("no mission box again", get(game, "dialog"));
	}
}
