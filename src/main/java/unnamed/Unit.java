/*
 * A controllable map unit that walks toward a target point and shoots projectiles. Moves are
 * queued as route requests, and tick collects the finished route so update can follow its waypoint
 * cells. Each frame, update tries to step in the current facing. If the step is blocked, update
 * either slides along one axis or requests a path. Orders arrive through setAction or setActionAt,
 * and draw renders the unit from a sprite sheet with its selection frame and bars. saveState and
 * loadState use one shared byte layout. Type 100 uses the wanderer route queue and the missile
 * list, and only type 104 stores a load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {
	//Target
	public Sprite attackTarget;
	/**
	 * The shooter of the last projectile that hit this unit, recorded by onHit.
	 */
	public Sprite target;
	//Destination, moved to the nearest free spot
	public int targetX;
	/**
	 * Pixel center of the free cell chosen by findNearestFreeCell. The walk and path requests aim
	 * here.
	 */
	public int targetY;
	
	//Pathfinding
	public boolean pathRequested;
	/**
	 * Holds Cell objects. tick replaces it with the route's cell list when a route succeeds.
	 */
	public Vector waypoints;
	public boolean pathing;
	public int waypointIndex; //Index of the next cell to go to
	public int pathX;
	/**
	 * Pixel center of the waypoint currently headed for, or the final target once the last
	 * waypoint has been passed.
	 */
	public int pathY;
	
	public int direction;
	/**
	 * Ids 50 to 54. 52 attacks the given sprite, 53 starts harvesting, and 54 removes the unit.
	 */
	private int action; //The id of the action
	public Tower homeBuilding;
	public int rank;
	public boolean walking;
	public boolean waiting;
	public boolean hit;
	public long hitTime;
	public long lastStepTime;
	public int attackRange;
	public long lastShotTime;
	public boolean busy = false;
	public int stepInterval;
	
	/**
	 * When false, a type 104 unit is not drawn.
	 */
	public boolean placed;
	public int load;
	public int harvestStep;
	public boolean pursuing;
	
	public Unit(GameScreen gameScreen, int type, int direction, int x, int y) {
		super(x, y, Assets.tileHeight / 2, Assets.buildingHeight / 2);
		placed = true;
		this.game = gameScreen;
		super.kind = type;
		this.direction = direction;
		action = 51;
		// game is already assigned at this point, so deselecting also repaints the unit's area on
		// the map.
		setSelected(false);
		walking = false;
		pathRequested = false;
		waypoints = new Vector();
		attackTarget = null;
		target = null;
		waiting = false;
		pathing = false;
		hit = false;
		hitTime = 0;
		pursuing = false;
	}
	
	/**
	 * Drops the pending-request flag and the waypoints but leaves pathing as it was. A
	 * waypointIndex of -1 stops update from following waypoints.
	 */
	public void reset() {
		if (pathRequested) {
			pathRequested = false;
		}
		waypointIndex = -1;
		waypoints.removeAllElements();
	}
	
	/**
	 * Reads fields in exactly the order saveState writes them and returns the index just past the
	 * last byte used. Each 16-bit value is high byte * 256 + low byte; for example, bytes 1 and 44
	 * give 300.
	 */
	public int loadState(byte[] loadData, int index) {
		super.kind = Assets.unsignedValue(loadData[index++]);
		x = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		y = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		targetX = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		targetY = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		super.selected = (loadData[index++] == 1);
		super.maxHealth = 256 * Assets.unsignedValue(loadData[index++]) + Assets.unsignedValue(loadData[index++]);
		super.health = 256 * Assets.unsignedValue(loadData[index++]) + Assets.unsignedValue(loadData[index++]);
		// Read as a signed byte, so a saved direction of -1, which was written as 255, comes back
		// as -1.
		direction = loadData[index++];
		action = loadData[index++];
		walking = (loadData[index++] == 1);
		super.visible = (loadData[index++] == 1);
		pathing = (loadData[index++] == 1);
		int waypointAmount = Assets.unsignedValue(loadData[index++]);
		waypointIndex = Assets.unsignedValue(loadData[index++]);
		// 255 is the saved marker for "no waypoint".
		waypointIndex = (waypointIndex == 255 ? - 1 : waypointIndex);
		pathX = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		pathY = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		for (int i = 0; i < waypointAmount; i++) {
			Cell cell = new Cell();
			cell.column = (byte) Assets.unsignedValue(loadData[index++]);
			cell.row = (byte) Assets.unsignedValue(loadData[index++]);
			waypoints.addElement(cell);
		}
		// Only type 104 carries load and harvestStep, so save and load must test the same type.
		if (super.kind == 104) {
			load = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
			harvestStep = Assets.unsignedValue(loadData[index++]);
		}
		// The target is stored only by position and is looked up again in the list that matches
		// this unit's type. Type 104 looks in pickups, type 100 in units and towers, and every
		// other type in the enemy lists.
		boolean hasAttackTarget = (loadData[index++] == 1);
		if (hasAttackTarget) {
			int targetX = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
			int targetY = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
			if (super.kind == 104) {
				attackTarget = game.findObjectAt(game.pickups, null, targetX, targetY);
			}
			else if (super.kind == 100) {
				attackTarget = game.findObjectAt(game.units, game.towers, targetX, targetY);
			}
			else {
				attackTarget = game.findObjectAt(game.enemyUnits, game.enemyTowers, targetX, targetY);
			}
		}
		boolean hasHomeBuilding = (loadData[index++] == 1);
		if (hasHomeBuilding) {
			int tpx = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
			int tpy = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
			homeBuilding = (Tower) game.findObjectAt(game.towers, null, tpx, tpy);
		}
		return index;
	}
	
	/**
	 * Writes big-endian 16-bit fields, so coordinates, health and load must stay within 0..65535.
	 * Returns index unchanged.
	 */
	public int saveState(ByteArrayOutputStream output, int index) {
		// ByteArrayOutputStream.write keeps only the low 8 bits of each value.
		output.write(super.kind);
		output.write(x / 256);
		output.write(x % 256);
		output.write(y / 256);
		output.write(y % 256);
		output.write(targetX / 256);
		output.write(targetX % 256);
		output.write(targetY / 256);
		output.write(targetY % 256);
		output.write(super.selected ? 1 : 0);
		output.write(super.maxHealth / 256);
		output.write(super.maxHealth % 256);
		output.write(super.health / 256);
		output.write(super.health % 256);
		output.write(direction);
		output.write(action);
		output.write(walking ? 1 : 0);
		output.write(super.visible ? 1 : 0);
		output.write(pathing ? 1 : 0);
		// The waypoint count and the waypoint index each take one byte.
		output.write(waypoints.size());
		output.write(waypointIndex == -1 ? 255 : waypointIndex);
		output.write(pathX / 256);
		output.write(pathX % 256);
		output.write(pathY / 256);
		output.write(pathY % 256);
		for (int i = 0; i < waypoints.size(); i++) {
			Cell cell = (Cell) waypoints.elementAt(i);
			output.write(cell.column);
			output.write(cell.row);
		}
		if (super.kind == 104) {
			output.write(load / 256);
			output.write(load % 256);
			output.write(harvestStep);
		}
		output.write(attackTarget != null ? 1 : 0);
		if (attackTarget != null) {
			output.write(attackTarget.x / 256);
			output.write(attackTarget.x % 256);
			output.write(attackTarget.y / 256);
			output.write(attackTarget.y % 256);
		}
		output.write(homeBuilding != null ? 1 : 0);
		if (homeBuilding != null) {
			output.write(homeBuilding.x / 256);
			output.write(homeBuilding.x % 256);
			output.write(homeBuilding.y / 256);
			output.write(homeBuilding.y % 256);
		}
		return index;
	}

	public void draw(Graphics graphics) {
		// A unit is drawn only while dirty is set, and drawing clears it. tick and other code set
		// it again when the unit needs repainting.
		if (!dirty || !super.visible || (super.kind ==  104 && !placed)) {
			return;
		}
		dirty = false;
		// The clip to the unit's own rectangle lets only one frame of the sheet show.
		Assets.setClipRect(graphics, x - game.map.scrollX, y - game.map.scrollY, width, height);
		// The sprite sheet row comes from type - 100 and the column from direction; direction -1
		// uses column 0.
		graphics.drawImage(Assets.unitsImage, x - game.map.scrollX - (direction == -1 ? 0 : direction) * width, y - game.map.scrollY - (super.kind - 100) * height, Graphics.TOP | Graphics.LEFT);
		//Selection
		if (super.selected && (super.kind != 100 || super.flashCount > 0)) {
			//Blinking
			if (super.flashCount != 0 && super.flashCount % 2 != 1) {
				// A selected type 100 unit shows its frame only while blinking; other types always
				// show it. An even, nonzero flashCount gives the dark colour and an odd count
				// gives the bright one, so 11 is bright and 10 is dark.
				graphics.setColor(super.kind == 100 ? 0x800000 : 0x006000);
			} 
			else {
				graphics.setColor(super.kind == 100 ? 0xFF8080 : 0x00FF00);
			}
			graphics.drawRect(x - game.map.scrollX, y - game.map.scrollY, width - 1, height - 1);
		}
		//Health
		if (hit || super.selected) {
			// Type 104 gets a taller clip to fit the load bar 8 pixels above the health bar.
			Assets.setClipRect(graphics, x - game.map.scrollX, y - game.map.scrollY - (super.kind == 104 ? 8 : 4), width, super.kind == 104 ? 7 : 3);
			// The health bar sits 4 pixels above the unit and appears while it is recently hit or
			// selected.
			Assets.drawBar(graphics, x - game.map.scrollX, y - game.map.scrollY - 4, width - 1, 0xA0FFA0, super.maxHealth, super.health);
			if (super.selected && super.kind == 104) {
				// The load bar is scaled to a maximum of 50.
				Assets.drawBar(graphics, x - game.map.scrollX, y - game.map.scrollY - 8, width, 0xA0A0FF, 50, load);
			}
		}
	}
	
	//Increasingly larger area search for free spot
	private boolean findNearestFreeCell(int targetX, int targetY) {
		// If the point is free, it is used unchanged. Otherwise the search checks square rings of
		// radius 1 to 9 around the point's cell. For each i, it tests the top, bottom, left and
		// right edge cells in that order, skipping the ring corners. The first free cell found
		// wins. For r = 1, only the four direct neighbours are tested.
		if (game.map.isFree(targetX, targetY, true)) {
			this.targetX = targetX;
			this.targetY = targetY;
			return true;
		}
		int startC = targetX / Assets.halfTileHeight;
		int startR = targetY / Assets.halfBuildingHeight;
		int nC = -1;
		int nR = -1;
		for (int r = 1; r < 10; r++) {
			for (int i = -r + 1; i < r; i++) {
				if (game.map.isFree((startC + i) * Assets.halfTileHeight + Assets.halfTileHeight / 2, (startR - r) * Assets.halfBuildingHeight + Assets.halfBuildingHeight / 2, true)) {
					nC = startC + i;
					nR = startR - r;
				}
				else if (game.map.isFree((startC + i) * Assets.halfTileHeight + Assets.halfTileHeight / 2, (startR + r) * Assets.halfBuildingHeight + Assets.halfBuildingHeight / 2, true)) {
					nC = startC + i;
					nR = startR + r;
				}
				else if (game.map.isFree((startC - r )* Assets.halfTileHeight + Assets.halfTileHeight / 2, (startR + i) * Assets.halfBuildingHeight + Assets.halfBuildingHeight / 2, true)) {
					nC = startC - r;
					nR = startR + i;
				}
				else if (game.map.isFree((startC + r )* Assets.halfTileHeight + Assets.halfTileHeight / 2, (startR + i) * Assets.halfBuildingHeight + Assets.halfBuildingHeight / 2, true)) {
					nC = startC + r;
					nR = startR + i;
				}
				if (nC != -1 && nR != -1) {
					break;
				}
			}
			if (nC != -1 && nR != -1) {
				break;
			}
		}
		if (nC != -1 && nR != -1) {
			// The chosen target is the pixel center of the found cell.
			this.targetX = nC * Assets.halfTileHeight + Assets.halfTileHeight / 2;
			this.targetY = nR * Assets.halfBuildingHeight + Assets.halfBuildingHeight / 2;
			return true;
		}
		// targetX and targetY keep their old values when no free cell is found.
		return false;
	}

	/**
	 * Queues a path request rather than computing the path here; tick later collects the result
	 * with takeRoute. Setting pathing stops update from requesting again while the route is
	 * pending.
	 */
	private void buildPath(int startC, int startR, int endC, int endR) {
		Cell end = new Cell(null, null, 0, endC, endR);
		Cell start = new Cell(null, end, 0, startC, startR);
		reset();
		pathing = true;
		pathRequested = true;
		Route route = new Route(this, start, end);
		if (super.kind == 100) {
			game.wandererRoutes.addRoute(route);
		}
		else {
			game.unitRoutes.addRoute(route);
		}
	}
	
	public int getAction() {
		return action;
	}

	/**
	 * Reads a unit entry from level data, skipping the bytes it does not use. Positions are stored
	 * for a tile height of 30, that is 15 pixels per half cell, and are rescaled otherwise: x = 45
	 * with tileHeight 20 becomes (45 / 15) * 10 = 30. Health starts at maximum, and type 100
	 * entries carry 6 extra bytes.
	 */
	public int readPosition(byte[] loadData, int index) {
		index += 4;
		super.kind = loadData[index++];
		x = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		y = Assets.unsignedValue(loadData[index++]) * 256 + Assets.unsignedValue(loadData[index++]);
		if (Assets.tileHeight != 30) {
			x = (x / 15) * (Assets.tileHeight / 2);
			y = (y / 15) * (Assets.buildingHeight / 2);
		}		
		index += 4;
		index++;
		super.maxHealth = 256 * Assets.unsignedValue(loadData[index++]) + Assets.unsignedValue(loadData[index++]);
		super.health = super.maxHealth;
		index += 4;
		index++;
		direction = Assets.unsignedValue(loadData[index++]);
		if (super.kind == 100) {
			index += 4;
			index++;
			index++;
		}
		return index;
	}
	
	/**
	 * Moves one step in the current facing. When pathing and blocked, it tries the horizontal part
	 * of the step, then the vertical part, and turns to face that axis (2 right, 6 left, 4 down, 0
	 * up). The comparisons against x + speedX and y + speedY hold only when that speed is nonzero.
	 */
	public void update() {
		int speedX = game.map.getSpeedX(direction);
		int speedY = game.map.getSpeedY(direction);
		
		boolean moved = false;
		
		//Try full movement
		if (game.map.canMove(this, speedX, speedY, true)) {
			x += speedX;
			y += speedY;
			moved = true;
			//Update angle during movement if a waypoint is being followed
			if (waypointIndex != -1) {
				//Direction to center of waypoint
				int dir = game.map.getDirection(direction, x + centerX, y + super.centerY, pathX, pathY);
				int dSpeedX = game.map.getSpeedX(dir);
				int dSpeedY = game.map.getSpeedY(dir);
				// The unit turns toward the waypoint only if a step in the new facing is possible.
				if (game.map.canMove(this, dSpeedX, dSpeedY, true)) {
					direction = dir;
				}
			}
		}
		else if (pathing && x != x + speedX && game.map.canMove(this, speedX, 0, true)) {
			x += speedX;
			moved = true;
			if (speedX > 0) {
				direction = 2;
			}
			else if (speedX < 0) {
				direction = 6;
			}
		}
		else if (pathing && y != y + speedY && game.map.canMove(this, 0, speedY, true)) {
			y += speedY;
			moved = true;
			if (speedY > 0) {
				direction = 4;
			}
			else if (speedY < 0) {
				direction = 0;
			}
		} 	
		else {  //Movement is blocked
			// The first blockage while not pathing requests a path from the unit's center cell to
			// the target cell. A blockage during a path stops the walk.
			if (!pathing) {
				int endC = targetX / Assets.halfTileHeight;
				int endR = targetY / Assets.halfBuildingHeight;
				buildPath((x + centerX) / Assets.halfTileHeight, (y + super.centerY) / Assets.halfBuildingHeight, endC, endR);
			}
			else { //Stop walking
				walking = false;	
			}
			return;
		}	

		if (moved) {	
			super.visible = game.map.isVisible(this);
			if (super.selected) {
				// A selected unit repaints 9 extra pixels above it to cover the health and load
				// bars.
				game.map.invalidate(x - 1, y - 9, width + 2, height + 9); //Add space for health bars
			}
			else {
				game.map.invalidate(x, y - 1, width, height + 1); //Add dirty cell to fix border
			}
		}

		//Center on cell when not moving to a waypoint
		if (!pathing && waypointIndex == -1) {
			direction = game.map.getDirection(direction, x + centerX, y + super.centerY, targetX, targetY);
		}

		//Waypoint is reached
		if (waypointIndex != -1 && waypoints.size() > waypointIndex) {
			// The waypoint counts as reached once the unit's center is within 1 pixel of it on
			// both axes.
			if (Sprite.inRange(pathX - 1, pathX + 1, x + centerX) && Sprite.inRange(pathY - 1, pathY + 1, y + super.centerY)) {
				advanceWaypoint();
			}		
		}
		else if (walking) { 
			//Head for the target
			int dir = game.map.getDirection(direction, x + centerX, y + super.centerY, targetX, targetY);
			int dSpeedX = game.map.getSpeedX(dir);
			int dSpeedY = game.map.getSpeedY(dir);

			if (game.map.canMove(this, dSpeedX, dSpeedY, true)) {
				direction = dir;
			}

			if (isAt(targetX, targetY)) {
				walking = false;
			}	
		}
	}

	/**
	 * Only action 54 (destroy) asks for confirmation.
	 */
	public static boolean needsConfirmation(int action) {
		boolean combat;
		switch (action) {
			case 50:
			case 51:
			case 52:	
			case 53:
				combat = false;
				break;
			case 54:
				combat = true;
				break;
			default:
				combat = false;
				break;
		}
		return combat;
	}
	
	/**
	 * Sets a target one step along the larger axis of separation. With the center at (100, 50) and
	 * the target at (40, 45), dX is 60 and dY is 5, so targetX becomes x - 60 and targetY stays y.
	 * No path is requested here; update requests one if the walk is blocked.
	 */
	public void beginPursuit() {
		if (!walking && attackTarget != null) {
			int dX = (x + centerX) - attackTarget.x;
			int dY = (y + super.centerY) - attackTarget.y;
			walking = true;	
			pursuing = true;	
			if (Math.abs(dX) > Math.abs(dY)) {
				targetX = x - dX;
				targetY = y;
			}
			else {
				targetX = x;
				targetY = y - dY;
			}
		}	
	}	

	public void setAction(int action, Sprite targetInformation) {	
		// Action 54 removes the unit at once and leaves the rest of its state untouched.
		if (action == 54) {
			alive = false;
			game.removeObject(this);
			return;
		}
		this.action = action;
		if (attackTarget != null) {
			attackTarget.selected = false;
			attackTarget = null;
		}
		pursuing = false;
		waiting = false;
		reset();
		// targetInformation must be non-null for every action except 54, because its center is
		// always used as the destination.
		moveToPoint(targetInformation.x + targetInformation.width / 2, targetInformation.y + targetInformation.height / 2);
		if (action == 52) {
			attackTarget = targetInformation;
			targetInformation.setSelected(true);
		}
		if (action == 53) {
			attackTarget = targetInformation;
			harvestStep = 1;
		}
	}
	
	/**
	 * Passing -1 for px or py changes the action without moving.
	 */
	public void setActionAt(int action, int px, int py) {
		// Passing -1 for px or py leaves the unit where it is. Harvesting ordered this way has no
		// attack target.
		if (action == 54) {
			alive = false;
			game.removeObject(this);
			return;
		}
		this.action = action;
		if (attackTarget != null) {
			attackTarget.setSelected(false);
			attackTarget = null;
		}
		waiting = false;
		pursuing = false;
		reset();
		if (px != -1 && py != -1) {
			moveToPoint(px, py);
		}
		if (action == 53) {
			attackTarget = null;
			harvestStep = 1;
		}	
	}
	
	/**
	 * Selecting starts 11 blinks, which tick counts down every 50 ms. Deselecting repaints the
	 * area, including 5 pixels above it, once a game is attached.
	 */
	public void setSelected(boolean selected) {
		super.selected = selected;	
		if (super.selected) {
			// The count of 11 is ticked down once every 50 ms or more in tick.
			super.flashCount = 11;
			super.selectedTime = System.currentTimeMillis();
		}
		else if (game != null) {
			game.map.invalidate(x, y - 5, width, height + 5); //Remove selection
		}
	}
	
	public void moveToPoint(int gx, int gy) {
		// pathing is cleared first, so a failed cell search leaves the unit with no path in
		// progress.
		pathing = false;
		if (findNearestFreeCell(gx, gy)) {
			int dir = game.map.getDirection(direction, x + centerX, y + super.centerY, targetX, targetY);
			// When getDirection returns -1, no repaint or path request happens.
			if (dir != -1) {
				direction = dir;
				game.map.invalidate(x, y - 5, width, height + 5);
				int startC = (x + centerX) / Assets.halfTileHeight;
				int startR = (y + super.centerY) / Assets.halfBuildingHeight;
				int endC = targetX / Assets.halfTileHeight;
				int endR = targetY / Assets.halfBuildingHeight;
				buildPath(startC, startR, endC, endR);
			}
		}
	}
	
	/**
	 * Returns false when no path is being followed. Otherwise it aims at the pixel center of the
	 * current cell and steps the index. When the index reaches the end, the waypoints are cleared
	 * and the final target is used in place of the last cell. For example, with 3 cells and index
	 * 2, the index becomes 3, so pathX and pathY become targetX and targetY.
	 */
	public boolean advanceWaypoint() {
		if (waypointIndex == -1) {
			return false;
		}	
		//Next target to go to
		Cell waypoint = (Cell) waypoints.elementAt(waypointIndex);
		pathX = waypoint.column * Assets.halfTileHeight + Assets.halfTileHeight / 2;
		pathY = waypoint.row * Assets.halfBuildingHeight + Assets.halfBuildingHeight / 2;
		waypointIndex++;
		//Set waypointIndex to -1 at end of waypoints, so the final target is used instead
		if (waypointIndex == waypoints.size()) {
			reset();
			pathX = targetX;
			pathY = targetY;
		}
		direction = game.map.getDirection(direction, x + centerX, y + super.centerY, pathX, pathY);
		return true;
	}
	
	/**
	 * Types 100 and 101 fire projectile type 0, types 102 and 103 fire type 1, and any other type
	 * fires -1. Type 100 shots go to the missile list and all others to the bullet list.
	 */
	public void fireProjectile() {
		//Get the start of the projectile for different facings
		Mover bullet = null;
		int startX = 0;
		int startY = 0;
		int type = -1;
		switch (super.kind) {
			case 100:
			case 101:
				type = 0;
				break;
			case 102:
			case 103:
				type = 1;
				break;
		}
		// Shots start at the edge or corner faced. 0 is up, 2 is right, 4 is down and 6 is left,
		// as set in update; -1 (no facing yet) shoots as up, the way paint draws it.
		switch (direction) {
			case -1:
			case 0:
				startX = x + centerX;
				startY = y;
				break;
			case 1:
				startX = x + width;
				startY = y;
				break;
			case 2:
				startX = x + width;
				startY = y + super.centerY;
				break;
			case 3:
				startX = x + width;
				startY = y + height;
				break;
			case 4:
				startX = x + centerX;
				startY = y + height;
				break;
			case 5:
				startX = x;
				startY = y + height;
				break;
			case 6:
				startX = x;
				startY = y + super.centerY;
				break;
			case 7:
				startX = x;
				startY = y;
				break;
		}
		bullet = new Mover(game, this, type, startX, startY, direction);
		if (super.kind == 100) {
			game.missiles.addElement(bullet);
		}
		else {
			game.bullets.addElement(bullet);
		}
	}
	
	/**
	 * Records the shooter and, when that shooter is type 100 or an enemy tower, marks a radius of
	 * 1 around it on the map. Returns false when the damage kills the unit, with health clamped to
	 * 0. For example, 30 health minus 45 damage leaves 0 and the unit dead.
	 */
	public boolean onHit(Mover mover) {
		target = mover.shooter;
		if (target.kind == 100 || (target.kind < 100 && ((Tower) target).enemy)) {
			game.map.markRadius(target.x, target.y, 1);
		}
		super.health -= mover.damage;
		if (super.health <= 0) {
			super.health = 0;
			alive = false;
			return false;
		}
		hit = true;
		hitTime = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * A status of 0 with cells adopts the route and aims at its first waypoint. Any other status
	 * stops walking. A status of 0 with no cells leaves walking unchanged.
	 */
	public void tick(long tick) {
		if (pathRequested) {
			Route path;
			if (super.kind == 100) {
				path = game.wandererRoutes.takeRoute(this);
			}
			else {
				path = game.unitRoutes.takeRoute(this);
			}
			if (path != null) {
				pathRequested = false;
				waypointIndex = -1;
				if (path.status == 0) {
					if (path.cells.size() > 0) {
						waypoints = path.cells;
						walking = true;
						waypointIndex = 0;
						advanceWaypoint();
					}
				}
				else {
					walking = false;
				}	
			}
		}
		if (super.flashCount > 0 && (tick - super.selectedTime) > 50) {
			super.flashCount--;
			// A type 100 unit deselects itself when its blinking ends.
			if (super.flashCount == 0 && super.kind == 100) {
				super.selected = false;
			}
			super.selectedTime = tick;
			dirty = true;
		}
		if (hit) {
			// The health bar shown after a hit is cleared once 1200 ms have passed.
			if ((tick - hitTime) > 1200) {
				hit = false;
				game.map.invalidate(x, y - 5, width, height);
				dirty = true;
			}
		}
	}
}
