/*
 * Moves a sprite in a straight line in one of eight directions, taking a step only when enough
 * time has passed since the last one and setting alive to false when the map blocks it or its step
 * budget runs out. moverType picks the image strip along with the damage, delay and budget. The
 * save and load methods write and read no bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public class Mover extends Sprite {
    private int direction;
    private int steps;
    private int tickDelay;
    public Sprite shooter;
    private long lastTick;
    private int moverType;
    public int damage;

    public Mover(GameScreen owner, Sprite shooter, int moverType, int startX, int startY, int direction) {
        super(startX, startY, 0, 0);
        this.game = owner;
        this.shooter = shooter;
        this.moverType = moverType;
        this.x = startX;
        this.y = startY;
        this.direction = direction;
        // the image strip holds 8 frames, one per direction
        this.width = Assets.projectileImages[moverType].getWidth() / 8;
        this.height = Assets.projectileImages[moverType].getHeight();
        // Any other type keeps damage, delay and steps at zero, so its first due tick finds steps
        // <= 0 and ends it.
        switch (moverType) {
            case 0:
                this.damage = 7;
                this.tickDelay = 5;
                this.steps = 50;
                break;
            case 1:
                this.damage = 15;
                this.tickDelay = 40;
                this.steps = 70;
                break;
        }
    }

    @Override
    public void paint(Graphics g) {
        if (this.dirty && this.visible) {
            this.dirty = false;
            Assets.setClipRect(g, this.x - this.game.map.scrollX, this.y - this.game.map.scrollY, this.width, this.height);
            // Shifting the strip left by direction * width puts the frame for this direction under
            // the one-frame clip.
            g.drawImage(Assets.projectileImages[this.moverType], (this.x - this.game.map.scrollX) - (this.direction * this.width), this.y - this.game.map.scrollY, Graphics.TOP | Graphics.LEFT);
            // Marks the covered map area for redraw after drawing.
            this.game.map.invalidate(this.x, this.y, this.width, this.height);
        }
    }

    @Override
    public void tick(long lt) {
        // lastTick starts at 0, so the first call with lt above tickDelay moves at once.
        if (lt - this.lastTick > this.tickDelay) {
            this.lastTick = lt;
            // Each move adds twice the direction's speed and spends 2 steps, so type 0 moves 25
            // times before steps reaches 0 and the next due tick ends it.
            if (!this.game.map.canMove(this, this.game.map.getSpeedX(this.direction), this.game.map.getSpeedY(this.direction), false) || this.steps <= 0) {
                alive = false;
            } else {
                this.x += this.game.map.getSpeedX(this.direction) * 2;
                this.y += this.game.map.getSpeedY(this.direction) * 2;
                this.steps -= 2;
                this.dirty = true;
                // Off-screen movers keep moving but are not painted.
                this.visible = this.game.map.isVisible(this);
            }
        }
    }
    
    @Override
    public void setSelected(boolean active) {
    }

    @Override
    public int saveState(ByteArrayOutputStream output, int offset) {
        // Returns offset unchanged, so nothing is written and the caller's position does not
        // advance.
        return offset;
    }

    @Override
    public int readPosition(byte[] buffer, int offset) {
        return offset;
    }

    @Override
    public int loadState(byte[] buffer, int offset) {
        return offset;
    }
}
