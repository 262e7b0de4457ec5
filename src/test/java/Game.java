import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's headless host in this process, and drives it
 * through its display (lists, commands, keys) and through GameView.updateMatch for time.
 */
public class Game {

	static GameMIDlet midlet;

	static GameView view;

	static TournamentScreen menu;

	private static Graphics screen;

	/** Starts the MIDlet, or brings a running one back to its start list through a pause. */
	static void start() {
		if (midlet != null) {
			MIDletBridge.getMIDletAccess(midlet).pauseApp();
			try {
				MIDletBridge.getMIDletAccess(midlet).startApp();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			// a shown match, now hidden, starts the title track once more after startApp's
			pause(300);
			return;
		}
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		view = (GameView) get(midlet, "gameView");
		menu = (TournamentScreen) get(view, "menu");
		screen = Image.createImage(176, 208).getGraphics();
	}

	/** From the start list through the menus to the line-up of a match. */
	static void startMatch(String mode, String team, String opponent) {
		toHelpPages(mode, team, opponent);
		key(FIRE);
		for (int i = 0; i < 100 && getInt(view, "state") != 2; i++) {
			tick(40);
		}
	}

	/** From the start list through the lists to the help pages. */
	static void toHelpPages(String mode, String team, String opponent) {
		start();
		choose("New game");
		waitForList(GameMIDlet.getText(18));
		choose(mode);
		waitForList(GameMIDlet.getText(19));
		choose(team);
		if (opponent != null) {
			waitForList(GameMIDlet.getText(20));
			choose(opponent);
		}
		waitForScreen(3);
	}

	/** Ticks until the menu shows screen, then a little longer, so that Fire is taken. */
	static void waitForScreen(int screen) {
		for (int i = 0; i < 300 && !(getInt(view, "state") == 3 && getInt(menu, "state") == screen); i++) {
			tick(40);
		}
		assertState(3, getInt(view, "state"));
		assertState(screen, getInt(menu, "state"));
		ticks(15, 40);
	}

	/** Plays the match about to load to the result my : opponent, and back to the menu. */
	static void playMatch(int my, int opponent) {
		for (int i = 0; i < 300 && getInt(view, "state") != 2; i++) {
			tick(40);
		}
		assertState(2, getInt(view, "state"));
		synchronized (view) {
			view.startPhase(0, false);
			int[] scores = (int[]) get(view, "scores");
			scores[0] = my;
			scores[1] = opponent;
			set(view, "half", Integer.valueOf(1));
			set(view, "extraTimer", Integer.valueOf(1));
			set(view, "secondTimer", Integer.valueOf(1));
		}
		for (int i = 0; i < 300 && getInt(view, "state") == 2; i++) {
			tick(125);
		}
	}

	private static void assertState(int expected, int actual) {
		if (expected != actual) {
			throw new AssertionError("state " + actual + ", not " + expected);
		}
	}

	/** Stops the game's own loop, so that only the test moves time. */
	static void freeze() {
		view.pause();
		pause(100);
	}

	static int phase() {
		return getInt(GameView.class, "phase");
	}

	static int[] scores() {
		return (int[]) get(view, "scores");
	}

	static Critter player(int slot) {
		return ((Critter[]) get(view, "players"))[slot];
	}

	static void ticks(int count, int ms) {
		for (int i = 0; i < count; i++) {
			tick(ms);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Selects the item of the current list, as the phone's select key does. */
	static void choose(String item) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(item + " is not in " + list.getTitle());
	}

	static void command(Object owner, String field) {
		display().commandAction((Command) get(owner, field), current());
	}

	/** Steps the game by ms and draws a frame, as the loop does; the loop waits meanwhile. */
	static void tick(int ms) {
		synchronized (view) {
			view.updateMatch(ms, 0);
			view.render(screen);
		}
	}

	/** Draws a frame, which also sorts out who is on screen and so stepped. */
	static void draw() {
		synchronized (view) {
			view.render(screen);
		}
	}

	/** Ticks until the current displayable is a list with this title. */
	static List waitForList(String title) {
		for (int i = 0; i < 200; i++) {
			if (current() instanceof List && title.equals(current().getTitle())) {
				return (List) current();
			}
			tick(40);
			pause(10);
		}
		throw new AssertionError("no list " + title + ", showing " + current() + " menu state " + get(menu, "state") + " step " + get(menu, "transitionStep") + " return " + get(menu, "returnState") + " view " + get(view, "state"));
	}

	/** Real time, for the host's display events. */
	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void key(int gameAction) {
		int code = view.getKeyCode(gameAction);
		keyCode(code, true);
		keyCode(code, false);
	}

	static void keyCode(int code, boolean down) {
		if (down) {
			display().keyPressed(code);
		} else {
			display().keyReleased(code);
		}
		// the host hands keys on through its event thread
		pause(20);
	}

	static final int FIRE = Canvas.FIRE;

	static Object get(Object owner, String name) {
		try {
			Field field = field(owner, name);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(Object owner, String name) {
		return ((Integer) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}
}
