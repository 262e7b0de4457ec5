/*
 * Plays a whole Portugal–Spain friendly from the start list to its result and back to the start
 * list, checking the away kit change and that the final phase agrees with the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class FriendlyTest {

	@Test
	public void aFriendlyIsPlayedFromTheStartListToItsResultAndBack() {
		// both first kits are red: the visitors change to their second kit
		Game.startMatch(GameMIDlet.getText(16), "Portugal", "Spain");
		int[] kits = (int[]) Game.get(Game.view, "kitIndices");
		// The test expects two kit bytes per team: home Portugal, team 0, keeps byte 0, and away
		// Spain, team 2, takes byte 2 * 2 + 1 = 5.
		assertEquals(GameView.tableByte(0), kits[0]);
		assertEquals(GameView.tableByte(2 * 2 + 1), kits[1]);
		int result = -1;
		// At most 6000 steps of 125 ms, 750 s of match time, ending early once the start list is
		// back.
		for (int i = 0; i < 6000 && !(Game.current() instanceof List); i++) {
			Game.tick(125);
			int phase = Game.phase();
			// Phases 8 to 10 are the result phases; the checks below tie 8 to a home win and 9 to
			// a home loss.
			if (phase >= 8 && phase <= 10) {
				result = phase;
			}
			// the home side's shoot-out kicks are taken with Fire
			if (phase == 13 && Ball.holder >= 0 && Ball.holder < 11 && Ball.charge == 0) {
				Game.key(Game.FIRE);
			}
			Game.pause(1);
		}
		assertTrue("no result", result != -1);
		int[] scores = Game.scores();
		assertEquals(result == 8, scores[0] > scores[1]);
		assertEquals(result == 9, scores[0] < scores[1]);
		Game.pause(200);
		assertEquals("New game", ((List) Game.current()).getString(0));
	}
}
