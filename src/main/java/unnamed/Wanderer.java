/*
 * Roams to random cells near itself until a tower or unit lies within attackRange, then turns
 * toward it, closes in and fires every 2000 ms. Each step runs only after stepInterval (70 ms) has
 * passed. The target is searched in game.towers first and then game.units, and it is kept until it
 * dies.
 */
package unnamed;

/**
 * Idle unit that roams to random nearby cells and fires at anything found within attackRange.
 */
public class Wanderer extends Unit
{
    /**
     * Unlike the other constructor, this one leaves rank unset.
     */
    public Wanderer() {
        super(null, 100, 0, 0, 0);
        super.stepInterval = 70;
        super.maxHealth = 100;
        super.health = super.maxHealth;
        super.attackRange = 3 * super.width;
    }
    
    public Wanderer(final GameScreen game, final int direction, final int posX, final int posY) {
        super(game, 100, direction, posX, posY);
        super.stepInterval = 70;
        super.maxHealth = 100;
        super.health = super.maxHealth;
        super.attackRange = 3 * super.width;
        super.rank = 50;
    }
    
    @Override
    public void tick(final long now) {
        super.tick(now);
        if (now - this.lastStepTime < super.stepInterval) {
            return;
        }
        this.lastStepTime = now;
        // Unlike Chaser, a pending path request does not skip the rest of the step.
        if (super.walking) {
            this.update();
        }
        if (this.attackTarget == null) {
            // Finding a tower or unit in range stops the roaming at once.
            this.attackTarget = super.game.map.findTarget(this, super.game.towers, super.attackRange);
            if (this.attackTarget == null) {
                this.attackTarget = super.game.map.findTarget(this, super.game.units, super.attackRange);
            }
            if (this.attackTarget != null) {
                super.walking = false;
                super.waiting = true;
                super.reset();
            }
            else if (!super.pathRequested && !super.walking) {
                super.waiting = false;
                int tileX, tileY;
                // pick a random walkable cell nearby
                do {
                    tileX = super.x / Assets.halfTileHeight + Assets.randomInt(10);
                    tileY = super.y / Assets.halfBuildingHeight + Assets.randomInt(10);
                } while (super.game.map.findCell(tileX, tileY, true, false) == -1);
                // The route aims at the centre of the cell. For example, if halfTileHeight were
                // 16, tileX 5 would give 5 * 16 + 8 = 88.
                super.moveToPoint(tileX * Assets.halfTileHeight + Assets.halfTileHeight / 2, tileY * Assets.halfBuildingHeight + Assets.halfBuildingHeight / 2);
            }
        }
        if (this.attackTarget != null) {
            if (!this.attackTarget.alive) {
                super.waiting = false;
                this.attackTarget = null;
                // The unit clears its own selected flag when its target dies.
                super.setSelected(false);
            }
            else {
                // Gaps here are measured centre to centre, with no half sizes subtracted, so this
                // unit engages later than an equal-range Chaser would.
                final int abs = Math.abs(super.x + super.width / 2 - (this.attackTarget.x + this.attackTarget.width / 2));
                final int abs2 = Math.abs(super.y + super.height / 2 - (this.attackTarget.y + this.attackTarget.height / 2));
                // Direction is computed from pixel centres on every step while a target is held,
                // whether or not a shot follows.
                super.direction = super.game.map.getDirection(super.direction, super.x + super.width / 2, super.y + super.height / 2, this.attackTarget.x + this.attackTarget.width / 2, this.attackTarget.y + this.attackTarget.height / 2);
                if (abs < super.attackRange && abs2 < super.attackRange) {
                    super.waiting = true;
                }
                if (super.walking) {
                    if (abs < super.attackRange / 2 && abs2 < super.attackRange / 2) {
                        super.walking = false;
                        super.reset();
                    }
                }
                else if (!super.pathRequested && (abs > super.attackRange || abs2 > super.attackRange)) {
                    super.waiting = false;
                    // The route aims at the target's top-left corner. A gap exactly equal to
                    // attackRange starts no route.
                    super.moveToPoint(this.attackTarget.x, this.attackTarget.y);
                }
                // Fires at most once every 2000 ms while within attackRange on both axes.
                if (super.waiting && now - super.lastShotTime > 2000L) {
                    super.lastShotTime = now;
                    super.fireProjectile();
                }
            }
        }
    }
}
