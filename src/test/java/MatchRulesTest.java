/*
 * Checks the rules of a match in one Spain–Greece friendly shared by every test: passing and
 * shooting, facing by keypad, restarts after the ball goes out, goals and kick-offs, free-kick
 * walls, penalties and the clock. Each test resets to open play with home slot 1 on the ball,
 * moves the ball or players straight through their fields, then steps time only with Game.tick.
 * Home slots are 0 to 10 and away slots 11 to 21, and the home side attacks the end with small y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a match rests on, each set up in a running friendly and played on through
 * GameView.updateMatch and the display's keys.
 */
public class MatchRulesTest {

	@BeforeClass
	public static void startFriendly() {
		Game.startMatch(GameMIDlet.getText(16), "Spain", "Greece");
		Game.freeze();
		// With the game's own loop frozen, 30 ticks of 100 ms play 3 s of the match.
		Game.ticks(30, 100);
	}

	/**
	 * Both teams in the home kick-off's places, then open play with slot 1 on the ball; the
	 * computer's chances are seeded, so each test plays the same way every time.
	 */
	private static void homeBallInOpenPlay() {
		// Setup runs under the view's lock, the lock that both the loop's step and Game.tick take,
		// so no step sees it half done.
		synchronized (Game.view) {
			Critter.rand = new Random(5);
			Game.view.startPhase(6, true);
			Game.view.startPhase(0, false);
			// The clock test below ends a half by setting extraTimer to 1 instead of 100.
			Game.set(Game.view, "half", Integer.valueOf(0));
			Game.set(Game.view, "extraTimer", Integer.valueOf(100));
		}
		Game.tick(60);
	}

	private static String message() {
		// The first line of the shown message, which the tests compare with GameMIDlet's texts.
		return ((String[]) Game.get(GameView.class, "messageLines"))[0];
	}

	@Test
	public void aShortChargePassesToTheMarkedMateAndALongOneShootsWhereThePlayerFaces() {
		homeBallInOpenPlay();
		assertEquals(1, Ball.holder);
		// nearestIdx is the mate a tap passes to; the check below only asks that the ball heads
		// towards his side in x.
		int mate = Game.getInt(Game.view, "nearestIdx");
		assertTrue(mate >= 0 && mate < 10);
		int mateX = Game.player(mate).centerX();
		// Fire held for one 60 ms tick is a tap; the shot below holds it for eight ticks, 480 ms.
		Game.keyCode(Game.view.getKeyCode(Game.FIRE), true);
		Game.tick(60);
		Game.keyCode(Game.view.getKeyCode(Game.FIRE), false);
		Game.tick(60);
		assertEquals(-1, Ball.holder);
		assertEquals(1, Ball.lastKicker);
		// If the mate stands left of the ball, velocityX must be negative, and positive if he
		// stands right of it.
		assertEquals(Integer.signum(mateX - Ball.posX), Integer.signum(Ball.velocityX));

		homeBallInOpenPlay();
		// Two ticks of RIGHT turn the player to facing 2, and the long charge then shoots that
		// way.
		Game.keyCode(Game.view.getKeyCode(Canvas.RIGHT), true);
		Game.ticks(2, 60);
		Game.keyCode(Game.view.getKeyCode(Canvas.RIGHT), false);
		assertEquals(2, Game.player(1).facing);
		Game.keyCode(Game.view.getKeyCode(Game.FIRE), true);
		Game.ticks(8, 60);
		Game.keyCode(Game.view.getKeyCode(Game.FIRE), false);
		Game.tick(60);
		assertEquals(-1, Ball.holder);
		// |vy| * 2 < vx keeps the shot within about 27 degrees of straight right; with vx 10, |vy|
		// may be at most 4.
		assertTrue(Ball.velocityX > 0 && Math.abs(Ball.velocityY) * 2 < Ball.velocityX);
		assertTrue(Ball.spin > 0 || Ball.height > 0);
	}

