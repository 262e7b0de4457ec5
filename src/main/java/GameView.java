/*
 * Runs a football match on a 176-pixel-wide, 208-pixel-tall MIDP canvas and switches between a
 * tournament menu, a staged loader and live play. Key events fill an eight-direction key array
 * that the selected player and the ball read. A timed update advances the match clock, player
 * steps, ball possession, fouls, restarts and the penalty shoot-out, and the camera follows the
 * ball or its holder. Phase changes go through scheduleEvent and startPhase, which place players
 * and ball for each restart. Much state is static (phase, message and text-box fields, sine table,
 * digit images) so the static helpers can reach it, and render draws the pitch, players, ball, HUD
 * and a sliding message box.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The state field picks what updateMatch and render run: 1 is the staged loader, 2 the live match
 * and 3 the menu.
 */
public class GameView extends BaseCanvas {

	/**
	 * Handles input and drawing while state is 3, supplies both teams, the stage and saved-game
	 * status, and receives the final scores.
	 */
	private TournamentScreen menu;

	/**
	 * Top-level mode, 1, 2 or 3; changeState(4) from the menu raises exitFlag instead of entering
	 * a new mode.
	 */
	private int state;

	/**
	 * State the loader switches to once loadStep reaches 5.
	 */
	private int nextState;

	/**
	 * Loader step from 0 to 5, advanced once per update after a loading frame has been drawn;
	 * render passes loadStep*20 as the progress value.
	 */
	private int loadStep;

	/**
	 * Set by render after it draws a loading frame; the loader waits for it so the progress screen
	 * shows before the first resource step runs.
	 */
	private boolean stateReady = false;

	/**
	 * Milliseconds since startPhase last ran, used for the opening wait, penalty timing and the
	 * delays before end-of-period events.
	 */
	private int timeInState;

	/**
	 * Phase that startPhase enters when eventDelay runs out.
	 */
	private int pendingEvent;

	/**
	 * Countdown in ms before pendingEvent starts; while positive, most clock and event checks
	 * pause, and its last 300 ms draw a white flash over the pitch.
	 */
	private int eventDelay;

	/**
	 * Current match phase, shared with static code: 0 is open play, 4 and 5 follow home and away
	 * goals, 8, 9 and 10 close the match, 11 is the break, 12 a free kick, 13 a penalty and 14 the
	 * opening wait.
	 */
	private static int phase;

	/**
	 * Period counter: 0 in the first half and raised at each break; 4 marks the shoot-out, reached
	 * straight from 1 when the menu stage is 0.
	 */
	private int half;

	private Image cardsImage;

	private Image keeperBasicImage;

	private Image keeperExtraImage;

	private Image menuManImage;

	private Image shadowPlayerImage;

	private Image shadowBallImage;

	private Image statusBar;

	private Image passSymbol1;

	private Image passSymbol2;

	private Image[] playerFrames;

	private Image flagImage;

	private Image logoImage;

	private Image ballImage;

	private Image selectedSymbol;

	private Image groundTile;

	private Image goalUp;

	private Image goalDown;

	/**
	 * Thirteen 6x8 cells shared by drawNumber: digits 0 to 9, the score separator at 10, the clock
	 * separator at 11 and a background-only cell at 12 for padding.
	 */
	private static Image[] digitImages;

	/**
	 * Camera position in world pixels times 512 (nine fraction bits); camX and camY hold the
	 * integer parts clamped to the pitch.
	 */
	private int camFineX;

	private int camFineY;

	private int camX;

	private int camY;

	/**
	 * Signed speed from the last updateCamera, set to 800, -800 or 0.
	 */
	private int camVelX;

	private int camVelY;

	/**
	 * Set when drawPlayers has drawn the ball between sprites, so drawGame does not draw it a
	 * second time.
	 */
	private boolean ballDrawn;

	/**
	 * Index 0 colours the 4-pixel stripe at the foot of the message box.
	 */
	private static final int[] kitColours = { 7055640, 7777812 };

	/**
	 * Screen y where the pitch view starts, equal to the status bar image height once loadHud
	 * runs.
	 */
	private static int fieldTop;

	/**
	 * Requests a repaint of the clock digits; drawHud clears it.
	 */
	private static boolean hudDirty;

	/**
	 * Requests a repaint of the score digits; drawHud clears it.
	 */
	private static boolean scoreDirty;

	/**
	 * Requests a repaint of the whole status bar and both flags; set on load and resume.
	 */
	private static boolean fullRedraw;

	/**
	 * Message box height: two lines of bold medium font plus 9 pixels.
	 */
	private static int hudHeight;

	/**
	 * Screen y where the pitch view ends; 208 with no message, shrinking by up to hudHeight while
	 * the box slides in.
	 */
	private static int fieldBottom;

	/**
	 * True while a message should slide in or stay up; messageTimer tracks the slide from 0 to
	 * 1500 ms.
	 */
	private static boolean messageShowing;

	private static int messageTimer;

	/**
	 * Milliseconds a fully shown message has stayed on screen.
	 */
	private static int messageElapsed;

	/**
	 * Type passed to showMessage; updateMessage reads it to decide dismissal and follow-up
	 * messages.
	 */
	private static int messageType;

	/**
	 * Menu team numbers for home and away, used to index the data table and GameMIDlet strings.
	 */
	private int[] teamIndex;

	/**
	 * For each side, which of the 14 recoloured sheets in playerFrames drawPlayers uses.
	 */
	private int[] kitIndices;

	/**
	 * One table byte per kit, compared by pickKitColours to spot clashing kits.
	 */
	private int[] teamColours;

	private int[] scores;

	/**
	 * Counts down 30 s of running play; when it expires it sets ballTimeout and rearms by adding
	 * 30000.
	 */
	private int ballTimer;

	/**
	 * When true, the next foul outside the box gives a card and clears this flag; when false, that
	 * foul only gives a free kick.
	 */
	private boolean ballTimeout;

	private int[] cards;

	/**
	 * Shoot-out kicks taken so far; startPhase sends a home kicker (slot 0) when it is even and an
	 * away kicker (slot 11) when odd.
	 */
	private int round;

	private static int textAreaWidth;

	private static int textAreaHeight;

	private static Font font;

	private static int[] lineColours;

	private static int textBoxWidth;

	private static int textBoxHeight;

	private static int textX;

	private static int textY;

	private static int messageCount;

	private static String[] messageLines;

	private static int linesPerPage;

	private static int pageStart;

	private static boolean textReady;

	/**
	 * Dive direction -1, 0 or 1 chosen for the user's keeper during a penalty, shown by drawGoal
	 * and turned into keeper velocity after the kick.
	 */
	private int keeperDir;

	/**
	 * All 22 players: slots 0 to 10 are home and 11 to 21 away, with the keepers at 10 and 21 (10
	 * + 11 * side).
	 */
	private Critter[] players;

	/**
	 * Home slot under user control; handleKeyDown feeds keys only to this player.
	 */
	private int selectedPlayer;

	/**
	 * Milliseconds since selectPlayer last ran; for the first 2 s automatic switching is held off
	 * and a pickup by this player still calls takeBall.
	 */
	private int selectTimer;

	/**
	 * Pass target found by nearestPlayer for the current holder, or -1.
	 */
	private int nearestIdx;

	/**
	 * Per-side rating read from the table and passed to every player's step.
	 */
	private int[] teamSkill;

	private int viewHeight;

	/**
	 * Visible players sorted by y for back-to-front drawing; drawCount entries are used.
	 */
	private Critter[] drawOrder;

	private int drawCount;

	/**
	 * Players stepped by advanceTime, rebuilt by drawPlayers each frame, so the simulation uses
	 * the list from the previous render.
	 */
	private Critter[] sortedPlayers;

	private int sortedCount;

	/**
	 * Milliseconds gathered in state 2 toward the next simulation step.
	 */
	private int loadTimer;

	/**
	 * Set after each simulation step so render only redraws the match when something has moved.
	 */
	private boolean needRedraw;

	/**
	 * Held keys by direction: 0 up, 1 key 3, 2 right, 3 key 9, 4 down, 5 key 7, 6 left, 7 key 1,
	 * the same numbering isInDirection uses.
	 */
	private boolean[] keyState;

	/**
	 * Whole seconds left in the period: 120 in the first half, 40 after each break.
	 */
	private int extraTimer;

	/**
	 * Milliseconds left in the current second, counting 1000 down to 0.
	 */
	private int secondTimer;

	/**
	 * Read through tableByte as unsigned values: kit choices at 2*team and 2*team+1, kit colours
	 * from 41 in steps of 36 and skills from 584.
	 */
	private static byte[] tableBytes = DataBlob.load(600);

	private boolean exitFlag = false;

	private int idleCount = 0;

	/**
	 * Value reported by canResume while the match or loader is active.
	 */
	private boolean resumeFlag;

	/**
	 * Base aim for a penalty kick in sine-table units (512 per turn).
	 */
	public static int penaltyAngle;

	/**
	 * Oscillates between -2048 and 2048 during a penalty; sway >> 5 adds up to 64 units, an eighth
	 * of a turn, to the aim.
	 */
	public static int sway = 0;

	public static boolean swayDirection = true;

	/**
	 * 512 entries per full turn, scaled so 1.0 is about 1024.
	 */
	private static int[] sinTable;

	/**
	 * Built once at class load for crc32.
	 */
	private static final int[] crcTable = makeCrcTable();

	/**
	 * Must run before sin, cos or any match code, because it builds sinTable, allocates the
	 * per-team arrays and text buffers, and enters the menu state.
	 */
	public void start(Object arg) throws Exception {
		super.start(arg);
		int amplitude = 32768;
		int shift = 15;
		int tableSize = 512;
		sinTable = new int[tableSize];
		int sinValue = 0;
		int cosValue = amplitude;
		// 2 * 32768 * 31416 / 512 / 10000 = 402, which is 2π/512 at a scale of 32768, so each loop
		// pass turns the pair by one table step.
		int step = 2 * amplitude * 31416 / tableSize / 10000;

		// sine table built by small incremental rotations
		for (int i = 0; i < 512; ++i) {
			// The stored value is shifted right by 5 to bring the 32768 scale down to about 1024;
			// cos is updated first and the new cos feeds sin.
			sinTable[i] = sinValue >> 5;
			cosValue -= sinValue * step >> shift;
			sinValue += cosValue * step >> shift;
		}

		this.keyState = new boolean[9];
		this.playerFrames = new Image[14];
		this.teamIndex = new int[2];
		this.kitIndices = new int[2];
		this.scores = new int[2];
		this.cards = new int[2];
		this.teamSkill = new int[2];
		textReady = false;
		lineColours = new int[50];
		messageLines = new String[50];
		// State 3 makes the first update and render go to the menu.
		this.state = 3;
		this.menu = new TournamentScreen(this.midlet, this);
		this.menu.onStart();
		this.resumeFlag = this.menu.hasSavedGame();
	}

	/**
	 * Angles use 512 units per turn; adding 512 before masking wraps negative angles down to -512,
	 * e.g. sin(-128) reads entry 384, about -1024.
	 */
	public static int sin(int angle) {
		return sinTable[angle + 512 & 511];
	}

	/**
	 * A quarter turn is 128 units, so cos(0) reads sin's entry 128, about 1024.
	 */
	public static int cos(int angle) {
		return sinTable[angle + 128 + 512 & 511];
	}

