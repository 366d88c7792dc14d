/*
 * Drives a unit once per step: tick waits until stepInterval ms have passed since the last step
 * and skips the step while a path request is pending. For every type but 104, updateTarget adopts
 * any target handed in, keeps the waiting and walking flags in line with the distance to the
 * target, and fires on a 2000 ms cooldown. A walking unit then advances. Action 51 searches for a
 * new target, and action 53 runs harvest, a four-step loop: walk to a Tower, drain it into load,
 * walk to the nearest kind-1 Tower, and pay the load into game.money one unit per step.
 */
package unnamed;

/**
 * Unit driven by a work step in harvestStep; type 104 carries load between targets and a home
 * Tower, the other types chase and fire.
 */
public class Chaser extends Unit
{
    /**
     * Filled by initByType for each type: the fighting types get four codes, and type 104 gets
     * three that include 53, the action tick routes to harvest.
     */
    public int[] moveStates;
    
    /**
     * No game is attached and the direction is -1, but initByType still sets the type's stats.
     */
    public Chaser(final int type) {
        super(null, type, -1, 0, 0);
        this.initByType();
    }
    
    public Chaser(final GameScreen game, final int type, final int direction, final int posX, final int posY) {
        super(game, type, direction, posX, posY);
        this.initByType();
    }

    private void updateTargetState() {
        if (this.attackTarget == null) {
            return;
        }
        // Gaps are measured edge to edge, not centre to centre. For example, a centre at 100,
        // centerX 8, a target centre at 140 and target width 16 give 40 - 8 - 8 = 24, and
        // overlapping boxes give a negative gap.
        int abs = Math.abs(this.x + this.centerX - (this.attackTarget.x + this.attackTarget.width / 2)) - this.centerX - this.attackTarget.width / 2;
        int abs2 = Math.abs(this.y + this.centerY - (this.attackTarget.y + this.attackTarget.height / 2)) - this.centerY - this.attackTarget.height / 2;
        // attackRange is the engage distance and must hold on both axes; half of it is where an
        // escorting walk stops.
        if (abs < this.attackRange && abs2 < this.attackRange) {
            this.waiting = true;
        }
        // A gap exactly equal to attackRange neither sets waiting nor starts a new route. The
        // route aims at the target's top-left corner, not its centre.
        if (this.walking && !this.pursuing) {
            if (abs < this.attackRange / 2 && abs2 < this.attackRange / 2) {
                this.walking = false;
                this.reset();
            }
        }
        else if (!this.pathRequested && (abs > this.attackRange || abs2 > this.attackRange)) {
            this.waiting = false;
            this.moveToPoint(this.attackTarget.x, this.attackTarget.y);
        }
    }

    /**
     * Enemy towers are preferred and enemy units are searched only when none lies within attackRange.
     */
    private void acquireTarget(long now) {
        // Runs only while no target is held, so a target already held is never swapped for a
        // closer one here.
        if (this.attackTarget == null) {
            this.attackTarget = this.game.map.findTarget(this, this.game.enemyTowers, this.attackRange);
            if (this.attackTarget == null) {
                this.attackTarget = this.game.map.findTarget(this, this.game.enemyUnits, this.attackRange);
            }
            if (this.attackTarget != null) {
                this.attackTarget.setSelected(true);
            }
        }
    }

