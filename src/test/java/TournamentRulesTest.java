/*
 * Checks the cup rules on the shared menu object: setup starts a game as France once and fixes
 * team strengths, then each test writes menu fields with Game.set, calls a match or screen method,
 * and reads fields back with Game.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cup's rules, run on the TournamentScreen of a game started in the headless host.
 */
public class TournamentRulesTest {

	private static final int RESULTS = 9, TABLES = 10, END = 8;

	/**
	 * Team indices into the sixteen-entry strength and stats arrays; 4 to 7 form the second group.
	 */
	private static final int FRANCE = 4, ENGLAND = 5;

	@BeforeClass
	public static void startTournament() {
		Game.toHelpPages(GameMIDlet.getText(17), "France", null);
		Game.freeze();
		// Replaces teamStrength with sixteen table entries from offset 584, one per team.
		int[] strength = new int[16];
		for (int i = 0; i < 16; i++) {
			strength[i] = GameView.tableByte(584 + i);
		}
		Game.set(Game.menu, "teamStrength", strength);
	}

	@Test
	public void simulatedKnockoutMatchesHaveAWinnerAndTheStrongerTeamWinsMostly() {
		int wins = 0;
		for (int i = 0; i < 400; i++) {
			// result holds the winner, then France's goals, then team 15's goals.
			int[] result = Game.menu.simulateMatch(FRANCE, 15);
			int margin = result[1] - result[2];
			if (result[0] == FRANCE) {
				wins++;
				assertTrue(margin >= 1 && margin <= 4);
			} else {
				assertEquals(15, result[0]);
				assertTrue(-margin >= 1 && -margin <= 4);
			}
			assertTrue(Math.min(result[1], result[2]) >= 0 && Math.min(result[1], result[2]) <= 4);
		}
		// France must win more than 70 percent of the 400 simulated matches.
		assertTrue(wins > 280);
	}

	@Test
	public void recordedGroupMatchesAddOneResultToEachSide() {
		int draws = 0;
		for (int i = 0; i < 400; i++) {
			// Each stats row is goals, wins, draws, losses, as France's 3-1 row {3, 1, 0, 0} below
			// shows.
			int[][] stats = new int[16][4];
			Game.set(Game.menu, "teamStats", stats);
			Game.menu.recordMatch(0, 1);
			assertEquals(1, stats[0][1] + stats[0][2] + stats[0][3]);
			assertEquals(stats[0][1], stats[1][3]);
			assertEquals(stats[0][2], stats[1][2]);
			assertEquals(stats[0][3], stats[1][1]);
			int margin = stats[0][0] - stats[1][0];
			// Goal difference matches the sign of wins minus losses, so a draw is exactly a level
			// score.
			assertEquals(Integer.signum(stats[0][1] - stats[0][3]), Integer.signum(margin));
			assertTrue(Math.abs(margin) <= 4 && stats[0][0] <= 8 && stats[1][0] <= 8);
			draws += stats[0][2];
		}
		assertTrue(draws > 0 && draws < 400);
	}

	/**
	 * Turns each team's points into wins and draws, so 6 becomes two wins and 4 one win plus one
	 * draw; with cupType 2, loading the results page settles the groups.
	 */
	private static void groupStats(int myTeam, int[] points) {
		int[][] stats = new int[16][4];
		for (int i = 0; i < 16; i++) {
			stats[i][1] = points[i] / 3;
			stats[i][2] = points[i] % 3;
		}
		Game.set(Game.menu, "teamStats", stats);
		Game.set(Game.menu, "myTeam", Integer.valueOf(myTeam));
		Game.set(Game.menu, "cupType", Integer.valueOf(2));
		Game.set(Game.menu, "teamSlots", new int[16]);
		Game.set(Game.menu, "transitionStep", Integer.valueOf(80));
		Game.menu.loadScreen(RESULTS);
	}

