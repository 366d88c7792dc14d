package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object on the map: a rectangle in map pixels with a kind, health and the flags
 * the game loop reads. Kinds below 100 are Towers, 100 is a Wanderer and the rest are Chasers.
 */
public class Sprite
{
	public int x, y, width, height;
	public int centerX, centerY;
	public int kind;
	public GameScreen game;
	public int health, maxHealth;
	public boolean selected, visible, dirty, alive;
	public int flashCount;
	public long selectedTime;

	public Sprite(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		centerX = width / 2;
		centerY = height / 2;
		alive = true;
		visible = true;
		dirty = true;
	}

	public static Sprite create(int kind)
	{
		if (kind < 100) return new Tower(kind);
		if (kind == 100) return new Wanderer();
		return new Chaser(kind);
	}

	/**
	 * The kind byte of the level entry at index, just past its 4-byte section header.
	 */
	public static int readType(byte[] data, int index) { return Assets.unsignedValue(data[index + 4]); }

	public static boolean inRange(int low, int high, int value) { return low <= value && value <= high; }

	public void setSelected(boolean selected) { this.selected = selected; }
	public void paint(Graphics g) { }
	public void tick(long time) { }

	/**
	 * The save, load and level hooks hold nothing here and return the index unchanged.
	 */
	public int saveState(ByteArrayOutputStream output, int index) { return index; }
	public int loadState(byte[] data, int index) { return index; }
	public int readPosition(byte[] data, int index) { return index; }

	public boolean overlaps(int px, int py, int w, int h)
	{
		return x < px + w && px < x + width && y < py + h && py < y + height;
	}

	public boolean collidesWith(Sprite other) { return overlaps(other.x, other.y, other.width, other.height); }

	public boolean containsPoint(int px, int py) { return px >= x && px < x + width && py >= y && py < y + height; }

	/**
	 * True when other lies within margin pixels of this rectangle.
	 */
	public boolean isNear(Sprite other, int margin)
	{
		return other.overlaps(x - margin, y - margin, width + 2 * margin, height + 2 * margin);
	}

	/**
	 * True when the centre lies within 1 pixel of the point on both axes.
	 */
	public boolean isAt(int px, int py)
	{
		return inRange(px - 1, px + 1, x + centerX) && inRange(py - 1, py + 1, y + centerY);
	}
}