	@Test
	public void theKeypadDiagonalsTurnThePlayerAsTheyAreMarked() {
		// Each pair is a key code and the facing it must give; the codes are the characters '2',
		// '3', '9', '7' and '1', as the message prints them.
		int[][] keyAndFacing = { { 50, 0 }, { 51, 1 }, { 57, 3 }, { 55, 5 }, { 49, 7 } };
		for (int i = 0; i < keyAndFacing.length; i++) {
			homeBallInOpenPlay();
			// Each key is held for two 60 ms ticks from a fresh open-play setup, as RIGHT is in
			// the pass test.
			Game.keyCode(keyAndFacing[i][0], true);
			Game.ticks(2, 60);
			Game.keyCode(keyAndFacing[i][0], false);
			assertEquals("key " + (char) keyAndFacing[i][0], keyAndFacing[i][1], Game.player(1).facing);
		}
	}

	/** Ticks while the phase stays, at most 4 s. */
	private static void waitWhile(int phase) {
		for (int i = 0; i < 70 && Game.phase() == phase; i++) {
			Game.tick(60);
		}
	}

	/** The ball goes out at (x, y), last touched by slot toucher; returns the restart's taker. */
	private static int restartAfterBallOut(int x, int y, int toucher, int restart, int text) {
		homeBallInOpenPlay();
		synchronized (Game.view) {
			// lastKicker set below decides whose touch put the ball out, and so which side
			// restarts.
			Ball.holder = -1;
			Ball.setPosition(x, y);
			Ball.lastKicker = toucher;
		}
		Game.tick(60);
		// The message is already set by the one tick after the ball is placed out.
		assertEquals(GameMIDlet.getString(text), message());
		waitWhile(0);
		assertEquals(restart, Game.phase());
		return Ball.holder;
	}

	@Test
	public void aBallOutIsRestartedByTheOtherSide() {
		// Side lines: x 10 or 530 gives a throw-in (text 36, phase 1) to the side that did not
		// touch it, away slot 12 after home 3 and home slot 1 after away 14.
		assertEquals(12, restartAfterBallOut(10, 300, 3, 1, 36));
		assertEquals(1, restartAfterBallOut(530, 500, 14, 1, 36));
		// Top end, y 30: a home touch gives away slot 21 a goal kick (37, phase 3), an away touch
		// gives home slot 4 a corner (38, phase 2); the bottom end, y 770, mirrors this with slots
		// 10 and 15.
		assertEquals(21, restartAfterBallOut(100, 30, 3, 3, 37));
		assertEquals(4, restartAfterBallOut(100, 30, 14, 2, 38));
		assertEquals(10, restartAfterBallOut(100, 770, 14, 3, 37));
		assertEquals(15, restartAfterBallOut(400, 770, 3, 2, 38));

		homeBallInOpenPlay();
		synchronized (Game.view) {
			Ball.holder = -1;
			Ball.setPosition(400, 770);
			// 40 << 9 puts the ball 40 up in the same 9-bit fixed point that fixedX uses; over the
			// bottom bar off a home touch it is still a corner, aimed at x 522.
			Ball.heightFixed = 40 << 9;
			Ball.lastKicker = 3;
		}
		Game.tick(60);
		assertEquals("over the bar on the right: corner on the right", 522, Ball.targetX);
	}

