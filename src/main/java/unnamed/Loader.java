package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map of a level: a grid of cells Assets.halfTileHeight by Assets.halfBuildingHeight pixels,
 * each with a terrain tile, a fog flag, a built-on flag and a redraw mark, seen through a view of
 * viewWidth by viewHeight pixels whose top-left is scrollX, scrollY.
 *
 * A level file (map_N.tae) is a run of sections, each starting with a 4-byte header whose first
 * byte is its type and the other three 0:
 * - type 0, the map: columns (1 byte), rows (1 byte), then columns * rows tile bytes, row by row.
 *   Tile t is cell t of tiles.png; tiles 0 and 1 are walkable, 2 and 3 are not.
 * - type 1, a stage: its starting money (2 bytes, high first); its objects follow as type 2
 *   sections.
 * - type 2, an object: kind, x (2), y (2), 5 unused, maxHealth (2), 5 unused, then the direction
 *   of a unit or the enemy flag of a tower; kind 100 has 6 more unused bytes. x and y are pixels
 *   for 30-pixel tiles.
 * map_N.txt holds two lines a stage: its caption, then its mission text.
 */
public class Loader
{
	public GameScreen gameScreen;
	public int scrollX, scrollY;
	public int viewWidth, viewHeight;
	public int mapWidth, mapHeight;
	public int columns, rows;

	private int cellWidth, cellHeight;
	private int panelCellWidth, panelCellHeight;

	private byte[] tiles;
	private boolean[] hidden;
	private boolean[] occupied;
	private boolean[] marked;

	private byte[] levelData;
	private Vector stageOffsets;
	private String[] stageTexts;

