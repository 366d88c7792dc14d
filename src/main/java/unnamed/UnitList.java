package unnamed;

import java.util.Vector;

/**
 * Holds the units listed in one level section.
 */
public class UnitList {
	private Loader loader;
	private Vector units;
	public String label;
	public String missionText;
	public int money;

	public UnitList(Loader loader) {
		this.loader = loader;
		money = 0;
		units = new Vector();
	}

	/**
	 * The vector is dropped, so the list cannot be used after this.
	 */
	public void clear() {
		units.removeAllElements();
		units = null;
		System.gc();
	}

	public Sprite getUnit(int i) {
		return (Sprite) units.elementAt(i);
	}

	public int getUnitCount() {
		return units.size();
	}

	/**
	 * Reads a 4-byte header and the big-endian money, then unit entries while the next section
	 * has type 2.
	 */
	public int load(byte[] bytes, int index) {
		index += 4; // Skip the 4-byte header
		label = "";
		money = 256 * Assets.unsignedValue(bytes[index]) + Assets.unsignedValue(bytes[index + 1]);
		index += 2;
		while (index < bytes.length - 1 && Loader.readSectionType(bytes, index) == 2) {
			Sprite unit = Sprite.create(Sprite.readType(bytes, index));
			unit.game = loader.gameScreen;
			index = unit.readPosition(bytes, index);
			units.addElement(unit);
		}
		return index;
	}
}
