/*
 * Static store for the game's images and tile sizes, with helpers for reading resources and text
 * files, saving RMS records, random numbers, clipped drawing and small bar meters. init must run
 * first, because resource reads use the class it records and the random helpers use the Random it
 * creates. loadImages then fills the images and derives the tile sizes, and setViewport supplies
 * the bounds that setClipRect clamps to. Text resources are read as bytes, split on CR LF and
 * converted through charMap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calravik.CalraVikMIDlet;

public class Assets
{

	public static Image tilesImage;
	public static Image unitsImage;
	public static Image wallsImage;
	public static Image buildingsImage;
	public static Image crosshairImage;
	public static Image introImage;
	public static Image explosionImage;
	public static Image actionIcons;
	public static Image introTopImage;
	public static Image introRightImage;
	public static Image statusIcons;

	public static Image[] projectileImages;

	/**
	 * Counts load attempts, failed ones included, so it reaches 13 when loadImages ends.
	 */
	public static int loadedCount = 0;

	/**
	 * Set by loadImages; the half sizes use integer division, so a height of 33 gives 16.
	 */
	public static int tileHeight;
	public static int halfTileHeight;
	public static int buildingHeight;
	public static int halfBuildingHeight;

	public static boolean vibrationEnabled = false;
	public static boolean musicEnabled = false;

	private static Random random;
	private static Class resourceOwner;

	public static int viewWidth;
	public static int viewHeight;

	// Byte code to character mapping table
	public static int[][] charMap =
	{
		{ 193, 193 }, { 200, 268 }, { 207, 270 }, { 201, 201 }, { 204, 282 },
		{ 205, 205 }, { 210, 327 }, { 211, 211 }, { 216, 344 }, { 138, 352 },
		{ 141, 356 }, { 218, 218 }, { 217, 366 }, { 221, 221 }, { 142, 381 },

		{ 225, 225 }, { 232, 269 }, { 239, 271 }, { 233, 233 }, { 236, 283 },
		{ 237, 237 }, { 242, 328 }, { 243, 243 }, { 248, 345 }, { 154, 353 },
		{ 157, 357 }, { 250, 250 }, { 249, 367 }, { 253, 253 }, { 158, 382 }
	};

	private Assets() { }

	/**
	 * Searches the first column of charMap in order; a match returns the paired char from the
	 * second column, and any other value is returned unchanged as a char.
	 */
	public static char mapToChar(int value)
	{
		for (int n = 0; n < charMap.length; n++)
		{
			if (charMap[n][0] == value) return (char)charMap[n][1];
		}

		return (char)value;
	}

	/**
	 * Drops the intro images and requests garbage collection; ensureIntroImages loads them again
	 * when they are needed.
	 */
	public static void clearIntroImages()
	{
		introTopImage = null;
		introRightImage = null;
		System.gc();
	}

	/**
	 * Prints a message and returns null when the image cannot be created, so callers receive null
	 * rather than an exception.
	 */
	private static Image loadImage(String filename)
	{
		Image img = null;
		try { img = Image.createImage(filename); }
		catch (Exception e)
		{
			img = null;
			System.out.println("Image '" + filename + "' not found!");
		}
		return img;
	}

	/**
	 * Converts a signed byte to the range 0..255; for example, -1 gives 255.
	 */
	public static int unsignedValue(byte b) { if (b >= 0) return b; return (256 + b); }

	public static boolean resourceExists(String name)
	{
		InputStream in = null;
		boolean exists = false;
		// The stream is opened only to test whether the resource exists and is closed at once; any
		// exception counts as absent.
		try { in = resourceOwner.getResourceAsStream(name); if (in != null) { exists = true; in.close(); in = null; } }
		catch (Exception e) { exists = false; }

		return exists;
	}

	public static void init(Class classOwner)
	{
		resourceOwner = classOwner;
		random = new Random();

		// Check for vibration
		vibrationEnabled = true;
		// Vibration stays on unless the application property equals YES in any letter case; an
		// exception here, such as no instance yet, leaves it on.
		try { String s = CalraVikMIDlet.instance.getAppProperty("Disable-Vibration"); if (s != null && s.toUpperCase().equals("YES")) vibrationEnabled = false; }
		catch (Exception e) { }
	}

	public static void loadImages()
	{
		projectileImages = new Image[2];

		loadedCount = 0;

		introImage = loadImage("/intro.png");
		loadedCount++;

		introRightImage = loadImage("/intro_right.png");
		loadedCount++;

		introTopImage = loadImage("/intro_top.png");
		loadedCount++;

		tilesImage = loadImage("/tiles.png");
		loadedCount++;

		unitsImage = loadImage("/units.png");
		loadedCount++;

		buildingsImage = loadImage("/buildings.png");
		loadedCount++;

		crosshairImage = loadImage("/crosshair.png");
		loadedCount++;

		wallsImage = loadImage("/walls.png");
		loadedCount++;

		explosionImage = loadImage("/bang7.png");
		loadedCount++;

		actionIcons = loadImage("/actIcons.png");
		loadedCount++;

		projectileImages[0] = loadImage("/projectile_1.png");
		loadedCount++;

		projectileImages[1] = loadImage("/projectile_2.png");
		loadedCount++;

		statusIcons = loadImage("/statIco.png");
		loadedCount++;

		// Both sizes are read from the buildings image height, so these lines need buildingsImage
		// to have loaded.
		tileHeight = buildingsImage.getHeight();
		buildingHeight = buildingsImage.getHeight();

		halfTileHeight = tileHeight / 2;
		halfBuildingHeight = buildingHeight / 2;
	}

	public static void ensureIntroImages()
	{
		// Make sure intro images are loaded
		if (introTopImage == null)
		{
			// Only introTopImage is checked because clearIntroImages nulls both images together; a
			// failed load is ignored.
			try
			{
				introTopImage = Image.createImage("/intro_top.png");
				introRightImage = Image.createImage("/intro_right.png");
			}
			catch (Exception e) {}
		}
	}

	public static byte[] readResource(String name)
	{
		InputStream in = null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		try
		{
			in = resourceOwner.getResourceAsStream(name);
			// Bytes are copied one at a time until read returns -1. A missing resource leaves in
			// null, so read throws and the exception is caught. The result is then whatever was
			// read, which is an empty array if nothing was.
			int nextByte = -1;
			while ((nextByte = in.read()) != -1) buf.write(nextByte);
			in.close(); in = null;
		}
		catch (Exception e) { System.out.println("Resource \"" + name + "\" not found!"); }

		byte[] data = buf.toByteArray();

		try { buf.close(); buf = null; } catch (Exception e) { }
		buf = null;
		System.gc();

		return data;
	}

	public static String[] readLines(String name)
	{
		byte[] data = Assets.readResource(name);

		String line = "";
		int lineCount = 0;
		// The first pass counts CR LF pairs to size the array.
		for (int n = 0; n < data.length; n++)
		{
			if (data[n] == 13 && data[n + 1] == 10) { lineCount++; n++; }
		}

		String[] lines = new String[lineCount];

		int lineN = 0;
		// The second pass maps each byte through unsignedValue and mapToChar and stores the line
		// when a CR LF pair ends it; text after the last pair is not stored.
		for (int n = 0; n < data.length - 1; n++)
		{
			if (data[n] == 13 && data[n + 1] == 10) { lines[lineN++] = line; line = ""; n++; }
			else line += mapToChar(Assets.unsignedValue(data[n]));
		}

		data = null;
		return lines;
	}

	public static void writeRecord(String storeName, int id, byte[] data)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			if (store != null)
			{
				// A new record is appended when id is -1 or larger than the current count;
				// otherwise the record with that id is overwritten. With 2 records, id 3 appends
				// and id 2 replaces record 2. The store is created if missing and is closed in
				// finally.
				if (id == -1 || store.getNumRecords() < id)
				{
					// Add new record at end
					store.addRecord(data, 0, data.length);
				}
				else
				{
					// Modify an existing record
					store.setRecord(id, data, 0, data.length);
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		finally { if (store != null) { try { store.closeRecordStore(); } catch (Exception e) { } } }
		store = null;
	}

	public static byte[] readRecord(String storeName, int id)
	{
		RecordStore store = null;
		byte[] data = null;
		// Opens without creating, so a missing store or record gives null.
		try { store = RecordStore.openRecordStore(storeName, false); if (store != null) data = store.getRecord(id); }
		catch (Exception e) { }
		finally { if (store != null) { try { store.closeRecordStore(); } catch (Exception e) { } } }
		store = null;
		return data;
	}

	public static int recordCount(String storeName)
	{
		RecordStore store = null;
		int count = 0;

		// Opening with create set makes an empty store if none exists, which gives a count of 0.
		try { store = RecordStore.openRecordStore(storeName, true); if (store != null) count = store.getNumRecords(); }
		catch (Exception e) { e.printStackTrace(); }
		finally { if (store != null) { try { store.closeRecordStore(); } catch (Exception e) { } } }
		store = null;
		return count;
	}

	public static void stopVibration(int duration) { }
	/**
	 * Uses the Display that the MIDlet's startApp caches, so startApp must have run first.
	 */
	public static void vibrate(int duration) { CalraVikMIDlet.display.vibrate(duration); }

	/**
	 * Prefixes five zeros and keeps the last length characters: 42 with length 5 becomes 0000042
	 * and then 00042. A value with more digits loses its leading ones, so 123456 gives 23456.
	 */
	public static String padNumber(int value, int length) { String s = "00000" + String.valueOf(value); return s.substring(s.length() - length); }

	public static int randomIndex(int limit) { return (Math.abs(random.nextInt()) % limit); }
	/**
	 * The remainder keeps the sign of nextInt, so results range from -(limit-1) to limit-1.
	 */
	public static int randomInt(int limit) { return (random.nextInt() % limit); }

	/**
	 * Clamps both corners to 0..viewWidth and 0..viewHeight before setting the clip. For example,
	 * with viewWidth 176, x -5 and width 20, the right edge is 15 and x becomes 0, so the clip is
	 * 15 wide.
	 */
	public static void setClipRect(Graphics gfx, int x, int y, int width, int height)
	{
		int x2 = (((x + width) < 0) ? 0 : ((x + width) > viewWidth ? viewWidth : (x + width)));
		int y2 = (((y + height) < 0) ? 0 : ((y + height) > viewHeight ? viewHeight : (y + height)));

		x = ((x < 0) ? 0 : (x > viewWidth ? viewWidth : x));
		y = ((y < 0) ? 0 : (y > viewHeight ? viewHeight : y));

		gfx.setClip(x, y, x2 - x, y2 - y);
	}

	public static void setViewport(int width, int height) { viewWidth = width; viewHeight = height; }

	public static void drawBar(Graphics gfx, int x, int y, int width, int color, int maxValue, int actualValue)
	{
		// A black strip 3 pixels tall and width+1 wide; the value line is drawn along its middle
		// row, starting one pixel in.
		gfx.setColor(0x000000); gfx.fillRect(x, y, width + 1, 3);

		int px = 0;
		// With width 22, maxValue 100 and actualValue 50: 50 * 20 / 100 gives 10 pixels. Any
		// positive value shows at least 1 pixel.
		if (actualValue >= maxValue) px = width - 2;
		else px = actualValue * (width - 2) / maxValue;
		// A full or overfull value skips the division, so maxValue 0 with actualValue 0 draws a
		// full bar.
		if (px > (width - 2)) px = (width - 2);
		if (actualValue > 0 && px == 0) px = 1;

		if (px > 0)
		{
			gfx.setColor(color);
			gfx.drawLine(x + 1, y + 1, (x + 1) + px, y + 1);
		}
	}
}