	@Test
	public void theTwoBestOfEachGroupMeetTheOtherGroupInTheQuarterFinalsTiesGoingOurWay() {
		// group B: England and Switzerland level on 6 points behind Croatia
		groupStats(ENGLAND, new int[] { 3, 6, 9, 0, 0, 6, 9, 6, 1, 6, 9, 0, 0, 6, 9, 4 });
		// Each group winner meets the paired group's runner-up: 2 plays 5 and 6 plays 1, then 10
		// plays 13 and 14 plays 9; the 6-point tie goes to our team.
		assertArrayEquals(new int[] { 2, 5, 6, 1, 10, 13, 14, 9 }, (int[]) Game.get(Game.menu, "playerTeams"));
		assertTrue(((Boolean) Game.get(Game.menu, "qualified")).booleanValue());
		assertEquals(3, Game.getInt(Game.menu, "cupType"));
		// With team 7 ours instead, it wins the same tie and faces team 2.
		groupStats(7, new int[] { 3, 6, 9, 0, 0, 6, 9, 6, 1, 6, 9, 0, 0, 6, 9, 4 });
		assertEquals(7, ((int[]) Game.get(Game.menu, "playerTeams"))[1]);
		groupStats(FRANCE, new int[] { 3, 6, 9, 0, 0, 6, 9, 6, 1, 6, 9, 0, 0, 6, 9, 4 });
		assertFalse(((Boolean) Game.get(Game.menu, "qualified")).booleanValue());
	}

	/** Plays the round stage with our team first, to its results page, at my : opponent. */
	private static void knockoutRound(int stage, int[] teams, int my, int opponent) {
		Game.set(Game.menu, "cupType", Integer.valueOf(stage));
		Game.set(Game.menu, "myTeam", Integer.valueOf(teams[0]));
		Game.set(Game.menu, "opponentTeam", Integer.valueOf(teams[1]));
		Game.set(Game.menu, "playerTeams", teams);
		Game.menu.setScores(my, opponent);
		Game.waitForScreen(RESULTS);
	}

	private static String endText() {
		Game.key(Game.FIRE);
		Game.waitForScreen(END);
		Game.ticks(5, 40);
		return ((String[]) Game.get(GameView.class, "messageLines"))[0];
	}

	@Test
	public void aLevelKnockoutScoreIsNotAWinAndEachOutcomeHasItsEndScreen() {
		// A level quarter-final goes to the opponent: team 1 wins the first pair and France gets
		// the exit text 47.
		knockoutRound(3, new int[] { FRANCE, 1, 2, 3, 6, 7, 8, 9 }, 1, 1);
		assertEquals(1, ((int[]) Game.get(Game.menu, "roundWinners"))[0]);
		assertEquals(GameMIDlet.getText(47), endText());

		// In the final, a loss or a draw shows text 49; only a win shows 48.
		knockoutRound(5, new int[] { FRANCE, 1 }, 0, 2);
		assertEquals(GameMIDlet.getText(49), endText());

		knockoutRound(5, new int[] { FRANCE, 1 }, 1, 1);
		assertEquals(GameMIDlet.getText(49), endText());

		knockoutRound(5, new int[] { FRANCE, 1 }, 2, 0);
		assertEquals(GameMIDlet.getText(48), endText());
	}

	@Test
	public void ourGroupResultEntersTheTableAndTheGroupsAreRankedByPoints() {
		Game.set(Game.menu, "teamStats", new int[16][4]);
		Game.set(Game.menu, "myTeam", Integer.valueOf(FRANCE));
		Game.set(Game.menu, "opponentTeam", Integer.valueOf(ENGLAND));
		Game.set(Game.menu, "cupType", Integer.valueOf(0));
		int[] day = new int[16];
		for (int i = 0; i < 16; i++) {
			day[i] = GameView.tableByte(536 + i);
		}
		Game.set(Game.menu, "playerTeams", day);
		Game.menu.setScores(3, 1);
		Game.waitForScreen(RESULTS);
		int[][] stats = (int[][]) Game.get(Game.menu, "teamStats");
		assertArrayEquals(new int[] { 3, 1, 0, 0 }, stats[FRANCE]);
		assertArrayEquals(new int[] { 1, 0, 0, 1 }, stats[ENGLAND]);
		int played = 0;
		for (int i = 0; i < 16; i++) {
			played += stats[i][1] + stats[i][2] + stats[i][3];
		}
		// Sixteen results mean eight matches, so the day's other pairings are played alongside
		// ours.
		assertEquals(16, played);
		Game.key(Game.FIRE);
		Game.waitForScreen(TABLES);
		// Ranked rows start with the team index instead of goals; rows 4g to 4g+3 hold group g.
		int[][] ranked = (int[][]) Game.get(Game.menu, "rankedStats");
		for (int i = 0; i < 16; i++) {
			if (i % 4 != 3) {
				assertTrue(ranked[i][1] * 3 + ranked[i][2] >= ranked[i + 1][1] * 3 + ranked[i + 1][2]);
			}
			assertEquals(i / 4, ranked[i][0] / 4);
		}
	}
}
