/*
 * Drives the real MIDlet through the Phone helpers. Each test restarts it with start or menu,
 * presses keys that settle before the next step, and reads private state through get. The record
 * stores outlive a restart, so wipe runs before each test, and a test that writes a record sees it
 * once menu starts the next MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import calravik.CalraVikMIDlet;

/** Start, main menu, settings, help and about, exit. */
public class MenuTest
{
	@Before
	public void clean() { wipe(); }

	@Test
	public void startShowsLoadingThenIntroAndAKeyOpensTheMenu() throws Exception
	{
		start();
		Object[] images = { Assets.introImage, Assets.introRightImage, Assets.introTopImage, Assets.tilesImage, Assets.unitsImage, Assets.buildingsImage,
			Assets.crosshairImage, Assets.wallsImage, Assets.explosionImage, Assets.actionIcons, Assets.projectileImages[0], Assets.projectileImages[1], Assets.statusIcons };
		assertFalse("every image loaded", java.util.Arrays.asList(images).contains(null));
		waitFor("the intro picture", () -> get(game, "backgroundImage") == Assets.introImage);
		// A digit key opens the menu here, where the menu helper uses FIRE.
		key('7');
		waitFor("the main menu", () -> game.menuOpen);
		assertNull(get(game, "backgroundImage"));
	}

	@Test
	public void mainMenuListsLoadOnlyWithASaveWrapsAndScrolls() throws Exception
	{
		menu();
		assertEquals("New game;Sound;Vibration;Help;About;Exit;", entries());
		// The next menu call starts a new MIDlet on the same stores, so this record makes Load
		// game the second entry.
		Assets.writeRecord("SAVE", 1, new byte[] { 0 });
		menu();
		assertEquals("New game;Load game;Sound;Vibration;Help;About;Exit;", entries());
		// UP on entry 0 wraps to index 6, the last of seven, and scrolls the list so it shows;
		// DOWN wraps back to 0 and to the top.
		key(UP);
		assertEquals(6, game.menu.selected);
		assertTrue("scrolled to the last entry", ((Integer) get(game.menu, "scrollTop")).intValue() > 0);
		key(DOWN);
		assertEquals(0, game.menu.selected);
		assertEquals(0, get(game.menu, "scrollTop"));
	}

	@Test
	public void settingsAreStoredAndShownAfterARestart() throws Exception
	{
		menu();
		CheckBox sound = game.menu.findItem(game.menu.labels[2]);
		while (!game.menu.items[game.menu.selected].text.equals(sound.text)) key(DOWN);
		key(LEFT);
		assertFalse(sound.checked);
		// Byte 2 of SETTINGS record 1 holds the sound flag: 0 off, 1 on.
		assertEquals(0, Assets.readRecord("SETTINGS", 1)[2]);
		key(RIGHT);
		assertTrue(sound.checked);
		assertEquals(1, Assets.readRecord("SETTINGS", 1)[2]);
		key(FIRE);
		assertFalse(sound.checked);
		assertFalse(game.soundEffectsOn);

		// After the restart the stored flags are shown: sound stays off and the untouched
		// labels[3] entry stays checked.
		menu();
		assertFalse(game.menu.findItem(game.menu.labels[2]).checked);
		assertTrue(game.menu.findItem(game.menu.labels[3]).checked);
	}

	@Test
	public void helpScrollsAndAboutShowsTheManifestVersion() throws Exception
	{
		menu();
		choose(7);
		MessageBox help = (MessageBox) get(game, "dialog");
		assertEquals(game.menu.labels[7], help.caption);
		hold(DOWN, 500);
		assertTrue("help scrolled", ((Integer) get(help, "scrollOffset")).intValue() > 0);
		key(SOFT2);
		waitFor("help closed", () -> get(game, "dialog") == null);

		choose(6);
		MessageBox about = (MessageBox) get(game, "dialog");
		// The phone boots with the manifest as its properties, so the first line is the name, that
		// version and a trailing space.
		assertEquals("CalraVik " + CalraVikMIDlet.instance.getAppProperty("MIDlet-Version") + " ", ((String[]) get(about, "lines"))[0]);
		key(FIRE);
		waitFor("about closed", () -> get(game, "dialog") == null);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		menu();
		choose(4);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != CalraVikMIDlet.instance);
	}
}
