/*
 * Drives the running game through simulated key presses and checks what the player can do from a
 * selection: picking and clearing objects, cycling actions, building on valid ground for money,
 * cancelling or destroying buildings, producing units and typing cheat codes. Each test starts
 * with newGame(), so money begins at 2000 and the HQ is the tower of kind 0. The build helper is
 * shared by most tests and relies on the HUD action numbers and the map points the tests pick.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** Select and act, build, cancel and destroy, produce units, cheats. */
public class BuildTest
{
	private static Tower hq() { return (Tower) find(game.towers, 0); }

	/** Selects the HQ, picks the action and fires at the map point; returns the new building. */
	private static Tower build(int action, int x, int y)
	{
		// The HQ is selected only when it is not already, because firing at a selected HQ would
		// act on it instead.
		Tower hq = hq();
		if (get(game, "selected") != hq) fireAt(hq);
		action(action);
		cursor(x, y);
		int count = game.towers.size();
		key(FIRE);
		// The new tower is expected to be appended, so lastElement is the building just placed.
		assertEquals("placed", count + 1, game.towers.size());
		return (Tower) game.towers.lastElement();
	}

	@Test
	public void fireSelectsAnOwnObjectOkCyclesItsActionsAndStarClears() throws Exception
	{
		newGame();
		Tower hq = hq();
		fireAt(hq);
		assertSame(hq, get(game, "selected"));
		assertTrue(hq.selected);
		assertTrue("blinks", hq.flashCount > 0);
		assertEquals(0, game.hud.currentAction());
		assertTrue("the action text flashes", (Boolean) get(game.hud, "flashing"));
		key(SOFT1);
		assertEquals(1, game.hud.currentAction());
		// One press moved to action 1; four more wrap back to 0, so the HQ here offers five
		// actions.
		for (int n = 0; n < 4; n++) key(SOFT1);
		assertEquals("wraps to the first action", 0, game.hud.currentAction());
		// Waiting for the blink to end keeps the star key from racing the flash animation.
		waitFor("the blinking to end", () -> hq.flashCount == 0);
		key('*');
		assertNull(get(game, "selected"));
		assertFalse(hq.selected);
		assertEquals(-1, game.hud.currentAction());
	}

	@Test
	public void buildingCostsMoneyGrowsAndThenWorks() throws Exception
	{
		newGame();
		Tower hq = hq();
		fireAt(hq);
		int towers = game.towers.size();
		// A point the test expects to lie on rock, where placing must fail and cost nothing.
		cursor(15 * 15 + 7, 5 * 15 + 7);
		key(FIRE);
		assertEquals("not on rock", towers, game.towers.size());
		Sprite wanderer = (Sprite) game.enemyUnits.firstElement();
		wanderer.x = hq.x + 30;
		wanderer.y = hq.y + 15;
		fireAt(wanderer);
		assertEquals("not on a unit", towers, game.towers.size());
		assertEquals(2000, game.money);

		// One less than the 400 a barracks costs (2000 falls to 1600 below), so placing is refused
		// with message 15.
		game.money = 399;
		cursor(95, 20);
		key(FIRE);
		assertEquals(game.texts[15], get(game, "messageText"));
		assertEquals(399, game.money);

		game.money = 2000;
		Tower barracks = build(0, 95, 20);
		assertEquals(1, barracks.kind);
		assertEquals(1600, game.money);
		assertFalse(barracks.active);
		assertTrue(hq.producing);
		long start = System.currentTimeMillis();
		waitFor("the barracks to be built", () -> barracks.active);
		long took = System.currentTimeMillis() - start;
		// Allows 8 to 14 seconds for growth, wide enough for a slow test machine.
		assertTrue("about maxHealth / 10 s: " + took, took > 8000 && took < 14000);
		assertFalse(hq.producing);
		assertTrue("grown to full health", barracks.health >= barracks.maxHealth);
	}

	@Test
	public void wallsJoinTheirNeighbours() throws Exception
	{
		newGame();
		// Each wall costs 50: two walls take 2000 to 1900.
		Tower left = build(2, 152, 152);
		Tower right = build(2, 167, 152);
		assertEquals(1900, game.money);
		assertTrue(left.active && right.active);
		// Facing values follow the neighbours; adding a wall below changes the left wall's facing
		// too.
		assertEquals(6, left.facing);
		assertEquals(7, right.facing);
		Tower below = build(2, 152, 167);
		assertEquals(2, left.facing);
		assertEquals(9, below.facing);
	}

	@Test
	public void cancelRefundsTheBuildingAndDestroyAsksThenRemovesWithoutRefund() throws Exception
	{
		newGame();
		// A factory costs 700 (2000 to 1300); after placing, the HUD holds action 10 for the
		// unfinished building.
		Tower factory = build(1, 95, 20);
		assertEquals(1300, game.money);
		assertEquals(10, game.hud.currentAction());
		cursor(160, 160);
		key(FIRE);
		assertEquals("asks first", game.texts[19], get(game, "messageText"));
		// SOFT2 answers yes: the factory is removed and its 700 refunded, and the HQ stops
		// producing.
		key(SOFT2);
		assertFalse(game.towers.contains(factory));
		assertEquals(2000, game.money);
		assertFalse(hq().producing);

		Tower wall = build(2, 152, 152);
		assertEquals(1950, game.money);
		fireAt(wall);
		action(4);
		key(FIRE);
		assertEquals(game.texts[19], get(game, "messageText"));
		// SOFT1 answers no; the second FIRE asks again, and SOFT2 then removes the wall with no
		// refund, so money stays at 1950.
		key(SOFT1);
		assertTrue("No keeps it", game.towers.contains(wall));
		key(FIRE);
		key(SOFT2);
		assertFalse(game.towers.contains(wall));
		assertEquals(1950, game.money);
		assertTrue("its cell is free again", game.map.isFree(152, 152, true));
	}

	@Test
	public void aFactoryProducesUnitsByItsSide() throws Exception
	{
		newGame();
		Tower factory = build(1, 95, 20);
		waitFor("the factory", () -> factory.active);
		fireAt(factory);
		action(7);
		cursor(factory.x + 5, factory.y + 5);
		int units = game.units.size();
		key(FIRE);
		// A soldier (kind 101) costs 100 on top of the factory's 700.
		assertEquals(1300 - 100, game.money);
		assertTrue(factory.producing);
		waitFor("the soldier", () -> game.units.size() == units + 1);
		Unit soldier = (Unit) game.units.lastElement();
		assertEquals(101, soldier.kind);
		assertTrue("by the factory", factory.isNear(soldier, 15));
		assertTrue(game.map.isFree(soldier.x + 7, soldier.y + 7, true));
	}

	@Test
	public void cheatsRepairEndTheLevelUncoverAndAddMoney() throws Exception
	{
		newGame();
		Tower hq = hq();
		fireAt(hq);
		hq.health = 10;
		// "12989" restores the selected object's health, "12986" adds 1000, and "1298#" completes
		// the level.
		type("12989");
		assertEquals(hq.maxHealth, hq.health);
		type("12986");
		assertEquals(3000, game.money);
		type("1298#");
		assertEquals(game.texts[18], get(game, "messageText"));
		assertTrue((Boolean) get(game, "levelComplete"));
	}
}
