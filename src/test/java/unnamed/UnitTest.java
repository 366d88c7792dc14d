package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Move, guard and attack; harvest; cannons; enemies; combat. */
public class UnitTest
{
	private static void place(Sprite sprite, int column, int row)
	{
		sprite.x = column * 15;
		sprite.y = row * 15;
	}

	private static boolean hidden(int column, int row) { return ((boolean[]) get(game.map, "hidden"))[row * game.map.columns + column]; }

	/** Whether a shot of the shooter is in flight. */
	private static boolean firedBy(Sprite shooter)
	{
		Object[] shots = game.bullets.toArray();
		for (int n = 0; n < shots.length; n++) if (((Mover) shots[n]).shooter == shooter) return true;
		return false;
	}

	/** Orders the selected unit with the action at the map point. */
	private static void order(Unit unit, int action, int x, int y)
	{
		if (get(game, "selected") != unit) fireAt(unit);
		action(action);
		cursor(x, y);
		key(FIRE);
	}

	/** Has the HQ build a barracks right of it; returns the building under construction. */
	private static Tower buildBarracks()
	{
		fireAt(find(game.towers, 0));
		cursor(9 * 15 + 5, 7 * 15 + 5);
		key(FIRE);
		return (Tower) game.towers.lastElement();
	}

	@Test
	public void aMovedUnitWalksRoundTheRockToTheSpot() throws Exception
	{
		newGame();
		Unit fighter = (Unit) find(game.units, 101);
		place(fighter, 13, 5);
		order(fighter, 50, 17 * 15 + 7, 5 * 15 + 7);
		waitFor("a route", () -> fighter.walking);
		waitFor("the spot", () -> fighter.isAt(17 * 15 + 7, 5 * 15 + 7), 40000);
		assertFalse(fighter.walking);
	}

	@Test
	public void guardingFightsWhatComesInRangeAndAttackGoesForTheEnemyUnderTheCursor() throws Exception
	{
		newGame();
		Unit fighter = (Unit) find(game.units, 101);
		Unit wanderer = (Unit) game.enemyUnits.firstElement();
		order(fighter, 51, fighter.x + 7, fighter.y + 7);
		// The wanderer holds its fire, so no return fire can set the fighter on it.
		wanderer.lastShotTime = System.currentTimeMillis() + 60000;
		place(wanderer, 7, 7);
		waitFor("the guard to fight", () -> fighter.attackTarget == wanderer && firedBy(fighter));
		assertEquals(fighter.maxHealth, fighter.health);
		// An attacker whose target moved off its path goes after it when that walk ends.
		wanderer.lastStepTime = System.currentTimeMillis() + 600000;
		place(wanderer, 10, 7);
		order(fighter, 52, wanderer.x + 7, wanderer.y + 7);
		waitFor("the attacker to set off for it", () -> fighter.walking);
		place(wanderer, 10, 12);
		waitFor("the attacker to go after it", () -> !fighter.walking && wanderer.y - fighter.y < 45, 40000);

		Tower cannon = (Tower) find(game.enemyTowers, 7);
		order(fighter, 52, cannon.x + 7, cannon.y + 7);
		assertSame(cannon, fighter.attackTarget);
		assertTrue(cannon.selected);
		waitFor("the attacker to set off", () -> fighter.walking);
	}

	@Test
	public void aHarvesterCarriesLoadsFromThePickupToTheBarracks() throws Exception
	{
		newGame();
		Tower barracks = buildBarracks();
		waitFor("the barracks", () -> barracks.active);
		int money = game.money;
		Chaser harvester = (Chaser) find(game.units, 104);
		Tower pickup = (Tower) game.pickups.firstElement();
		order(harvester, 53, pickup.x + 15, pickup.y + 15);
		assertSame(pickup, harvester.attackTarget);
		waitFor("a full load", () -> harvester.load == 50, 30000);
		assertEquals(pickup.maxHealth - 50, pickup.health);
		assertEquals(money, game.money);
		waitFor("unloading in the barracks", () -> harvester.harvestStep == 4 && !harvester.placed, 30000);
		waitFor("the load paid", () -> game.money == money + 50, 10000);
		waitFor("the way back", () -> harvester.harvestStep == 1 && harvester.placed);
	}

	@Test
	public void aHarvesterThatFilledUpBeforeAnyBarracksUnloadsOnceOneIsReady() throws Exception
	{
		newGame();
		Chaser harvester = (Chaser) find(game.units, 104);
		Tower pickup = (Tower) game.pickups.firstElement();
		order(harvester, 53, pickup.x + 15, pickup.y + 15);
		waitFor("a full load", () -> harvester.load == 50 && harvester.harvestStep == 3, 30000);
		int money = game.money;
		Tower barracks = buildBarracks();
		int paid = game.money;
		assertTrue(paid < money);
		waitFor("the barracks", () -> barracks.active, 30000);
		waitFor("the load paid", () -> game.money == paid + 50, 30000);
	}