    // harvestStep holds the current work step
    private void harvest(long now) {
        // Step 0 does nothing here; the loop starts when something sets harvestStep to 1 and sets
        // a target.
        switch (this.harvestStep) {
            case 1: {
                // A lost target ends the loop at step 0, even if load is partly filled.
                if (this.attackTarget == null || !this.attackTarget.alive) {
                    this.harvestStep = 0;
                    this.reset();
                    break;
                }
                if (this.isAt(this.targetX, this.targetY) && !this.walking) {
                    this.harvestStep = 2;
                    break;
                }
                break;
            }
            case 2: {
                // The load is capped at 50 per trip.
                if (this.load < 50) {
                    if (this.attackTarget.isNear(this, 5)) {
                        // The Tower is cast directly, so harvest targets must be Tower instances.
                        // A true result means the Tower can still give more; otherwise the last
                        // unit is taken, the Tower is removed from pickups and the unit heads
                        // home.
                        if (((Tower) this.attackTarget).takeDamage(1)) {
                            ++this.load;
                            break;
                        }
                        ++this.load;
                        this.game.pickups.removeElement(this.attackTarget);
                        this.attackTarget = null;
                        this.harvestStep = 3;
                        this.homeBuilding = this.findNearestBarracks();
                        // Unlike the full-load branch, this route is requested even if the home is
                        // not active.
                        if (this.homeBuilding != null) {
                            this.moveToPoint(this.homeBuilding.x, this.homeBuilding.y);
                        }
                    }
                    // When not within 5 of the target, the step simply waits for the walk to bring
                    // the unit closer.
                    break;
                } else {
                    // attackTarget is kept here, so after unloading, step 4 sends the unit back to
                    // the same Tower.
                    this.harvestStep = 3;
                    this.homeBuilding = this.findNearestBarracks();
                    if (this.homeBuilding != null && this.homeBuilding.active) {
                        this.moveToPoint(this.homeBuilding.x, this.homeBuilding.y);
                        break;
                    }
                    break;
                }
            }
            case 3: {
                // Stays in step 3 and searches again on every step until an active kind-1 Tower
                // turns up.
                if (this.homeBuilding == null) {
                    this.homeBuilding = this.findNearestBarracks();
                    if (this.homeBuilding != null && this.homeBuilding.active) {
                        this.moveToPoint(this.homeBuilding.x, this.homeBuilding.y);
                        break;
                    }
                    // Not kept until ready: the branch below asks for no route to a held home.
                    this.homeBuilding = null;
                    break;
                }
                else if (this.homeBuilding != null && this.homeBuilding.alive && this.homeBuilding.active) {
                    // A producing home makes the unit wait beside it without moving to step 4.
                    if (this.homeBuilding.isNear(this, 5)) {
                        if (this.walking) {
                            this.walking = false;
                            this.reset();
                        }
                        if (this.homeBuilding.producing || !this.homeBuilding.active) {
                            break;
                        }
                        this.harvestStep = 4;
                        // The building is tied to this unit through target until step 4 releases
                        // it. placed is set to false while the unit unloads.
                        this.homeBuilding.setWorking(true, false);
                        this.homeBuilding.target = this;
                        this.placed = false;
                        if (this.selected) {
                            this.game.hud.setUnit(null);
                        }
                        if (this.homeBuilding.selected) {
                            this.game.hud.setUnit(this.homeBuilding);
                            break;
                        }
                        break;
                    }
                    else {
                        // No new route is requested; walking is set again so walk resumes the
                        // route already given.
                        if (!this.walking) {
                            this.walking = true;
                            break;
                        }
                        break;
                    }
                }
                else {
                    // A dead or inactive home is dropped while the unit stays in step 3, so the
                    // next step searches for another home.
                    this.homeBuilding = null;
                    this.reset();
                    break;
                }
            }
            case 4: {
                // One unit is paid per step. With stepInterval 50, a full load of 50 takes about
                // 2500 ms to pay out.
                if (this.load > 0) {
                    --this.load;
                    ++this.game.money;
                    this.game.hud.dirty = true;
                    break;
                }
                this.placed = true;
                this.homeBuilding.target = null;
                this.homeBuilding.setWorking(false, false);
                if (this.attackTarget != null && this.attackTarget.alive) {
                    this.harvestStep = 1;
                    // The unit returns to the target's centre, whereas updateTargetState routes to
                    // the target's corner.
                    this.moveToPoint(this.attackTarget.x + this.attackTarget.width / 2, this.attackTarget.y + this.attackTarget.height / 2);
                }
                else {
                    this.harvestStep = 0;
                }
                if (this.selected) {
                    this.game.hud.setUnit(this);
                }
                if (this.homeBuilding.selected) {
                    this.game.hud.setUnit(this.homeBuilding);
                    break;
                }
                break;
            }
        }
    }

    private void walk(long now) {
        if (this.walking) {
            this.update();
            // Marks the map within radius 2 of the new position on every walking step.
            this.game.map.markRadius(this.x, this.y, 2);
            super.dirty = true;
        }
    }
    
    private Tower findNearestBarracks() {
        // The starting sum of 20000 means a Tower whose Manhattan distance is 20000 or more is
        // never chosen. The result is null if no Tower has kind 1.
        int minDx = 10000;
        int minDy = 10000;
        Tower result = null;
        for (int i = 0; i < this.game.towers.size(); ++i) {
            final Tower tower = (Tower)this.game.towers.elementAt(i);
            if (tower.kind == 1) {
                final int abs = Math.abs(this.x + this.centerX - (tower.x + tower.width / 2));
                final int abs2 = Math.abs(this.y + this.centerY - (tower.y + tower.height / 2));
                // The strict comparison keeps the earlier Tower in the list when two are the same
                // distance away.
                if (abs + abs2 < minDx + minDy) {
                    minDx = abs;
                    minDy = abs2;
                    result = tower;
                }
            }
        }
        return result;
    }
    