	private static final int[] SPEED_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
	private static final int[] SPEED_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };
	private static final int[] TERRAIN_COLORS = { 0x3C8C3C, 0x2A6A2A, 0x707070, 0x2040A0 };

	public Loader(GameScreen gameScreen, int viewWidth, int viewHeight, int panelCellWidth, int panelCellHeight)
	{
		this.gameScreen = gameScreen;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.panelCellWidth = panelCellWidth;
		this.panelCellHeight = panelCellHeight;
		cellWidth = Assets.halfTileHeight;
		cellHeight = Assets.halfBuildingHeight;
	}

	public static int readSectionType(byte[] data, int index) { return data[index]; }

	/**
	 * Reads the map section and notes where each stage starts; the level starts all fogged.
	 */
	public void loadMapData(byte[] data, int index)
	{
		levelData = data;
		stageOffsets = new Vector();
		while (index < data.length - 1)
		{
			switch (readSectionType(data, index))
			{
				case 0:
					index += 4;
					setSize(Assets.unsignedValue(data[index]), Assets.unsignedValue(data[index + 1]));
					System.arraycopy(data, index + 2, tiles, 0, tiles.length);
					index += 2 + tiles.length;
					break;
				case 1:
					stageOffsets.addElement(new Integer(index));
					index += 6;
					break;
				default:
					index += (Sprite.readType(data, index) == 100) ? 28 : 22;
					break;
			}
		}
		scrollX = 0;
		scrollY = 0;
	}

	private void setSize(int columns, int rows)
	{
		this.columns = columns;
		this.rows = rows;
		mapWidth = columns * cellWidth;
		mapHeight = rows * cellHeight;
		tiles = new byte[columns * rows];
		hidden = new boolean[tiles.length];
		occupied = new boolean[tiles.length];
		marked = new boolean[tiles.length];
		for (int n = 0; n < tiles.length; n++)
		{
			hidden[n] = true;
			marked[n] = true;
		}
	}

	public void loadMapInfo(String name) { stageTexts = Assets.readLines(name); }

	public int getStageCount() { return stageOffsets.size(); }

	/**
	 * stage counts from 1.
	 */
	public UnitList getStage(int stage)
	{
		UnitList list = new UnitList(this);
		list.load(levelData, ((Integer) stageOffsets.elementAt(stage - 1)).intValue());
		list.label = stageTexts[2 * (stage - 1)];
		list.missionText = stageTexts[2 * stage - 1];
		return list;
	}

	/**
	 * The map part of a save: size, view position, then a byte a cell holding its tile, 0x40 when
	 * fogged and 0x80 when built on.
	 */
	public int writeHeader(ByteArrayOutputStream output, int index)
	{
		output.write(columns);
		output.write(rows);
		output.write(scrollX / 256);
		output.write(scrollX % 256);
		output.write(scrollY / 256);
		output.write(scrollY % 256);
		for (int n = 0; n < tiles.length; n++)
		{
			output.write(tiles[n] | (hidden[n] ? 0x40 : 0) | (occupied[n] ? 0x80 : 0));
		}
		return index + 6 + tiles.length;
	}

	public int readHeader(byte[] data, int index)
	{
		setSize(Assets.unsignedValue(data[index]), Assets.unsignedValue(data[index + 1]));
		scrollX = Assets.unsignedValue(data[index + 2]) * 256 + Assets.unsignedValue(data[index + 3]);
		scrollY = Assets.unsignedValue(data[index + 4]) * 256 + Assets.unsignedValue(data[index + 5]);
		index += 6;
		for (int n = 0; n < tiles.length; n++, index++)
		{
			tiles[n] = (byte) (data[index] & 0x3F);
			hidden[n] = (data[index] & 0x40) != 0;
			occupied[n] = (data[index] & 0x80) != 0;
		}
		return index;
	}

	/**
	 * Centres the view on the point, kept on the map; true when the view moved.
	 */
	public boolean scrollTo(int centreX, int centreY)
	{
		int newX = Math.max(0, Math.min(centreX - viewWidth / 2, mapWidth - viewWidth));
		int newY = Math.max(0, Math.min(centreY - viewHeight / 2, mapHeight - viewHeight));
		if (newX == scrollX && newY == scrollY) return false;
		scrollX = newX;
		scrollY = newY;
		invalidate(scrollX, scrollY, viewWidth, viewHeight);
		return true;
	}

	/**
	 * Marks the whole view for redraw: true while a level is being replaced, false once it is loaded.
	 */
	public void setDirty(boolean replacing) { invalidate(scrollX, scrollY, viewWidth, viewHeight); }

	/**
	 * Marks the cells under a rectangle of map pixels, and the pixel round it that a sprite moving
	 * one pixel a step has just left, for redraw.
	 */
	public void invalidate(int x, int y, int width, int height)
	{
		if (marked == null || width <= 0 || height <= 0) return;
		fill(marked, x - 1, y - 1, width + 2, height + 2, true);
	}

	/**
	 * Sets the flag of every cell under a rectangle of map pixels.
	 */
	private void fill(boolean[] cells, int x, int y, int width, int height, boolean value)
	{
		int lastColumn = Math.min(columns - 1, (x + width - 1) / cellWidth);
		int lastRow = Math.min(rows - 1, (y + height - 1) / cellHeight);
		for (int row = Math.max(0, y / cellHeight); row <= lastRow; row++)
		{
			for (int column = Math.max(0, x / cellWidth); column <= lastColumn; column++) cells[row * columns + column] = value;
		}
	}

	/**
	 * Draws the marked cells of the view and clears their marks.
	 */
	public void draw(Graphics g, int screenX, int screenY)
	{
		int lastColumn = Math.min(columns - 1, (scrollX + viewWidth - 1) / cellWidth);
		int lastRow = Math.min(rows - 1, (scrollY + viewHeight - 1) / cellHeight);
		for (int row = scrollY / cellHeight; row <= lastRow; row++)
		{
			for (int column = scrollX / cellWidth; column <= lastColumn; column++)
			{
				int n = row * columns + column;
				if (!marked[n]) continue;
				marked[n] = false;
				int px = screenX + column * cellWidth - scrollX;
				int py = screenY + row * cellHeight - scrollY;
				Assets.setClipRect(g, px, py, cellWidth, cellHeight);
				g.drawImage(Assets.tilesImage, px - tiles[n] * cellWidth, py, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Fills every fogged cell of the view black; drawn after the sprites, so it hides them.
	 */
	public void drawOverlay(Graphics g)
	{
		g.setColor(0);
		int lastColumn = Math.min(columns - 1, (scrollX + viewWidth - 1) / cellWidth);
		int lastRow = Math.min(rows - 1, (scrollY + viewHeight - 1) / cellHeight);
		for (int row = scrollY / cellHeight; row <= lastRow; row++)
		{
			for (int column = scrollX / cellWidth; column <= lastColumn; column++)
			{
				if (hidden[row * columns + column]) g.fillRect(column * cellWidth - scrollX, row * cellHeight - scrollY, cellWidth, cellHeight);
			}
		}
	}

	/**
	 * Uncovers the cells within radius cells of the cell at map pixel x, y and marks them for redraw.
	 */
	public void markRadius(int x, int y, int radius)
	{
		int centreColumn = x / cellWidth;
		int centreRow = y / cellHeight;
		for (int row = centreRow - radius; row <= centreRow + radius; row++)
		{
			for (int column = centreColumn - radius; column <= centreColumn + radius; column++)
			{
				int n = findCell(column, row, false, true);
				if (n == -1) continue;
				hidden[n] = false;
				marked[n] = true;
			}
		}
	}

	/**
	 * Uncovers the whole map.
	 */
	public void revealAll()
	{
		for (int n = 0; n < tiles.length; n++)
		{
			hidden[n] = false;
			marked[n] = true;
		}
	}

	/**
	 * Sets the cells under the sprite built on, or free again.
	 */
	public void setOccupied(Sprite sprite, boolean free) { fill(occupied, sprite.x, sprite.y, sprite.width, sprite.height, !free); }

	public boolean isVisible(Sprite sprite)
	{
		return sprite.x < scrollX + viewWidth && sprite.x + sprite.width > scrollX
				&& sprite.y < scrollY + viewHeight && sprite.y + sprite.height > scrollY;
	}

	/**
	 * The cell index when the cell lies on the map, has walkable terrain (unless walkable is
	 * false) and is not built on (unless built is true); else -1.
	 */
	public int findCell(int column, int row, boolean walkable, boolean built)
	{
		if (column < 0 || row < 0 || column >= columns || row >= rows) return -1;
		int n = row * columns + column;
		if (walkable && tiles[n] > 1) return -1;
		if (!built && occupied[n]) return -1;
		return n;
	}

	/**
	 * Whether the cell under the map pixel is walkable, and with solid also not built on.
	 */
	public boolean isFree(int px, int py, boolean solid)
	{
		return px >= 0 && py >= 0 && findCell(px / cellWidth, py / cellHeight, true, !solid) != -1;
	}

	/**
	 * Whether the sprite may move by dx, dy: never off the map, and when solid (a unit, not a
	 * projectile) only over walkable cells that are not built on, give or take a pixel.
	 */
	public boolean canMove(Sprite sprite, int dx, int dy, boolean solid)
	{
		int x = sprite.x + dx;
		int y = sprite.y + dy;
		if (x < 0 || y < 0 || x + sprite.width > mapWidth || y + sprite.height > mapHeight) return false;
		// A unit counts as at a waypoint within a pixel of it, so a pixel of overlap is allowed.
		return !solid || isOpen(x + 1, y + 1, sprite.width - 2, sprite.height - 2);
	}

	/**
	 * Whether a tower may be placed where the sprite stands: on the map, on walkable cells not
	 * built on, and with no unit covering it.
	 */
	public boolean canPlace(Sprite sprite)
	{
		if (sprite.x < 0 || sprite.y < 0 || sprite.x + sprite.width > mapWidth || sprite.y + sprite.height > mapHeight
				|| !isOpen(sprite.x, sprite.y, sprite.width, sprite.height)) return false;
		return !covers(gameScreen.units, sprite) && !covers(gameScreen.enemyUnits, sprite);
	}

	private boolean isOpen(int x, int y, int width, int height)
	{
		for (int row = y / cellHeight; row <= (y + height - 1) / cellHeight; row++)
		{
			for (int column = x / cellWidth; column <= (x + width - 1) / cellWidth; column++)
			{
				if (findCell(column, row, true, false) == -1) return false;
			}
		}
		return true;
	}

	private static boolean covers(Vector list, Sprite sprite)
	{
		for (int n = list.size() - 1; n >= 0; n--)
		{
			if (((Sprite) list.elementAt(n)).collidesWith(sprite)) return true;
		}
		return false;
	}

	/**
	 * Directions: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left.
	 */
	public int getSpeedX(int direction) { return direction < 0 ? 0 : SPEED_X[direction]; }
	public int getSpeedY(int direction) { return direction < 0 ? 0 : SPEED_Y[direction]; }

	/**
	 * The nearest of the eight directions from the first point toward the second, or current when
	 * they coincide.
	 */
	public int getDirection(int current, int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx == 0 && dy == 0) return current;
		int stepX = (2 * Math.abs(dx) < Math.abs(dy)) ? 0 : (dx > 0 ? 1 : -1);
		int stepY = (2 * Math.abs(dy) < Math.abs(dx)) ? 0 : (dy > 0 ? 1 : -1);
		for (int direction = 0; direction < 8; direction++)
		{
			if (SPEED_X[direction] == stepX && SPEED_Y[direction] == stepY) return direction;
		}
		return current;
	}

	/**
	 * The nearest living sprite of the list whose centre lies within range pixels of from's
	 * centre on both axes, or null.
	 */
	public Sprite findTarget(Sprite from, Vector list, int range)
	{
		Sprite nearest = null;
		int nearestDistance = 0;
		for (int n = list.size() - 1; n >= 0; n--)
		{
			Sprite sprite = (Sprite) list.elementAt(n);
			int dx = Math.abs(from.x + from.width / 2 - (sprite.x + sprite.width / 2));
			int dy = Math.abs(from.y + from.height / 2 - (sprite.y + sprite.height / 2));
			if (!sprite.alive || dx > range || dy > range) continue;
			if (nearest == null || dx + dy < nearestDistance)
			{
				nearest = sprite;
				nearestDistance = dx + dy;
			}
		}
		return nearest;
	}

	public int panelHeight() { return rows * panelCellHeight; }
	public int panelWidth() { return columns * panelCellWidth; }

	/**
	 * The whole map small, a rectangle a cell: black under fog, grey where built on, else the
	 * colour of its terrain.
	 */
	public void drawPanel(Graphics g, int x, int y)
	{
		for (int row = 0; row < rows; row++)
		{
			for (int column = 0; column < columns; column++)
			{
				int n = row * columns + column;
				g.setColor(hidden[n] ? 0 : (occupied[n] ? 0xC0C0C0 : TERRAIN_COLORS[tiles[n] & 3]));
				g.fillRect(x + column * panelCellWidth, y + row * panelCellHeight, panelCellWidth, panelCellHeight);
			}
		}
	}
}
