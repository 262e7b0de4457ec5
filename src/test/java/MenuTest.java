/*
 * Walks the start list, game mode, team and opponent lists into the help pages, then through
 * loading into a running match. It checks the list sizes, the page limit, that a Fire on the
 * loading screen does no harm, and which team numbers the menu keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MenuTest {

	@Test
	public void startListLeadsThroughTheMenusToTheHelpPagesAndTheMatch() {
		Game.start();
		List start = (List) Game.current();
		assertEquals("New game", start.getString(0));
		Game.choose("New game");
		Game.waitForList(GameMIDlet.getText(18));
		Game.choose(GameMIDlet.getText(16));
		List teams = Game.waitForList(GameMIDlet.getText(19));
		assertEquals(16, teams.size());
		Game.choose("Spain");
		List opponents = Game.waitForList(GameMIDlet.getText(20));
		// 15 opponents: all 16 teams except the chosen Spain.
		assertEquals(15, opponents.size());
		Game.choose("Greece");
		for (int i = 0; i < 20; i++) {
			Game.tick(40);
		}
		Game.pause(50);
		assertSame(Game.view, Game.current());
		assertEquals(3, Game.getInt(Game.menu, "state"));
		// RIGHT moves through help pages 1 to 4, and one more press stays on 4.
		for (int page = 1; page <= 4; page++) {
			Game.key(Canvas.RIGHT);
			assertEquals(page, Game.getInt(Game.menu, "menuPosition"));
		}
		Game.key(Canvas.RIGHT);
		assertEquals(4, Game.getInt(Game.menu, "menuPosition"));
		Game.key(Game.FIRE);
		for (int i = 0; i < 40 && Game.getInt(Game.view, "state") != 1; i++) {
			Game.tick(40);
		}
		// a key on the loading screen, before any match has been built
		Game.key(Game.FIRE);
		for (int i = 0; i < 40 && Game.getInt(Game.view, "state") != 2; i++) {
			Game.tick(40);
		}
		assertEquals(2, Game.getInt(Game.view, "state"));
		int right = Game.view.getKeyCode(Canvas.RIGHT);
		Game.keyCode(right, true);
		// keyState[2] must be set while RIGHT is down, so keys still reach the match after the
		// early Fire.
		assertTrue("keys still reach the match", ((boolean[]) Game.get(Game.view, "keyState"))[2]);
		Game.keyCode(right, false);
		// Spain and Greece are teams 2 and 1, their places among GameMIDlet's first 16 texts.
		assertEquals(2, Game.menu.getMyTeam());
		assertEquals(1, Game.menu.getOpponentTeam());
	}
}
