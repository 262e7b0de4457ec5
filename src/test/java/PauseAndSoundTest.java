/*
 * Checks that a match stops while the MIDlet is paused or the canvas is hidden, and that Continue
 * takes it up with its music; also that the sound switch stops and blocks the music and that Exit
 * releases it. The match here is moved by the game's own loop in real time, so the checks compare
 * snapshots taken some time apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseAndSoundTest {

	/**
	 * Timers, score, ball and all 22 positions, so two equal snapshots 400 ms apart mean the match
	 * did not move.
	 */
	private static String snapshot() {
		StringBuffer text = new StringBuffer();
		text.append(Game.get(Game.view, "timeInState")).append(' ');
		text.append(Game.scores()[0]).append(':').append(Game.scores()[1]).append(' ');
		text.append(Game.get(Game.view, "extraTimer")).append('/').append(Game.get(Game.view, "secondTimer"));
		text.append(" ball ").append(Ball.posX).append(',').append(Ball.posY).append(',').append(Ball.holder);
		for (int i = 0; i < 22; i++) {
			text.append(' ').append(Game.player(i).x).append(',').append(Game.player(i).y);
		}
		return text.toString();
	}

	/** The match stops while away, and Continue takes it up as it was, with its music. */
	private static void awayAndBack(Runnable leave) {
		Game.pause(300);
		assertTrue(GameView.isSoundPlaying());
		// LEFT goes down before leaving and is never released.
		Game.keyCode(Game.view.getKeyCode(Canvas.LEFT), true);
		leave.run();
		Game.pause(200);
		String before = snapshot();
		Game.pause(400);
		assertEquals(before, snapshot());
		List start = (List) Game.current();
		assertEquals("Continue", start.getString(1));
		Game.choose("Continue");
		Game.pause(100);
		assertSame(Game.view, Game.current());
		// keyState[6] must be clear after Continue, even though LEFT was left down.
		assertFalse(((boolean[]) Game.get(Game.view, "keyState"))[6]);
		assertTrue(GameView.isSoundPlaying());
		Game.pause(400);
		// The loop runs again after Continue, so 400 ms later the match has moved.
		assertFalse(before.equals(snapshot()));
	}

	@Test
	public void aPausedOrHiddenMatchStopsAndContinuesAsItWas() {
		Game.startMatch(GameMIDlet.getText(16), "Spain", "Greece");
		Game.ticks(40, 100);
		awayAndBack(new Runnable() {
			public void run() {
				// pauseApp releases the music, and startApp then shows the start list.
				MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
				assertNull(SoundPlayer.s_music);
				try {
					MIDletBridge.getMIDletAccess(Game.midlet).startApp();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		awayAndBack(new Runnable() {
			public void run() {
				// Another displayable taking the screen, as an incoming call would, hides the
				// canvas too.
				Display.getDisplay(Game.midlet).setCurrent(new Form("call"));
			}
		});
	}

	@Test
	public void theSoundSwitchStopsAndBlocksTheMusicAndExitReleasesIt() {
		Game.start();
		assertTrue(GameView.isSoundPlaying());
		Game.choose("Sound: on");
		Game.pause(50);
		assertFalse(GameView.isSoundPlaying());
		assertEquals("Sound: off", ((List) Game.current()).getString(((List) Game.current()).size() - 1));
		// playSound must not start music while the switch is off.
		GameView.playSound();
		assertFalse(GameView.isSoundPlaying());
		Game.choose("Sound: off");
		Game.pause(50);
		assertTrue(GameView.isSoundPlaying());
		// Back on the mode list leaves the game for the start list
		Game.choose("New game");
		Game.waitForList(GameMIDlet.getText(18));
		// Back on the mode list returns to the start list titled Football; ticks and short pauses
		// let the menu's transition run.
		Game.command(Game.menu, "backCommand");
		for (int i = 0; i < 60 && !(Game.current() instanceof List && ((List) Game.current()).getTitle().equals("Football")); i++) {
			Game.tick(40);
			Game.pause(10);
		}
		// Waits up to 50 × 20 ms, 1 s, for the title track to start.
		for (int i = 0; i < 50 && !GameView.isSoundPlaying(); i++) {
			Game.pause(20);
		}
		assertEquals("New game", ((List) Game.current()).getString(0));
		assertTrue(GameView.isSoundPlaying());
		// Exit must leave no music held.
		Game.command(Game.midlet, "exitCommand");
		assertNull(SoundPlayer.s_music);
	}
}
