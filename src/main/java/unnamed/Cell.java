package unnamed;

/**
 * One map cell in a route search: its place, the cost of reaching it, the cell it was reached
 * from and the cell the search heads for.
 */
public class Cell
{
	public Cell parent;
	public Cell goal;
	public int cost;
	public int column;
	public int row;

	public Cell() { }

	public Cell(Cell parent, Cell goal, int cost, int column, int row)
	{
		this.parent = parent;
		this.goal = goal;
		this.cost = cost;
		this.column = column;
		this.row = row;
	}
}
