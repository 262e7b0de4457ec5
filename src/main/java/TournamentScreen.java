import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 
 * This class displays the tournament menus, tables and brackets, and the
 * options for selecting the tournament type and the teams.
 */
public class TournamentScreen implements CommandListener {
    private boolean active;
    private boolean initialized;
    private boolean exitRequested;
    private GameMIDlet midlet;
    private GameView canvas;
    private List modeList;
    private List teamList;
    private List opponentList;
    private Command okCommand;
    private Command backCommand;
    private Displayable currentScreen;
    private int state;
    private int returnState;
    public final int screenModeList = 0;
    public final int screenTeamList = 1;
    public final int screenOpponentList = 2;
    public final int screenHelp = 3;
    public final int screenBracket = 4;
    public final int screenExit = 5;
    public final int screenLoading = 6;
    public final int screenAssets = 7;
    public final int screenCupEnd = 8;
    public final int screenResults = 9;
    public final int screenGroupTable = 10;
    private int cupType;
    public final int groupA = 0;
    public final int groupB = 1;
    public final int groupC = 2;
    public final int groupD = 3;
    public final int groupE = 4;
    public final int groupF = 5;
    private int menuPosition;
    private final int indexA = 0;
    private final int indexB = 1;
    private final int indexC = 2;
    private final int indexD = 3;
    private final int indexE = 4;
    private int roundIndex;
    private final int roundOne = 0;
    private final int roundTwo = 1;
    private final int roundThree = 2;
    private final int roundFour = 3;
    private int groupOffset;
    private final int quadOne = 0;
    private final int quadTwo = 1;
    private final int quadThree = 2;
    private final int quadFour = 3;
    private int modeChoice;
    private int myTeam;
    private int opponentTeam;
    private Image cornerImage;
    private Image[] tournamentIcons;
    public Image[] flagIcons;
    private Image helpImage;
    private Image arrowsImage;
    private Image closeImage;
    private Image letterImage;
    private Image barImage;
    private Image[] flagImages = new Image[17];
    private Image numbersImage;
    private Image selectionImage;
    private Image image321;
    private Image endscreenImage;
    private boolean assetsLoaded;
    private final int topMargin = 25;
    private final int sideMargin = 30;
    private final int titleHeight = 31;
    private final int rowHeightA = 59;
    private final int rowHeightB = 61;
    private final int rowHeightC = 61;
    private final int bracketTop = 44;
    private final int bracketGap = 42;
    private final int cellWidth = 12;
    private final int cellHeight = 13;
    public final int flagWidth = 10;
    public final int flagHeight = 13;
    public final int digitWidthUnit = 6;
    public final int slotSize = 8;
    public final int slotSpacing = 9;
    public final int iconSize = 8;
    public final int barWidth = 17;
    public final int barHeight = 15;
    private final int textPadding = 10;
    private final int gapSmall = 8;
    private final int maxProgress = 120;
    private final int timeStep = 20;
    private final int introDuration = 30;
    private final int panelHeight = 118;
    private final int panelWidth = 138;
    private Image menuBackground;
    private int frameTimer;
    private int introTimer;
    private int endTimer;
    private boolean introDone;
    private int animFrame;
    private int idleTime;
    private int transitionStep;
    private final int maxTime = 500;
    private int[] playerTeams;
    private int[] teamSlots;
    private int[] roundWinners;
    private int[] roundScores;
    private int[] teamStrength;
    private boolean qualified;
    private boolean eliminated;
    private int[][] teamStats;
    private int[][] rankedStats;
    private int myScore;
    private int opponentScore;
    private Font titleFont;
    private RecordStore recordStore;

    public TournamentScreen(GameMIDlet parent, GameView game) {
        this.canvas = game;
        this.midlet = parent;
        this.initialized = false;
        this.okCommand = new Command(GameMIDlet.getText(21), Command.OK, 0);
        this.backCommand = new Command(GameMIDlet.getText(22), Command.BACK, 0);
    }

    public void onStart() {
    }

    public void startGame() {
        this.initialized = true;
        this.exitRequested = false;
        this.assetsLoaded = false;
        this.teamStats = new int[16][4];
        changeScreen(this.screenModeList);
    }

    public void pause() {
        System.out.println("***PAUSE_MODE");
    }

