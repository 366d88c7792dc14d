/*
 * Sprite that plays a horizontal strip of frameCount * subFrames equal-width frames. update
 * advances subFrame on a timer according to loopMode, and paint draws the current frame clipped to
 * the sprite's box in view coordinates. The sprite's width is the sheet width divided by that
 * frame total.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation extends Sprite
{

	private Image sheet;
	private int loopMode;
	private int frameCount;
	private int frameInterval;
	private int subFrames;
	private int frame;
	private int subFrame;
	private int direction;
	private int delay;
	private boolean running;

	private long lastFrameTime;

	public SpriteAnimation(GameScreen game, Image sheet, int x, int y, int frameCount, int subFrames, int frameInterval, int loopMode)
	{
		super(x, y, (sheet.getWidth() / (frameCount * subFrames)), sheet.getHeight());
		this.game = game;
		this.sheet = sheet;
		this.subFrames = subFrames;
		this.frameCount = frameCount;
		this.frameInterval = frameInterval;
		this.loopMode = loopMode;

		subFrame = 0;
		direction = 1;
		running = false;
		delay = 0;

		lastFrameTime = System.currentTimeMillis();
	}

	public int readState(byte[] data, int offset) { return offset; }
	/**
	 * Keeps no saved state; both methods return offset unchanged.
	 */
	public int writeState(ByteArrayOutputStream buf, int offset) { return offset; }

	public void paint(Graphics gfx)
	{
		// Discard off-screen sprites
		if (!game.map.isVisible(this)) return;

		// Marks the sprite's map area for repaint on each paint.
		game.map.invalidate(x, y, width, height);

		if (((frame * subFrames) + subFrame) < (frameCount * subFrames))
		{
			Assets.setClipRect(gfx, x - game.map.scrollX, y - game.map.scrollY, width, height);
			// The sheet is shifted left by the frame index times width, so the clip shows only
			// that frame.
			gfx.drawImage(sheet, ((x - ((frame * subFrames) + subFrame) * width) - game.map.scrollX), (y - game.map.scrollY), (Graphics.TOP | Graphics.LEFT));
		}
	}

	public boolean isRunning() { return running; }
	public int readStateFrom(byte[] data, int offset) { return offset; }
	public void setRunning(boolean running) { this.running = running; }
	public void setDelay(int delay) { this.delay = delay; }

	public boolean update(long currentTime)
	{
		// Until delay has passed since lastFrameTime the animation only waits and reports true;
		// after that, delay is cleared.
		if (delay > 0 && (currentTime - lastFrameTime) < delay) return true;
		delay = 0;

		// Loop mode 2 never advances
		if (!running || loopMode == 2) return false;

		if ((currentTime - lastFrameTime) > frameInterval)
		{
			lastFrameTime = currentTime;

			// Mode 0 wraps to the first subframe and mode 1 reverses at each end. In mode 3
			// subFrame is left one past the last after the final step, and the next tick clears
			// running.
			if (loopMode == 3 && subFrame == subFrames) running = false;

			subFrame += direction;
			if (subFrame > subFrames - 1)
			{
				switch (loopMode)
				{
					case 0: subFrame = 0; break;
					case 1: direction = -1; subFrame--; break;
				}
			}
			else if (subFrame < 0)
			{
				if (loopMode == 1) { direction = 1; subFrame++; }
				else subFrame = frameCount * subFrames - 1;
			}
		}

		// Returns true while the animation runs; it returns false only when it is stopped or in
		// mode 2.
		return true;
	}
}