	@Test
	public void aCannonTurnsToTheNearestEnemyAndFires() throws Exception
	{
		newGame();
		// No Wanderer walks onto the building site or off the cursor: the first stands still, 80 px
		// right of the own cannon in its row, too far for the cannon to pick it itself but near
		// enough to keep a target it was given; the enemy factory builds no more. The fighter
		// stands still too and does not fire back.
		Unit wanderer = (Unit) game.enemyUnits.firstElement();
		wanderer.lastStepTime = System.currentTimeMillis() + 600000;
		place(wanderer, 26, 10);
		wanderer.x -= 10;
		set(find(game.enemyTowers, 2), "lastProgressTime", System.currentTimeMillis() + 600000);
		Tower cannon = (Tower) find(game.enemyTowers, 7);
		Unit fighter = (Unit) find(game.units, 101);
		fighter.lastStepTime = System.currentTimeMillis() + 600000;
		place(fighter, 20, 16);
		waitFor("the cannon to face left", () -> cannon.target == fighter && cannon.facing == 6 && game.missiles.size() > 0);
		place(fighter, 23, 13);
		waitFor("the cannon to face up", () -> cannon.facing == 0, 15000);
		place(fighter, 23, 6);
		waitFor("the cannon to let a target go that is out of range up", () -> cannon.target == null);

		Tower own = (Tower) find(game.towers, 0);
		fireAt(own);
		action(3);
		cursor(20 * 15 + 5, 10 * 15 + 5);
		key(FIRE);
		Tower ownCannon = (Tower) game.towers.lastElement();
		assertEquals(7, ownCannon.kind);
		waitFor("the own cannon", () -> ownCannon.active, 40000);
		fireAt(ownCannon);
		action(5);
		fireAt(wanderer);
		assertSame(wanderer, ownCannon.target);
		waitFor("its shot", () -> firedBy(ownCannon), 40000);
	}

	@Test
	public void wanderersRoamAttackAndTheEnemyFactorySendsMore() throws Exception
	{
		newGame();
		Unit wanderer = (Unit) game.enemyUnits.firstElement();
		int x = wanderer.x, y = wanderer.y;
		waitFor("roaming", () -> wanderer.x != x || wanderer.y != y);
		Unit fighter = (Unit) find(game.units, 101);
		place(fighter, (wanderer.x + 20) / 15, wanderer.y / 15);
		waitFor("the wanderer to pick the fighter", () -> wanderer.attackTarget == fighter);
		// Held still behind the rock, the fighter is chased; where the rock stops that walk, out of
		// reach across but not along, the chase goes on.
		fighter.lastStepTime = System.currentTimeMillis() + 600000;
		place(wanderer, 13, 9);
		place(fighter, 18, 13);
		waitFor("the chase", () -> wanderer.walking);
		waitFor("the rock to stop it", () -> !wanderer.walking);
		waitFor("the chase to go on", () -> wanderer.walking || wanderer.pathRequested);

		// The first new wanderer is started at once; the next 45 s after the last one's last step.
		Tower factory = (Tower) find(game.enemyTowers, 2);
		waitFor("a new wanderer", () -> game.enemyUnits.size() == 2, 20000);
		long start = System.currentTimeMillis();
		set(factory, "lastProgressTime", start - 43000);
		waitFor("the next one started by 46 s", () -> factory.producing, 2800);
		assertTrue("not before 45 s", System.currentTimeMillis() - start > 1500);
	}

	@Test
	public void hitsCostHealthExplodeUncoverTheShooterAndDestroy() throws Exception
	{
		newGame();
		Unit fighter = (Unit) find(game.units, 101);
		Unit wanderer = (Unit) game.enemyUnits.firstElement();
		place(fighter, 10, 12);
		place(wanderer, 10, 14);
		assertTrue(hidden(10, 14));
		waitFor("a hit", () -> fighter.health < fighter.maxHealth);
		assertTrue("the shooter uncovered", !hidden(10, 14));
		assertTrue("the health bar shows", fighter.hit);
		assertTrue("an explosion", game.effects.size() > 0);
		// A unit facing no way (-1, as a save may hold) shoots from where it stands.
		place(wanderer, 10, 12);
		fighter.direction = -1;
		int health = wanderer.health;
		waitFor("a shot from the fighter itself", () -> wanderer.health < health);
		assertFalse("a hit without a missed shot first", fighter.pursuing);
		// A bar whose maximum is below its width: 5 of 10 fills 6 of its 12 pixels.
		Image bar = Image.createImage(16, 3);
		Assets.drawBar(bar.getGraphics(), 0, 0, 14, 0xFFFFFF, 10, 5);
		int[] row = new int[16];
		bar.getRGB(row, 0, 16, 0, 1, 16, 1);
		assertEquals(0xFFFFFF, row[7] & 0xFFFFFF);
		assertEquals(0, row[8] & 0xFFFFFF);
		fighter.health = 1;
		waitFor("the fighter destroyed", () -> !game.units.contains(fighter));
		assertFalse(fighter.alive);
	}
}