	/**
	 * Builds the digit cells once, since the static array is only filled while null; any exception
	 * leaves the remaining cells null.
	 */
	public void loadDigitImages(int set) {
		if (digitImages == null) {
			digitImages = new Image[13];
			Image sheet = null;
			int count = 1;

			try {
				int width = 0;
				int height = 0;
				// Only set 15 loads the sheet and thirteen 6x8 cells; any other value leaves count
				// at 1 and fills nothing.
				if (set == 15) {
					sheet = Image.createImage("/numbers.png");
					count = 13;
					width = 6;
					height = 8;
				}

				for (int digit = 0; digit < count; ++digit) {
					if (set == 15 && digitImages[digit] == null) {
						digitImages[digit] = Image.createImage(width, height);
						Graphics graphics = digitImages[digit].getGraphics();

						// Draws a one-pixel-row gradient that darkens downwards: for height 8, row
						// 0 gets (74, 55, 36) and row 7 gets (10, 7, 5).
						for (int row = 0; row < height; ++row) {
							graphics.setColor(
									1 + (height - row) * 64 / (height - 1),
									1 + (height - row) * 48 / (height - 1),
									1 + (height - row) * 31 / (height - 1));
							graphics.fillRect(0, row, width, 1);
						}

						// Drawing the sheet at -6*digit shows just that digit's 6-pixel column in
						// the cell; cell 12 keeps only the gradient.
						if (digit != 12) {
							graphics.drawImage(sheet, -width * digit, 0, 20);
						}
					}
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Sends keys to the menu in state 3; in the match it records held directions, starts or
	 * triggers kicks, and passes the keys to the selected player or the penalty keeper.
	 */
	public synchronized void handleKeyDown(int keyCode, int action) {
		if (this.state == 3) {
			this.menu.handleKey(keyCode, action);
		} else {
			if (this.state == 2) {
				// During the opening wait, a key after 1 s pushes timeInState to 50000, past the
				// 10 s mark at which advanceTime schedules the kick-off.
				if (phase == 14 && this.eventDelay == 0 && this.timeInState > 1000) {
					this.timeInState = 50000;
				}

				// While the user's player charges a kick, direction presses are not recorded, so
				// the direction held at charge start stays in effect.
				if (Ball.holder != this.selectedPlayer
						|| Ball.charge == 0) {
					if (action == Canvas.UP) {
						this.keyState[0] = true;
					}

					if (action == Canvas.DOWN) {
						this.keyState[4] = true;
					}

					if (action == Canvas.LEFT) {
						this.keyState[6] = true;
					}

					if (action == Canvas.RIGHT) {
						this.keyState[2] = true;
					}

					if (keyCode == Canvas.KEY_NUM1) {
						this.keyState[7] = true;
					}

					if (keyCode == Canvas.KEY_NUM3) {
						this.keyState[1] = true;
					}

					if (keyCode == Canvas.KEY_NUM7) {
						this.keyState[5] = true;
					}

					if (keyCode == Canvas.KEY_NUM9) {
						this.keyState[3] = true;
					}
				}

				// While Ball.duration is positive the ball also receives the current keys.
				if (Ball.duration > 0) {
					Ball.applyInput(this.keyState);
				}

				// Pressing 5 or fire on the ball starts charging (charge 1). Releasing it in
				// handleKeyUp sets kicked.
				if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
					if (Ball.holder == this.selectedPlayer) {
						if (Ball.charge == 0) {
							Ball.kicked = false;
							Ball.charge = 1;
						}
					} else if (phase == 0) {
						if (Ball.holder == -1) {
							Ball.settle();
						}

						this.players[this.selectedPlayer].startDash(1500);
					}
				}
			}

			// canControl allows steering in open play, when the user holds the ball, or during a
			// penalty.
			if (this.state == 2 && this.canControl()) {
				// When the user's keeper faces a penalty, right and left set the dive to 1 and -1
				// and up or down centre it, instead of moving the keeper.
				if (phase == 13 && this.selectedPlayer == 10) {
					if (this.keyState[2]) {
						this.keeperDir = 1;
					} else if (this.keyState[6]) {
						this.keeperDir = -1;
					} else if (this.keyState[0] || this.keyState[4]) {
						this.keeperDir = 0;
					}
				} else {
					this.players[this.selectedPlayer].applyKeys(this.keyState);
				}
			}
		}

	}

	/**
	 * Mirrors handleKeyDown for the same keys, clearing held directions.
	 */
	public synchronized void handleKeyUp(int keyCode, int action) {
		if (this.state == 2) {
			if (action == Canvas.UP) {
				this.keyState[0] = false;
			}

			if (action == Canvas.DOWN) {
				this.keyState[4] = false;
			}

			if (action == Canvas.LEFT) {
				this.keyState[6] = false;
			}

			if (action == Canvas.RIGHT) {
				this.keyState[2] = false;
			}

			if (keyCode == Canvas.KEY_NUM1) {
				this.keyState[7] = false;
			}

			if (keyCode == Canvas.KEY_NUM3) {
				this.keyState[1] = false;
			}

			if (keyCode == Canvas.KEY_NUM7) {
				this.keyState[5] = false;
			}

			if (keyCode == Canvas.KEY_NUM9) {
				this.keyState[3] = false;
			}

			// Releasing fire while charging only sets kicked; the next advanceTime passes the
			// built-up charge to kickBall.
			if ((keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)
					&& Ball.holder == this.selectedPlayer && Ball.charge > 0) {
				Ball.kicked = true;
			}
		}

	}

	public void leaveState(int oldState) {
		switch (oldState) {
		default:
			return;
		}
	}

	/**
	 * Maps an image id to a resource; unknown ids and loading failures return null.
	 */
	public Image loadImage(int id) {
		try {
			switch (id) {
			case 1:
				return Image.createImage("/ball.png");
			case 2:
				return Image.createImage("/cards.png");
			case 4:
				return Image.createImage("/flag.png");
			case 6:
				return Image.createImage("/goal.png");
			case 7:
				return Image.createImage("/goal_keeper_basic.png");
			case 8:
				return Image.createImage("/goal_keeper_extra.png");
			case 12:
				return Image.createImage("/menu_man.png");
			case 16:
				return Image.createImage("/pass_symbol_1.png");
			case 17:
				return Image.createImage("/pass_symbol_2.png");
			case 18:
				return Image.createImage("/player_selected_symbol.png");
			case 19:
				return Image.createImage("/shadow_ball.png");
			// This case also keeps the image in shadowPlayerImage.
			case 21:
				return this.shadowPlayerImage = Image
						.createImage("/shadow_player.png");
			case 22:
				return Image.createImage("/statusbar.png");
			case 23:
				return Image.createImage("/tmobile.png");
			default:
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Masks to 0..255 so table bytes above 127 are not read as negative.
	 */
	public static int tableByte(int index) {
		return tableBytes[index] & 255;
	}

	/**
	 * Keeps both first kits unless their teamColours entries match; then the away side takes its
	 * second kit, or, if that entry is -1, the home side takes its second.
	 */
	public void pickKitColours(int homeFirst, int homeSecond, int awayFirst, int awaySecond) {
		if (this.teamColours[homeFirst] == this.teamColours[awayFirst]) {
			if (this.teamColours[awaySecond] == -1) {
				this.kitIndices[0] = homeSecond;
				this.kitIndices[1] = awayFirst;
			} else {
				this.kitIndices[0] = homeFirst;
				this.kitIndices[1] = awaySecond;
			}
		} else {
			this.kitIndices[0] = homeFirst;
			this.kitIndices[1] = awayFirst;
		}

	}

	/**
	 * Loads the player sheet PNG once and makes 14 recoloured copies by rewriting palette entries
	 * and the palette chunk checksum; pickKitColours then picks a copy for each side.
	 */
	public void buildKits(int homeFirst, int homeSecond, int awayFirst, int awaySecond) {
		int size = 0;
		byte[] source = null;
		// Initial choices from the table; pickKitColours below replaces them.
		this.kitIndices[0] = tableByte(this.teamIndex[0] * 2);
		this.kitIndices[1] = tableByte(this.teamIndex[1] * 2);

		try {
			DataInputStream stream = new DataInputStream(
					this.midlet.getClass()
							.getResourceAsStream("/player_frames.png"));
			// readFully needs exactly this many bytes from the resource; a failure is swallowed.
			size = 4492;
			source = new byte[size];
			stream.readFully(source);
			stream.close();
		} catch (Exception e) {
		}

		// Filled on the first call and kept for later matches.
		if (this.teamColours == null) {
			this.teamColours = new int[14];

			for (int i = 0; i < 14; ++i) {
				this.teamColours[i] = tableByte(41 + i * 36);
			}
		}

		this.pickKitColours(homeFirst, homeSecond, awayFirst, awaySecond);

		// recolour the PNG palette for every kit and fix up the chunk CRC
		for (int kit = 0; kit < 14; ++kit) {
			byte[] copy = new byte[size];

			for (int i = 0; i < size; ++i) {
				copy[i] = source[i];
			}

			// The 8-byte PNG signature and 25-byte IHDR chunk put the next chunk's length at bytes
			// 33-36, its type at 37-40 and its data from 41; the code relies on the palette chunk
			// sitting there.
			int writePos = 41;
			// Big-endian chunk length divided by 3 gives the number of RGB entries.
			int paletteSize = ((source[33] & 255) << 24 | (source[34] & 255) << 16
					| (source[35] & 255) << 8 | source[36] & 255) / 3;
			int readPos = 41;

			for (int entry = 0; entry < paletteSize; ++entry) {
				int red = source[readPos++] & 255;
				int green = source[readPos++] & 255;
				int blue = source[readPos++] & 255;
				// Four key colour families, each in shades 0, 64 and 128, take three table bytes
				// from base + kit*36 + shade*3; e.g. kit 2 with (0, 64, 255) reads bytes 107, 108
				// and 109.
				if (blue == 255 && (green == 0 || green == 64 || green == 128)
						&& red == 0) {
					int colour = 32 + kit * 36 + green / 64 * 3;
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
				} else if (green == 255
						&& (red == 0 || red == 64 || red == 128)
						&& blue == 0) {
					int colour = 41 + kit * 36 + red / 64 * 3;
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
				} else if (red == 255
						&& (blue == 0 || blue == 64 || blue == 128)
						&& green == 0) {
					int colour = 50 + kit * 36 + blue / 64 * 3;
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
				} else if ((red == 0 || red == 64 || red == 128)
						&& green == 255 && blue == 255) {
					int colour = 59 + kit * 36 + red / 64 * 3;
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
					copy[writePos++] = (byte) tableByte(colour++);
				} else {
					// Any other entry keeps the copied colour.
					writePos += 3;
				}
			}

			// After the loop writePos is 41 + 3*entries, so chunkStart is 37, the chunk type; PNG
			// checksums cover type plus data and follow the data directly.
			int chunkStart = writePos - (paletteSize * 3 + 4);
			this.writeCrc(copy, chunkStart + (paletteSize * 3 + 4),
					this.crc32(copy, chunkStart, paletteSize * 3 + 4));

			// Decodes the patched copy as a new image for kit index 0 to 13.
			this.playerFrames[kit] = Image.createImage(copy, 0, size);
		}

	}

	/**
	 * Writes the checksum big-endian, as PNG expects: the low byte goes to offset+3 and the top
	 * byte to offset.
	 */
	private void writeCrc(byte[] data, int offset, int crc) {
		data[offset + 3] = (byte) (crc & 255);
		crc >>>= 8;
		data[offset + 2] = (byte) (crc & 255);
		crc >>>= 8;
		data[offset + 1] = (byte) (crc & 255);
		data[offset] = (byte) (crc >>> 8);
	}

	/**
	 * Standard reflected CRC-32 table used for PNG chunks; each entry is its byte run through
	 * eight shift-and-xor steps.
	 */
	private static int[] makeCrcTable() {
		int[] table = new int[256];

		for (int n = 0; n < 256; ++n) {
			int value = n;

			for (int bit = 0; bit < 8; ++bit) {
				if ((value & 1) == 1) {
					value = -306674912 ^ value >>> 1;
				} else {
					value >>>= 1;
				}
			}

			table[n] = value;
		}

		return table;
	}

	/**
	 * Starts with all bits set and inverts at the end, as CRC-32 requires; one table lookup per
	 * byte.
	 */
	private int crc32(byte[] data, int offset, int length) {
		int crc = -1;

		while (length-- > 0) {
			int value = data[offset++] & 255;
			crc = crcTable[(crc ^ value) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}

	/**
	 * Menu and exit requests act at once; any other target goes through the loader in state 1.
	 */
	public void changeState(int newState) {
		int previous = this.state;
		if (previous != 0 && previous != 3) {
			this.leaveState(previous);
		}

		// Exit from the menu only raises exitFlag and clears resumeFlag; state stays 3.
		if (newState == 4 && this.state == 3) {
			this.exitFlag = true;
			this.resumeFlag = false;
		} else if (newState == 3) {
			if (previous != 0) {
				this.leaveState(previous);
			}

			this.menu.activate();
			this.state = 3;
		} else {
			// The loader restarts at step 0 and waits for a drawn loading frame before running the
			// steps for nextState.
			this.state = 1;
			this.stateReady = false;
			this.loadStep = 0;
			this.nextState = newState;
		}

	}

	/**
	 * Delays the event by 1500 ms, or 4000 ms when called while a goal phase (4 or 5) is running,
	 * so the goal message stays up longer.
	 */
	public void scheduleEvent(int event) {
		this.pendingEvent = event;
		if (phase != 5 && phase != 4) {
			this.eventDelay = 1500;
		} else {
			this.eventDelay = 4000;
		}

	}

	/**
	 * Leaves the break if needed, places players and the ball for the new phase, picks the taker
	 * and the user's player, then sets the phase and counts any goal.
	 */
	public synchronized void startPhase(int newPhase, boolean placeBall) {
		// phase still holds the phase being left; leaving the break resets the clock, to 120 s
		// before the second half and 40 s after, and moves the period on.
		if (phase == 11) {
			if (this.half == 0) {
				this.extraTimer = 120;
			} else {
				this.extraTimer = 40;
			}

			this.secondTimer = 1000;
			if (this.menu.getStage() == 0 && this.half == 1) {
				this.half = 4;
			} else {
				++this.half;
			}
		}

		Critter.mode = newPhase;
		// The opening wait places everyone and leaves the ball free at the centre, then snaps the
		// camera there.
		if (newPhase == 14) {
			for (int i = 0; i < 22; ++i) {
				this.players[i].runState = 0;
				this.players[i].place();
			}

			Ball.charge = 0;
			Ball.kicked = false;
			Ball.holder = -1;
			// 272 is 20 + 504/2, the pitch's middle, and 402 sits next to the halfway line
			// drawPitch draws at 40 + 361.
			Ball.setPosition(272, 402);
			this.updateCamera(1000000);
		} else if (placeBall) {
			int taker = -1;

			for (int i = 0; i < 22; ++i) {
				this.players[i].runState = 0;
				this.players[i].place();
			}

			// Takers: phase 3 goes to the keeper of the team that did not touch last, 6 to slot 1,
			// 7 to slot 12, 1 to 12 or 1 by last touch, and 2, 12 and 13 to 15 or 4, or
			// alternately 0 and 11 in the shoot-out.
			if (newPhase != 2 && newPhase != 12 && newPhase != 13) {
				if (newPhase == 3) {
					if (Ball.lastTouch < 11) {
						taker = 21;
					} else {
						taker = 10;
					}
				} else if (newPhase == 6) {
					taker = 1;
				} else if (newPhase == 7) {
					taker = 12;
				} else if (newPhase == 1) {
					if (Ball.lastTouch < 11) {
						taker = 12;
					} else {
						taker = 1;
					}
				}
			} else if (this.half == 4) {
				// In the shoot-out the kicker alternates, home on even rounds.
				if (this.round % 2 == 0) {
					taker = 0;
				} else {
					taker = 11;
				}
			} else if (Ball.lastTouch < 11) {
				taker = 15;
			} else {
				taker = 4;
			}

			// The user takes a home set piece; for an away set piece the user gets slot 1.
			if (taker < 11) {
				this.selectPlayer(taker);
			} else {
				this.selectPlayer(1);
			}

			// Phases with no taker leave the ball free.
			if (taker != -1) {
				Ball.charge = 0;
				Ball.kicked = false;
				Ball.holder = taker;
				if (newPhase == 13) {
					int spotDistance = 68;
					int centreX = 272;
					// The penalty spot is 68 px in front of the taker's goal line, at y 40 or 764.
					// penaltyAngle 0 aims up the pitch and 256 (half a turn) aims down.
					int goalLine = 40 + this.players[taker].getSide() * 724;
					Ball.targetX = centreX;
					if (taker < 11) {
						penaltyAngle = 0;
						Ball.targetY = goalLine + spotDistance;
						this.players[taker].prepareSetPiece(0, 0, true);
						this.keeperDir = 0;
					} else {
						penaltyAngle = 256;
						Ball.targetY = goalLine - spotDistance;
						this.players[taker].prepareSetPiece(4, 0, true);
						this.selectPlayer(10);
						this.keeperDir = 0;
					}
				} else if (newPhase == 12) {
					this.players[taker].prepareSetPiece(-1, -1, true);
				} else if (newPhase == 2) {
					// The boundary the ball crossed picks the taker's facing for the restart.
					if (Ball.boundaryState == 3) {
						this.players[taker].prepareSetPiece(3, 1, true);
					} else if (Ball.boundaryState == 4) {
						this.players[taker].prepareSetPiece(5, 1, true);
					} else if (Ball.boundaryState == 5) {
						this.players[taker].prepareSetPiece(1, 1, true);
					} else {
						this.players[taker].prepareSetPiece(7, 1, true);
					}
				} else if (newPhase != 7 && newPhase != 6) {
					// Phase 3 faces the kick up the pitch for home (0) and down for away (4).
					if (newPhase == 3) {
						if (taker < 11) {
							this.players[taker].prepareSetPiece(0, 1, true);
						} else {
							this.players[taker].prepareSetPiece(4, 1, true);
						}
					} else if (newPhase == 1) {
						if (Ball.boundaryState == 1) {
							this.players[taker].prepareSetPiece(2, 1, true);
						} else {
							this.players[taker].prepareSetPiece(6, 1, true);
						}
					}
				} else {
					// Kick-offs keep the taker's current facing and pass false as the last
					// argument.
					this.players[taker].prepareSetPiece(this.players[taker].facing, 0,
							false);
				}
			}

			// Puts the ball at the taker's centre so it starts at the feet.
			if (Ball.holder != -1) {
				Ball.setPosition(
						this.players[Ball.holder].centerX(),
						this.players[Ball.holder].centerY());
			}

			// A huge dt snaps the camera to the restart.
			this.updateCamera(1000000);
		} else {
			// Without placement only the run state is reset, and players in run state 1 keep it.
			for (int i = 0; i < 22; ++i) {
				if (this.players[i].runState != 1) {
					this.players[i].runState = 0;
				}
			}
		}

		phase = newPhase;
		this.timeInState = 0;
		this.eventDelay = 0;
		// Goals add to the score and, outside the shoot-out, give the kick-off to the side that
		// conceded: a home goal schedules phase 7, whose taker is slot 12.
		if (newPhase == 4) {
			scoreDirty = true;
			this.scores[0]++;
			if (this.half != 4) {
				this.scheduleEvent(7);
			}
		} else if (newPhase == 5) {
			scoreDirty = true;
			this.scores[1]++;
			if (this.half != 4) {
				this.scheduleEvent(6);
			}
		}

	}

	/**
	 * Only target 2 does work, over steps 1 to 4; step 0 only gives the loader a frame. Images
	 * already loaded are kept.
	 */
	public void enterStage(int target, int step) {
		if (target == 2) {
			switch (step) {
			case 1:
				this.half = 0;
				this.needRedraw = true;
				this.loadTimer = 0;
				this.nearestIdx = -1;
				this.ballTimer = 30000;
				this.ballTimeout = true;
				this.extraTimer = 120;
				this.secondTimer = 1000;
				this.resetCamera();

				try {
					if (this.groundTile == null) {
						this.groundTile = Image.createImage("/ground_tile.png");
					}

					if (this.goalUp == null) {
						this.goalUp = Image.createImage("/goal_up.png");
					}

					if (this.goalDown == null) {
						this.goalDown = Image.createImage("/goal_down.png");
					}
				} catch (Exception e) {
				}

				if (this.cardsImage == null) {
					this.cardsImage = this.loadImage(2);
				}

				if (this.passSymbol1 == null) {
					this.passSymbol1 = this.loadImage(16);
				}

				if (this.passSymbol2 == null) {
					this.passSymbol2 = this.loadImage(17);
				}

				if (this.selectedSymbol == null) {
					this.selectedSymbol = this.loadImage(18);
				}
				break;
			// Ball images come before step 3, which places the ball.
			case 2:
				if (this.ballImage == null) {
					this.ballImage = this.loadImage(1);
				}

				if (this.shadowBallImage == null) {
					this.shadowBallImage = this.loadImage(19);
				}
				break;
			// Builds the teams and starts the opening wait; startPhase needs the players array
			// that setupMatch creates.
			case 3:
				this.setupMatch(14);
				this.startPhase(14, true);
				if (this.flagImage == null) {
					this.flagImage = this.loadImage(4);
				}

				if (this.menuManImage == null) {
					this.menuManImage = this.loadImage(12);
				}

				if (this.keeperBasicImage == null) {
					this.keeperBasicImage = this.loadImage(7);
				}

				this.loadDigitImages(15);
				this.updateCamera(1000000);
				break;
			case 4:
				if (this.keeperExtraImage == null) {
					this.keeperExtraImage = this.loadImage(8);
				}

				if (this.shadowPlayerImage == null) {
					this.shadowPlayerImage = this.loadImage(21);
				}

				if (this.statusBar == null) {
					this.statusBar = this.loadImage(22);
				}

				// loadHud reads the status bar height, so the bar must be loaded first.
				this.loadHud();
				if (this.logoImage == null) {
					this.logoImage = this.loadImage(23);
				}

				// Clears keys held while the match was loading.
				for (int i = 0; i < 9; ++i) {
					this.keyState[i] = false;
				}

				SoundPlayer.playTrack(8, 100);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Creates 22 fresh players, resets score and rounds, reads skills, sets the kits and hands the
	 * ball to the kick-off taker for phase 6 or 7.
	 */
	public void setupMatch(int startPhase) {
		this.teamIndex[0] = this.menu.getMyTeam();
		this.teamIndex[1] = this.menu.getOpponentTeam();
		this.players = null;
		this.drawOrder = null;
		this.sortedPlayers = null;
		this.players = new Critter[22];
		this.drawOrder = new Critter[22];
		this.sortedPlayers = new Critter[22];
		for (int i = 0; i < 22; i++)
			this.players[i] = new Critter();
		this.teamSkill[0] = tableByte(584 + this.teamIndex[0]);
		this.teamSkill[1] = tableByte(584 + this.teamIndex[1]);
		this.scores[0] = 0;
		this.scores[1] = 0;
		this.cards[0] = 0;
		this.cards[1] = 0;
		this.round = 0;

		for (int i = 0; i < 22; ++i) {
			// setup receives the phase still set from the previous match or its start value, since
			// startPhase runs after this.
			this.players[i].setup(i, phase);
			this.drawOrder[i] = this.players[i];
			this.sortedPlayers[i] = this.players[i];
		}

		this.sortedCount = 22;
		this.drawCount = 22;
		// The PNG recolouring runs once; later matches only choose which of the 14 sheets each
		// side uses.
		if (this.playerFrames[0] != null) {
			this.pickKitColours(tableByte(this.teamIndex[0] * 2), tableByte(this.teamIndex[0]
					* 2 + 1), tableByte(this.teamIndex[1] * 2),
					tableByte(this.teamIndex[1] * 2 + 1));
		} else {
			this.buildKits(tableByte(this.teamIndex[0] * 2),
					tableByte(this.teamIndex[0] * 2 + 1), tableByte(this.teamIndex[1] * 2),
					tableByte(this.teamIndex[1] * 2 + 1));
		}

		if (startPhase == 6) {
			Ball.holder = 1;
		} else if (startPhase == 7) {
			Ball.holder = 12;
		} else {
			Ball.holder = -1;
		}

		this.selectPlayer(1);
	}

	/**
	 * Resets selectTimer, which starts the 2 s hold pickBallOwner and pickups use; outside the
	 * opening wait the player also starts following the ball.
	 */
	public void selectPlayer(int index) {
		this.selectedPlayer = index;
		this.selectTimer = 0;
		if (phase != 14) {
			this.players[index].followBall();
		}
	}

	/**
	 * Sizes the pitch view below the status bar, requests a full HUD repaint and shows the opening
	 * message.
	 */
	public void loadHud() {
		fieldTop = this.statusBar.getHeight();
		hudDirty = true;
		scoreDirty = true;
		fullRedraw = true;
		messageTimer = 0;
		messageShowing = false;
		fieldBottom = 208;
		// For a font 15 pixels high this gives 39, the height the message box slides in by.
		hudHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() * 2 + 9;
		this.viewHeight = fieldBottom - fieldTop;
		this.showMessage(GameMIDlet.getString(24), 6);
	}

	public void resetCamera() {
		this.camFineX = this.camFineY = this.camX = this.camY = this.camVelX = this.camVelY = 0;
	}

	/**
	 * Trims a clip rectangle to the band between fieldTop and fieldBottom, leaving x and width as
	 * given.
	 */
	public void clipTo(Graphics graphics, int x, int y, int width, int height) {
		if (y < fieldTop) {
			height -= fieldTop - y;
			y = fieldTop;
		}

		if (y + height > fieldBottom) {
			height -= y + height - fieldBottom;
		}

		graphics.setClip(x, y, width, height);
	}

	/**
	 * True when the rectangle overlaps the 176-pixel width and the pitch band; e.g. x = -19 with
	 * width 20 still counts.
	 */
	public static boolean onScreen(int x, int y, int width, int height) {
		return x + width > 0 && x < 176 && y + height > fieldTop
				&& y < fieldBottom;
	}

	/**
	 * Starts from the menu with exit cleared and resume allowed.
	 */
	public void onShow() {
		this.menu.startGame();
		this.exitFlag = false;
		this.resumeFlag = true;
		this.changeState(3);
		this.idleCount = 0;
		super.onShow();
	}

	public void pause() {
		SoundPlayer.stopMusic();
		if (this.state == 3) {
			this.menu.pause();
		}

		super.pause();
	}

	/**
	 * In the match, restarts the music and forces a full HUD repaint; from the menu or exit state
	 * it returns to the menu and reloads progress.
	 */
	public void resume() {
		if (this.state != 3 && this.state != 4) {
			if (this.state == 2) {
				SoundPlayer.playTrack(8, 100);
			}

			hudDirty = true;
			scoreDirty = true;
			fullRedraw = true;
		} else {
			this.exitFlag = false;
			this.changeState(3);
			this.menu.loadProgress();
		}

		// Clears held keys so a key released while paused does not stay pressed.
		for (int i = 0; i < 9; ++i) {
			this.keyState[i] = false;
		}

		super.resume();
	}

	/**
	 * Stops music and releases menu lists unless the menu is showing.
	 */
	public void onHide() {
		SoundPlayer.stopMusic();
		if (this.state != 3) {
			this.menu.releaseLists();
		}
		this.menu.onHide();

		super.onHide();
	}

	public void onUpdate() {
	}

	/**
	 * Runs the loader steps, the match simulation or the menu, depending on state.
	 */
	public synchronized void updateMatch(int dt, int unused) {
		switch (this.state) {
		case 1:
			if (this.loadStep < 5) {
				// Each step waits for render to set stateReady, so the progress bar has drawn at
				// least once.
				if (this.stateReady) {
					this.enterStage(this.nextState, this.loadStep);
					++this.loadStep;
				}
				break;
			}

			// After steps 0 to 4 the loader enters the target state; reaching 4 raises exitFlag.
			this.state = this.nextState;
			if (this.state == 4) {
				this.exitFlag = true;
				this.resumeFlag = false;
			}
			break;
		case 2:
			this.loadTimer += dt;
			// Steps wait for more than 50 ms and never exceed 125 ms: two 30 ms updates give one
			// 60 ms step, and a 400 ms stall gives one 125 ms step.
			if (this.loadTimer > 50) {
				if (this.loadTimer > 125) {
					this.loadTimer = 125;
				}

				try {
					this.advanceTime(this.loadTimer);
				} catch (Exception e) {
				}

				this.needRedraw = true;
				this.loadTimer = 0;
			}
			break;
		// An exit request wins over a finished menu.
		case 3:
			if (this.menu.isExitRequested()) {
				this.changeState(4);
				break;
			}

			if (this.menu.isFinished()) {
				this.changeState(2);
				break;
			}

			this.menu.update(dt);
			break;
		default:
			break;
		}

	}

	/**
	 * Steers the camera at a fixed speed toward the ball or its holder with a look-ahead in the
	 * holder's facing, keeps the lag within a quarter of the view and clamps to the pitch.
	 */
	public void updateCamera(int dt) {
		int offsetX = 0;
		int offsetY = 0;
		int targetX, targetY;

		// 88 is half the 176-pixel width, so the target is centred horizontally and vertically in
		// the view.
		if (Ball.holder == -1) {
			targetX = Ball.posX - 88;
			targetY = Ball.posY - (viewHeight >> 1);
		} else {
			targetX = players[Ball.holder].centerX() - 88;
			targetY = players[Ball.holder].centerY() - (viewHeight >> 1);
		}

		// look ahead in the direction the ball holder faces
		if (Ball.holder != -1) {
			// Facing 0-7 times 64 gives a sine angle; the look-ahead is a quarter of the width
			// normally (176 * 1024 >> 12 = 44 pixels) and a third during a penalty (about 58).
			int facingAngle = players[Ball.holder].facing << 6;
			if (phase == 13) {
				offsetX = (176 * sin(facingAngle) >> 10) / 3;
				offsetY = -(viewHeight * cos(facingAngle) >> 10) / 3;
			} else {
				offsetX = 176 * sin(facingAngle) >> 12;
				offsetY = -viewHeight * cos(facingAngle) >> 12;
			}

			targetX += offsetX;
			targetY += offsetY;
		}

		// Only the sign of these differences is used.
		int dxFix = targetX - camX << 9;
		int dyFix = targetY - camY << 9;

		int maxSpeed = 800;
		int marginY = (viewHeight >> 2) << 9;
		// 176 << 7 is a quarter of the screen width in 1/512 units; marginY is a quarter of the
		// view height in the same units.
		int edgeX = 176 << 7;

		if (dxFix > 0) {
			camVelX = maxSpeed;
			// Moves 25*dt/512 pixels, e.g. about 4.9 for dt 100, and snaps to the target on
			// overshoot, which is how updateCamera(1000000) jumps straight there.
			camFineX += camVelX * dt >> 5;
			if (camFineX >> 9 > targetX)
				camFineX = targetX << 9;
		} else if (dxFix < 0) {
			camVelX = -maxSpeed;
			camFineX += camVelX * dt >> 5;
			if (camFineX >> 9 < targetX)
				camFineX = targetX << 9;
		} else {
			camVelX = 0;
		}

		if (dyFix > 0) {
			camVelY = maxSpeed;
			camFineY += camVelY * dt >> 5;
			if (camFineY >> 9 > targetY)
				camFineY = targetY << 9;
		} else if (dyFix < 0) {
			camVelY = -maxSpeed;
			camFineY += camVelY * dt >> 5;
			if (camFineY >> 9 < targetY)
				camFineY = targetY << 9;
		} else {
			camVelY = 0;
		}

		// Lag beyond the quarter-screen limits, look-ahead included, is pulled back to the limit,
		// so a fast ball cannot leave the camera far behind.
		int lagX = camFineX - (targetX << 9);
		int lagY = camFineY - (targetY << 9);

		if (lagX > edgeX && lagX + (offsetX << 9) > edgeX) {
			int t = lagX;
			if (t + (offsetX << 9) < t)
				t += offsetX << 9;
			camFineX -= t - edgeX;
		} else if (lagX < -edgeX && lagX + (offsetX << 9) < -edgeX) {
			int t = lagX;
			if (t + (offsetX << 9) > t)
				t += offsetX << 9;
			camFineX += -edgeX - t;
		}

		if (lagY > marginY && lagY + (offsetY << 9) > marginY) {
			int t = lagY;
			if (t + (offsetY << 9) < t)
				t += offsetY << 9;
			camFineY -= t - marginY;
		} else if (lagY < -marginY && lagY + (offsetY << 9) < -marginY) {
			int t = lagY;
			if (t + (offsetY << 9) > t)
				t += offsetY << 9;
			camFineY += -marginY - t;
		}

		// 368 + 176 = 544, the 504-pixel pitch plus 20 pixels each side; the vertical limit keeps
		// the view inside 784 pixels.
		camX = camFineX >> 9;
		camY = camFineY >> 9;

		if (camX < 0) {
			camX = 0;
			camFineX = 0;
		} else if (camX > 368) {
			camX = 368;
			camFineX = camX << 9;
		}

		if (camY < 0) {
			camY = 0;
			camFineY = 0;
		} else if (camY > 784 - viewHeight) {
			camY = 784 - viewHeight;
			camFineY = camY << 9;
		}
	}

	/**
	 * Advances one capped step: the phase clock and event timers, shoot-out and period decisions,
	 * player steps with pickups and fouls, the penalty aim and kick, the ball, restarts at
	 * boundaries, and then the message and the camera.
	 */
	private void advanceTime(int dt) {
		this.selectTimer += dt;
		this.timeInState += dt;
		// The opening wait schedules the kick-off after 10 s, or at once after a key skip.
		if (phase == 14) {
			if (this.timeInState > 10000 && this.eventDelay == 0) {
				this.scheduleEvent(6);
			}
		} else if (this.half == 4 && phase != 8 && phase != 9 && phase != 13
				&& this.eventDelay == 0 && this.timeInState > 2000) {
			// penalty shoot-out
			int homeLeft = 4 - this.round / 2;
			// E.g. after round 6 at 3-0, homeLeft is 1 and awayLeft 2; 3 - (0 + 2) > 0 decides it,
			// so the home win phase starts instead of another kick.
			int awayLeft = 5 - (this.round + this.round % 2) / 2;
			// From round 10 the shoot-out goes on in pairs and only ends at an odd round count
			// with unequal scores.
			boolean kicksLeft = !(this.round >= 10
					&& this.round % 2 != 0
					&& (this.scores[0] != this.scores[1] || this.round % 2 != 1));
			boolean decided = this.scores[1] - (this.scores[0] + homeLeft) > 0
					|| this.scores[0] - (this.scores[1] + awayLeft) > 0;
			boolean nextKick = kicksLeft && (!decided || this.round >= 10);
			++this.round;
			if (nextKick) {
				this.scheduleEvent(13);
				// Names the team taking the kick just scheduled, with its kick number out of 5.
				if (this.round % 2 == 1) {
					showMessage(GameMIDlet.getString(this.teamIndex[1]) + " "
							+ (1 + this.round / 2) + "/5", 4);
				} else {
					showMessage(GameMIDlet.getString(this.teamIndex[0]) + " "
							+ (1 + this.round / 2) + "/5", 4);
				}
			} else if (this.scores[0] > this.scores[1]) {
				this.startPhase(8, false);
				showMessage(GameMIDlet.getString(26), 12);
			} else {
				this.startPhase(9, false);
				showMessage(GameMIDlet.getString(27), 13);
			}
		} else if ((phase == 0 || phase == 1 || phase == 3 || phase == 12 || phase == 2)
				&& this.half != 4 && this.eventDelay == 0) {
			// The clock runs only in play and set-piece phases outside the shoot-out and with no
			// event pending.
			this.secondTimer -= dt;
			this.ballTimer -= dt;
			if (this.ballTimer < 0) {
				this.ballTimeout = true;
				this.ballTimer += 30000;
			}
		} else if (phase != 0 && this.eventDelay == 0 && this.timeInState > 5000) {
			if (phase == 11) {
				if (this.half == 0) {
					this.scheduleEvent(7);
					showMessage(GameMIDlet.getString(25), 7);
				} else if (this.half == 1 && this.menu.getStage() != 0) {
					this.scheduleEvent(6);
					showMessage(GameMIDlet.getString(28), 15);
				} else if (this.half == 2 && this.menu.getStage() != 0) {
					this.scheduleEvent(7);
					showMessage(GameMIDlet.getString(28), 16);
				} else {
					this.scheduleEvent(13);
					showMessage(GameMIDlet.getString(29), 17);
				}
			} else if (phase == 8 || phase == 9 || phase == 10) {
				if (this.menu.getStage() == 0) {
					this.changeState(4);
				} else {
					this.menu.setScores(this.scores[0], this.scores[1]);
					SoundPlayer.stopMusic();
					this.changeState(3);
				}
			}
		}

		// The clock is also repainted at each half second.
		if (this.secondTimer < 500 && this.secondTimer + dt >= 500) {
			hudDirty = true;
		}

		// Each full second, one second comes off the period and secondTimer rearms.
		if (this.secondTimer <= 0 && this.extraTimer > 0) {
			hudDirty = true;
			this.secondTimer += 1000;
			if (this.extraTimer > 0) {
				--this.extraTimer;
			}

			// At the end of the first half, or a level game outside stage 1, the break starts;
			// otherwise the score picks home win, away win or draw.
			if (this.extraTimer == 0 && phase != 11 && phase != 9
					&& phase != 8 && phase != 10 && phase != 13) {
				this.secondTimer = 0;
				if (this.half == 0) {
					this.startPhase(11, false);
					showMessage(GameMIDlet.getString(30), 10);
				} else if (this.scores[0] == this.scores[1]
						&& this.menu.getStage() != 1) {
					this.startPhase(11, false);
					showMessage(GameMIDlet.getString(30), 10);
				} else if (this.scores[0] > this.scores[1]) {
					this.startPhase(8, false);
					showMessage(GameMIDlet.getString(26), 12);
				} else if (this.scores[0] < this.scores[1]) {
					this.startPhase(9, false);
					showMessage(GameMIDlet.getString(27), 13);
				} else {
					this.startPhase(10, false);
					showMessage(GameMIDlet.getString(31), 14);
				}
			}
		}

		Critter.holdTime += dt;
		// When the delay runs out, the pending phase starts with full placement.
		if (this.eventDelay > 0) {
			this.eventDelay -= dt;
			if (this.eventDelay <= 0) {
				this.startPhase(this.pendingEvent, true);
			}
		}

		// Ball flags passed to each pickup test.
		boolean[] ballFlags = new boolean[] { Ball.settled, Ball.spinning };
		int controlledSlot;
		// During goal phases no player counts as user-controlled.
		if (phase != 4 && phase != 5) {
			controlledSlot = this.selectedPlayer;
		} else {
			controlledSlot = -1;
		}

		// During a penalty no players are stepped; only the aim sway and the computer's kick run.
		if (phase == 13 && this.eventDelay == 0) {
			if (Ball.charge == 0 && Ball.holder != -1) {
				// Sways at 2 units per ms and sets the limit exactly on reversal, so a sweep from
				// -2048 to 2048 takes about 2 s.
				if (swayDirection) {
					sway += 2 * dt;
					if (sway > 2048) {
						swayDirection = false;
						sway -= sway - 2048;
					}
				} else {
					sway -= 2 * dt;
					if (sway < -2048) {
						swayDirection = true;
						sway += -2048 - sway;
					}
				}

				// the computer takes its penalty once the aim sways near the centre
				if (Ball.holder >= 11 && Math.abs(sway) < 1024
						&& (this.timeInState > 3000 && Critter.random(600 / dt) == 0
								|| this.timeInState > 10000)) {
					// The computer kicks only while the aim is within 1024 of centre, by a random
					// chance after 3 s or for certain after 10 s.
					int angle = penaltyAngle + (sway >> 5);
					// Speed grows with the random value, from 2160 * ((r+2)*135 + 2160) / 4320.
					int speed = 2160 * ((Critter.random(10) + 2) * 2160 / 16 + 2160) / 4320;
					Ball.launch(angle, speed, speed * 1440 / 2160, 5000);
					Ball.cooldown = 0;
				}
			}
		} else {
			// Steps every player listed by the last drawPlayers and checks whether it reaches the
			// ball in open play.
			for (int i = 0; i < this.sortedCount; ++i) {
				Critter player = this.sortedPlayers[i];
				int slot = player.slot;
				int currentPhase;
				if (this.eventDelay > 0) {
					currentPhase = this.pendingEvent;
				} else {
					currentPhase = phase;
				}

				// The selected player is steered by the keys only when canControl allows; all
				// others run their own logic.
				boolean aiControlled = slot != controlledSlot || !this.canControl();
				player.step(dt, aiControlled, this.players, this.nearestIdx,
						this.teamSkill[player.getSide()]);
				// The last kicker cannot retake the ball until resetTimer reaches 0, and no pickup
				// happens while flashTimer runs.
				if (phase == 0
						&& Ball.flashTimer == 0
						&& Ball.holder != slot
						&& (Ball.lastKicker != slot || Ball.resetTimer == 0)
						&& player.reachesBall(Ball.posX, Ball.posY, Ball.height,
								ballFlags)) {
					// A loose ball that is still in cooldown bounces off in a random direction at
					// about 6/8 of its approximate speed.
					if (Ball.cooldown > 0 && Ball.holder == -1
							&& player.runState != 1) {
						// deflect a loose ball in a random direction
						int speed = 6 * distance(Math.abs(Ball.velocityX),
								Math.abs(Ball.velocityY)) >> 3;
						int angle = Critter.random(512);
						Ball.velocityX = speed * sin(angle) >> 10;
						Ball.velocityY = speed * cos(angle) >> 10;
						Ball.lastKicker = player.slot;
						Ball.resetTimer = 500;
						Ball.cooldown = 0;
					} else if (player.keeper || Ball.holder != -1
							|| Ball.resetTimer == 0 || player.runState == 1) {
						// A pickup clears any charge, starts flashTimer and remembers the old
						// holder for the foul check.
						int previousOwner = Ball.holder;
						Ball.charge = 0;
						Ball.kicked = false;
						Ball.flashTimer = 1000;
						Ball.holder = slot;
						// takeBall is skipped only when the selected player, selected over 2 s
						// ago, picks the ball up.
						if (player.slot != this.selectedPlayer
								|| this.selectTimer < 2000) {
							player.takeBall(previousOwner);
						}

						// A home pickup passes user control to that player.
						if (player.getSide() == 0) {
							this.selectPlayer(player.slot);
						}

						// Only an outfield player's dash into an opponent can be a foul.
						if (previousOwner != -1 && player.dashTime > 0
								&& player.getSide() != this.players[previousOwner].getSide()
								&& !player.keeper) {
							Ball.clampTarget(player.x, player.y);
							Ball.lastTouch = player.slot;
							if (Critter.random(3) == 0) {
								this.players[previousOwner].knockDown();
							}

							int victimX = this.players[previousOwner].centerX();
							int victimY = this.players[previousOwner].centerY();
							// Penalty areas match drawPitch's boxes in world pixels: x from 118 to
							// 425 and y from 40 or 679 over 85 pixels, chosen by the victim's
							// side.
							int boxTop = 40 + this.players[previousOwner].getSide() * 639;
							if (victimX > 118 && victimX < 425 && victimY > boxTop
									&& victimY < boxTop + 85) {
								this.scheduleEvent(13);
								showMessage(GameMIDlet.getString(23), 4);
							} else if (Critter.random(10) < 3) {
								if (!this.ballTimeout) {
									this.scheduleEvent(12);
									showMessage(GameMIDlet.getString(32), 11);
								} else {
									if (player.cardCount == 0) {
										showMessage(GameMIDlet.getString(33), 8);
									} else {
										showMessage(GameMIDlet.getString(34), 9);
									}

									player.giveCard();
									this.ballTimeout = false;
									this.scheduleEvent(12);
								}
							}
						}
					}
				}
			}
		}

		// A computer kicker may now and then turn a travelling ball toward goal.
		if (Ball.turnPending && Ball.duration > 0
				&& Critter.random(2000 / dt) == 0
				&& this.players[Ball.lastKicker].getSide() == 1) {
			Ball.aimAtGoal();
		}

		if (Ball.holder != -1) {
			this.nearestIdx = nearestPlayer(Ball.holder);
			// Charge grows 1 per ms up to 1000 until release; then kickBall uses the value
			// reached.
			if (Ball.charge > 0) {
				if (Ball.kicked) {
					kickBall(this.selectedPlayer, Ball.charge, this.nearestIdx);
				} else {
					Ball.charge += dt;
					if (Ball.charge > 1000) {
						Ball.charge = 1000;
					}
				}
			}
		} else {
			this.nearestIdx = -1;
		}

		// A loose ball moves freely, and any set-piece phase returns to open play once the ball
		// leaves the taker.
		if (Ball.holder == -1) {
			Ball.update(dt, 0, 0, 0, 0, 0, true);
			if (phase != 0 && (phase == 6 || phase == 7 || phase == 1
					|| phase == 3 || phase == 2 || phase == 12 || phase == 13)) {
				int previousPhase = phase;
				this.startPhase(0, false);
				if (previousPhase == 13) {
					// keeper dives once the penalty is taken
					int keeperSide = (this.players[Ball.lastKicker].getSide() + 1) % 2;
					// The defending keeper is slot 10 or 21, on the side opposite the kicker.
					int keeper = 10 + 11 * keeperSide;
					// The computer keeper picks its dive at random; the user's keeper uses
					// keeperDir.
					if (keeperSide == 1) {
						this.keeperDir = Critter.random(3) - 1;
					}

					// Dive speed is keeperDir * 600 sideways with no forward movement, plus a jump
					// of 1440.
					this.players[keeper].velocityX = this.keeperDir * 1200 >> 1;
					this.players[keeper].targetVelocityX = this.players[keeper].velocityX;
					this.players[keeper].runState = 5;
					this.players[keeper].velocityY = 0;
					this.players[keeper].targetVelocityY = 0;
					this.players[keeper].jumpSpeed = 1440;
				}
			}
		} else {
			int lift;
			int velX;
			int velY;
			// In phase 1 the ball is held 19 pixels up and does not follow the holder's velocity.
			if (phase == 1) {
				lift = 19;
				velX = 0;
				velY = 0;
			} else {
				lift = 0;
				velX = this.players[Ball.holder].targetVelocityX;
				velY = this.players[Ball.holder].targetVelocityY;
			}

			Ball.update(
					dt,
					this.players[Ball.holder].centerX(),
					this.players[Ball.holder].centerY(),
					lift,
					velX,
					velY,
					this.players[Ball.holder].velocityX != 0 || this.players[Ball.holder].velocityY != 0);
		}

		// Skipped during a penalty so the user's keeper stays selected.
		if (phase != 13) {
			this.pickBallOwner();
		}

		// Boundary 7 and 8 are goals; 1 and 2 schedule phase 1; 3 to 6 schedule phase 2 or 3 by
		// which side touched last. No restarts happen in the shoot-out.
		if (Ball.boundaryState != 0 && phase == 0 && this.eventDelay == 0) {
			int boundary = Ball.boundaryState;
			if (boundary == 7) {
				this.startPhase(4, false);
				showMessage(GameMIDlet.getString(35), 0);
			} else if (boundary == 8) {
				this.startPhase(5, false);
				showMessage(GameMIDlet.getString(35), 0);
			} else if (this.half != 4) {
				if (boundary != 1 && boundary != 2) {
					if (boundary != 3 && boundary != 4) {
						if (boundary == 5 || boundary == 6) {
							if (Ball.lastTouch < 11) {
								this.scheduleEvent(2);
								showMessage(GameMIDlet.getString(38), 2);
							} else {
								this.scheduleEvent(3);
								showMessage(GameMIDlet.getString(37), 5);
							}
						}
					} else if (Ball.lastTouch < 11) {
						this.scheduleEvent(3);
						showMessage(GameMIDlet.getString(37), 5);
					} else {
						this.scheduleEvent(2);
						showMessage(GameMIDlet.getString(38), 2);
					}
				} else {
					this.scheduleEvent(1);
					showMessage(GameMIDlet.getString(36), 3);
				}
			}
		}

		// The message slide runs before the camera, since it changes viewHeight, which the camera
		// uses.
		this.updateMessage(dt);
		this.updateCamera(dt);
	}

	/**
	 * Once the selected player has held control for 2 s without the ball, switches to the closest
	 * home outfield slot below 10, skipping runners whose ball is moving away.
	 */
	public void pickBallOwner() {
		int bestDistance = 100000;
		int best = this.selectedPlayer;
		if (this.selectTimer > 2000 && Ball.holder != this.selectedPlayer) {
			for (int i = 0; i < this.sortedCount; ++i) {
				if (this.sortedPlayers[i].slot < 10) {
					int dist = distance(Ball.posX
							- this.sortedPlayers[i].centerX(),
							Ball.posY
									- this.sortedPlayers[i].centerY());
					if (dist < bestDistance
							&& (this.sortedPlayers[i].runState != 1 || !this.sortedPlayers[i]
									.ballMovingAway())) {
						best = this.sortedPlayers[i].slot;
						bestDistance = dist;
					}
				}
			}

			if (best != this.selectedPlayer) {
				this.selectPlayer(best);
			}
		}

	}

	/**
	 * Slides the message box in over 1500 ms, decides when to dismiss it, slides it out, and can
	 * chain a follow-up message.
	 */
	public void updateMessage(int dt) {
		if (messageShowing) {
			if (messageTimer < 1500) {
				messageTimer += dt;
				if (messageTimer > 1500) {
					messageTimer = 1500;
				}

				// E.g. with hudHeight 39 at 750 ms, fieldBottom is 208 - 19 = 189.
				fieldBottom = 208 - hudHeight * messageTimer / 1500;
				this.viewHeight = fieldBottom - fieldTop;
			} else {
				messageElapsed += dt;
				// A fully shown box goes at once in play, free-kick or penalty phases with no
				// pending event, after 3 s in most other phases, and in kick-off phases stays up
				// only for types 6 and 7.
				if (this.eventDelay == 0
						&& (phase == 13 || phase == 12 || phase == 1 || phase == 0)) {
					messageShowing = false;
				} else if (phase != 7 && phase != 6) {
					if (messageElapsed > 3000) {
						messageShowing = false;
					}
				} else if (messageType != 6 && messageType != 7) {
					messageShowing = false;
				} else {
					// Kick-off messages 6 and 7 stay until the phase changes.
					messageElapsed = 3000;
				}
			}
		} else if (messageTimer > 0) {
			// Slides out; below the halfway point a card message is followed by the free-kick or
			// penalty message, and type 17 by the first home shoot-out kick.
			messageTimer -= dt;
			if (messageTimer < 750) {
				if (messageType == 17) {
					showMessage(GameMIDlet.getString(this.teamIndex[0]) + " 1/5", 4);
				} else if (messageType == 8 || messageType == 9) {
					if (phase == 12) {
						showMessage(GameMIDlet.getString(32), 11);
					} else if (phase == 13) {
						showMessage(GameMIDlet.getString(23), 4);
					}
				}

				if (messageTimer < 0) {
					messageTimer = 0;
				}
			}

			fieldBottom = 208 - hudHeight * messageTimer / 1500;
			this.viewHeight = fieldBottom - fieldTop;
		}

	}

	/**
	 * Lays the text out into a box the size of the HUD and starts the slide-in; any message
	 * already showing is replaced.
	 */
	public void showMessage(String text, int type) {
		setupTextBox(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, fieldBottom, 176, hudHeight);
		wrapText(text, 0);
		messageType = type;
		messageElapsed = 0;
		messageShowing = true;
	}

	/**
	 * Acts only when the user holds the ball: a penalty shot on the sway-adjusted aim, a pass to
	 * the target after a short press, or a shot in the player's facing.
	 */
	public void kickBall(int kicker, int power, int target) {
		if (this.selectedPlayer == Ball.holder) {
			if (phase == 13) {
				int angle = penaltyAngle + (sway >> 5);
				// Charge 1 gives speed 1080 and charge 1000 gives 2160, so a full press doubles
				// the shot speed.
				int speed = 2160 * (2160 * power / 1000 + 2160) / 4320;
				Ball.launch(angle, speed, speed * 1440 / 2160, 5000);
				Ball.cooldown = 0;
			} else if (target != -1 && power < 300) {
				Ball.aimAt(this.players[target], phase);
			} else {
				// Phase 2 kicks straight along the facing; other phases use shootTowards.
				int speed = 2160 * power / 1000;
				if (phase == 2) {
					Ball.shootStraight(this.players[kicker].facing, speed);
				} else {
					Ball.shootTowards(this.players[kicker].facing, speed);
				}

				Ball.applyInput(this.keyState);
			}
		}
	}

	/**
	 * Octagonal estimate: the larger side plus half the smaller; dx 30, dy 40 gives 55 against a
	 * true 50.
	 */
	public static int distance(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
	}

	/**
	 * Picks a teammate within 280 in the holder's facing half; those outside the exact facing
	 * sector count double, so an equal-distance player straight ahead wins.
	 */
	public int nearestPlayer(int owner) {
		int bestDistance = 280;
		int best = -1;
		int first;
		if (this.players[owner].getSide() == 0) {
			first = 0;
		} else {
			first = 11;
		}

		// The loop stops before slot 10 or 21, so keepers are never pass targets.
		for (int i = first; i < first + 10; ++i) {
			if (i != owner && this.players[i].ready) {
				int dist = distance(this.players[owner].x - this.players[i].x,
						this.players[owner].y - this.players[i].y);
				if (dist < bestDistance) {
					int x = this.players[owner].x;
					int y = this.players[owner].y;
					if (isNearDirection(x, y, this.players[owner].facing,
							this.players[i].x, this.players[i].y)) {
						if (!isInDirection(x, y, this.players[owner].facing,
								this.players[i].x, this.players[i].y)) {
							// players off to the side count as twice as far
							int weighted = dist << 1;
							if (weighted < bestDistance) {
								best = i;
								bestDistance = weighted;
							}
						} else {
							best = i;
							bestDistance = dist;
						}
					}
				}
			}
		}

		return best;
	}

	/**
	 * Directions 0, 2, 4, 6 are 90-degree sectors around up, right, down and left; 1, 3, 5, 7 are
	 * whole quadrants. Screen y grows downward.
	 */
	public static boolean isInDirection(int fromX, int fromY, int direction, int toX, int toY) {
		int dx = toX - fromX;
		int dy = toY - fromY;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		switch (direction) {
		case 0:
			return dy <= 0 && absY >= absX;
		case 1:
			return dy <= 0 && dx >= 0;
		case 2:
			return dx >= 0 && absX >= absY;
		case 3:
			return dy >= 0 && dx >= 0;
		case 4:
			return dy >= 0 && absY >= absX;
		case 5:
			return dy >= 0 && dx <= 0;
		case 6:
			return dx <= 0 && absX >= absY;
		case 7:
			return dy <= 0 && dx <= 0;
		default:
			return false;
		}
	}

	/**
	 * The two neighbouring diagonals cover a half plane; facing 0 checks 1 and 7, which together
	 * accept any point with dy <= 0.
	 */
	public boolean isNearDirection(int fromX, int fromY, int direction, int toX, int toY) {
		int clockwise = direction + 1;
		int counterClockwise = direction - 1;
		if (clockwise > 7) {
			clockwise -= 8;
		}

		if (counterClockwise < 0) {
			counterClockwise += 8;
		}

		return isInDirection(fromX, fromY, clockwise, toX, toY)
				|| isInDirection(fromX, fromY, counterClockwise, toX, toY);
	}

	/**
	 * The match is only redrawn after a simulation step; a drawing exception is printed and the
	 * frame skipped.
	 */
	public synchronized void render(Graphics graphics) {
		switch (this.state) {
		case 1:
			this.menu.drawLoading(graphics, this.loadStep * 20, this.nextState == 2);
			this.stateReady = true;
			break;
		case 2:
			if (this.needRedraw) {
				try {
					this.drawGame(graphics);
				} catch (Exception e) {
					System.out.println("Exception in drawGame()");
					e.printStackTrace();
					System.out.println("-----");
				}

				this.needRedraw = false;
			}
			break;
		case 3:
			this.menu.paintScreen(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the logo twice, 99 pixels apart, behind the goal line.
	 */
	public void drawCorners(Graphics graphics, int x, int y) {
		x -= this.camX;
		y = y - this.camY - 20 + fieldTop;
		graphics.drawImage(this.logoImage, x, y, 20);
		x += 14;
		x += 85;
		graphics.drawImage(this.logoImage, x, y, 20);
	}

	public void drawSpot(Graphics graphics, int x, int y) {
		x -= this.camX;
		y = y - this.camY - 13 + fieldTop;
		if (onScreen(x, y, 5, 13)) {
			graphics.drawImage(this.flagImage, x, y, 20);
		}

	}

	/**
	 * Draws the goal net; under the bottom goal it also draws three dive buttons when the user's
	 * keeper faces a penalty.
	 */
	public void drawGoal(Graphics graphics, int x, int y, boolean top) {
		int goalWidth = 79;
		int screenX = x - (this.camX + 2);
		int screenY = y - this.camY + fieldTop;
		if (onScreen(screenX, screenY, 75, 39)) {
			if (top) {
				graphics.drawImage(this.goalUp, screenX, screenY, 20);
			} else {
				graphics.drawImage(this.goalDown, screenX, screenY, 20);
			}
		}

		// dive direction buttons for the player's keeper during a penalty
		if (phase == 13 && !top && this.selectedPlayer == 10) {
			// The buttons sit 31 pixels below the goal top and 34 apart for left, centre and
			// right; the current keeperDir gets a yellow frame.
			screenY += 31;

			for (int dir = -1; dir <= 1; ++dir) {
				if (this.keeperDir == dir) {
					graphics.setColor(255, 255, 0);
					graphics.fillRect(screenX - 4, screenY - 2, 14, 12);
				}

				graphics.setColor(0);
				graphics.fillRect(screenX - 3, screenY, 12, 8);
				graphics.fillRect(screenX - 2, screenY - 1, 10, 10);
				graphics.setColor(255, 255, 255);
				switch (dir) {
				case -1:
					for (int i = 0; i < 3; ++i) {
						graphics.fillRect(screenX + 4 - i * 2, screenY + 1 + i, 2,
								(3 - i) * 2);
					}
					break;
				case 0:
					for (int i = 0; i < 3; ++i) {
						graphics.fillRect(screenX + (2 - i), screenY + 1 + i * 2,
								(i + 1) * 2, 2);
					}
					break;
				default:
					for (int i = 0; i < 3; ++i) {
						graphics.fillRect(screenX + i * 2, screenY + 1 + i, 2,
								(3 - i) * 2);
					}
					break;
				}

				screenX += 34;
			}

		}
	}

	/**
	 * Tiles the grass, then draws the lines and arcs in world space offset by (20, 40), the same
	 * offset drawArc and the box test in advanceTime use.
	 */
	public void drawPitch(Graphics graphics) {
		// Tiles are stepped 100 across and 80 down, with the modulo keeping them aligned to the
		// scrolled camera.
		int startX = -(this.camX % 100);
		for (int y = fieldTop - this.camY % 80; y < fieldBottom; y += 80) {
			for (int x = startX; x < 176; x += 100) {
				graphics.drawImage(this.groundTile, x, y, 20);
			}
		}

		graphics.setColor(214, 225, 198);
		int grow = 0;
		// The single loop pass draws the touchlines, both large boxes and both small boxes.
		graphics.translate(-this.camX + 20, -this.camY + fieldTop + 40);
		for (int line = 0; line < 1; line++) {
			graphics.drawRect(line, line, 504 + grow, 724 + grow);
			graphics.drawRect(98 + line, line, 307 + grow, 85 + grow);
			graphics.drawRect(98 + line, 639 + line, 307 + grow, 85 + grow);
			graphics.drawRect(185 + line, line, 134 + grow, 30 + grow);
			graphics.drawRect(185 + line, 694 + line, 134 + grow, 30 + grow);
			grow -= 2;
		}

		// Halfway line at y 361, half of the 724-pixel length.
		graphics.fillRect(0, 361, 504, 1);
		// Undoes the translation, since drawArc adds the offset itself.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		int corner = 12;
		this.drawArc(graphics, -corner, -corner, 25, 25, 0, -90);
		this.drawArc(graphics, -corner, 724 - corner, 25, 25, 90, -90);
		this.drawArc(graphics, 504 - corner, -corner, 25, 25, 180, 90);
		this.drawArc(graphics, 504 - corner, 724 - corner, 25, 25, 90, 90);
		this.drawArc(graphics, 196, 327, 112, 69, 0, 360);
		this.drawArc(graphics, 200, 73, 103, 24, 0, -180);
		this.drawArc(graphics, 200, 627, 103, 24, 0, 180);
	}

	public void drawTopGoal(Graphics graphics) {
		// The top goal and its flags are drawn only when the camera is within 40 pixels of the
		// top, before the players so they overlap it.
		if (this.camY < 40) {
			this.drawSpot(graphics, 20, 40);
			this.drawSpot(graphics, 524, 40);
			this.drawCorners(graphics, 34, 36);
			this.drawCorners(graphics, 323, 36);
			graphics.setColor(255, 255, 255);
			this.drawGoal(graphics, 234, 1, true);
		}
	}

	public void drawBottomGoal(Graphics graphics) {
		// The bottom goal comes after the players so the net covers anyone behind it.
		if (this.camY + this.viewHeight > 735) {
			graphics.setClip(0, fieldTop, 176, this.viewHeight);
			graphics.setColor(255, 255, 255);
			this.drawGoal(graphics, 234, 735, false);
			this.drawSpot(graphics, 20, 764);
			this.drawSpot(graphics, 524, 764);
			this.drawCorners(graphics, 34, 780);
			this.drawCorners(graphics, 323, 780);
		}
	}

	/**
	 * Turns pitch coordinates into screen coordinates and skips arcs outside the view.
	 */
	public void drawArc(Graphics graphics, int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		x -= this.camX - 20;
		y -= this.camY - fieldTop - 40;
		if (onScreen(x, y, width, height)) {
			graphics.drawArc(x, y, width, height, startAngle, arcAngle);
		}

	}

	/**
	 * The sheet holds 12-pixel frames in the direction numbering: frame 4 points down at an
	 * on-screen player, and off screen an edge arrow points toward the player.
	 */
	public void drawSelectionMarker(Graphics graphics) {
		int x = this.players[this.selectedPlayer].centerX() - 6 - this.camX;
		int y = this.players[this.selectedPlayer].labelY() - 12 - this.camY + fieldTop;
		int frame = 4;
		// Only a marker fully inside the view uses frame 4.
		if (x >= 0 && x + 12 < 176 && y >= fieldTop && y + 12 < fieldBottom) {
			this.clipTo(graphics, x, y, 12, 12);
			graphics.drawImage(this.selectedSymbol, x - frame * 12, y, 20);
		} else {
			// off screen: an arrow at the edge points towards the player
			if (x < 0) {
				// Off the left edge the arrow uses frame 6, off the right frame 2; being above or
				// below turns these into the diagonal frames.
				x = 0;
				frame = 6;
			} else if (x + 12 > 176) {
				x = 164;
				frame = 2;
			}

			int markerY;
			if (y < fieldTop) {
				markerY = fieldTop;
				if (frame == 6) {
					frame = 7;
				} else if (frame == 2) {
					frame = 1;
				} else {
					frame = 0;
				}
			} else {
				markerY = this.players[this.selectedPlayer].centerY() - 6 - this.camY + fieldTop;
				if (markerY + 12 > fieldBottom) {
					markerY = fieldBottom - 12;
					if (frame == 6) {
						frame = 5;
					} else if (frame == 2) {
						frame = 3;
					} else {
						frame = 4;
					}
				}
			}

			this.clipTo(graphics, x, markerY, 12, 12);
			graphics.drawImage(this.selectedSymbol, x - frame * 12, markerY, 20);
		}
	}

	/**
	 * Anchor 3 centres the symbol on the target; off screen passSymbol2 is pinned to the nearest
	 * edge.
	 */
	public void drawPassTarget(Graphics graphics) {
		int x = this.players[this.nearestIdx].centerX() - this.camX;
		int y = this.players[this.nearestIdx].labelY() + 23 - this.camY + fieldTop;
		if (onScreen(x, y, 1, 1)) {
			graphics.drawImage(this.passSymbol1, x, y, 3);
		} else {
			int width = this.passSymbol2.getWidth();
			int height = this.passSymbol2.getHeight();
			int arrowX;
			if (x < 0) {
				arrowX = 0;
			} else if (x >= 176) {
				arrowX = 176 - width;
			} else {
				arrowX = x - (width >> 1);
			}

			int arrowY;
			if (y < fieldTop) {
				arrowY = fieldTop;
			} else if (y >= fieldBottom) {
				arrowY = fieldBottom - height;
			} else {
				arrowY = y - (height >> 1);
			}

			graphics.drawImage(this.passSymbol2, arrowX, arrowY, 20);
		}
	}

	/**
	 * Six pixels per decimal digit: 7 gives 6 and 105 gives 18.
	 */
	public static int digitWidth(int value) {
		int digits = 1;

		while (value >= 10) {
			value /= 10;
			++digits;
		}

		return digits * 6;
	}

	/**
	 * Draws right to left from the last cell; e.g. 105 at x puts 5 at x+12, 0 at x+6 and 1 at x. A
	 * value of 0 goes through the single-digit branch.
	 */
	public static void drawNumber(Graphics graphics, int value, int x, int y) {
		if (value >= 10) {
			x += digitWidth(value) - 6;

			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				graphics.drawImage(digitImages[digit], x, y, 20);
				x -= 6;
			}

		} else {
			graphics.drawImage(digitImages[value], x, y, 20);
		}
	}

	/**
	 * Repaints only the status bar parts flagged dirty, so most frames leave the bar untouched.
	 */
	public void drawHud(Graphics graphics) {
		if (fullRedraw || scoreDirty || hudDirty) {
			int y = 1;
			graphics.setClip(0, 0, 176, 208);
			if (fullRedraw) {
				graphics.drawImage(this.statusBar, 0, 0, 20);
				fullRedraw = false;
				int badgeX = 38;
				this.menu.drawFlag(graphics, badgeX, 0, this.menu.getMyTeam(), false);
				this.menu.drawFlag(graphics, badgeX + (13 + 30), 0, this.menu.getOpponentTeam(), false);
				fullRedraw = false;
			}

			if (scoreDirty) {
				int width = digitWidth(this.scores[0]);
				// The home score ends at x 63 whatever its width, the separator follows, and the
				// away score starts after it.
				int scoreX = 35 + 13 + 12 - width + 3;
				drawNumber(graphics, this.scores[0], scoreX, y);
				int separatorX = scoreX + width;
				graphics.drawImage(digitImages[10], separatorX, y, 20);
				separatorX += 6;
				drawNumber(graphics, this.scores[1], separatorX, y);
				scoreDirty = false;
			}

			if (hudDirty) {
				// match clock scaled to 45 minutes per half
				int remaining = this.extraTimer * 1000 + this.secondTimer - 1000;
				// 120 real seconds map to 45 minutes: with 60 seconds left, remaining is 60000,
				// giving 22 minutes, and 22500 % 1000 = 500 gives 30 seconds, shown as 22:30.
				int minutes = 45 * remaining / 120 / 1000;
				int clockX = 108;
				// Single-digit minutes get the blank cell first, so the clock keeps its width.
				if (minutes < 10) {
					graphics.drawImage(digitImages[12], clockX, y, 20);
					clockX += 6;
				}

				if (minutes < 0) {
					minutes = 0;
				}

				drawNumber(graphics, minutes, clockX, y);
				int secondsX = clockX + digitWidth(minutes);
				graphics.drawImage(digitImages[11], secondsX, y, 20);
				int seconds = 60 * (45 * remaining / 120 % 1000) / 1000;
				if (seconds < 10) {
					secondsX += 6;
					drawNumber(graphics, 0, secondsX, y);
				}

				if (seconds < 0) {
					seconds = 0;
				}

				secondsX += 6;
				drawNumber(graphics, seconds, secondsX, y);
				hudDirty = false;
			}
		}
	}

	/**
	 * The user steers only in open play, while holding the ball, or during a penalty.
	 */
	public boolean canControl() {
		return phase == 0 || Ball.holder == this.selectedPlayer || phase == 13;
	}

	/**
	 * Order sets the layering: HUD, grass and lines, ball shadow, pass target, aim line, top goal,
	 * players with the ball, bottom goal, marker, message box and power bar.
	 */
	public void drawGame(Graphics graphics) {
		this.drawHud(graphics);
		// In the last 300 ms before a scheduled phase the pitch flashes white.
		if (this.eventDelay > 0 && this.eventDelay < 300) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, fieldTop, 176, this.viewHeight);
		} else {
			graphics.setClip(0, fieldTop, 176, this.viewHeight);
			this.drawPitch(graphics);
			// The shadow is drawn only while the ball is in the air.
			if (Ball.height > 0) {
				this.drawBallShadow(graphics);
			}

			if (this.nearestIdx != -1 && Ball.holder == this.selectedPlayer && Ball.charge < 300) {
				this.drawPassTarget(graphics);
			}

			// aiming line for the player's penalty kick
			if (phase == 13 && Ball.holder < 11) {
				// The aim line starts 10 pixels from the ball and is 28 long, two pixels wide,
				// following the same angle kickBall will use.
				int angle = penaltyAngle + (sway >> 5);
				int length = 28;
				int gap = 10;
				int startX = Ball.targetX + (sin(angle) * gap >> 10) - this.camX;
				int startY = Ball.targetY - (cos(angle) * gap >> 10) - this.camY + fieldTop;
				int endX = Ball.targetX + (sin(angle) * (length + gap) >> 10) - this.camX;
				int endY = Ball.targetY - (cos(angle) * (length + gap) >> 10) - this.camY + fieldTop;
				graphics.setClip(0, fieldTop, 176, this.viewHeight);
				graphics.setColor(192, 255, 192);
				graphics.drawLine(startX, startY, endX, endY);
				graphics.drawLine(startX + 1, startY, endX + 1, endY);
			}

			this.drawTopGoal(graphics);
			this.ballDrawn = false;
			this.drawPlayers(graphics);
			this.drawBottomGoal(graphics);
			if (!this.ballDrawn) {
				this.drawBall(graphics);
			}

			if (this.canControl()) {
				this.drawSelectionMarker(graphics);
			}
		}

		this.drawMessageBox(graphics);
		this.drawPowerBar(graphics);
	}

	/**
	 * A 104-pixel bar at x 1, y 70 fills from the bottom as charge goes to 1000, shading from red
	 * toward yellow.
	 */
	public void drawPowerBar(Graphics graphics) {
		if (Ball.charge > 0) {
			int filled = 104 * Ball.charge / 1000;
			int x = 1;
			int y = 70;
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(0);
			graphics.drawRect(x - 1, y + 1, 5, 104);
			graphics.setColor(255, 255, 255);
			graphics.drawRect(x, y, 5, 104);
			for (int i = 0; i < filled; i++) {
				graphics.setColor(255, 60 + 195 * i / (filled - 1), 0);
				graphics.fillRect(x + 1, y + 104 - i, 4, 1);
			}
		}
	}

	/**
	 * Sorts by y with swaps that step back after each exchange; the order changes little between
	 * frames, so few swaps are needed.
	 */
	public void sortDrawOrder() {
		int i = 0;
		while (i < this.drawCount - 1) {
			if (this.drawOrder[i].y > this.drawOrder[i + 1].y) {
				Critter swap = this.drawOrder[i + 1];
				this.drawOrder[i + 1] = this.drawOrder[i];
				this.drawOrder[i] = swap;
				if (i > 0) {
					i--;
				}
				continue;
			}
			i++;
		}
	}

	/**
	 * Draws the shadow at ground level, ignoring Ball.height.
	 */
	public void drawBallShadow(Graphics graphics) {
		int x = Ball.posX - this.camX - 4;
		int y = Ball.posY - this.camY - 1 + fieldTop;
		graphics.drawImage(this.shadowBallImage, x, y, 20);
	}

	/**
	 * Raised by Ball.height; the sheet has 7-pixel frames chosen by Ball.getFrame.
	 */
	public void drawBall(Graphics graphics) {
		int x = Ball.posX - this.camX - 3;
		int y = Ball.posY - this.camY - 3 + fieldTop - Ball.height;
		if (onScreen(x, y, 7, 7)) {
			this.clipTo(graphics, x, y, 7, 7);
			graphics.drawImage(this.ballImage, x - Ball.getFrame() * 7, y, 20);
		}
	}

	/**
	 * Draws shadows, rebuilds the visible and stepped player lists, marks one chaser per side,
	 * then draws players back to front with the ball placed among them.
	 */
	public void drawPlayers(Graphics graphics) {
		this.drawCount = 0;
		this.sortedCount = 0;
		// During the opening wait every player stays stepped and no shadows are drawn.
		if (phase == 14) {
			for (int i = 0; i < 22; i++) {
				int x = this.players[i].labelX() - this.camX;
				int y = this.players[i].labelY() - this.camY + fieldTop - this.players[i].jumpHeight;
				this.players[i].visible = onScreen(x, y, 20, 23);
				this.players[i].active = true;
				if (this.players[i].visible) {
					this.drawOrder[this.drawCount++] = this.players[i];
				}
				this.sortedPlayers[this.sortedCount++] = this.players[i];
			}
		} else {
			for (int i = 0; i < 22; i++) {
				int x = this.players[i].labelX() - this.camX;
				int y = this.players[i].labelY() - this.camY + fieldTop - this.players[i].jumpHeight;
				if (onScreen(x, y, 20, 23)) {
					x -= 8;
					int shadowY = y + (23 + this.players[i].jumpHeight - 8);
					graphics.drawImage(this.shadowPlayerImage, x, shadowY, 20);
					this.players[i].visible = true;
					this.players[i].active = true;
					this.drawOrder[this.drawCount++] = this.players[i];
					this.sortedPlayers[this.sortedCount++] = this.players[i];
				} else {
					// Off-screen players at their home spot are no longer stepped unless selected
					// or a keeper, and their card display is cleared.
					if (!(this.players[i].isAtHome() && i != this.selectedPlayer && !this.players[i].keeper)) {
						this.players[i].active = true;
						this.sortedPlayers[this.sortedCount++] = this.players[i];
					} else {
						this.players[i].cardTimer = 0;
						this.players[i].active = false;
					}
					this.players[i].visible = false;
				}
			}
		}

		// The visible player nearest the ball on each side is marked as chasing.
		if (phase != 14) {
			int homeBest = 100000;
			int homeNearest = -1;
			int awayBest = 100000;
			int awayNearest = -1;
			for (int i = 0; i < this.sortedCount; i++) {
				this.sortedPlayers[i].chasing = false;
				int dist = distance(this.sortedPlayers[i].centerX() - Ball.posX,
						this.sortedPlayers[i].centerY() - Ball.posY);
				if (this.sortedPlayers[i].getSide() == 0 && this.sortedPlayers[i].visible) {
					if (dist < homeBest) {
						homeBest = dist;
						homeNearest = this.sortedPlayers[i].slot;
					}
				} else if (dist < awayBest && this.sortedPlayers[i].visible) {
					awayBest = dist;
					awayNearest = this.sortedPlayers[i].slot;
				}
			}

			// With no visible player on a side, slot 1 or 12 is chased and added to the stepped
			// list.
			if (homeNearest == -1) {
				homeNearest = 1;
				this.players[homeNearest].active = true;
				this.sortedPlayers[this.sortedCount++] = this.players[homeNearest];
			}

			if (awayNearest == -1) {
				awayNearest = 12;
				this.players[awayNearest].active = true;
				this.sortedPlayers[this.sortedCount++] = this.players[awayNearest];
			}

			// No one chases while a keeper holds the ball.
			if (Ball.holder == -1 || !this.players[Ball.holder].keeper) {
				this.players[homeNearest].chasing = true;
				this.players[awayNearest].chasing = true;
			}
		}

		this.sortDrawOrder();
		boolean ballAfterNext = false;
		for (int i = 0; i < this.drawCount; i++) {
			// draw the ball between the players so it overlaps correctly
			if (!this.ballDrawn) {
				// A held ball is drawn before a holder facing 0, 1 or 7 so the body covers it, and
				// otherwise after the holder; a loose ball goes before the first player whose
				// centre is below it.
				if (Ball.holder != -1) {
					if (ballAfterNext) {
						this.drawBall(graphics);
						ballAfterNext = false;
						this.ballDrawn = true;
					} else if (Ball.holder == this.drawOrder[i].slot) {
						int facing = this.drawOrder[i].facing;
						if (facing > 1 && facing != 7) {
							ballAfterNext = true;
						} else {
							this.drawBall(graphics);
							this.ballDrawn = true;
						}
					}
				} else if (Ball.posY < this.drawOrder[i].centerY()) {
					this.drawBall(graphics);
					this.ballDrawn = true;
				}
			}

			if (this.drawOrder[i].keeper) {
				int frame = this.drawOrder[i].frameIndex();
				boolean diving = this.drawOrder[i].runState == 5;
				int width;
				int height;
				if (diving) {
					width = 29;
					height = 25;
				} else {
					width = 20;
					height = 25;
				}

				// Keeper sheets are grids; e.g. the 20-pixel frame is drawn 3 pixels right of x,
				// and frame 5 on a 60-pixel sheet sits in row 1, column 2.
				int x = this.drawOrder[i].x - (width - 26 >> 1) - this.camX;
				int y = this.drawOrder[i].y + 11 - height - this.camY + fieldTop - this.drawOrder[i].jumpHeight;
				this.clipTo(graphics, x, y, width, height);
				if (diving) {
					int columns = this.keeperExtraImage.getWidth() / width;
					int sheetX = x - frame % columns * width;
					int sheetY = y - frame / columns * height;
					graphics.drawImage(this.keeperExtraImage, sheetX, sheetY, 20);
				} else {
					int columns = this.keeperBasicImage.getWidth() / width;
					int sheetX = x - frame % columns * width;
					int sheetY = y - frame / columns * height;
					graphics.drawImage(this.keeperBasicImage, sheetX, sheetY, 20);
				}
			} else {
				int x = this.drawOrder[i].labelX() - this.camX;
				int y = this.drawOrder[i].labelY() - this.camY + fieldTop - this.drawOrder[i].jumpHeight;
				if (this.drawOrder[i].cardTimer > 0) {
					int cardY = y - 11;
					int cardX = x + 6;
					// Card images are 7 pixels wide, and the card count picks the column.
					int card = this.drawOrder[i].cardCount - 1;
					this.clipTo(graphics, cardX, cardY, 7, 10);
					graphics.drawImage(this.cardsImage, cardX - card * 7, cardY, 20);
				}

				int frame = this.drawOrder[i].frameIndex();
				this.clipTo(graphics, x, y, 20, 23);
				// Each side's sprites come from its chosen recoloured sheet, 20 pixels per frame.
				graphics.drawImage(this.playerFrames[this.kitIndices[this.drawOrder[i].getSide()]], x - frame * 20, y, 20);
			}
		}

		// A ball in boundary state 8 not yet drawn goes here, before drawBottomGoal, so the net
		// covers it.
		if (!this.ballDrawn && Ball.boundaryState == 8) {
			this.ballDrawn = true;
			this.drawBall(graphics);
		}
	}

	/**
	 * Sets the text area 2 pixels inside each edge of the box, derives lines per page and clears
	 * all 50 lines.
	 */
	public static void setupTextBox(Font textFont, int x, int y, int width, int height) {
		textReady = false;
		font = textFont;
		textBoxWidth = width;
		textAreaWidth = width - 4;
		textAreaHeight = height - 4;
		textBoxHeight = height;
		textX = x;
		textY = y;
		// Whole lines only; a 35-pixel area with a 15-pixel font gives 2 per page.
		linesPerPage = textAreaHeight / font.getHeight();
		messageCount = 0;
		pageStart = 0;
		for (int i = 0; i < 50; i++) {
			messageLines[i] = null;
		}
	}

	/**
	 * Splits on newlines, then breaks each line at spaces to fit textAreaWidth, cutting single
	 * words that are too wide, and appends the results in one colour.
	 */
	public static void wrapText(String text, int colour) {
		String separator = "\n";
		int lineEnd;
		for (int start = 0; start < text.length(); start = lineEnd + separator.length()) {
			lineEnd = text.indexOf(separator, start);
			if (lineEnd < 0) {
				lineEnd = text.length();
			}

			String line = text.substring(start, lineEnd);
			int from = 0;
			int searchFrom = 0;
			int lastSpace = -1;
			while (from < line.length()) {
				int space = line.indexOf(' ', searchFrom);
				// Skips a space at the start of the current segment so wrapped lines do not begin
				// with one.
				if (space == searchFrom && searchFrom == from) {
					searchFrom++;
					from++;
					space = line.indexOf(' ', searchFrom);
				}

				if (space < 0) {
					space = line.length();
				}

				// When adding the next word overflows, the line breaks at the last space that
				// fitted.
				if (font.stringWidth(line.substring(from, space)) > textAreaWidth) {
					if (lastSpace >= from) {
						addLine(line.substring(from, lastSpace), colour);
						from = lastSpace;
						searchFrom = lastSpace;
						continue;
					}

					// a single word is too wide: cut it where it fits
					int cut;
					// With no space to break at, shortens the word one character at a time until
					// it fits.
					for (cut = space - 1; font.stringWidth(line.substring(from, cut)) > textAreaWidth; cut--) {
					}
					addLine(line.substring(from, cut), colour);
					from = cut;
					searchFrom = cut;
					continue;
				}

				// The last word of a line that fits ends the segment.
				if (space == line.length()) {
					lastSpace = -1;
					addLine(line.substring(from, space), colour);
					from = space;
					searchFrom = space;
					continue;
				}

				// The word fits; remember this space and look for the next.
				lastSpace = space;
				searchFrom = space + 1;
			}
		}

		// Clears lines left over from earlier text.
		for (int i = messageCount; i < 50; i++) {
			messageLines[i] = null;
		}

		textReady = true;
	}

	/**
	 * Stores the line and its colour at the next index and advances messageCount.
	 */
	public static void addLine(String line, int colour) {
		lineColours[messageCount] = colour;
		messageLines[messageCount++] = line;
	}

	/**
	 * Moves forward one page, staying on the last.
	 */
	public static void nextPage() {
		if (!isLastPage()) {
			pageStart += linesPerPage;
		}
	}

	/**
	 * True when the current page reaches the final line.
	 */
	public static boolean isLastPage() {
		return pageStart + linesPerPage >= messageCount;
	}

	/**
	 * Draws the current page inside the box; colour 0 is white, 2 is yellow, other values keep the
	 * colour already set.
	 */
	public static void drawText(Graphics graphics, boolean centered) {
		if (textReady) {
			// Centres the text area inside the box, 2 pixels from each edge.
			int y = textY + (textBoxHeight - textAreaHeight >> 1);
			int x = textX + (textBoxWidth - textAreaWidth >> 1);
			int first = pageStart;
			int end;
			if (first + linesPerPage <= messageCount) {
				end = first + linesPerPage;
			} else {
				end = messageCount;
			}

			graphics.setFont(font);
			for (int line = pageStart; line < end; line++) {
				switch (lineColours[line]) {
				case 0:
					graphics.setColor(255, 255, 255);
					break;
				case 2:
					graphics.setColor(255, 255, 0);
					break;
				default:
					break;
				}

				if (centered) {
					int width = font.stringWidth(messageLines[line]);
					graphics.drawString(messageLines[line], x + (textAreaWidth - width >> 1), y, 20);
				} else {
					graphics.drawString(messageLines[line], x, y, 20);
				}

				y += font.getHeight();
			}
		}
	}

	/**
	 * Draws the box below fieldBottom with white rules, a coloured stripe and an image at the
	 * right edge, then the text.
	 */
	public void drawMessageBox(Graphics graphics) {
		if (messageTimer > 0) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(28, 28, 28);
			graphics.fillRect(0, fieldBottom, 176, 208 - fieldBottom);
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, fieldBottom, 176, 1);
			graphics.fillRect(0, fieldBottom + hudHeight - 5, 176, 1);
			graphics.setColor(kitColours[0]);
			graphics.fillRect(0, fieldBottom + hudHeight - 4, 176, 4);
			graphics.drawImage(this.menuManImage, 175, fieldBottom - 36, 24);
			textY = fieldBottom;
			// A single line is moved down half a line and centred in the 117 pixels left of the
			// image when narrower.
			if (messageCount == 1) {
				int width = font.stringWidth(messageLines[0]);
				textY += font.getHeight() >> 1;
				if (width < 117) {
					textX = 117 - width >> 1;
				}
			}

			drawText(graphics, false);
		}
	}

	/**
	 * In the menu or exit state it asks the menu for a saved game; otherwise it returns
	 * resumeFlag.
	 */
	public boolean canResume() {
		if (this.state == 3 || this.state == 4) {
			return this.menu.hasSavedGame();
		}
		return this.resumeFlag;
	}

	/**
	 * The end track, replayed by the end screen while nothing plays.
	 */
	public static boolean isSoundPlaying() {
		return SoundPlayer.s_music != null && SoundPlayer.s_music.getState() == Player.STARTED;
	}

	/**
	 * Plays sound effect 10.
	 */
	public static void playSound() {
		SoundPlayer.playEffect(10);
	}

	/**
	 * Raised by changeState or the loader on exit.
	 */
	public boolean exitRequested() {
		return this.exitFlag;
	}

	/**
	 * Hiding the canvas during a match pauses and suspends the game unless it is still active.
	 */
	public void hideNotify() {
		if (this.state == 2 && !this.isActive()) {
			this.pause();
			this.suspend();
		}

	}
}