    /**
     * Resumes a saved tournament once: record byte 0 is the stage, byte 1 the own team, the rest
     * depends on the stage as written by loadScreen case 9.
     */
    public void loadProgress() {
        if (!this.initialized) {
            this.initialized = true;
            try {
                this.recordStore = RecordStore.openRecordStore("Euro2004", true);
                if (this.recordStore.getNumRecords() > 0) {
                    // Record layout: stage, own team, then the data of that stage
                    byte[] record = this.recordStore.getRecord(1);
                    this.cupType = record[0];
                    this.myTeam = record[1];
                    this.teamStats = new int[16][4];
                    // Stages 0..2 hold 64 stat bytes; the stored stage is already cupType + 1, so
                    // stage 0 is never saved but reads the same way.
                    if (this.cupType < 3) {
                        int offset = 2;
                        for (int i = 0; i < 16; i++) {
                            for (int j = 0; j < 4; j++) {
                                this.teamStats[i][j] = record[offset];
                                offset++;
                            }
                        }
                    }
                    // Knockout stages restore this round's teams followed by the previous round's
                    // slots, both in their saved order.
                    if (this.cupType == 3) {
                        this.playerTeams = new int[8];
                        this.teamSlots = new int[16];
                        System.out.println("Loading record for QF");
                        int offset = 2;
                        for (int i = 0; i < 8; i++) {
                            this.playerTeams[i] = record[offset];
                            offset++;
                        }
                        for (int i = 0; i < 16; i++) {
                            this.teamSlots[i] = record[offset];
                            offset++;
                        }
                    }
                    if (this.cupType == 4) {
                        this.playerTeams = new int[4];
                        this.teamSlots = new int[8];
                        int offset = 2;
                        for (int i = 0; i < 4; i++) {
                            this.playerTeams[i] = record[offset];
                            offset++;
                        }
                        for (int i = 0; i < 8; i++) {
                            this.teamSlots[i] = record[offset];
                            offset++;
                        }
                    }
                    if (this.cupType == 5) {
                        this.playerTeams = new int[2];
                        this.teamSlots = new int[4];
                        int offset = 2;
                        for (int i = 0; i < 2; i++) {
                            this.playerTeams[i] = record[offset];
                            offset++;
                        }
                        for (int i = 0; i < 4; i++) {
                            this.teamSlots[i] = record[offset];
                            offset++;
                        }
                    }
                    this.recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
            this.exitRequested = false;
            this.assetsLoaded = false;
            this.active = true;
            // Forces tournament mode, because only tournaments are saved.
            this.modeChoice = 1;
            changeScreen(this.screenHelp);
        }
    }

    /**
     * Opening with create=true makes an empty store when none exists, which then reads as no save.
     */
    public boolean hasSavedGame() {
        try {
            this.recordStore = RecordStore.openRecordStore("Euro2004", true);
            if (this.recordStore.getNumRecords() > 0) {
                this.recordStore.closeRecordStore();
                return true;
            }
            this.recordStore.closeRecordStore();
            return false;
        } catch (RecordStoreException e) {

        }
        return false;

    }

    /**
     * action values 2/5 are left/right and 8 fire, with key code 53 also accepted as fire; fire is
     * ignored until the intro timer has run out.
     */
    public void handleKey(int keyCode, int action) {
        if (this.state == this.screenHelp) {
            if (action == Canvas.LEFT && this.menuPosition > 0) {
                this.menuPosition--;
            }
            if (action == Canvas.RIGHT && this.menuPosition < 4) {
                this.menuPosition++;
            }
            if ((keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) && this.introDone) {
                if (this.modeChoice == 0) {
                    releaseScreen(this.state);
                    this.active = false;
                } else {
                    changeScreen(this.screenBracket);
                }
            }
        }
        // Runs after the screenHelp block; since changeScreen sets state to screenLoading, a fire
        // that just left screenHelp does not also trigger this.
        if (this.state == this.screenBracket
                && (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)) {
            releaseScreen(this.state);
            this.active = false;
        }
        // cupType here has already been advanced past the table just played, so ≤3 means group
        // pages (4), 4 the quarter-final pairs (4), 5 the semi-final pairs (2).
        if (this.state == this.screenResults) {
            if (action == Canvas.LEFT) {
                if (this.cupType <= 3 && this.roundIndex > 0) {
                    this.roundIndex--;
                }
                if (this.cupType == 4 && this.roundIndex > 0) {
                    this.roundIndex--;
                }
                if (this.cupType == 5 && this.roundIndex > 0) {
                    this.roundIndex--;
                }
            }
            if (action == Canvas.RIGHT) {
                if (this.cupType <= 3 && this.roundIndex < 3) {
                    this.roundIndex++;
                }
                if (this.cupType == 4 && this.roundIndex < 3) {
                    this.roundIndex++;
                }
                if (this.cupType == 5 && this.roundIndex < 1) {
                    this.roundIndex++;
                }
            }
            if (this.introDone && (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)) {
                // After a group day the draw table is shown; after a knockout round the end text
                // if the team is out or the cup is over, otherwise the bracket.
                if (this.cupType <= 3) {
                    changeScreen(this.screenGroupTable);
                } else if (!this.qualified) {
                    changeScreen(this.screenCupEnd);
                } else if (this.cupType > 5) {
                    changeScreen(this.screenCupEnd);
                } else {
                    changeScreen(this.screenBracket);
                }
            }
        }
        if (this.state == this.screenGroupTable) {
            if (action == Canvas.LEFT && this.groupOffset > 0) {
                this.groupOffset--;
            }
            if (action == Canvas.RIGHT && this.groupOffset < 3) {
                this.groupOffset++;
            }
            if (this.introDone && (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)) {
                if (!this.qualified) {
                    changeScreen(this.screenCupEnd);
                } else {
                    changeScreen(this.screenBracket);
                }
            }
        }
        if (this.state == this.screenCupEnd
                && (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)) {
            changeScreen(this.screenExit);
        }
    }

    /**
     * elapsed is added in the same units as the 500 intro, 800 animation cycle and 10000 result
     * timeout.
     */
    public void update(int elapsed) {
        // Runs before the transitionStep increment below, so loadScreen first sees step 0, then
        // 10, 20 and so on; a case keyed to step 10 runs on the second tick.
        if (this.state == this.screenLoading) {
            loadScreen(this.returnState);
        }
        if (this.state == this.screenHelp) {
            this.frameTimer += elapsed;
            if (this.introTimer < 500) {
                this.introTimer += elapsed;
            }
            if (this.introTimer >= 500 && !this.introDone) {
                this.introDone = true;
            }
            if (this.frameTimer > 800) {
                this.frameTimer = 0;
            }
            // Gives frames 0..4: frameTimer runs to 800 before reset, so 800 / 200 = 4 for one
            // tick.
            this.animFrame = this.frameTimer / 200;
        }
        if (this.state == this.screenBracket) {
            this.idleTime += elapsed;
            // The bracket screen ends itself after 10000 units without input.
            if (this.idleTime > 10000) {
                this.active = false;
            }
        }
        if (this.state == this.screenResults) {
            this.frameTimer += elapsed;
            if (this.introTimer < 500) {
                this.introTimer += elapsed;
            }
            if (this.introTimer >= 500 && !this.introDone) {
                this.introDone = true;
            }
            if (this.frameTimer > 800) {
                this.frameTimer = 0;
            }
            this.animFrame = this.frameTimer / 200;
        }
        if (this.state == this.screenGroupTable) {
            this.frameTimer += elapsed;
            if (this.introTimer < 500) {
                this.introTimer += elapsed;
            }
            if (this.introTimer >= 500 && !this.introDone) {
                this.introDone = true;
            }
            if (this.frameTimer > 800) {
                this.frameTimer = 0;
            }
            this.animFrame = this.frameTimer / 200;
        }
        // Replays the end sound every 2000 units while it is not already playing.
        if (this.state == this.screenCupEnd) {
            this.endTimer += elapsed;
            if (this.endTimer > 2000) {
                if (!GameView.isSoundPlaying()) {
                    GameView.playSound();
                }
                this.endTimer = 0;
            }
        }
        // The real screen is shown only at step 100, after every loadScreen step has run; a
        // loadScreen case that never sets currentScreen leaves the previous displayable in place.
        if (this.transitionStep == 100 && this.state == this.screenLoading) {
            this.state = this.returnState;
            Display.getDisplay(this.midlet).setCurrent(this.currentScreen);
        }
        // Steps of 10 stop at 100, so a transition takes ten update calls regardless of elapsed
        // time.
        if (this.transitionStep < 100) {
            this.transitionStep += 10;
        }
    }

    public void drawBackground(Graphics graphics, boolean simplified) {
        graphics.setColor(118, 176, 48);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(this.barImage, 0, 0, 20);
        graphics.drawImage(this.cornerImage, 0, 208, 36);
    }

    /**
     * progress is a percentage 0..100; transitionStep is passed, so the bar fills as loading steps
     * run.
     */
    public void drawLoading(Graphics graphics, int progress,
            boolean showTeams) {
        if (!this.assetsLoaded) {
            loadScreen(this.screenAssets);
        }
        drawBackground(graphics, showTeams);
        drawProgressBar(graphics, progress);
        if (showTeams) {
            this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            graphics.setFont(this.titleFont);
            graphics.setColor(-1);
            String text = GameMIDlet.getText(this.myTeam);
            int width = this.titleFont.stringWidth(GameMIDlet.getText(this.myTeam));
            graphics.drawString(text, 88 - width / 2, 66, 20);
            text = GameMIDlet.getText(this.opponentTeam);
            width = this.titleFont.stringWidth(GameMIDlet.getText(this.opponentTeam));
            graphics.drawString(text, 88 - width / 2, 101, 20);
            drawFlag(graphics, 69, 86, this.myTeam, false);
            drawFlag(graphics, 94, 86, this.opponentTeam, false);
            graphics.drawLine(85, 91, 91, 91);
        }
    }

    /**
     * Arrow y is the panel midpoint: height is clamped to 100, giving 25 + 50 + 11 = 86. animFrame
     * nudges the arrow outward by up to 4 pixels.
     */
    public void drawLeftArrow(Graphics graphics) {
        int height = 161;
        if (height > 100) {
            height = 100;
        }
        int y = this.topMargin + height / 2 + 11;
        graphics.setClip(5 - this.animFrame, y - 21, 12, 42);
        graphics.drawImage(this.arrowsImage, 5 - this.animFrame, y - 21, 20);
    }

    public void drawRightArrow(Graphics graphics) {
        int height = 161;
        if (height > 100) {
            height = 100;
        }
        int y = this.topMargin + height / 2 + 11;
        // The right arrow is the second half of the arrows strip, drawn 12 pixels left of its clip
        // so only that half shows.
        graphics.setClip(159 + this.animFrame, y - 21, 12, 42);
        graphics.drawImage(this.arrowsImage, 147 + this.animFrame, y - 21, 20);
    }

    public void drawCloseButton(Graphics graphics) {
        graphics.setClip(82, 185, 13, 13);
        graphics.drawImage(this.closeImage, 82, 185, 20);
    }

    public void drawCloseButtonOffset(Graphics graphics) {
        graphics.setClip(82, 185, 13, 13);
        // Same clip as drawCloseButton but the image is shifted 13 pixels left, showing its second
        // frame.
        graphics.drawImage(this.closeImage, 69, 185, 20);
    }

    public void drawMenu(Graphics graphics) {
        drawBackground(graphics, false);
        int height = 161;
        if (height > 100) {
            height = 100;
        }
        graphics.setColor(71, 122, 5);
        graphics.drawRoundRect(11, 35, 153, height - 1, 26, 26);
        graphics.setColor(145, 196, 79);
        graphics.drawRoundRect(11, 37, 153, height - 1, 26, 26);
        graphics.setColor(104, 155, 38);
        graphics.fillRoundRect(11, 36, 154, height, 26, 26);
        drawMenuBackground(graphics);
        if (!this.introDone) {
            drawCloseButton(graphics);
        } else {
            drawCloseButtonOffset(graphics);
        }
        if (this.menuPosition != 0) {
            drawLeftArrow(graphics);
        }
        if (this.menuPosition != 4) {
            drawRightArrow(graphics);
        }
        // Each menu position shows a different region of the help sheet through its clip, plus two
        // text lines.
        if (this.menuPosition == 0) {
            graphics.setClip(73, 47, 31, 30);
            graphics.drawImage(this.helpImage, 73, 47, 20);
            GameView.setupTextBox(Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 22, 104 - Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(), 132, 104);
            GameView.wrapText(GameMIDlet.getText(39), 0);
            GameView.wrapText(GameMIDlet.getText(40), 2);
            graphics.setClip(0, 0, 176, 208);
            GameView.drawText(graphics, true);
        }
        if (this.menuPosition == 1) {
            graphics.setClip(59, 47, 59, 30);
            graphics.drawImage(this.helpImage, 28, 47, 20);
            GameView.setupTextBox(Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 22, 104 - Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(), 132, 104);
            GameView.wrapText(GameMIDlet.getText(41), 0);
            GameView.wrapText(GameMIDlet.getText(42), 2);
            graphics.setClip(0, 0, 176, 208);
            GameView.drawText(graphics, true);
        }
        if (this.menuPosition == 2) {
            graphics.setClip(58, 47, 61, 30);
            graphics.drawImage(this.helpImage, 58, 17, 20);
            GameView.setupTextBox(Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 22, 104 - Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(), 132, 104);
            GameView.wrapText(GameMIDlet.getText(43), 0);
            GameView.wrapText(GameMIDlet.getText(44), 2);
            graphics.setClip(0, 0, 176, 208);
            GameView.drawText(graphics, true);
        }
        if (this.menuPosition == 3) {
            graphics.setClip(58, 47, 61, 30);
            graphics.drawImage(this.helpImage, -3, 17, 20);
            GameView.setupTextBox(Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 22, 104 - Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(), 132, 104);
            GameView.wrapText(GameMIDlet.getText(45), 0);
            GameView.wrapText(GameMIDlet.getText(40), 2);
            graphics.setClip(0, 0, 176, 208);
            GameView.drawText(graphics, true);
        }
        if (this.menuPosition == 4) {
            graphics.setClip(66, 47, 44, 30);
            graphics.drawImage(this.helpImage, 66, -13, 20);
            GameView.setupTextBox(Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 22, 104 - Font
                    .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(), 132, 104);
            GameView.wrapText(GameMIDlet.getText(46), 0);
            GameView.wrapText(GameMIDlet.getText(42), 2);
            graphics.setClip(0, 0, 176, 208);
            GameView.drawText(graphics, true);
        }
    }

    /**
     * Draws the current page of results; for group days the number under each flag is the latest
     * match goals, for knockout rounds the round score.
     */
    public void drawTeamSlots(Graphics graphics) {
        drawBackground(graphics, false);
        int height = 161;
        if (height > 100) {
            height = 100;
        }
        graphics.setColor(71, 122, 5);
        graphics.drawRoundRect(11, 35, 153, height - 1, 26, 26);
        graphics.setColor(145, 196, 79);
        graphics.drawRoundRect(11, 37, 153, height - 1, 26, 26);
        graphics.setColor(104, 155, 38);
        graphics.fillRoundRect(11, 36, 154, height, 26, 26);
        drawMenuBackground(graphics);
        if (!this.introDone) {
            drawCloseButton(graphics);
        } else {
            drawCloseButtonOffset(graphics);
        }
        graphics.setClip(0, 0, 176, 208);
        // Group page layout: 4 flags in two rows of two, the row advancing 45 pixels after each
        // odd index.
        if (this.cupType <= 3) {
            int y = 50;
            for (int i = 0; i < 4; i++) {
                int x;
                if (i % 2 == 0) {
                    x = 62;
                } else {
                    x = 101;
                }
                graphics.setClip(0, 0, 176, 208);
                drawFlag(graphics, x, y,
                        this.teamSlots[i + this.roundIndex * 4], true);
                drawNumber(graphics, this.teamStats[this.teamSlots[i
                        + this.roundIndex * 4]][0], x + 6 - 3, y
                        + 15);
                if (i % 2 == 1) {
                    y += 45;
                }
            }
            graphics.setColor(-1);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawLine(86, 69, 90, 69);
            graphics.drawLine(86, 114, 90, 114);
            graphics.setClip(22, 43, 9, 8);
            graphics.drawImage(this.letterImage, 22 - 9 * this.roundIndex, 43,
                    20);
            if (this.roundIndex != 0) {
                drawLeftArrow(graphics);
            }
            if (this.roundIndex != 3) {
                drawRightArrow(graphics);
            }
        }
        if (this.cupType == 4) {
            int y = 76;
            for (int i = 0; i < 2; i++) {
                int x;
                if (i % 2 == 0) {
                    x = 62;
                } else {
                    x = 101;
                }
                graphics.setClip(0, 0, 176, 208);
                drawFlag(graphics, x, y,
                        this.teamSlots[i + this.roundIndex * 2], true);
                drawNumber(graphics, this.roundScores[i + this.roundIndex * 2],
                        x + 6 - 3, y + 15);
            }
            graphics.setColor(-1);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawLine(86, 95, 90, 95);
            if (this.roundIndex != 0) {
                drawLeftArrow(graphics);
            }
            if (this.roundIndex != 3) {
                drawRightArrow(graphics);
            }
        }
        if (this.cupType == 5) {
            int y = 76;
            for (int i = 0; i < 2; i++) {
                int x;
                if (i % 2 == 0) {
                    x = 62;
                } else {
                    x = 101;
                }
                graphics.setClip(0, 0, 176, 208);
                drawFlag(graphics, x, y,
                        this.teamSlots[i + this.roundIndex * 2], true);
                drawNumber(graphics, this.roundScores[i + this.roundIndex * 2],
                        x + 6 - 3, y + 15);
            }
            graphics.setColor(-1);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawLine(86, 95, 90, 95);
            if (this.roundIndex != 0) {
                drawLeftArrow(graphics);
            }
            if (this.roundIndex != 1) {
                drawRightArrow(graphics);
            }
        }
        // cupType 6 is after the final; teamSlots is read without the page offset because there is
        // only one pair.
        if (this.cupType == 6) {
            int y = 76;
            for (int i = 0; i < 2; i++) {
                int x;
                if (i % 2 == 0) {
                    x = 62;
                } else {
                    x = 101;
                }
                graphics.setClip(0, 0, 176, 208);
                drawFlag(graphics, x, y, this.teamSlots[i], true);
                drawNumber(graphics, this.roundScores[i + this.roundIndex * 2],
                        x + 6 - 3, y + 15);
            }
            graphics.setColor(-1);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawLine(86, 95, 90, 95);
        }
    }

    /**
     * Columns are wins, draws, losses and points (3 per win plus draws) for the four teams of
     * group groupOffset.
     */
    public void drawGroupTable(Graphics graphics) {
        drawBackground(graphics, false);
        int panelHeight = 161;
        if (panelHeight > 120) {
            panelHeight = 120;
        }

        graphics.setColor(71, 122, 5);
        graphics.drawRoundRect(11, 35, 153, panelHeight - 1, 26, 26);
        graphics.setColor(145, 196, 79);
        graphics.drawRoundRect(11, 37, 153, panelHeight - 1, 26, 26);
        graphics.setColor(104, 155, 38);
        graphics.fillRoundRect(11, 36, 154, panelHeight, 26, 26);

        drawMenuBackground(graphics);
        if (!this.introDone) {
            drawCloseButton(graphics);
        } else {
            drawCloseButtonOffset(graphics);
        }

        int lineY = 71;
        for (int i = 0; i < 4; i++) {
            graphics.setClip(0, 0, 176, 208);
            drawFlag(graphics, 22, lineY,
                    this.rankedStats[i + this.groupOffset * 4][0], true);
            drawNumber(graphics, this.rankedStats[i + this.groupOffset * 4][1],
                    57, lineY);
            drawNumber(graphics, this.rankedStats[i + this.groupOffset * 4][2],
                    79, lineY);
            drawNumber(graphics, this.rankedStats[i + this.groupOffset * 4][3],
                    101, lineY);
            drawNumber(graphics, this.rankedStats[i + this.groupOffset * 4][1] * 3
                    + this.rankedStats[i + this.groupOffset * 4][2], 123, lineY);
            lineY += 22;
        }

        graphics.setClip(22, 43, 9, 8);
        graphics.drawImage(this.letterImage, 22 - 9 * this.groupOffset, 43, 20);
        graphics.setClip(57, 43, 8, 10);
        graphics.drawImage(this.image321, 57, 43, 20);
        graphics.setClip(79, 43, 8, 10);
        graphics.drawImage(this.image321, 71, 43, 20);
        graphics.setClip(101, 43, 8, 10);
        graphics.drawImage(this.image321, 85, 43, 20);

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(-1);
        graphics.drawLine(67, 71, 67, 71 + 76);
        graphics.drawLine(89, 71, 89, 71 + 76);
        graphics.drawLine(111, 71, 111, 71 + 76);

        if (this.groupOffset != 0) {
            drawLeftArrow(graphics);
        }
        if (this.groupOffset != 3) {
            drawRightArrow(graphics);
        }
    }

    /**
     * Bar is 88 px wide and 8 high, centred at x 44; progress 50 fills 44 px.
     */
    public void drawProgressBar(Graphics graphics, int progress) {
        int percent = progress;
        int width = 88;
        int barHeight = width / 10;
        int barX = (176 - width) / 2;
        int barY = 156;
        int barWidth = percent * width / 100;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.drawRect(barX, barY, width, barHeight);
    }

    /**
     * Own team gets the selection frame only when selected is true.
     */
    public void drawFlag(Graphics graphics, int x, int y, int teamIndex, boolean selected) {
        graphics.drawImage(this.flagImages[teamIndex], x, y, 0x04 | 0x10);
        if (selected && teamIndex == this.myTeam && selected) {
            drawSelection(graphics, x - 2, y - 2, 0);
        }
    }

    public void drawSelection(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 17, 15);
        graphics.drawImage(this.selectionImage, x - frame * 17, y, 0x04 | 0x10);
        graphics.setClip(0, 0, 176, 208);
    }

    public void drawSlots16(Graphics graphics, int[] teamOrder, boolean link) {
        for (int i = 0; i < 16; i++) {
            // Pairs are spaced (208-25)/8 = 22 pixels apart from y 32; integer division happens
            // after the multiply, so pair 3 sits at 1 + 3*183/8 + 31 = 100.
            int y = 1 + i / 2 * (208 - this.topMargin) / 8 + 11 + this.topMargin - 5;
            int x;
            if (i % 2 == 0) {
                x = 25;
                graphics.drawLine(42, y + 5, 46, y + 5);
            } else {
                x = 50;
            }
            drawFlag(graphics, x, y, teamOrder[i], true);
            // Team id 16 marks an advanced team, which is drawn without the overlay.
            if (!link && teamOrder[i] != 16) {
                drawSelection(graphics, x - 1, y - 2, 1);
            }
        }
        for (int i = 0; i < 4; i++) {
            graphics.setClip(2, 43 + i * (208 - this.topMargin) / 4, 9, 8);
            graphics.drawImage(this.letterImage, 2 - 9 * i, 43 + i * (208 - this.topMargin) / 4, 0x04 | 0x10);
        }
    }

    public void drawSlots8(Graphics graphics, int[] teamOrder, boolean link) {
        graphics.setClip(0, 0, 176, 208);
        int shift = 0;
        if (!link) {
            // Unlinked (previous) rounds are drawn in the left half, shifted by half the 176-pixel
            // width.
            shift = 176 / 2;
        }
        for (int i = 0; i < 8; i++) {
            int y = i / 2 * (208 - this.topMargin) / 4 + 22 + this.topMargin - 5;
            int x;
            if (i % 2 == 0) {
                x = 113 - shift;
                graphics.drawLine(130 - shift, y + 5, 134 - shift, y + 5);
            } else {
                x = 138 - shift;
            }
            drawFlag(graphics, x, y, teamOrder[i], true);
            if (!link && teamOrder[i] != 16) {
                drawSelection(graphics, x - 1, y - 2, 1);
            }
        }
    }

    public void drawSlots4(Graphics graphics, int[] teamOrder, boolean link) {
        int shift = 0;
        if (!link) {
            shift = 176 / 2;
        }
        for (int i = 0; i < 4; i++) {
            int y = i / 2 * (208 - this.topMargin) / 4 + 22 + this.topMargin + 45 - 5;
            int x;
            if (i % 2 == 0) {
                x = 113 - shift;
                graphics.drawLine(130 - shift, y + 5, 134 - shift, y + 5);
            } else {
                x = 138 - shift;
            }
            drawFlag(graphics, x, y, teamOrder[i], true);
            if (!link && teamOrder[i] != 16) {
                drawSelection(graphics, x - 1, y - 2, 1);
            }
        }
    }

    public void drawSlots2(Graphics graphics, int[] teamOrder, boolean openRight) {
        int y = 111;
        for (int i = 0; i < 2; i++) {
            int x;
            if (i % 2 == 0) {
                x = 113;
                graphics.drawLine(130, y + 5, 134, y + 5);
            } else {
                x = 138;
            }
            drawFlag(graphics, x, y, teamOrder[i], true);
        }
    }

    public void drawBracket(Graphics graphics) {
        drawBackground(graphics, false);
        graphics.setColor(-1);

        if (this.playerTeams.length == 16) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 116, 176, 116);
            graphics.drawLine(0, 70, 176, 70);
            graphics.drawLine(0, 162, 176, 162);
            graphics.drawLine(176 / 2, 25, 176 / 2, 208);
            drawSlots16(graphics, this.playerTeams, true);
        }

