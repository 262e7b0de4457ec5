import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas and shows the start list, to which the game comes back
 * when it asks to exit or is suspended.
 */
public class GameMIDlet extends MIDlet implements CommandListener {

	private static final String[] texts = {
			// 0..15 the teams; teams 4g..4g+3 form group g
			"Portugal", "Greece", "Spain", "Russia",
			"France", "England", "Croatia", "Switzerland",
			"Sweden", "Denmark", "Italy", "Bulgaria",
			"Czech Republic", "Netherlands", "Germany", "Latvia",
			// 16..22 the menus
			"Friendly", "Tournament", "Game mode", "Your team", "Opponent", "OK", "Back",
			// 23..38 the match messages
			"Penalty!", "Kick-off", "Second half", "You win!", "You lose!", "Extra time",
			"Penalty shoot-out", "Half time", "Draw", "Free kick", "Yellow card!", "Red card!",
			"GOAL!", "Throw-in", "Goal kick", "Corner",
			// 39..46 the help pages
			"Run with the marked player", "Arrows or 1-9",
			"Tap to pass, hold to shoot", "Fire or 5",
			"No ball: tackle, volley or head it", "Fire or 5 near the ball",
			"Penalty keeper: pick the dive", "Penalty: shoot when the aim is right",
			// 47..49 the end of the cup
			"You are out of the cup", "You won the cup!", "You lost the final",
			// 50.. the start list
			"Football", "New game", "Continue", "Sound: on", "Sound: off", "Exit" };

	private GameView gameView;

	private List startList;

	private Command exitCommand;

	private boolean soundOn = true;

	public static String getText(int id) {
		return texts[id];
	}

	public static String getString(int id) {
		return texts[id];
	}

	protected void startApp() {
		if (this.gameView == null) {
			this.gameView = new GameView();
			this.exitCommand = new Command(texts[55], Command.EXIT, 0);
			SoundPlayer.init(this);
			try {
				this.gameView.start(this);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
		showStartList();
	}

	protected void pauseApp() {
		this.gameView.pause();
	}

	protected void destroyApp(boolean unconditional) {
		SoundPlayer.release();
	}

	/**
	 * New game, Continue while the game can resume, and the sound switch; the title track plays.
	 */
	public void showStartList() {
		this.startList = new List(texts[50], List.IMPLICIT);
		this.startList.append(texts[51], null);
		if (this.gameView.canResume()) {
			this.startList.append(texts[52], null);
		}
		this.startList.append(texts[this.soundOn ? 53 : 54], null);
		this.startList.addCommand(this.exitCommand);
		this.startList.setCommandListener(this);
		Display.getDisplay(this).setCurrent(this.startList);
		SoundPlayer.playTitle();
	}

	public void commandAction(Command command, Displayable source) {
		if (command == this.exitCommand) {
			SoundPlayer.release();
			notifyDestroyed();
			return;
		}
		String item = this.startList.getString(this.startList.getSelectedIndex());
		if (item == texts[51]) {
			Display.getDisplay(this).setCurrent(this.gameView);
			this.gameView.onShow();
		} else if (item == texts[52]) {
			this.gameView.resume();
		} else {
			this.soundOn = !this.soundOn;
			SoundPlayer.setSoundEnabled(this.soundOn);
			showStartList();
		}
	}
}
