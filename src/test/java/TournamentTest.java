/*
 * Plays a whole cup as France through the real screens: three group days won 2-0, three knockout
 * rounds won 3-1, then the winning end screen and the return to the menu list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class TournamentTest {

	private static final int HELP = 3, BRACKET = 4, RESULTS = 9, TABLES = 10, END = 8;

	@Test
	public void aCupIsWonThroughTheGroupsAndTheKnockoutRounds() {
		Game.toHelpPages(GameMIDlet.getText(17), "France", null);
		Game.key(Game.FIRE);
		for (int day = 0; day < 3; day++) {
			Game.waitForScreen(BRACKET);
			Game.key(Game.FIRE);
			Game.playMatch(2, 0);
			Game.waitForScreen(RESULTS);
			Game.key(Game.FIRE);
			Game.waitForScreen(TABLES);
			int[][] table = (int[][]) Game.get(Game.menu, "rankedStats");
			// Ranked row 4 tops the second group: France leads it, one win per day.
			assertEquals(4, table[4][0]);
			assertEquals(day + 1, table[4][1]);
			Game.key(Game.FIRE);
		}
		for (int round = 0; round < 3; round++) {
			Game.waitForScreen(BRACKET);
			// The knockout field halves each round: 8, 4, then 2 teams.
			assertEquals(8 >> round, ((int[]) Game.get(Game.menu, "playerTeams")).length);
			Game.key(Game.FIRE);
			Game.playMatch(3, 1);
			Game.waitForScreen(RESULTS);
			Game.key(Game.FIRE);
		}
		Game.waitForScreen(END);
		Game.ticks(60, 40);
		assertTrue("the end track plays", GameView.isSoundPlaying());
		assertEquals(GameMIDlet.getText(48), ((String[]) Game.get(GameView.class, "messageLines"))[0]);
		Game.key(Game.FIRE);
		// Ticks until a List appears, giving up after 100 tries.
		for (int i = 0; i < 100 && !(Game.current() instanceof List); i++) {
			Game.tick(40);
			Game.pause(5);
		}
		assertEquals("New game", ((List) Game.current()).getString(0));
	}
}