        if (this.playerTeams.length == 8) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 116, 176, 116);
            graphics.drawLine(0, 70, 176, 70);
            graphics.drawLine(0, 162, 176, 162);
            graphics.drawLine(176 / 2, 25, 176 / 2, 208);
            drawSlots16(graphics, this.teamSlots, false);
            drawSlots8(graphics, this.playerTeams, true);
        }

        if (this.playerTeams.length == 4) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 116, 176, 116);
            graphics.drawLine(0, 70, 176, 70);
            graphics.drawLine(0, 162, 176, 162);
            graphics.drawLine(176 / 2, 25, 176 / 2, 208);
            drawSlots8(graphics, this.teamSlots, false);
            drawSlots4(graphics, this.playerTeams, true);
        }

        if (this.playerTeams.length == 2) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(0, 116, 176 / 2, 116);
            graphics.drawLine(0, 70, 176 / 2, 70);
            graphics.drawLine(0, 162, 176 / 2, 162);
            graphics.drawLine(176 / 2, 25, 176 / 2, 208);
            graphics.drawLine(176 / 2, 86, 176, 86);
            graphics.drawLine(176 / 2, 147, 176, 147);
            drawSlots4(graphics, this.teamSlots, false);
            drawSlots2(graphics, this.playerTeams, true);
        }
    }

    /**
     * Draws with a 6-pixel-wide digit strip; multi-digit values are drawn right to left starting
     * at the last digit's slot. 23 at x 50 draws 3 at 56 then 2 at 50.
     */
    public void drawNumber(Graphics graphics, int value, int x, int y) {
        if (value >= 10) {
            int offset = digitWidth(value);
            int pos = x + (offset - 6);
            int digit;
            for (; value > 0; pos -= 6) {
                digit = value % 10;
                value /= 10;
                graphics.setClip(pos, y, 6, 8);
                graphics.drawImage(this.numbersImage, pos - digit * 6, y, 20);
            }
            return;
        }
        graphics.setClip(x, y, 6, 8);
        graphics.drawImage(this.numbersImage, x - value * 6, y, 20);
    }

    /**
     * Pixel width at 6 per digit: 0..9 gives 6, 123 gives 18. Negative values count as one digit.
     */
    public int digitWidth(int number) {
        int digits = 1;
        for (; number >= 10; number /= 10) {
            digits++;
        }
        return digits * 6;
    }

    /**
     * The flag sheet has 17 tiles of 13x10: tiles 0..8 in the top row, 9..16 in the row below.
     * Only the first 16 are checked, so tile 16 loads together with them.
     */
    public void loadFlags() {
        boolean missing = false;
        for (int i = 0; i < 16; i++) {
            if (this.flagImages[i] == null) {
                missing = true;
            }
        }
        if (missing) {
            try {
                Image sheet = Image.createImage("/flags.png");
                for (int i = 0; i < 17; i++) {
                    int x;
                    int y;
                    if (i < 9) {
                        x = -i * 13;
                        y = 0;
                    } else {
                        x = (-i + 9) * 13;
                        y = -10;
                    }
                    this.flagImages[i] = Image.createImage(13, 10);
                    this.flagImages[i].getGraphics().drawImage(sheet, x, y,
                            20);
                }
                sheet = null;
            } catch (Exception e) {
            }
        }
    }

    public void drawMenuBackground(Graphics graphics) {
        if (this.menuBackground == null) {
            try {
                this.menuBackground = Image
                        .createImage("/menu_backround.png");
            } catch (Exception e) {
            }
        }
        graphics.drawImage(this.menuBackground, 176, 208, 40);
    }

    /**
     * Builds 16x16 list icons: a horizontal gradient toward the screen green, then each flag drawn
     * over the same buffer and copied out; each flag fully covers the previous one at the same
     * spot.
     */
    public void loadFlagIcons() {
        loadFlags();
        if (this.flagIcons == null) {
            try {
                Image blank = Image.createImage(16, 16);
                Graphics blankGraphics = blank.getGraphics();
                for (int row = 0; row < 16; row++) {
                    blankGraphics
                            .setColor(
                                    118 + (16 - row) * 112 / 15,
                                    176 + (16 - row) * 72 / 15,
                                    48 + (16 - row) * 172 / 15);
                    blankGraphics.fillRect(row, 0, 16, 16);
                }
                this.flagIcons = new Image[16];
                for (int i = 0; i < 16; i++) {
                    blankGraphics.drawImage(flagImages[i], 2, 2,
                            20);
                    this.flagIcons[i] = Image.createImage(blank);
                }
                blank = null;
            } catch (Exception e) {
            }
        }
    }

    public void paintScreen(Graphics graphics) {
        if (this.state == this.screenLoading) {
            drawLoading(graphics, this.transitionStep, false);
        }
        if (this.state == this.screenHelp) {
            drawMenu(graphics);
        }
        if (this.state == this.screenBracket) {
            drawBracket(graphics);
        }
        if (this.state == this.screenResults) {
            drawTeamSlots(graphics);
        }
        if (this.state == this.screenGroupTable) {
            drawGroupTable(graphics);
        }
        if (this.state == this.screenCupEnd) {
            drawBackground(graphics, false);
            graphics.setColor(-1);
            if (!this.qualified) {
                if (this.eliminated) {
                    graphics.setClip(0, 0, 176, 208);
                    GameView.drawText(graphics, true);
                } else {
                    graphics.setClip(0, 0, 176, 208);
                    GameView.drawText(graphics, true);
                }
            } else {
                graphics.drawImage(this.endscreenImage, 29, 0, 20);
                graphics.setClip(0, 0, 176, 208);
                try {
                    GameView.drawText(graphics, true);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Knockout match, never a draw. rating is 50 + 5 per strength point of difference, roll a
     * multiple of 5 from 0 to 95; teamA wins if rating > roll. Result is [winner id, score of
     * teamA, score of teamB].
     */
    public int[] simulateMatch(int teamA, int teamB) {
        int rating = 50 + (this.teamStrength[teamA] - this.teamStrength[teamB])
                * 5;
        int roll = 5 * Critter.random(20);
        int goalsB = 0;
        int goalsA = 0;
        int scoreB = 0;
        int scoreA = 0;
        int[] result = new int[3];
        if (rating > roll) {
            // Goals for the losing side: keep adding 1 per coin flip until a 0, at most 4.
            for (int i = 0; i < 4; i++) {
                int chance = Critter.random(2);
                goalsB += chance;
                if (chance == 0) {
                    break;
                }
            }
            // Winning margin is 1 per 15 rating points of gap, clamped to 1..4. Rating 80 vs roll
            // 35 gives 45 / 15 = 3.
            int margin = (rating - roll) / 15;
            if (margin == 0) {
                margin = 1;
            }
            if (margin > 4) {
                margin = 4;
            }
            scoreA = margin + goalsB;
            result[0] = teamA;
            result[1] = scoreA;
            result[2] = goalsB;
            return result;
        } else {
            for (int i = 0; i < 4; i++) {
                int chance = Critter.random(2);
                goalsA += chance;
                if (chance == 0) {
                    break;
                }
            }
            int margin = (roll - rating) / 15;
            if (margin == 0) {
                margin = 1;
            }
            if (margin > 4) {
                margin = 4;
            }
            scoreB = margin + goalsA;
            result[0] = teamB;
            result[1] = goalsA;
            result[2] = scoreB;
            return result;
        }
    }

    /**
     * Group match with draws: teamA wins if rating - 10 (at least 5) beats the roll, teamB wins if
     * rating + 10 (at most 95) is below it, anything in between is a draw; results are added to
     * teamStats.
     */
    public void recordMatch(int teamA, int teamB) {
        int roll = 5 * Critter.random(21);
        int scoreA = 0;
        int scoreB = 0;
        int winA = 0;
        int drawA = 0;
        int winB = 0;
        int drawB = 0;
        int loseB = 0;
        int loseA = 0;
        int rating = 50 + (this.teamStrength[teamA] - this.teamStrength[teamB])
                * 5;
        rating -= 10;
        if (rating < 5) {
            rating = 5;
        }
        if (rating > roll) {
            for (int i = 0; i < 4; i++) {
                int chance = Critter.random(2);
                scoreB += chance;
                if (chance == 0) {
                    break;
                }
            }
            int margin = (rating - roll) / 15;
            if (margin == 0) {
                margin = 1;
            }
            if (margin > 4) {
                margin = 4;
            }
            scoreA = margin + scoreB;
            winA = 1;
            loseB = 1;
        } else {
            int reversed = 50 + (this.teamStrength[teamA] - this.teamStrength[teamB])
                    * 5;
            reversed += 10;
            if (reversed > 95) {
                reversed = 95;
            }
            if (reversed < roll) {
                for (int i = 0; i < 4; i++) {
                    int chance = Critter.random(2);
                    scoreA += chance;
                    if (chance == 0) {
                        break;
                    }
                }
                int margin = (roll - reversed) / 15;
                if (margin == 0) {
                    margin = 1;
                }
                if (margin > 4) {
                    margin = 4;
                }
                scoreB = margin + scoreA;
                loseA = 1;
                winB = 1;
            } else {
                for (int i = 0; i < 4; i++) {
                    int chance = Critter.random(2);
                    scoreA += chance;
                    if (chance == 0) {
                        break;
                    }
                }
                scoreB = scoreA;
                drawA = 1;
                drawB = 1;
            }
        }
        this.teamStats[teamA][0] = scoreA;
        this.teamStats[teamA][1] = this.teamStats[teamA][1] + winA;
        this.teamStats[teamA][2] = this.teamStats[teamA][2] + drawA;
        this.teamStats[teamA][3] = this.teamStats[teamA][3] + loseA;
        this.teamStats[teamB][0] = scoreB;
        this.teamStats[teamB][1] = this.teamStats[teamB][1] + winB;
        this.teamStats[teamB][2] = this.teamStats[teamB][2] + drawB;
        this.teamStats[teamB][3] = this.teamStats[teamB][3] + loseB;
    }

    /**
     * The menus take over again after a match; isFinished then stays false until they hand over to
     * the next match.
     */
    public void activate() {
        this.active = true;
    }

    public void setScores(int myScore, int opponentScore) {
        this.myScore = myScore;
        this.opponentScore = opponentScore;
        changeScreen(this.screenResults);
    }

    /**
     * Returns true once the menus have handed over to a match.
     */
    public boolean isFinished() {
        return !this.active;
    }

    public boolean isExitRequested() {
        return this.exitRequested;
    }

    /**
     * The game was left for the start list, so Continue may load the save again.
     */
    public void onHide() {
        this.initialized = false;
    }

    public void releaseLists() {
        this.modeList = null;
        this.teamList = null;
        this.opponentList = null;
        this.rankedStats = null;
    }

    /**
     * Maps the flow to a match stage for callers: 0 friendly, 1 group, 2 quarter-final, 3
     * semi-final, 4 final.
     */
    public int getStage() {
        if (this.modeChoice == 0) {
            return 0;
        }
        if (this.cupType < 3) {
            return 1;
        }
        if (this.cupType == 3) {
            return 2;
        }
        if (this.cupType == 4) {
            return 3;
        }
        return 4;
    }

    public int getMyTeam() {
        return this.myTeam;
    }

    public int getOpponentTeam() {
        return this.opponentTeam;
    }

    /**
     * Each case does its work spread across transitionStep values so loading is split over frames;
     * a step value not matched does nothing, and exceptions are swallowed so a failed image load
     * just leaves that field null.
     */
    public void loadScreen(int screen) {
        switch (screen) {
            case 0:
                try {
                    // Only step 10 builds the list; the icons are cached in tournamentIcons so
                    // revisiting the screen reuses them.
                    if (this.transitionStep == 10) {
                        int iconCount = 2;
                        if (this.tournamentIcons == null) {
                            Image[] icons = new Image[iconCount];
                            this.tournamentIcons = new Image[iconCount];
                            Image source = Image.createImage(
                                    "/single_tournament_icon.png");
                            // Cuts 16x16 tiles from one strip: tile i is drawn with an x offset of
                            // -16*i, so tile 1 shows pixels 16..31 of the source.
                            for (int i = 0; i < iconCount; i++) {
                                icons[i] = Image.createImage(16, 16);
                                icons[i].getGraphics().drawImage(source,
                                        0 - i * 16, 0, 20);
                                // createImage(Image) makes an immutable copy, which List.append
                                // needs for its icon.
                                this.tournamentIcons[i] = Image
                                        .createImage(icons[i]);
                            }
                        }
                        this.modeList = new List(GameMIDlet.getText(18),
                                List.IMPLICIT);
                        this.modeList
                                .append(GameMIDlet.getText(16),
                                        this.tournamentIcons[0]);
                        this.modeList
                                .append(GameMIDlet.getText(17),
                                        this.tournamentIcons[1]);
                        this.modeList.addCommand(this.okCommand);
                        this.modeList.addCommand(this.backCommand);
                        this.modeList.setCommandListener(this);
                        this.currentScreen = this.modeList;
                    }
                } catch (Exception e3) {
                }
                break;
            case 1:
                try {
                    if (this.transitionStep == 10) {
                        loadFlagIcons();
                        this.teamList = new List(GameMIDlet.getText(19), List.IMPLICIT);
                        for (int team = 0; team < 16; team++) {
                            this.teamList.append(GameMIDlet.getText(team), this.flagIcons[team]);
                        }
                        this.teamList.addCommand(this.okCommand);
                        this.teamList.addCommand(this.backCommand);
                        this.teamList.setCommandListener(this);
                        this.currentScreen = this.teamList;
                    }
                } catch (Exception e2) {
                }
                break;
            case 2:
                try {
                    if (this.transitionStep == 10) {
                        loadFlagIcons();
                        this.opponentList = new List(GameMIDlet.getText(20), List.IMPLICIT);
                        for (int team = 0; team < 16; team++) {
                            // Skips the own team, so list indexes past myTeam are one lower than
                            // team ids; commandAction adds the 1 back.
                            if (team != this.myTeam) {
                                this.opponentList.append(GameMIDlet.getText(team), this.flagIcons[team]);
                            }
                        }
                        this.opponentList.addCommand(this.okCommand);
                        this.opponentList.addCommand(this.backCommand);
                        this.opponentList.setCommandListener(this);
                        this.currentScreen = this.opponentList;
                    }
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    // Flags are loaded here only for mode 0; in tournament mode the menu step does
                    // not draw flags.
                    if (this.transitionStep == 10 && this.modeChoice == 0) {
                        loadFlags();
                    }
                    if (this.transitionStep == 20 && this.helpImage == null) {
                        this.helpImage = Image.createImage("/help.png");
                    }
                    if (this.transitionStep == 30 && this.arrowsImage == null) {
                        this.arrowsImage = Image.createImage("/menu_arrows.png");
                    }
                    if (this.transitionStep == 40 && this.closeImage == null) {
                        this.closeImage = Image.createImage("/menu_x.png");
                    }
                    // Resets the menu animation and cursor last, once all images for this screen
                    // are requested, then switches to the canvas.
                    if (this.transitionStep == 50) {
                        this.introTimer = 0;
                        this.introDone = false;
                        this.frameTimer = 0;
                        this.animFrame = 0;
                        this.menuPosition = 0;
                        this.currentScreen = this.canvas;
                    }
                } catch (Exception e) {
                }
                break;
            case 4:
                try {
                    if (this.transitionStep == 10) {
                        this.idleTime = 0;
                        loadFlags();
                    }
                    if (this.transitionStep == 20 && this.selectionImage == null) {
                        this.selectionImage = Image.createImage("/menu_selection.png");
                    }
                    if (this.transitionStep == 30 && this.cupType < 4 && this.letterImage == null) {
                        this.letterImage = Image.createImage("/abcd.png");
                    }
                    if (this.transitionStep == 40) {
                        // cupType 0..2 are the three group match days; each takes 16 team ids from
                        // a different offset of the shared table (536, 552, 568), with pairs at
                        // indexes 2k and 2k+1 as that day's fixtures.
                        if (this.cupType == 0) {
                            this.playerTeams = new int[16];
                            for (int i = 0; i < 16; i++) {
                                this.playerTeams[i] = GameView.tableByte(i + 536);
                            }
                        }
                        if (this.cupType == 1) {
                            this.playerTeams = new int[16];
                            for (int i = 0; i < 16; i++) {
                                this.playerTeams[i] = GameView.tableByte(i + 552);
                            }
                        }
                        if (this.cupType == 2) {
                            this.playerTeams = new int[16];
                            for (int i = 0; i < 16; i++) {
                                this.playerTeams[i] = GameView.tableByte(i + 568);
                            }
                        }
                        // In knockout stages, slots whose team is still in playerTeams are
                        // replaced by 16, the id drawSlots treats as "advanced", so only
                        // eliminated teams get the selection overlay.
                        if (this.cupType > 2) {
                            for (int i = 0; i < this.teamSlots.length; i++) {
                                for (int j = 0; j < this.playerTeams.length; j++) {
                                    if (this.teamSlots[i] == this.playerTeams[j]) {
                                        this.teamSlots[i] = 16;
                                    }
                                }
                            }
                        }
                    }
                    if (this.transitionStep == 50) {
                        // Opponent is the other member of the own team's pair: index 6 gives index
                        // 7, index 7 gives index 6.
                        int index = -1;
                        for (int i = 0; i < this.playerTeams.length; i++) {
                            if (this.playerTeams[i] == this.myTeam) {
                                index = i;
                                break;
                            }
                        }
                        // If myTeam is not found, index stays -1; -1 % 2 is -1 in Java, so the
                        // else branch reads index -2 and throws, which the catch swallows and the
                        // screen stays unchanged.
                        if (index % 2 == 0) {
                            this.opponentTeam = this.playerTeams[index + 1];
                        } else {
                            this.opponentTeam = this.playerTeams[index - 1];
                        }
                        this.currentScreen = this.canvas;
                    }
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    if (this.transitionStep == 100) {
                        this.exitRequested = true;
                        this.currentScreen = this.canvas;
                    }
                } catch (Exception e) {
                }
                break;
            // Loads the shared bar and corner images once; drawLoading calls this directly (not via
            // a transition) and assetsLoaded stops it from reloading every frame.
            case 7:
                try {
                    if (this.barImage == null) {
                        this.barImage = Image.createImage("/menu_bar.png");
                    }
                    if (this.cornerImage == null) {
                        this.cornerImage = Image.createImage("/menu_corner.png");
                    }
                    this.assetsLoaded = true;
                } catch (Exception e) {
                }
                break;
            case 8:
                try {
                    if (this.transitionStep == 10) {
                        this.currentScreen = this.canvas;
                        this.endTimer = 0;
                        if (this.endscreenImage == null) {
                            this.endscreenImage = Image.createImage("/endscreen.png");
                        }
                    }
                    // The end text is queued at step 90 so that qualified/eliminated, set by the
                    // table screen's step 80, are already final.
                    if (this.transitionStep == 90) {
                        if (!this.qualified) {
                            if (this.eliminated) {
                                GameView.setupTextBox(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, 25, 176, 183);
                                GameView.wrapText(GameMIDlet.getText(49), 0);
                            } else {
                                GameView.setupTextBox(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, 25, 176, 183);
                                GameView.wrapText(GameMIDlet.getText(47), 0);
                            }
                        } else {
                            GameView.setupTextBox(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 11, 138, 154, 70);
                            GameView.wrapText(GameMIDlet.getText(48), 0);
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case 9:
                try {
                    if (this.transitionStep == 10) {
                        // The last matching index wins; myTeam appears once in playerTeams, so
                        // this picks its slot.
                        int myIndex = 0;
                        for (int i = 0; i < this.playerTeams.length; i++) {
                            if (this.myTeam == this.playerTeams[i]) {
                                myIndex = i;
                            }
                        }
                        // Page shown first is the one holding the own team: groups of 4 for the
                        // 16-team days, pairs otherwise. Index 9 gives page 2 in groups, page 4 in
                        // knockout pairs.
                        if (this.playerTeams.length == 16) {
                            this.roundIndex = myIndex / 4;
                        } else {
                            this.roundIndex = myIndex / 2;
                        }
                        // groupOffset starts on the same page so the draw screen opens on the own
                        // group.
                        this.groupOffset = this.roundIndex;
                        // teamSlots keeps a copy of this round's line-up because playerTeams is
                        // replaced with the next round's teams at step 80.
                        this.teamSlots = new int[this.playerTeams.length];
                        for (int i = 0; i < this.playerTeams.length; i++) {
                            this.teamSlots[i] = this.playerTeams[i];
                        }
                        this.introTimer = 0;
                        this.introDone = false;
                        this.frameTimer = 0;
                        this.animFrame = 0;
                    }
                    if (this.transitionStep == 20 && this.arrowsImage == null) {
                        this.arrowsImage = Image.createImage("/menu_arrows.png");
                    }
                    if (this.transitionStep == 30 && this.closeImage == null) {
                        this.closeImage = Image.createImage("/menu_x.png");
                    }
                    if (this.transitionStep == 40 && this.numbersImage == null) {
                        this.numbersImage = Image.createImage("/numbers.png");
                    }
                    if (this.transitionStep == 50 && this.selectionImage == null) {
                        this.selectionImage = Image.createImage("/menu_selection.png");
                    }
                    // Strength values come from table offset 584; simulateMatch and recordMatch
                    // read them, so this must run before step 70.
                    if (this.transitionStep == 60) {
                        this.teamStrength = new int[16];
                        for (int i = 0; i < 16; i++) {
                            this.teamStrength[i] = GameView.tableByte(i + 584);
                        }
                        loadFlags();
                    }
                    if (this.transitionStep == 70) {
                        if (this.cupType < 3) {
                            if (this.letterImage == null) {
                                this.letterImage = Image.createImage("/abcd.png");
                            }
                            // Only even indexes start a fixture; the i+1 read is safe because the
                            // length is always even. The own match uses the scores given to
                            // setScores; every other pair is simulated.
                            for (int i = 0; i < this.playerTeams.length; i++) {
                                if (i % 2 == 0 && this.playerTeams[i] != this.myTeam && this.playerTeams[i + 1] != this.myTeam) {
                                    recordMatch(this.playerTeams[i], this.playerTeams[i + 1]);
                                } else if (i % 2 == 0) {
                                    int myWin = 0;
                                    int myDraw = 0;
                                    int myLoss = 0;
                                    int oppWin = 0;
                                    int oppDraw = 0;
                                    int oppLoss = 0;
                                    if (this.myScore > this.opponentScore) {
                                        myWin = 1;
                                        oppLoss = 1;
                                    } else if (this.myScore < this.opponentScore) {
                                        myLoss = 1;
                                        oppWin = 1;
                                    } else if (this.myScore == this.opponentScore) {
                                        myDraw = 1;
                                        oppDraw = 1;
                                    }
                                    // Column 0 holds the goals of the latest match only, not a
                                    // running total; columns 1..3 accumulate wins, draws and
                                    // losses.
                                    this.teamStats[this.myTeam][0] = this.myScore;
                                    this.teamStats[this.myTeam][1] = (this.teamStats[this.myTeam][1]
                                            + myWin);
                                    this.teamStats[this.myTeam][2] = (this.teamStats[this.myTeam][2]
                                            + myDraw);
                                    this.teamStats[this.myTeam][3] = (this.teamStats[this.myTeam][3]
                                            + myLoss);
                                    this.teamStats[this.opponentTeam][0] = this.opponentScore;
                                    this.teamStats[this.opponentTeam][1] = (this.teamStats[this.opponentTeam][1]
                                            + oppWin);
                                    this.teamStats[this.opponentTeam][2] = (this.teamStats[this.opponentTeam][2]
                                            + oppDraw);
                                    this.teamStats[this.opponentTeam][3] = (this.teamStats[this.opponentTeam][3]
                                            + oppLoss);
                                }
                            }
                        } else {
                            // Knockout: roundWinners[k] is the winner of pair k, roundScores
                            // mirrors playerTeams so each score sits at its team's index.
                            this.roundScores = new int[this.playerTeams.length];
                            this.roundWinners = new int[this.playerTeams.length / 2];
                            int[] matchData = new int[3];
                            for (int i = 0; i < this.playerTeams.length; i++) {
                                if (i % 2 == 0 && this.playerTeams[i] != this.myTeam && this.playerTeams[i + 1] != this.myTeam) {
                                    matchData = simulateMatch(this.playerTeams[i], this.playerTeams[i + 1]);
                                    this.roundWinners[i / 2] = matchData[0];
                                    this.roundScores[i] = matchData[1];
                                    this.roundScores[i + 1] = matchData[2];
                                } else if (i % 2 == 0) {
                                    // A level score counts as a loss for the own team here, since
                                    // only myScore > opponentScore sends it through.
                                    if (this.myScore > this.opponentScore) {
                                        this.roundWinners[i / 2] = this.myTeam;
                                    } else {
                                        this.roundWinners[i / 2] = this.opponentTeam;
                                    }
                                    if (this.playerTeams[i] == this.myTeam) {
                                        this.roundScores[i] = this.myScore;
                                        this.roundScores[i + 1] = this.opponentScore;
                                    } else {
                                        this.roundScores[i] = this.opponentScore;
                                        this.roundScores[i + 1] = this.myScore;
                                    }
                                }
                            }
                        }
                    }
                    // Step 80 works out the next stage and saves it before cupType is incremented;
                    // the first byte written is cupType + 1, which loadProgress reads back as the
                    // stage to resume.
                    if (this.transitionStep == 80) {
                        if (this.cupType == 0) {
                            // 66 bytes = 2 header bytes + 16 teams x 4 stats. Stats are stored as
                            // single bytes, so values above 127 would wrap on reload.
                            byte[] buffer = new byte[66];
                            buffer[0] = new Integer(this.cupType + 1).byteValue();
                            buffer[1] = new Integer(this.myTeam).byteValue();
                            int offset = 2;
                            for (int i = 0; i < 16; i++) {
                                for (int j = 0; j < 4; j++) {
                                    buffer[offset] = new Integer(this.teamStats[i][j]).byteValue();
                                    offset++;
                                }
                            }
                            try {
                                this.recordStore = RecordStore.openRecordStore("Euro2004", true);
                                if (this.recordStore.getNumRecords() > 0) {
                                    this.recordStore.setRecord(1, buffer, 0, buffer.length);
                                } else {
                                    this.recordStore.addRecord(buffer, 0, buffer.length);
                                }
                                this.recordStore.closeRecordStore();
                            } catch (RecordStoreException e3) {
                            }
                            buffer = null;
                        }
                        if (this.cupType == 1) {
                            byte[] buffer = new byte[66];
                            buffer[0] = new Integer(this.cupType + 1).byteValue();
                            buffer[1] = new Integer(this.myTeam).byteValue();
                            int offset = 2;
                            for (int i = 0; i < 16; i++) {
                                for (int j = 0; j < 4; j++) {
                                    buffer[offset] = new Integer(this.teamStats[i][j]).byteValue();
                                    offset++;
                                }
                            }
                            try {
                                this.recordStore = RecordStore.openRecordStore("Euro2004", true);
                                if (this.recordStore.getNumRecords() > 0) {
                                    this.recordStore.setRecord(1, buffer, 0, buffer.length);
                                } else {
                                    this.recordStore.addRecord(buffer, 0, buffer.length);
                                }
                                this.recordStore.closeRecordStore();
                            } catch (RecordStoreException e2) {
                            }
                            buffer = null;
                        }
                        if (this.cupType == 2) {
                            this.playerTeams = new int[8];
                            int[][] ranked = new int[4][2];
                            // Each group is teams 4g..4g+3; points are 3 per win plus 1 per draw,
                            // and the bubble sort orders them ascending, so ranked[3] is first and
                            // ranked[2] second.
                            for (int group = 0; group < 4; group++) {
                                for (int i = 0; i < 4; i++) {
                                    ranked[i][0] = 3 * this.teamStats[i + group * 4][1] + this.teamStats[i + group * 4][2];
                                    ranked[i][1] = i + group * 4;
                                }
                                for (int i = 0; i < 4; i++) {
                                    for (int j = 0; j < 3; j++) {
                                        if (ranked[j][0] > ranked[j + 1][0]) {
                                            int points = ranked[j + 1][0];
                                            int team = ranked[j + 1][1];
                                            ranked[j + 1][0] = ranked[j][0];
                                            ranked[j + 1][1] = ranked[j][1];
                                            ranked[j][0] = points;
                                            ranked[j][1] = team;
                                        }
                                    }
                                }
                                // On equal points the own team is bubbled upward past tied rivals,
                                // so a tie is resolved in its favour.
                                for (int i = 0; i < 3; i++) {
                                    for (int j = 0; j < 3; j++) {
                                        if (this.myTeam == ranked[j][1] && ranked[j][0] == ranked[j + 1][0]) {
                                            int temp = ranked[j + 1][1];
                                            ranked[j + 1][1] = ranked[j][1];
                                            ranked[j][1] = temp;
                                        }
                                    }
                                }
                                // Quarter-final pairs cross groups: A1 v B2, B1 v A2, C1 v D2, D1
                                // v C2, in playerTeams order 0..7.
                                if (group == 0) {
                                    this.playerTeams[0] = ranked[3][1];
                                    this.playerTeams[3] = ranked[2][1];
                                } else if (group == 1) {
                                    this.playerTeams[2] = ranked[3][1];
                                    this.playerTeams[1] = ranked[2][1];
                                } else if (group == 2) {
                                    this.playerTeams[4] = ranked[3][1];
                                    this.playerTeams[7] = ranked[2][1];
                                } else if (group == 3) {
                                    this.playerTeams[6] = ranked[3][1];
                                    this.playerTeams[5] = ranked[2][1];
                                }
                            }
                            // 26 bytes = 2 header + 8 quarter-finalists + 16 teamSlots;
                            // loadProgress reads the same layout for stage 3.
                            byte[] buffer = new byte[26];
                            buffer[0] = new Integer(this.cupType + 1).byteValue();
                            buffer[1] = new Integer(this.myTeam).byteValue();
                            int offset = 2;
                            for (int i = 0; i < 8; i++) {
                                buffer[offset] = new Integer(this.playerTeams[i]).byteValue();
                                offset++;
                            }
                            for (int i = 0; i < 16; i++) {
                                buffer[offset] = new Integer(this.teamSlots[i]).byteValue();
                                offset++;
                            }
                            try {
                                this.recordStore = RecordStore.openRecordStore("Euro2004", true);
                                if (this.recordStore.getNumRecords() > 0) {
                                    this.recordStore.setRecord(1, buffer, 0, buffer.length);
                                } else {
                                    this.recordStore.addRecord(buffer, 0, buffer.length);
                                }
                                this.recordStore.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                            buffer = null;
                        }
                        if (this.cupType == 3) {
                            this.playerTeams = new int[4];
                            // Semi-final pairs are winners of pairs 0 and 2, then 1 and 3.
                            this.playerTeams[0] = this.roundWinners[0];
                            this.playerTeams[1] = this.roundWinners[2];
                            this.playerTeams[2] = this.roundWinners[1];
                            this.playerTeams[3] = this.roundWinners[3];
                            // 14 bytes = 2 header + 4 semi-finalists + 8 teamSlots, matching the
                            // stage 4 branch of loadProgress.
                            byte[] buffer = new byte[14];
                            buffer[0] = new Integer(this.cupType + 1).byteValue();
                            buffer[1] = new Integer(this.myTeam).byteValue();
                            int offset = 2;
                            for (int i = 0; i < 4; i++) {
                                buffer[offset] = new Integer(this.playerTeams[i]).byteValue();
                                offset++;
                            }
                            for (int i = 0; i < 8; i++) {
                                buffer[offset] = new Integer(this.teamSlots[i]).byteValue();
                                offset++;
                            }
                            try {
                                this.recordStore = RecordStore.openRecordStore("Euro2004", true);
                                // Unlike the other stages this writes record 1 without checking it
                                // exists; a store with no record throws, and the save is skipped.
                                this.recordStore.setRecord(1, buffer, 0, buffer.length);
                                this.recordStore.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                            buffer = null;
                        }
                        if (this.cupType == 4) {
                            this.playerTeams = new int[2];
                            this.playerTeams[0] = this.roundWinners[0];
                            this.playerTeams[1] = this.roundWinners[1];
                            // 8 bytes = 2 header + 2 finalists + 4 teamSlots, matching the stage 5
                            // branch of loadProgress.
                            byte[] buffer = new byte[8];
                            buffer[0] = new Integer(this.cupType + 1).byteValue();
                            buffer[1] = new Integer(this.myTeam).byteValue();
                            int offset = 2;
                            for (int i = 0; i < 2; i++) {
                                buffer[offset] = new Integer(this.playerTeams[i]).byteValue();
                                offset++;
                            }
                            for (int i = 0; i < 4; i++) {
                                buffer[offset] = new Integer(this.teamSlots[i]).byteValue();
                                offset++;
                            }
                            try {
                                this.recordStore = RecordStore.openRecordStore("Euro2004", true);
                                if (this.recordStore.getNumRecords() > 0) {
                                    this.recordStore.setRecord(1, buffer, 0, buffer.length);
                                } else {
                                    this.recordStore.addRecord(buffer, 0, buffer.length);
                                }
                                this.recordStore.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }
                            buffer = null;
                        }
                        // Qualification means the own team is among the next round's teams; in the
                        // final round (cupType 5) playerTeams is unchanged, so the match score
                        // decides instead.
                        this.qualified = false;
                        for (int i = 0; i < this.playerTeams.length; i++) {
                            if (this.playerTeams[i] == this.myTeam) {
                                this.qualified = true;
                                break;
                            }
                        }
                        boolean save = false;
                        this.eliminated = false;
                        if (this.cupType == 5) {
                            save = true;
                            if (this.myScore <= this.opponentScore) {
                                this.qualified = false;
                                this.eliminated = true;
                            }
                        }
                        // The save is removed when the own team is out or the final has been
                        // played, so hasSavedGame then reports false.
                        if (!this.qualified || save) {
                            try {
                                RecordStore.deleteRecordStore("Euro2004");
                            } catch (RecordStoreException e) {
                            }
                        }
                        // Advances the stage after saving; the table screen's key handler reads
                        // the new value to decide where to go next.
                        this.cupType++;
                        this.currentScreen = this.canvas;
                    }
                } catch (Exception e) {
                }
                break;
            case 10:
                try {
                    if (this.transitionStep == 10) {
                        this.introTimer = 0;
                        this.introDone = false;
                        this.frameTimer = 0;
                        this.animFrame = 0;
                    }
                    if (this.transitionStep == 20 && this.arrowsImage == null) {
                        this.arrowsImage = Image.createImage("/menu_arrows.png");
                    }
                    if (this.transitionStep == 30 && this.closeImage == null) {
                        this.closeImage = Image.createImage("/menu_x.png");
                    }
                    if (this.transitionStep == 40 && this.numbersImage == null) {
                        this.numbersImage = Image.createImage("/numbers.png");
                    }
                    if (this.transitionStep == 50 && this.selectionImage == null) {
                        this.selectionImage = Image.createImage("/menu_selection.png");
                    }
                    if (this.transitionStep == 60 && this.letterImage == null) {
                        this.letterImage = Image.createImage("/abcd.png");
                    }
                    if (this.transitionStep == 70 && this.image321 == null) {
                        this.image321 = Image.createImage("/menu_321.png");
                    }
                    if (this.transitionStep == 80) {
                        loadFlags();
                    }
                    // rankedStats copies wins, draws and losses with the team id in column 0, then
                    // sorts each group of four in place by points, descending.
                    if (this.transitionStep == 90) {
                        this.rankedStats = new int[16][4];
                        for (int i = 0; i < 16; i++) {
                            this.rankedStats[i][0] = i;
                            this.rankedStats[i][1] = this.teamStats[i][1];
                            this.rankedStats[i][2] = this.teamStats[i][2];
                            this.rankedStats[i][3] = this.teamStats[i][3];
                        }
                        for (int group = 0; group < 4; group++) {
                            // Three passes of adjacent swaps fully sort four entries; equal points
                            // keep their team-id order.
                            for (int pass = 0; pass < 3; pass++) {
                                for (int i = 0; i < 3; i++) {
                                    if (this.rankedStats[4 * group + i][1]
                                            * 3 + this.rankedStats[4 * group + i][2] < this.rankedStats[4 * group + i + 1][1] * 3
                                            + this.rankedStats[4 * group + i + 1][2]) {
                                        int team = this.rankedStats[4 * group + i][0];
                                        int wins = this.rankedStats[4 * group + i][1];
                                        int draws = this.rankedStats[4 * group + i][2];
                                        int losses = this.rankedStats[4 * group + i][3];
                                        this.rankedStats[4 * group + i][0] = this.rankedStats[4 * group + i + 1][0];
                                        this.rankedStats[4 * group + i][1] = this.rankedStats[4 * group + i + 1][1];
                                        this.rankedStats[4 * group + i][2] = this.rankedStats[4 * group + i + 1][2];
                                        this.rankedStats[4 * group + i][3] = this.rankedStats[4 * group + i + 1][3];
                                        this.rankedStats[4 * group + i + 1][0] = team;
                                        this.rankedStats[4 * group + i + 1][1] = wins;
                                        this.rankedStats[4 * group + i + 1][2] = draws;
                                        this.rankedStats[4 * group + i + 1][3] = losses;
                                    }
                                }
                            }
                        }
                        this.currentScreen = this.canvas;
                    }
                } catch (Exception e) {
                }
        }
    }

    public void releaseScreen(int screen) {
        switch (screen) {
            case 0:
                this.modeList = null;
                break;
            case 1:
                this.teamList = null;
                break;
            case 2:
                this.opponentList = null;
                break;
            case 10:
                this.rankedStats = null;
                break;
        }
    }

    /**
     * Enters the transition state instead of the target screen directly; update() calls
     * loadScreen(returnState) each tick, and transitionStep rises by 10 from 0, so each loadScreen
     * case sees each step value 10..100 exactly once.
     */
    public void changeScreen(int screen) {
        int current = this.state;
        // current is captured first because state is overwritten here and releaseScreen needs the
        // screen being left.
        this.state = this.screenLoading;
        this.returnState = screen;
        this.transitionStep = 0;
        Display.getDisplay(this.midlet).setCurrent(this.canvas);
        // The previous screen's list or table is released only after state has moved to
        // screenLoading, so paintScreen never draws a screen whose data has just been nulled.
        releaseScreen(current);
    }

    /**
     * Handles OK/Back on the LCDUI list screens; Back from the first list ends via screenExit,
     * which sets exitRequested.
     */
    public void commandAction(Command command, Displayable source) {
        switch (this.state) {
            case 0:
                if (command.equals(this.backCommand)) {
                    changeScreen(this.screenExit);
                    break;
                } else {
                    this.modeChoice = this.modeList.getSelectedIndex();
                    changeScreen(this.screenTeamList);
                }
                break;
            case 1:
                if (command.equals(this.backCommand)) {
                    changeScreen(this.screenModeList);
                    break;
                } else {
                    this.myTeam = this.teamList.getSelectedIndex();
                    if (this.modeChoice == 0) {
                        changeScreen(this.screenOpponentList);
                        break;
                    } else if (this.modeChoice == 1) {
                        this.cupType = 0;
                        changeScreen(this.screenHelp);
                    }
                }
                break;
            case 2:
                if (command.equals(this.backCommand)) {
                    changeScreen(this.screenTeamList);
                    break;
                } else {
                    this.opponentTeam = this.opponentList.getSelectedIndex();
                    // Reverses the skip in the opponent list: with myTeam 5, selected index 5
                    // means team 6, while index 4 stays team 4.
                    if (this.opponentTeam >= this.myTeam) {
                        this.opponentTeam++;
                    }
                    changeScreen(this.screenHelp);
                }
                break;
            default:
                break;
        }
    }
}