	@Test
	public void aGoalCountsForTheSideThatAttacksThatEndAndTheOtherKicksOff() {
		homeBallInOpenPlay();
		// Cloned, since scores() hands back the live array that the goal changes.
		int[] before = (int[]) Game.scores().clone();
		synchronized (Game.view) {
			Ball.holder = -1;
			// At x 245, y 36 is a goal at the top end, which home attacks: phase 4 and home +1; y
			// 768 below is the bottom end, phase 5 and away +1.
			Ball.setPosition(245, 36);
		}
		Game.tick(60);
		assertEquals(4, Game.phase());
		assertEquals(GameMIDlet.getString(35), message());
		assertEquals(before[0] + 1, Game.scores()[0]);
		assertEquals(before[1], Game.scores()[1]);
		waitWhile(4);
		// After a home goal, phase 7 has away slots 12 and 11 kick off; after an away goal, phase
		// 6 has home slots 1 and 2.
		assertEquals(7, Game.phase());
		assertKickOffOnTheCentreSpot(12, 11);

		homeBallInOpenPlay();
		before = (int[]) Game.scores().clone();
		synchronized (Game.view) {
			Ball.holder = -1;
			Ball.setPosition(245, 768);
		}
		Game.tick(60);
		assertEquals(5, Game.phase());
		assertEquals(before[1] + 1, Game.scores()[1]);
		waitWhile(5);
		assertEquals(6, Game.phase());
		assertKickOffOnTheCentreSpot(1, 2);
	}

	/** The taker has the ball on the centre spot, a mate beside him, the rest in their halves. */
	private static void assertKickOffOnTheCentreSpot(int taker, int mate) {
		assertEquals(taker, Ball.holder);
		// The centre spot is x 272 exactly and y 402 within 10.
		assertEquals(272, Ball.posX);
		assertTrue(Math.abs(Ball.posY - 402) < 10);
		assertTrue(Math.abs(Game.player(mate).centerX() - 272) < 40);
		for (int slot = 0; slot < 22; slot++) {
			Critter player = Game.player(slot);
			if (slot != taker && slot != mate) {
				// Home, side 0, must stand below y 402 and away above it, each in the half it
				// defends.
				assertEquals("slot " + slot, player.getSide() == 0, player.centerY() > 402);
			}
		}
	}

	/** A foul by slot fouler at (x, y): up to three of the fouler's side wall off the spot. */
	private static void assertFreeKickWall(int fouler, int x, int y, int wallY) {
		homeBallInOpenPlay();
		synchronized (Game.view) {
			// clampTarget places the foul spot and lastTouch names the fouler before phase 12
			// starts.
			Ball.clampTarget(x, y);
			Ball.lastTouch = fouler;
			Game.view.startPhase(12, true);
		}
		// Five 60 ms ticks let the wall form from the first three slots of the fouler's side, each
		// in runState 8.
		Game.ticks(5, 60);
		assertEquals(12, Game.phase());
		int first = fouler < 11 ? 0 : 11;
		for (int slot = first; slot < first + 3; slot++) {
			assertEquals(8, Game.player(slot).runState);
			assertEquals(wallY, Game.player(slot).y);
		}
		// The other side takes the kick on the foul spot: away fouler 14 gives home slot 4, home
		// fouler 3 gives away slot 15.
		assertEquals(fouler < 11 ? 15 : 4, Ball.holder);
		assertEquals(x, Ball.posX);
		assertEquals(y, Ball.posY);
	}

	@Test
	public void aFreeKickNearAGoalFormsTheDefendersWall() {
		// Away foul at y 200 near the top goal puts its wall at 144, 56 nearer that goal; home
		// foul at y 600 puts its wall at 656, 56 nearer the bottom goal.
		assertFreeKickWall(14, 300, 200, 144);
		assertFreeKickWall(3, 250, 600, 656);
		// far from the goal the defenders stay free
		homeBallInOpenPlay();
		synchronized (Game.view) {
			// At y 450, near halfway, slot 11 stays in runState 0, checked straight after
			// startPhase with no tick.
			Ball.clampTarget(300, 450);
			Ball.lastTouch = 14;
			Game.view.startPhase(12, true);
		}
		assertEquals(0, Game.player(11).runState);
	}

