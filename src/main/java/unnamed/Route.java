package unnamed;

import java.util.Vector;

/**
 * A unit's route request, searched on the map's cell grid when its Ticker gets to it (A*, eight
 * neighbours, straight steps cost 10 and diagonal ones 14, no corner cutting past a blocked
 * cell). status is -1 while waiting, 0 when found and 1 when the end cannot be reached; cells
 * then holds the cells after the start up to the end.
 */
public class Route
{
	public Unit unit;
	public Cell start;
	public Cell end;
	public int status;
	public Vector cells;

	public Route(Unit unit, Cell start, Cell end)
	{
		this.unit = unit;
		this.start = start;
		this.end = end;
		status = -1;
		cells = new Vector();
	}

	public void find(Loader map)
	{
		Cell[] seen = new Cell[map.columns * map.rows];
		boolean[] closed = new boolean[seen.length];
		Vector open = new Vector();
		open.addElement(start);
		while (open.size() > 0)
		{
			// Takes the open cell with the lowest cost plus estimate to the end.
			Cell best = null;
			int bestScore = 0;
			for (int n = 0; n < open.size(); n++)
			{
				Cell cell = (Cell) open.elementAt(n);
				int score = cell.cost + estimate(cell);
				if (best == null || score < bestScore) { best = cell; bestScore = score; }
			}
			open.removeElement(best);
			if (best.column == end.column && best.row == end.row)
			{
				for (Cell cell = best; cell.parent != null; cell = cell.parent) cells.insertElementAt(cell, 0);
				status = 0;
				return;
			}
			int index = best.row * map.columns + best.column;
			if (index >= 0 && index < closed.length) closed[index] = true;
			for (int dr = -1; dr <= 1; dr++)
			{
				for (int dc = -1; dc <= 1; dc++)
				{
					int next = map.findCell(best.column + dc, best.row + dr, true, false);
					if ((dc == 0 && dr == 0) || next == -1 || closed[next]) continue;
					if (dc != 0 && dr != 0 && (map.findCell(best.column + dc, best.row, true, false) == -1
							|| map.findCell(best.column, best.row + dr, true, false) == -1)) continue;
					int cost = best.cost + (dc != 0 && dr != 0 ? 14 : 10);
					if (seen[next] == null)
					{
						seen[next] = new Cell(best, end, cost, best.column + dc, best.row + dr);
						open.addElement(seen[next]);
					}
					else if (cost < seen[next].cost)
					{
						seen[next].parent = best;
						seen[next].cost = cost;
					}
				}
			}
		}
		status = 1;
	}

	private int estimate(Cell cell)
	{
		int dc = Math.abs(cell.goal.column - cell.column);
		int dr = Math.abs(cell.goal.row - cell.row);
		return 10 * Math.max(dc, dr) + 4 * Math.min(dc, dr);
	}
}
