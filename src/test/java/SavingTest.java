/*
 * Plays a France tournament and leaves for the start list after each round, checking that Continue
 * restores the stage reached and the saved group stats or bracket. Leaving always goes through
 * Game.start, then New game and Back, and coming back through the help pages to the bracket. A
 * second test loses every group match and expects the save to be gone once France is out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class SavingTest {

	/**
	 * Menu states of the bracket, results and group tables screens, as waitForScreen expects them.
	 */
	private static final int BRACKET = 4, RESULTS = 9, TABLES = 10;

	private static boolean offersContinue() {
		List start = (List) Game.current();
		// Three items mean Continue sits between New game and the sound switch.
		return start.size() == 3 && start.getString(1).equals("Continue");
	}

	/** Leaves the game for the start list as a player can: a pause, then New game and Back. */
	private static void backToTheStartList() throws Exception {
		Game.start();
		Game.choose("New game");
		Game.waitForList(GameMIDlet.getText(18));
		// State 0 is the mode list, from which Back leaves the game.
		assertEquals(0, Game.getInt(Game.menu, "state"));
		Game.command(Game.menu, "backCommand");
		for (int i = 0; i < 60 && !(Game.current() instanceof List && offersContinue()); i++) {
			Game.tick(40);
			Game.pause(10);
		}
	}

	private static void continueTheCup(int stage, Object saved, String field) throws Exception {
		backToTheStartList();
		assertTrue(offersContinue());
		Game.choose("Continue");
		Game.pause(300);
		assertSame(Game.view, Game.current());
		// cupType holds the stage reached: days 1 to 3 of the groups, then rounds 4 and 5; France
		// is team 4.
		assertEquals(stage, Game.getInt(Game.menu, "cupType"));
		assertEquals(4, Game.menu.getMyTeam());
		if (saved instanceof int[][]) {
			int[][] stats = (int[][]) Game.get(Game.menu, field);
			for (int i = 0; i < 16; i++) {
				assertArrayEquals(((int[][]) saved)[i], stats[i]);
			}
		} else {
			assertArrayEquals((int[]) saved, (int[]) Game.get(Game.menu, field));
		}
		// After Continue the help pages come first, and Fire leads from them to the bracket.
		Game.waitForScreen(3);
		Game.key(Game.FIRE);
		Game.waitForScreen(BRACKET);
	}

	/**
	 * A deep copy, so the check after Continue compares with the values from before leaving, not
	 * with the live arrays.
	 */
	private static int[][] copy(int[][] stats) {
		int[][] copy = new int[stats.length][];
		for (int i = 0; i < stats.length; i++) {
			copy[i] = (int[]) stats[i].clone();
		}
		return copy;
	}

	@Test
	public void eachRoundIsSavedAndContinueTakesTheCupUpWhereItStood() throws Exception {
		Game.toHelpPages(GameMIDlet.getText(17), "France", null);
		Game.key(Game.FIRE);
		Game.waitForScreen(BRACKET);
		for (int day = 1; day <= 3; day++) {
			Game.key(Game.FIRE);
			// playMatch sets the score and ends the match; France wins every group day 4:0 and
			// every cup match 2:1.
			Game.playMatch(4, 0);
			Game.waitForScreen(RESULTS);
			if (day < 3) {
				continueTheCup(day, copy((int[][]) Game.get(Game.menu, "teamStats")), "teamStats");
			} else {
				// After the third day the group tables come between the results and the bracket.
				Game.key(Game.FIRE);
				Game.waitForScreen(TABLES);
				Game.key(Game.FIRE);
				Game.waitForScreen(BRACKET);
			}
		}
		int[] teams = (int[]) Game.get(Game.menu, "playerTeams");
		int[] slots = (int[]) Game.get(Game.menu, "teamSlots");
		continueTheCup(3, teams, "playerTeams");
		assertEquals(16, ((int[]) Game.get(Game.menu, "teamSlots")).length);
		for (int i = 0; i < 16; i++) {
			int slot = ((int[]) Game.get(Game.menu, "teamSlots"))[i];
			// Each slot either keeps its value from before leaving or is 16.
			assertTrue(slot == slots[i] || slot == 16);
		}
		for (int round = 4; round <= 5; round++) {
			Game.key(Game.FIRE);
			Game.playMatch(2, 1);
			Game.waitForScreen(RESULTS);
			continueTheCup(round, (int[]) Game.get(Game.menu, "playerTeams"), "playerTeams");
		}
		// the final is played: the save is gone
		Game.key(Game.FIRE);
		Game.playMatch(2, 1);
		Game.waitForScreen(RESULTS);
		assertFalse(Game.menu.hasSavedGame());
	}

	@Test
	public void thereIsNoSaveOnceTheTeamIsOutOfTheGroups() throws Exception {
		Game.toHelpPages(GameMIDlet.getText(17), "France", null);
		Game.key(Game.FIRE);
		for (int day = 1; day <= 3; day++) {
			Game.waitForScreen(BRACKET);
			Game.key(Game.FIRE);
			Game.playMatch(0, 3);
			Game.waitForScreen(RESULTS);
			// Losing 0:3 each day, a save exists after days 1 and 2 but not after the third.
			assertEquals(day < 3, Game.menu.hasSavedGame());
			Game.key(Game.FIRE);
			Game.waitForScreen(TABLES);
			Game.key(Game.FIRE);
		}
		assertFalse(Game.menu.hasSavedGame());
	}
}