	@Test
	public void aTackleInThePenaltyAreaGivesAPenaltyTakenWithFire() {
		homeBallInOpenPlay();
		Critter victim = Game.player(4);
		Critter tackler = Game.player(15);
		synchronized (Game.view) {
			// The victim, home slot 4, stands at (260, 90) near the top goal; the fixed
			// coordinates are the pixels shifted left by 9.
			victim.x = 260;
			victim.y = 90;
			victim.fixedX = victim.x << 9;
			victim.fixedY = victim.y << 9;
			Ball.holder = 4;
			Ball.flashTimer = 0;
			Ball.setPosition(victim.centerX(), victim.centerY());
			Ball.holder = 4;
			// The tackler, away slot 15, shares the victim's spot with dashTime 1500, so the next
			// tick makes the tackle.
			tackler.x = victim.x;
			tackler.y = victim.y;
			tackler.fixedX = victim.fixedX;
			tackler.fixedY = victim.fixedY;
			tackler.dashTime = 1500;
			// The camera move and the draw bring both players on screen, since only those on
			// screen are stepped.
			Game.view.updateCamera(1000000);
		}
		Game.draw();
		// One 55 ms tick: the tackler takes the ball and the foul is called a penalty.
		Game.tick(55);
		assertEquals(15, Ball.holder);
		assertEquals(GameMIDlet.getString(23), message());
		// 30 ticks of 60 ms, 1.8 s, bring phase 13 with the victim on the ball and selected, so
		// Fire takes the kick.
		Game.ticks(30, 60);
		assertEquals(13, Game.phase());
		assertEquals(4, Ball.holder);
		assertEquals(4, Game.getInt(Game.view, "selectedPlayer"));
		Game.key(Game.FIRE);
		Game.tick(60);
		assertEquals(-1, Ball.holder);
		// velocityY < 0 sends the kick towards the top goal; away slot 21 answers it in runState
		// 5.
		assertTrue(Ball.velocityY < 0);
		assertEquals(5, Game.player(21).runState);
	}

	@Test
	public void theClockEndsTheHalvesAndAShootOutDecidesADrawnFriendly() {
		homeBallInOpenPlay();
		synchronized (Game.view) {
			// extraTimer 1 and secondTimer 100 run out within one 120 ms tick, giving phase 11 and
			// Half time.
			Game.set(Game.view, "extraTimer", Integer.valueOf(1));
			Game.set(Game.view, "secondTimer", Integer.valueOf(100));
		}
		Game.tick(120);
		assertEquals(11, Game.phase());
		assertEquals(GameMIDlet.getString(30), message());
		// 110 ticks of 60 ms, 6.6 s, carry the break on to Second half, with half 1 and extraTimer
		// back at 120.
		Game.ticks(110, 60);
		assertEquals(GameMIDlet.getString(25), message());
		assertEquals(1, Game.getInt(Game.view, "half"));
		assertEquals(120, Game.getInt(Game.view, "extraTimer"));
		synchronized (Game.view) {
			Game.view.startPhase(0, false);
			int[] scores = Game.scores();
			// Level scores when the second half ends lead in a friendly to the shoot-out message,
			// then half 4 and phase 13.
			scores[1] = scores[0];
			Game.set(Game.view, "extraTimer", Integer.valueOf(1));
			Game.set(Game.view, "secondTimer", Integer.valueOf(100));
		}
		Game.tick(120);
		assertEquals(11, Game.phase());
		Game.ticks(110, 60);
		assertEquals(GameMIDlet.getString(29), message());
		Game.ticks(30, 60);
		assertEquals(4, Game.getInt(Game.view, "half"));
		assertEquals(13, Game.phase());
		// the away side is three goals up with two home kicks left: the shoot-out is decided
		synchronized (Game.view) {
			Game.set(Game.view, "round", Integer.valueOf(4));
			Game.scores()[0] = 0;
			Game.scores()[1] = 3;
			Game.view.startPhase(0, false);
			Game.set(Game.view, "timeInState", Integer.valueOf(2500));
		}
		Game.tick(60);
		// Phase 9 with You lose! is the away win, the same phase the friendly test reads as a home
		// loss.
		assertEquals(9, Game.phase());
		assertEquals(GameMIDlet.getString(27), message());
	}
}
