/*
 * Builds Route and Ticker objects by hand on the map of a new game and runs them directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** The route finding that moving units rest on, on the level's own map. */
public class RouteTest
{
	private static Route route(Unit unit, int startColumn, int startRow, int endColumn, int endRow)
	{
		Cell end = new Cell(null, null, 0, endColumn, endRow);
		return new Route(unit, new Cell(null, end, 0, startColumn, startRow), end);
	}

	@Test
	public void routesCutNoCornerOfRockAndFailWhenTheEndIsRock() throws Exception
	{
		newGame();
		Unit fighter = (Unit) find(game.units, 101);
		Route round = route(fighter, 14, 17, 16, 17);
		round.find(game.map);
		assertEquals(0, round.status);
		Cell last = round.start;
		// Each step's cell, and both corner cells between it and the previous one, must have a
		// findCell result other than -1, so no diagonal step slips past a rock corner.
		for (int n = 0; n < round.cells.size(); n++)
		{
			Cell cell = (Cell) round.cells.elementAt(n);
			assertNotEquals(-1, game.map.findCell(cell.column, cell.row, true, false));
			assertNotEquals("no corner cut", -1, game.map.findCell(cell.column, last.row, true, false));
			assertNotEquals("no corner cut", -1, game.map.findCell(last.column, cell.row, true, false));
			last = cell;
		}
		assertEquals(16, last.column);
		assertEquals(17, last.row);

		Route intoRock = route(fighter, 14, 17, 15, 5);
		intoRock.find(game.map);
		// Status 1 marks a route that cannot reach its end; 0 above marks a found one.
		assertEquals(1, intoRock.status);
	}

	@Test
	public void aUnitsNewRouteReplacesTheOneStillWaiting() throws Exception
	{
		newGame();
		Unit fighter = (Unit) find(game.units, 101);
		Ticker ticker = new Ticker(game.map);
		Route first = route(fighter, 4, 7, 4, 9);
		Route second = route(fighter, 4, 7, 6, 7);
		ticker.addRoute(first);
		// A newly added route waits, so nothing can be taken before the ticker advances.
		assertNull("waiting", ticker.takeRoute(fighter));
		ticker.addRoute(second);
		// One advance yields only the newer route for the fighter; the replaced one gets status
		// -1, and nothing is left to take afterwards.
		ticker.advance(1);
		assertSame(second, ticker.takeRoute(fighter));
		assertEquals(-1, first.status);
		assertNull(ticker.takeRoute(fighter));
	}
}
