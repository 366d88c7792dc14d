/*
 * A placed structure on the game map whose size, health, cost, offered actions and behaviour all
 * branch on the integer kind. initByKind sets the per-kind stats. handleInput turns HUD events
 * into cancelling, selling, choosing a held item and placing it. update advances selection
 * flashing, the production timer, enemy spawning and automatic aiming and firing for kind 7, and
 * paint draws the current frame. heldUnit, producing, working, progress and maxProgress are the
 * shared build state: createHeld makes the held item, placement charges money and calls
 * setWorking(true, true), and update finishes the build once progress passes maxProgress.
 * saveState and loadState write and read the same byte layout.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tower extends Sprite
{
	/**
	 * Action ids the HUD offers for this tower. Only kinds 0, 1, 2, 6 and 7 set it, so kinds 4 and
	 * 5 leave it null, and getNextTypes hides it while producing or inactive.
	 */
	private int[] nextTypes;
	/**
	 * Horizontal sprite strip; paint picks one frame by shifting the image left by frame * width
	 * inside a clip of the tower's size.
	 */
	private Image icon;

	/**
	 * Set true only by update after the range check passes; shoot spawns a shot only when this is
	 * true and target is non-null.
	 */
	private boolean hasTarget;

	/**
	 * False while the tower is still being built; update sets it true when production completes.
	 * While false, event 10 refunds and removes the tower.
	 */
	public boolean active;
	/**
	 * Direction 0..7 that shoot turns facing toward, one step per call.
	 */
	private int heading;
	public boolean enemy;

	/**
	 * For kinds 0 to 5, initByKind sets it equal to kind and it is used as the image frame; kind 2
	 * shifts it in setWorking. For kinds 6 and 7 it picks the frame and, for walls, the marker
	 * drawn by drawStatusIcon.
	 */
	public int facing;
	public Sprite target;
	/**
	 * The item being positioned while producing is false, or the item under construction while
	 * producing is true.
	 */
	public Sprite heldUnit;
	public int cost;
	/**
	 * update fires again only when more than 2500 ms have passed since this time.
	 */
	public long lastShotTime;

	/**
	 * Set by takeDamage; update clears it 2000 ms after lastHitTime.
	 */
	private boolean showHealth;
	private long lastHitTime;

	public boolean working;
	/**
	 * progress counts ticks toward maxProgress, which comes from the held item's maxHealth. Both
	 * are saved as two bytes, so they round-trip only within 0..65535.
	 */
	private int progress, maxProgress;
	/**
	 * Minimum milliseconds between progress ticks. With maxProgress 100, completion comes on the
	 * 102nd tick, after roughly ten seconds.
	 */
	private int progressInterval;
	private long lastProgressTime;
	/**
	 * While true, createHeld does nothing and getNextTypes offers only action 10.
	 */
	public boolean producing;

	/**
	 * Builds a tower at 0,0 with no game. Methods that reach game.map or game.hud need game to be
	 * set before they are called.
	 */
	public Tower(int aKind)
	{
		super(0, 0, 0, 0);
		game = null;
		kind = aKind;
		initByKind();
		enemy = false;
		progress = 0;
	}

	public Tower(GameScreen aGame, int aKind, int aX, int aY)
	{
		super(aX, aY, 0, 0);
		game = aGame;
		kind = aKind;
		initByKind();
		enemy = false;
		progress = 0;
	}

	/**
	 * Reads the layout saveState writes, starting at aIndex, and returns the index just past the
	 * last byte consumed. Two-byte values are high byte first, so bytes 1 and 44 give 300. The
	 * working and progress fields appear only when producing is set, and the held-item flag only
	 * when active is also set.
	 */
	public int loadState(byte[] aData, int aIndex)
	{
		kind = Assets.unsignedValue(aData[aIndex++]);
		x = Assets.unsignedValue(aData[aIndex++]) * 256
				+ Assets.unsignedValue(aData[aIndex++]);
		y = Assets.unsignedValue(aData[aIndex++]) * 256
				+ Assets.unsignedValue(aData[aIndex++]);
		selected = (aData[aIndex++] == 1);
		maxHealth = Assets.unsignedValue(aData[aIndex++]) * 256
				+ Assets.unsignedValue(aData[aIndex++]);
		health = Assets.unsignedValue(aData[aIndex++]) * 256
				+ Assets.unsignedValue(aData[aIndex++]);
		enemy = (aData[aIndex++] == 1);
		facing = Assets.unsignedValue(aData[aIndex++]);
		heading = Assets.unsignedValue(aData[aIndex++]);
		active = (aData[aIndex++] == 1);
		producing = (aData[aIndex++] == 1);
		if(producing)
		{
			working = (aData[aIndex++] == 1);
			progress = Assets.unsignedValue(aData[aIndex++]) * 256
					+ Assets.unsignedValue(aData[aIndex++]);
			maxProgress = Assets.unsignedValue(aData[aIndex++]) * 256
					+ Assets.unsignedValue(aData[aIndex++]);
			if(active)
			{
				if(aData[aIndex++] == 1)
				{
					// aIndex is not advanced here, so the held unit's loadState starts at this
					// same byte; Tower.loadState reads it back as kind.
					heldUnit = Sprite.create(aData[aIndex]);
					// The game is attached before loadState so the held unit's loader can reach
					// it. Only towers (kind below 100) rejoin game.towers here.
					heldUnit.game = game;
					aIndex = heldUnit.loadState(aData, aIndex);
					if(heldUnit.kind < 100)
					{
						game.towers.addElement(heldUnit);
					}
				}
			}
		}
		return aIndex;
	}

	/**
	 * Writes the fields in the order loadState reads them, splitting each two-byte value with /
	 * 256 and % 256, so x = 300 writes 1 and 44. ByteArrayOutputStream.write keeps only the low 8
	 * bits. aIndex comes back unchanged unless the held unit's saveState returns another value.
	 */
	public int saveState(ByteArrayOutputStream aStream, int aIndex)
	{
		aStream.write(kind);
		aStream.write(x / 256);
		aStream.write(x % 256);
		aStream.write(y / 256);
		aStream.write(y % 256);
		aStream.write((selected ? 1 : 0));
		aStream.write(maxHealth / 256);
		aStream.write(maxHealth % 256);
		aStream.write(health / 256);
		aStream.write(health % 256);
		aStream.write((enemy ? 1 : 0));
		aStream.write(facing);
		aStream.write(heading);
		aStream.write((active ? 1 : 0));
		aStream.write((producing ? 1 : 0));
		if(producing)
		{
			aStream.write((working ? 1 : 0));
			aStream.write(progress / 256);
			aStream.write(progress % 256);
			aStream.write(maxProgress / 256);
			aStream.write(maxProgress % 256);
			if(active)
			{
				aStream.write((heldUnit != null ? 1 : 0));
				if(heldUnit != null)
				{
					aIndex = heldUnit.saveState(aStream, aIndex);
				}
			}
		}
		return aIndex;
	}

	/**
	 * Returns false when the hit is fatal. A hit equal to the remaining health also kills, so
	 * health 30 and damage 30 sets health to 0 and alive to false. Every kind except 5 then calls
	 * setOccupied(this, true). A surviving hit subtracts the damage and starts the 2000 ms
	 * health-bar display.
	 */
	public boolean takeDamage(int aDamage)
	{
		if(health - aDamage <= 0)
		{
			health = 0;
			alive = false;
			if(kind != 5)
			{
				game.map.setOccupied(this, true);
			}
			return false;
		}
		health -= aDamage;
		showHealth = true;
		lastHitTime = System.currentTimeMillis();
		return true;
	}

	public void handleInput(int aEvent, int px, int py)
	{
		// Event 10 cancels: on an unfinished tower it refunds the full cost, removes the tower and
		// frees the worker that game.findWorker returns.
		if(aEvent == 10)
		{
			if(!active)
			{
				alive = false;
				game.removeObject(this);
				game.money += cost;
				Tower worker = game.findWorker();
				if(worker != null)
				{
					worker.heldUnit = null;
					worker.setWorking(false, false);
				}
			}
			else
				switch(kind)
				{
					case 0: // HQ
					case 2: // factory
						// The refund uses cost for towers (kind below 100) and rank for units, the
						// same amounts placement charged. After the refund, a fresh held item is
						// made for the HUD's current action.
						if(heldUnit != null)
						{
							heldUnit.alive = false;
							game.removeObject(heldUnit);
							if(heldUnit.kind < 100)
							{
								game.money += ((Tower)heldUnit).cost;
							}
							else
							{
								game.money += ((Unit)heldUnit).rank;
							}
							heldUnit = null;
							setWorking(false, false);
							game.hud.setUnit(this);
							createHeld(game.hud.currentAction(), px, py);
						}
						break;
					case 1: // barracks
						// Kind 1 keeps its pending Unit in target rather than heldUnit. Releasing
						// it sets placed and resets harvestStep before the building stops working.
						if(target != null)
						{
							((Unit)target).placed = true;
							((Unit)target).harvestStep = 0;
							target = null;
							setWorking(false, false);
							game.hud.setUnit(this);
						}
						break;
				}
		}
		else if(aEvent == 4)
		{
			// Event 4 removes the tower without any refund.
			alive = false;
			game.removeObject(this);
		}
		else
		{
			// A kind 7 tower given event 5 takes the enemy unit or tower at px,py as its target.
			// hasTarget stays false until update's range check accepts it.
			if(kind == 7
					&& aEvent == 5)
			{
				Sprite object = game.findObjectAt(game.enemyUnits,
						game.enemyTowers, px, py);
				if(object != null)
				{
					object.setSelected(true);
					target = object;
				}
			}
			// Placement happens only while an item is held and nothing is under construction.
			if(heldUnit != null && !producing)
			{
				if(heldUnit.kind < 100)
				{
					// The cursor is snapped down to the half-tile grid, e.g. px = 47 with
					// halfTileHeight 15 gives 45.
					int px2 = (px / Assets.halfTileHeight) * Assets.halfTileHeight;
					int py2 = (py / Assets.halfBuildingHeight) * Assets.halfBuildingHeight;
					heldUnit.x = px2;
					heldUnit.y = py2;
					if(game.map.canPlace(heldUnit))
					{
						// When money is short, message 15 is shown and the item stays held, so a
						// later event can retry.
						if(((Tower)heldUnit).cost > game.money)
						{
							game.showMessage(game.texts[15], false);
							return;
						}
						else
						{
							game.money -= ((Tower)heldUnit).cost;
							// Walls (kind 6) never enter production, so maxProgress is left alone
							// for them.
							if(heldUnit.kind != 6)
							{
								maxProgress = ((Tower)heldUnit).maxHealth;
							}
							((Tower)heldUnit).active = false;
							game.towers.addElement(heldUnit);
							game.map.setOccupied(heldUnit, false);
							game.map.markRadius(heldUnit.x, heldUnit.y, 2
									* (heldUnit.width / Assets.halfTileHeight));
							// A wall becomes active at once and wall shapes are recomputed. A new
							// held item is then made from aEvent at this tower's own x,y.
							if(heldUnit.kind == 6)
							{
								game.updateWallShapes(game.towers);
								((Tower)heldUnit).active = true;
								heldUnit = null;
								createHeld(aEvent, x, y);
							}
							else
							{
								// Any other tower starts production here; progress resets to 0,
								// and update activates the tower when progress passes maxProgress.
								setWorking(true, true);
								game.hud.setUnit(this);
							}
							game.map.invalidate(heldUnit.x, heldUnit.y,
									heldUnit.width, heldUnit.height);
						}
					}
				}
				else
				{
					// createHeld replaces the held unit with a new one for aEvent. If aEvent maps
					// to no case, heldUnit ends up null and nothing is charged.
					createHeld(aEvent, 0, 0);
					if(heldUnit == null)
					{
						return;
					}
					else if(((Unit)heldUnit).rank > game.money)
					{
						game.showMessage(game.texts[15], false);
						return;
					}
					else
					{
						game.money -= ((Unit)heldUnit).rank;
						maxProgress = ((Unit)heldUnit).maxHealth;
						// place the new unit on a free spot around the building
						int[] spot = findFreeSpot();
						// The new unit stands on the free cell next to the building instead of at
						// the cursor.
						heldUnit.x = spot[0];
						heldUnit.y = spot[1];
						setWorking(true, true);
						game.hud.setUnit(this);
					}
				}
			}
		}
	}

	/**
	 * Redraws only when dirty and visible, and clears dirty first. Everything is drawn in screen
	 * space by subtracting the map scroll, and each section sets its own clip rectangle.
	 */
	public void paint(Graphics aGraphics)
	{
		if(dirty && visible)
		{
			dirty = false;
			Assets.setClipRect(aGraphics, x - game.map.scrollX, y
					- game.map.scrollY, width, height);
			// frame selects a column of the sprite strip: with width 30, frame 2 draws the image
			// 60 px to the left.
			int frame = 0;
			int offset = 0;
			Image localImage = icon;
			switch (kind)
			{
				// Kind 7 falls through into the wall case. An active cannon also shifts its image
				// up by 5 * halfTileHeight to reach its own row, while an inactive cannon or wall
				// shows frame 11 of actionIcons.
				case 7: // cannon
					offset = (active ? (5 * Assets.halfTileHeight) : 0);
				case 6: // wall
					if(!active)
					{
						localImage = Assets.actionIcons;
						frame = 11;
					}
					else
					{
						frame = facing;
					}
					break;
				default:
					// Inactive buildings show frame 6; active ones show the frame held in facing.
					frame = (active ? facing : 6);
					break;
			}
			aGraphics.drawImage(localImage, x - game.map.scrollX - frame
					* width, y - game.map.scrollY - offset, Graphics.TOP
					| Graphics.LEFT);
			if(active)
			{
				drawStatusIcon(aGraphics);
			}
			if(producing)
			{
				switch (kind)
				{
					// While kind 1 produces, one quarter-size crop of unitsImage is drawn in its
					// lower-right quarter.
					case 1: // barracks
						Assets.setClipRect(aGraphics, x - game.map.scrollX
								+ Assets.halfTileHeight, y - game.map.scrollY
								+ Assets.halfBuildingHeight,
								Assets.halfTileHeight, Assets.halfBuildingHeight);
						aGraphics.drawImage(Assets.unitsImage, x
								- game.map.scrollX, y - game.map.scrollY - 3
								* Assets.halfBuildingHeight, Graphics.TOP
								| Graphics.LEFT);
						break;

					default:
						break;
				}
			}
			if(selected || !active)
			{
				// The frame around the tower is drawn for own towers whenever selected, and for
				// enemy towers only while flashing. A nonzero even flashCount gives the dark
				// colour, and an odd or zero count gives the bright one; kind 4 uses red tones.
				if(selected && (!enemy || flashCount > 0))
				{
					if((flashCount != 0)
							&& (flashCount % 2 != 1))
					{
						aGraphics.setColor((kind == 4) ? 0x800000
								: 0x006000);
					}
					else
					{
						aGraphics.setColor((kind == 4) ? 0xff8080
								: 0x00ff00);
					}
					aGraphics.drawRect(x - game.map.scrollX, y
							- game.map.scrollY, width - 1, height - 1);
				}
			}
			if(showHealth || selected)
			{
				// The health bar is 3 px tall and sits 4 px above the tower.
				Assets.setClipRect(aGraphics, x - game.map.scrollX, y
						- game.map.scrollY - 4, width, 3);
				Assets.drawBar(aGraphics, x - game.map.scrollX, y
						- game.map.scrollY - 4, width - 1, 0xa0ffa0, maxHealth,
						health);
			}
		}
	}

	/**
	 * Draws small line marks, red for enemies and green otherwise, at fixed pixel offsets from the
	 * tower's screen position. Kind 5 gets none, and walls get a mark chosen by facing 0..9; any
	 * other facing draws nothing.
	 */
	private void drawStatusIcon(Graphics aGraphics)
	{
		if(kind == 5)
		{
			return;
		}
		if(enemy)
		{
			aGraphics.setColor(0xff0000);
		}
		else
		{
			aGraphics.setColor(0x00ff00);
		}
		if(kind == 6)
		{
			switch (facing)
			{
				case 0:
					aGraphics.drawLine(x - game.map.scrollX, y - game.map.scrollY + 4, x
							- game.map.scrollX + width - 1, y - game.map.scrollY + 4);
					break;
				case 2:
					aGraphics.drawLine(x - game.map.scrollX + 7, y - game.map.scrollY + 10, x - game.map.scrollX + 7, y
							- game.map.scrollY + height - 1);
					aGraphics.drawLine(x - game.map.scrollX + 7, y - game.map.scrollY + 10, x - game.map.scrollX + 13, y
							- game.map.scrollY + 4);
					aGraphics.drawLine(x - game.map.scrollX + 8, y - game.map.scrollY + 10, x - game.map.scrollX + 14, y
							- game.map.scrollY + 4);
					break;
				case 4:
					aGraphics.drawLine(x - game.map.scrollX + 11, y - game.map.scrollY + 4, x - game.map.scrollX + width
							- 1, y - game.map.scrollY + 4);
					aGraphics.drawLine(x - game.map.scrollX + 7, y - game.map.scrollY, x - game.map.scrollX + 10, y
							- game.map.scrollY + 3);
					aGraphics.drawLine(x - game.map.scrollX + 8, y - game.map.scrollY, x - game.map.scrollX + 11, y
							- game.map.scrollY + 3);
					break;
				case 3:
					aGraphics.drawLine(x - game.map.scrollX + 7, y - game.map.scrollY + 10, x - game.map.scrollX + 7, y
							- game.map.scrollY + height - 1);
					aGraphics.drawLine(x - game.map.scrollX, y - game.map.scrollY + 4, x - game.map.scrollX + 6, y
							- game.map.scrollY + 10);
					aGraphics.drawLine(x - game.map.scrollX + 1, y - game.map.scrollY + 4, x - game.map.scrollX + 6, y
							- game.map.scrollY + 9);
					break;
				case 5:
					aGraphics.drawLine(x - game.map.scrollX, y - game.map.scrollY + 4, x - game.map.scrollX + 4, y
							- game.map.scrollY + 4);
					aGraphics.drawLine(x - game.map.scrollX + 3, y - game.map.scrollY + 3, x - game.map.scrollX + 6, y
							- game.map.scrollY);
					aGraphics.drawLine(x - game.map.scrollX + 4, y - game.map.scrollY + 3, x - game.map.scrollX + 7, y
							- game.map.scrollY);
					break;
				case 1:
					aGraphics.drawLine(x - game.map.scrollX + 7, y - game.map.scrollY, x - game.map.scrollX + 7, y
							- game.map.scrollY + height - 1);
					break;
				case 9:
					aGraphics.drawLine(x - game.map.scrollX + 7, y - game.map.scrollY, x - game.map.scrollX + 7, y
							- game.map.scrollY + height - 3);
					break;
				case 6:
					aGraphics.drawLine(x - game.map.scrollX + 4, y - game.map.scrollY + 4, x - game.map.scrollX + width
							- 1, y - game.map.scrollY + 4);
					break;
				case 8:
					aGraphics.drawLine(x - game.map.scrollX + 7, y - game.map.scrollY + 2, x - game.map.scrollX + 7, y
							- game.map.scrollY + height - 1);
					break;
				case 7:
					aGraphics.drawLine(x - game.map.scrollX, y - game.map.scrollY + 4, x - game.map.scrollX + width - 5, y
							- game.map.scrollY + 4);
					break;
			}
		}
		else if(kind == 1)
		{
			aGraphics.drawLine(x - game.map.scrollX + 12, y - game.map.scrollY + 1, x - game.map.scrollX + 17, y
					- game.map.scrollY + 1);
			aGraphics.drawLine(x - game.map.scrollX + 14, y - game.map.scrollY + 2, x - game.map.scrollX + 15, y
					- game.map.scrollY + 2);
			aGraphics.drawLine(x - game.map.scrollX + 6, y - game.map.scrollY + 8, x - game.map.scrollX + 11, y
					- game.map.scrollY + 8);
			aGraphics.drawLine(x - game.map.scrollX + 8, y - game.map.scrollY + 9, x - game.map.scrollX + 9, y
					- game.map.scrollY + 9);
		}
		else if(kind == 2)
		{
			aGraphics.drawLine(x - game.map.scrollX + 13, y - game.map.scrollY + 16, x - game.map.scrollX + 16, y
					- game.map.scrollY + 16);
			aGraphics.drawLine(x - game.map.scrollX + 12, y - game.map.scrollY + 17, x - game.map.scrollX + 17, y
					- game.map.scrollY + 17);
			aGraphics.drawLine(x - game.map.scrollX + 13, y - game.map.scrollY + 18, x - game.map.scrollX + 16, y
					- game.map.scrollY + 18);
		}
		else if(kind == 0)
		{
			aGraphics.drawLine(x - game.map.scrollX + 5, y - game.map.scrollY + 5, x - game.map.scrollX + 8, y
					- game.map.scrollY + 5);
			aGraphics.drawLine(x - game.map.scrollX + 5, y - game.map.scrollY + 7, x - game.map.scrollX + 8, y
					- game.map.scrollY + 7);
			aGraphics.drawLine(x - game.map.scrollX + 8, y - game.map.scrollY + 5, x - game.map.scrollX + 8, y
					- game.map.scrollY + 7);
		}
		else if(kind == 7)
		{
			aGraphics.drawLine(x - game.map.scrollX + 6, y - game.map.scrollY + 8, x - game.map.scrollX + 6, y
					- game.map.scrollY + 10);
			aGraphics.drawLine(x - game.map.scrollX + 5, y - game.map.scrollY + 11, x - game.map.scrollX + 5, y
					- game.map.scrollY + 12);
		}
	}

	/**
	 * While producing or inactive, the only action offered is 10, which handleInput treats as
	 * cancel. Kinds 4 and 5 return null.
	 */
	public int[] getNextTypes()
	{
		if((producing) || (!active))
		{
			return (new int[]
			{ 10 });
		}
		else
		{
			return nextTypes;
		}
	}
	
	/**
	 * Counts the forward steps and the backward steps from aFacing to aDirection around 8
	 * directions and returns +1 if forward is shorter, otherwise -1, or 0 if they are equal.
	 * Facing 1 toward 6 is 5 steps forward and 3 back, so it returns -1. A tie at 4 steps, or a
	 * direction outside 0..7 (both loops stop at 8), also gives -1.
	 */
	private int turnDirection(int aFacing, int aDirection)
	{
		int left, i, right;
		left = i = right = 0;

		if(aFacing == aDirection)
		{
			return 0;
		}
		while(((aFacing + i) % 8) != aDirection && (i < 8))
		{
			left++;
			i++;
		}
		i = 0;
		while(((aFacing + 8 + i) % 8) != aDirection && (Math.abs(i) < 8))
		{
			right--;
			i--;
		}
		if(left < Math.abs(right))
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}

	// searches growing rings around the building for a free tile not taken by a factory unit
	private int[] findFreeSpot()
	{
		int[] spot = new int[2];
		// The building's centre is converted to half-tile cell coordinates, and rings l = 1..9 are
		// searched around it.
		int currentX = (x + centerX)/Assets.halfTileHeight;
		int currentY = (y + centerY)/Assets.halfBuildingHeight;
		int nextX = -1, nextY = -1;
		int l = 1;
		while(l < 10)
		{
			// For each offset c, the top, bottom, left and right edges of the ring are tested in
			// that order and the first free cell is taken. Corner cells (c = ±l) are never tested.
			for(int c = -l + 1; c < l; c++)
			{
				if(game.map.isFree((currentX + c) * Assets.halfTileHeight
						+ Assets.halfTileHeight / 2, (currentY - l)
						* Assets.halfBuildingHeight + Assets.halfBuildingHeight
						/ 2, true))
				{
					nextX = currentX + c;
					nextY = currentY - l;
				}
				else if(game.map.isFree((currentX + c) * Assets.halfTileHeight
						+ Assets.halfTileHeight / 2, (currentY + l)
						* Assets.halfBuildingHeight + Assets.halfBuildingHeight
						/ 2, true))
				{
					nextX = currentX + c;
					nextY = currentY + l;
				}
				else if(game.map.isFree((currentX - l) * Assets.halfTileHeight
						+ Assets.halfTileHeight / 2, (currentY + c)
						* Assets.halfBuildingHeight + Assets.halfBuildingHeight
						/ 2, true))
				{
					nextX = currentX - l;
					nextY = currentY + c;
				}
				else if(game.map.isFree((currentX + l) * Assets.halfTileHeight
						+ Assets.halfTileHeight / 2, (currentY + c)
						* Assets.halfBuildingHeight + Assets.halfBuildingHeight
						/ 2, true))
				{
					nextX = currentX + l;
					nextY = currentY + c;
				}
				// A candidate is rejected if any player unit contains the top-left pixel of that
				// cell.
				for (int j = game.units.size() - 1; j >= 0; j--)
				{
					if(((Unit)game.units.elementAt(j)).containsPoint(nextX * Assets.halfTileHeight,  nextY * Assets.halfBuildingHeight))
					{
						nextX = -1;
						nextY = -1;
						break;
					}
				}
				if(nextX != -1 && nextY != -1)
				{
					break;
				}
			}
			if(nextX != -1 && nextY != -1)
			{
				break;
			}
			l++;
		}
		// If no cell is found in rings up to 9, the result is (-halfTileHeight,
		// -halfBuildingHeight).
		spot[0] = nextX * Assets.halfTileHeight;
		spot[1] = nextY * Assets.halfBuildingHeight;
		return spot;
	}

	/**
	 * Resets the selection, direction and production state, then sets the stats for the kind. A
	 * kind with no case keeps its current width, height and maxHealth, and kinds 4 and 5 set no
	 * cost. The centre and full health are derived after the switch.
	 */
	private void initByKind()
	{
		setSelected(false);
		active = true;
		hasTarget = false;
		facing = 0;
		heading = 4;
		producing = false;
		working = false;
		progressInterval = 100;
		switch (kind)
		{
			case 0:
				icon = Assets.buildingsImage;
				facing = kind;
				width = Assets.tileHeight;
				height = Assets.tileHeight;
				maxHealth = 150;
				cost = 1000;
				// These ids are the events createHeld and handleInput act on: 0 to 3 make towers,
				// 6 to 9 make units, 4 removes and 5 picks a cannon target.
				nextTypes = new int[5];
				nextTypes[0] = 0;
				nextTypes[1] = 1;
				nextTypes[2] = 3;
				nextTypes[3] = 2;
				nextTypes[4] = 4;
				break;
			case 1: // barracks / unit building
				icon = Assets.buildingsImage;
				facing = kind;
				width = Assets.tileHeight;
				height = Assets.tileHeight;
				maxHealth = 100;
				cost = 400;
				nextTypes = new int[1];
				nextTypes[0] = 4;
				break;
			case 2: // factory
				icon = Assets.buildingsImage;
				facing = kind;
				width = Assets.tileHeight;
				height = Assets.tileHeight;
				maxHealth = 100;
				cost = 700;
				nextTypes = new int[5];
				nextTypes[0] = 6;
				nextTypes[1] = 7;
				nextTypes[2] = 8;
				nextTypes[3] = 9;
				nextTypes[4] = 4;
				break;
			case 4:
				icon = Assets.buildingsImage;
				facing = kind;
				width = Assets.tileHeight;
				height = Assets.tileHeight;
				maxHealth = 150;
				break;
			case 5:
				icon = Assets.buildingsImage;
				facing = kind;
				width = Assets.tileHeight;
				height = Assets.tileHeight;
				maxHealth = 150;
				break;
			case 6: // wall
				icon = Assets.wallsImage;
				width = Assets.tileHeight / 2;
				height = Assets.tileHeight / 2;
				maxHealth = 50;
				cost = 50;
				nextTypes = new int[1];
				nextTypes[0] = 4;
				break;
			case 7: // cannon
				icon = Assets.unitsImage;
				width = Assets.tileHeight / 2;
				height = Assets.tileHeight / 2;
				maxHealth = 80;
				cost = 250;
				nextTypes = new int[2];
				nextTypes[0] = 5;
				nextTypes[1] = 4;
				break;
		}
		centerX = width / 2;
		centerY = height / 2;
		health = maxHealth;
		showHealth = false;
		lastHitTime = 0;
	}

	/**
	 * Reads a different record layout from loadState: it skips fixed runs of bytes, reads kind as
	 * a signed byte, then position, maxHealth and the enemy flag, and starts at full health. It
	 * returns the index past the enemy flag.
	 */
	public int readPosition(byte[] aData, int aIndex)
	{
		aIndex += 4;
		kind = aData[aIndex++];
		x = Assets.unsignedValue(aData[aIndex++]) * 256
				+ Assets.unsignedValue(aData[aIndex++]);
		y = Assets.unsignedValue(aData[aIndex++]) * 256
				+ Assets.unsignedValue(aData[aIndex++]);
		// Positions in this data are laid out for 30-pixel tiles and rescaled otherwise. For
		// example, x = 75 with tileHeight 20 gives (75 / 15) * 10 = 50.
		if(Assets.tileHeight != 30)
		{
			x = (x / 15) * (Assets.tileHeight / 2);
			// y is rescaled with buildingHeight rather than tileHeight.
			y = (y / 15) * (Assets.buildingHeight / 2);
		}
		aIndex += 4;
		aIndex++;
		maxHealth = Assets.unsignedValue(aData[aIndex++]) * 256
				+ Assets.unsignedValue(aData[aIndex++]);
		health = maxHealth;
		aIndex += 4;
		aIndex++;
		enemy = (aData[aIndex++] == 1);
		return aIndex;
	}

	/**
	 * Only actions 4 (remove) and 10 (cancel) ask for confirmation; every other value, listed or
	 * not, returns false.
	 */
	public static boolean needsConfirmation(int aType)
	{
		boolean value = false;
		switch (aType)
		{
			case 4:
			case 10:
				value = true;
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				value = false;
				break;
		}
		return value;
	}

	/**
	 * Does nothing while producing. Otherwise the previous held item's area is repainted and that
	 * item is dropped before the switch, so an event with no case leaves nothing held. Events 0 to
	 * 3 make towers of kinds 1, 2, 6 and 7 at the cell-snapped cursor. Events 6 to 9 make units of
	 * kinds 104, 101, 102 and 103 at 0,0, which placement later moves with findFreeSpot.
	 */
	public void createHeld(int aEvent, int px, int py)
	{
		int px2, py2;
		
		if(producing)
		{
			return;
		}
		px2 = (px / Assets.halfTileHeight) * Assets.halfTileHeight;
		py2 = (py / Assets.halfBuildingHeight) * Assets.halfBuildingHeight;
		if(heldUnit != null)
		{
			game.map.invalidate(heldUnit.x, heldUnit.y, heldUnit.width, heldUnit.height);
			heldUnit = null;
		}
		switch(aEvent)
		{
			case 0:
				heldUnit = new Tower(game, 1, px2, py2);
				break;
			case 1:
				heldUnit = new Tower(game, 2, px2, py2);
				break;
			case 2:
				heldUnit = new Tower(game, 6, px2, py2);
				break;
			case 3:
				heldUnit = new Tower(game, 7, px2, py2);
				break;
			case 6:
				heldUnit = new Chaser(game, 104, 0, 0, 0);
				break;
			case 7:
				heldUnit = new Chaser(game, 101, 0, 0, 0);
				break;
			case 8:
				heldUnit = new Chaser(game, 102, 0, 0, 0);
				break;
			case 9:
				heldUnit = new Chaser(game, 103, 0, 0, 0);
				break;
		}
	}

	/**
	 * Selecting starts 11 flash steps, which update counts down one per 50 ms or more. Deselecting
	 * leaves flashCount as it is.
	 */
	public void setSelected(boolean aSelectedFlag)
	{
		selected = aSelectedFlag;
		if(aSelectedFlag)
		{
			flashCount = 11;
			selectedTime = System.currentTimeMillis();
		}
	}

	/**
	 * Starting work resets progress. Kind 1 repaints its area. Kind 2 moves facing up one frame on
	 * each call with producing true and down on every other call, so its frame returns to 2 only
	 * when starts and stops pair up.
	 */
	public void setWorking(boolean aProducingFlag, boolean aWorkingFlag)
	{
		producing = aProducingFlag;
		working = aWorkingFlag;
		if(aWorkingFlag)
		{
			progress = 0;
		}
		switch(kind)
		{
			case 1:
				game.map.invalidate(x, y, width, height);
				break;
			case 2:
				if(producing)
				{
					facing++;
				}
				else
				{
					facing--;
				}
				break;
		}
	}

	/**
	 * Turns facing one step toward heading on every call and repaints when it changes. Only with a
	 * target and hasTarget set does it recompute heading from the cells of the muzzle point and
	 * the target centre. It then fires a Mover along the current facing, which may still lag
	 * behind the new heading.
	 */
	public void shoot(int aType)
	{
		int px1 = x + centerX;
		int py1 = y + (height / 3);
		int prevFacing = facing;
		int rotation = turnDirection(facing, heading);
		if(facing != heading)
		{
			facing += rotation;
			if(facing > 7)
			{
				facing = 0;
			}
			else if(facing < 0)
			{
				facing = 7;
			}
		}
		if(prevFacing != facing)
		{
			game.map.invalidate(x, y, width, height);
		}
		if((target != null) && (hasTarget))
		{
			heading = game.map.getDirection(heading, px1
					/ Assets.halfTileHeight, py1
					/ Assets.halfBuildingHeight, (target.x + target.width / 2)
					/ Assets.halfTileHeight, (target.y + target.height / 2)
					/ Assets.halfBuildingHeight);
			int px2 = game.map.getSpeedX(facing);
			int py2 = game.map.getSpeedY(facing);
			// The shot starts just outside the tower. With width 15 and height 15, it is offset by
			// 9 * speedX horizontally and 7 * speedY vertically from the muzzle point.
			int px3 = px1 + (width / 2 + 2) * px2;
			int py3 = py1 + (height / 3 + 2) * py2;
			Mover shot = new Mover(game, this, aType, px3, py3, facing);
			if(!enemy)
			{
				game.bullets.addElement(shot);
			}
			else
			{
				game.missiles.addElement(shot);
			}
		}
	}

	public void update(long aTime)
	{
		// The work runs in a fixed order: selection flashing, production ticks, enemy spawning,
		// cannon targeting, then the health-bar timeout.
		if(flashCount > 0)
		{
			if((aTime - selectedTime) > 50)
			{
				flashCount--;
				if(flashCount == 0)
				{
					if(enemy)
					{
						selected = false;
					}
				}
				selectedTime = aTime;
				dirty = true;
			}
		}
		if((producing) && (working))
		{
			if(aTime - lastProgressTime > progressInterval)
			{
				lastProgressTime = aTime;
				// The comparison uses progress before the increment, so completion comes on the
				// tick where the old value already exceeds maxProgress.
				if(progress++ > maxProgress)
				{
					setWorking(false, false);
					if(heldUnit != null)
					{
						// Finished towers become active and repaint 5 px higher up to cover the
						// bar. Finished units join enemyUnits or units, and player units also mark
						// the map around them.
						if(heldUnit.kind < 100)
						{
							((Tower)heldUnit).active = true;
							game.map.invalidate(heldUnit.x, heldUnit.y - 5, heldUnit.width, heldUnit.height + 5);
							if(heldUnit.selected)
							{
								game.hud.setUnit(heldUnit);
								((Tower)heldUnit).createHeld(game.hud.currentAction(), 0, 0);
							}
						}
						else if(enemy)
						{
							game.enemyUnits.addElement(heldUnit);
						}
						else
						{
							game.units.addElement(heldUnit);
							game.map.markRadius(heldUnit.x, heldUnit.y, 2
									* (heldUnit.width / Assets.halfTileHeight));
						}
						if((!enemy) && (selected))
						{
							game.hud.setUnit(this);
							createHeld(game.hud.currentAction(), 0, 0);
						}
					}
				}
				// The item's health follows progress, so its bar fills while it is built.
				if((producing) && (heldUnit != null))
				{
					heldUnit.health = progress;
				}
			}
		}
		if(enemy)
		{
			if(kind == 2)
			{
				// lastProgressTime is also bumped by production steps, so the 45 s gap is counted
				// from the last progress tick. No spawn happens once there are 10 enemy units.
				if((game.enemyUnits.size() < 10) && ((aTime - lastProgressTime) > 45000))
				{
					// The new Wanderer goes through the normal production timer and joins
					// enemyUnits when it completes, because enemy is set.
					heldUnit = new Wanderer(game, 0, 0, 0);
					int[] spot = findFreeSpot();
					heldUnit.x = spot[0];
					heldUnit.y = spot[1];
					maxProgress = ((Unit)heldUnit).maxHealth;
					setWorking(true, true);
				}
			}
		}
		// A kind 7 tower with no target searches within 5 * width. A found target is only checked
		// for range on the next update, so the first shot waits until then.
		if (active) {
			if (kind == 7) {
				if (target == null) {
					if (!enemy) {
						target = game.map.findTarget(this, game.enemyUnits, 5
								* width);
					} else {
						target = game.map.findTarget(this, game.units, 5
								* width);
					}
				} else if (!target.alive) {
					target = null;
					hasTarget = false;
					return;
				} else {
					// dx is the gap between the edges, not the centres. Centres 100 apart, with
					// centerX 7 and a target 14 wide, give 100 - 7 - 7 = 86, which is beyond 75
					// when width is 15.
					int dx = (Math.abs((x + centerX)
							- (target.x + target.width / 2)) - centerX)
							- target.width / 2;
					int dy = (Math.abs((y + centerY)
							- (target.y + target.height / 2)) - centerY)
							- target.height / 2;
					// The target is dropped when it is out of range on either axis.
					if ((dx > 5 * width) || (dy > 5 * width)) {
						hasTarget = false;
						target.setSelected(false);
						target = null;
						return;
					}
					hasTarget = true;
				}
				// shoot is called on this timer even without hasTarget, so the tower keeps turning
				// toward heading without firing.
				if (aTime - lastShotTime > 2500) {
					lastShotTime = aTime;
					shoot(1);
				}
			}
		}
		if(showHealth)
		{
			// The health bar hides 2000 ms after the last hit, and the repaint extends 5 px above
			// the tower to clear the bar.
			if(aTime - lastHitTime > 2000)
			{
				showHealth = false;
				game.map.invalidate(x, y - 5, width, height);
				dirty = true;
			}
		}
	}
}
