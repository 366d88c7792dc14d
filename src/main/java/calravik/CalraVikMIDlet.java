/*
 * MIDlet entry point that builds one full-screen GameScreen, shows it on the shared Display and
 * passes lifecycle calls to it: the first startApp starts the game, later calls handle a resume,
 * and destroyApp stops it.
 */
package calravik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;

public class CalraVikMIDlet extends MIDlet
{

	public Canvas canvas;
	public static CalraVikMIDlet instance;
	public static Display display;
	public GameScreen game;

	private boolean started;

	public CalraVikMIDlet()
	{
		started = false;

		instance = this;

		game = new GameScreen(this);

		canvas = game;
		canvas.setFullScreenMode(true);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException { game.stopGame(); display.setCurrent(null); notifyDestroyed(); }
	public void pauseApp() { }

	public void startApp() throws MIDletStateChangeException
	{
		// The Display is kept in a static so other classes can reach it; Assets.vibrate relies on
		// it being set here.
		if (display == null) display = Display.getDisplay(this);
		display.setCurrent(canvas);

		if (started)
		{
			if (!game.menuOpen) game.hidden = true;
			else
			{
				game.needsRedraw = true;
				game.menu.dirty = true;
			}
		}
		else
		{
			started = true;
			game.startup();
		}
	}
}
