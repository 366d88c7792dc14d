package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import calravik.CalraVikMIDlet;

import static org.junit.Assert.fail;

/**
 * Test helper: the real MIDlet in MicroEmulator's headless phone (memory record stores), driven
 * through the phone's display by key codes.
 */
public class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	public static GameScreen game;

	/**
	 * Starts the MIDlet as the phone does: the first call boots the phone, later calls end the
	 * running MIDlet and start a new one with the same record stores. Returns at the intro.
	 */
	public static GameScreen start() throws Exception
	{
		if (MIDletBridge.getMicroEmulator() == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
				"--appclassloader", "system", "calravik.CalraVikMIDlet" });
		}
		else
		{
			// Under --appclassloader system the classes stay loaded, so every static outlives the
			// old MIDlet; the Display is cleared so that the new MIDlet looks up its own.
			CalraVikMIDlet old = CalraVikMIDlet.instance;
			CalraVikMIDlet.display = null;
			Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
			startMidlet.setAccessible(true);
			org.microemu.MIDletContext context = MIDletBridge.getMIDletContext(old);
			startMidlet.invoke(MIDletBridge.getMicroEmulator(), CalraVikMIDlet.class, context == null ? null : context.getMIDletAccess());
			waitFor("a new MIDlet", () -> CalraVikMIDlet.instance != old);
		}
		game = CalraVikMIDlet.instance.game;
		waitFor("the intro", () -> game.gameState == 5 && game.isShown());
		return game;
	}

	/** Deletes the saved game and the settings. */
	public static void wipe()
	{
		String[] stores = { "SAVE", "SETTINGS" };
		for (int n = 0; n < stores.length; n++)
		{
			try { javax.microedition.rms.RecordStore.deleteRecordStore(stores[n]); }
			catch (Exception e) { }
		}
	}

	/** Starts the MIDlet and opens the main menu. */
	public static GameScreen menu() throws Exception
	{
		start();
		key(FIRE);
		waitFor("the main menu", () -> game.menuOpen && game.menu != null);
		return game;
	}

	/** Starts a new game and closes the mission box. */
	public static GameScreen newGame() throws Exception
	{
		menu();
		choose(0);
		waitFor("the mission box", () -> game.gameState == 2 && get(game, "dialog") != null);
		key(FIRE);
		waitFor("play", () -> get(game, "dialog") == null);
		return game;
	}

	/** Moves the menu selection to the entry labelled menu.txt line label and fires. */
	public static void choose(int label)
	{
		Menu menu = game.menu;
		String text = menu.labels[label];
		for (int n = 0; n < menu.items.length && !menu.items[menu.selected].text.equals(text); n++) key(DOWN);
		if (!menu.items[menu.selected].text.equals(text)) fail("no menu entry " + text);
		key(FIRE);
	}

	/** The menu's entries, each followed by ';'. */
	public static String entries()
	{
		String text = "";
		for (int n = 0; n < game.menu.items.length; n++) text += game.menu.items[n].text + ";";
		return text;
	}

	public static Display display() { return phone().getDisplay(); }

	public static DisplayAccess phone() { return MIDletBridge.getMIDletAccess(CalraVikMIDlet.instance).getDisplayAccess(); }

	public static void key(int code)
	{
		DisplayAccess phone = phone();
		phone.keyPressed(code);
		phone.keyReleased(code);
		settle(phone.getDisplay());
	}

	/** Waits until the phone has handed on every event queued so far, or the MIDlet has ended. */
	public static void settle(Display display)
	{
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		display.callSerially(done::countDown);
		waitFor("the phone's events", () -> done.getCount() == 0 || MIDletBridge.getMIDletContext(CalraVikMIDlet.instance) == null);
	}

	/** Types digits and * or # as the phone's key codes. */
	public static void type(String keys)
	{
		for (int n = 0; n < keys.length(); n++) key(keys.charAt(n));
	}

	public static void hold(int code, long millis) throws InterruptedException
	{
		phone().keyPressed(code);
		Thread.sleep(millis);
		phone().keyReleased(code);
		settle(phone().getDisplay());
	}

	public static void waitFor(String what, BooleanSupplier condition) { waitFor(what, condition, 20000); }

	public static void waitFor(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Puts the cursor on a map point, as held arrow keys would. */
	public static void cursor(int x, int y)
	{
		set(game, "cursorX", x);
		set(game, "cursorY", y);
	}

	/** Moves the cursor to the object and fires: selects it, or acts on it. */
	public static void fireAt(Sprite sprite)
	{
		cursor(sprite.x + sprite.width / 2, sprite.y + sprite.height / 2);
		key(FIRE);
	}

	/** Presses OK until the selected object's bar shows the action. */
	public static void action(int code)
	{
		for (int n = 0; n < 8 && game.hud.currentAction() != code; n++) key(SOFT1);
		if (game.hud.currentAction() != code) fail("no action " + code);
	}

	/** The colour of a pixel on the phone's screen. */
	public static int pixel(int x, int y)
	{
		org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext");
		org.microemu.device.MutableImage screen = context.getDisplayComponent().getDisplayImage();
		return screen.getData()[y * screen.getWidth() + x] & 0xFFFFFF;
	}

	public static Sprite find(java.util.Vector list, int kind)
	{
		for (int n = 0; n < list.size(); n++) if (((Sprite) list.elementAt(n)).kind == kind) return (Sprite) list.elementAt(n);
		return null;
	}

	public static Object get(Object owner, String name)
	{
		try { return field(owner, name).get(owner); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	public static void set(Object owner, String name, Object value)
	{
		try { field(owner, name).set(owner, value); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException
	{
		for (Class type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try { Field f = type.getDeclaredField(name); f.setAccessible(true); return f; }
			catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}
}