    private void initByType() {
        // Applied before the switch, so every type, including an unknown kind, starts with action
        // 50.
        super.setActionAt(50, -1, -1);
        switch (this.kind) {
            case 101: {
                super.rank = 100;
                this.maxHealth = 70;
                super.stepInterval = 30;
                // attackRange scales with sprite size, e.g. width 16 gives an engage distance of 48.
                super.attackRange = 3 * super.width;
                (this.moveStates = new int[4])[0] = 50;
                this.moveStates[1] = 51;
                this.moveStates[2] = 52;
                this.moveStates[3] = 54;
                break;
            }
            case 102: {
                super.rank = 150;
                this.maxHealth = 100;
                super.stepInterval = 60;
                super.attackRange = 4 * super.width;
                (this.moveStates = new int[4])[0] = 50;
                this.moveStates[1] = 51;
                this.moveStates[2] = 52;
                this.moveStates[3] = 54;
                break;
            }
            case 103: {
                super.rank = 250;
                this.maxHealth = 120;
                super.stepInterval = 100;
                super.attackRange = 4 * super.width;
                (this.moveStates = new int[4])[0] = 50;
                this.moveStates[1] = 51;
                this.moveStates[2] = 52;
                this.moveStates[3] = 54;
                break;
            }
            // This is the only type whose load and harvestStep are reset here.
            case 104: {
                super.rank = 150;
                this.maxHealth = 50;
                super.stepInterval = 50;
                super.attackRange = 2 * super.width;
                this.load = 0;
                this.harvestStep = 0;
                (this.moveStates = new int[3])[0] = 50;
                this.moveStates[1] = 53;
                this.moveStates[2] = 54;
                break;
            }
        }
        // For a kind the switch does not list, no stats are set, moveStates stays null and health
        // takes whatever maxHealth already holds.
        this.health = this.maxHealth;
    }
    
    private void fireWhenReady(final long now) {
        // lastShotTime changes only when a shot is fired, so the cooldown counts from the last
        // shot, not from the last check.
        if (this.waiting && this.attackTarget != null && now - this.lastShotTime > 2000L) {
            final int direction = super.direction;
            // Direction is worked out from tile coordinates: each pixel centre is divided by
            // halfTileHeight on x and halfBuildingHeight on y.
            super.direction = this.game.map.getDirection(super.direction, (this.x + this.centerX) / Assets.halfTileHeight, (this.y + this.centerY) / Assets.halfBuildingHeight, (this.attackTarget.x + this.attackTarget.width / 2) / Assets.halfTileHeight, (this.attackTarget.y + this.attackTarget.height / 2) / Assets.halfBuildingHeight);
            if (!this.walking && super.direction != direction) {
                // A standing unit that turns redraws its box plus 5 pixels above it; a walking
                // unit is already redrawn by walk.
                this.game.map.invalidate(this.x, this.y - 5, super.width, super.height + 5);
            }
            this.lastShotTime = now;
            this.fireProjectile();
        }
    }
    
    @Override
    public void tick(final long now) {
        super.tick(now);
        // stepInterval is in ms, so a larger value means a slower unit, e.g. type 103
        // acts every 100 ms.
        if (now - this.lastStepTime < super.stepInterval) {
            return;
        }
        // The step is used up even when a pending path request returns right after this.
        this.lastStepTime = now;
        if (this.pathRequested) {
            return;
        }
        // The result is not used; targeting runs before movement and the action dispatch on every
        // step that gets this far.
        this.updateTarget(now);
        if (this.walking) {
            this.walk(now);
        }
        switch (this.getAction()) {
            case 51: {
                this.acquireTarget(now);
                break;
            }
            case 53: {
                this.harvest(now);
                break;
            }
        }
    }

    /**
     * Type 104 never fights. A target handed in through target takes over from the current one,
     * which loses its selected flag.
     */
    private boolean updateTarget(long now) {
        // handled becomes true only when a live target was processed and possibly fired at this
        // step.
        boolean handled = false;
        if (this.kind == 104) {
            return false;
        }
        // The handed-in target is consumed, so it is adopted once and not read again on later
        // steps.
        if (super.target != null && super.target != this.attackTarget) {
            if (this.attackTarget != null) {
                this.attackTarget.selected = false;
            }
            this.attackTarget = super.target;
            super.target = null;
            this.attackTarget.setSelected(true);
        }
        if (this.attackTarget != null) {
            if (!this.attackTarget.alive) {
                // A dead target is dropped with no shot this step, and a new one is searched only
                // if the action is 51.
                this.attackTarget = null;
                this.waiting = false;
                return false;
            }
            this.updateTargetState();
            this.fireWhenReady(now);
            handled = true;
        }
        return handled;
    }
}
