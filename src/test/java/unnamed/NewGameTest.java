package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** A new game shows the map round the HQ from the first frame, then the mission. Alone in its class: the screen is read from the phone's first MIDlet, while the stage caption shows. */
public class NewGameTest
{
	private static final int GRASS = 0x3C8C3C;

	@Test
	public void newGameShowsTheMapRoundTheHqThenTheMission() throws Exception
	{
		menu();
		choose(0);
		waitFor("stage 1", () -> game.gameState == 2 && "Stage 1".equals(get(game, "messageText")));
		Sprite hq = find(game.towers, 0);
		assertTrue(game.map.isVisible(hq));
		assertEquals(2000, game.money);
		waitFor("the map under the caption", () -> pixel(100, 10) == GRASS && pixel(170, 190) == 0);
		waitFor("the mission box", () -> get(game, "dialog") != null);
		assertEquals("Stage 1", ((MessageBox) get(game, "dialog")).caption);
		key(SOFT2);
		waitFor("play", () -> get(game, "dialog") == null);
	}
}
