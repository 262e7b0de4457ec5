import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game draws on: a loop thread steps it and repaints it about 30 times
 * a second while it runs, and keys are handed on with their game action.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

	protected GameMIDlet midlet;

	private volatile boolean running;

	private Thread loop;

	public abstract void updateMatch(int dt, int unused);

	public abstract void render(Graphics graphics);

	public abstract void handleKeyDown(int keyCode, int action);

	public abstract void handleKeyUp(int keyCode, int action);

	public abstract boolean exitRequested();

	public void start(Object arg) throws Exception {
		this.midlet = (GameMIDlet) arg;
		setFullScreenMode(true);
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (keepRunning()) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				// a pause that came while this step waited stops it too
				if (this.running) {
					updateMatch((int) (now - last), 0);
				}
			}
			last = now;
			repaint();
			if (exitRequested()) {
				onHide();
				this.midlet.showStartList();
			}
			try {
				Thread.sleep(33);
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized boolean keepRunning() {
		if (!this.running) {
			this.loop = null;
		}
		return this.running;
	}

	private synchronized void startLoop() {
		this.running = true;
		if (this.loop == null) {
			this.loop = new Thread(this);
			this.loop.start();
		}
	}

	protected void paint(Graphics graphics) {
		render(graphics);
	}

	protected void keyPressed(int keyCode) {
		handleKeyDown(keyCode, getGameAction(keyCode));
	}

	protected void keyReleased(int keyCode) {
		handleKeyUp(keyCode, getGameAction(keyCode));
	}

	public void onShow() {
		startLoop();
	}

	public void resume() {
		Display.getDisplay(this.midlet).setCurrent(this);
		startLoop();
	}

	public void pause() {
		this.running = false;
	}

	/**
	 * Hands the screen back to the MIDlet's start list, which offers Continue.
	 */
	public void suspend() {
		this.midlet.showStartList();
	}

	public void onHide() {
		this.running = false;
	}

	public boolean isActive() {
		return isShown();
	}
}
