/*
 * Menu runs every screen outside actual play as one state machine keyed by the int state.
 * showMenu(state, selected) switches screens and builds what a screen shows (items, headerLines,
 * footerLines, the preview or tutorial board), handleKey maps a key press to the next state, paint
 * draws the current state from those fields, and update animates the tutorial pages. A ranking
 * request is started only after a waiting screen (50-54, which sets pendingAction) is shown;
 * callbacks such as onLogin then move on to a result screen, and handleResult picks where to go on
 * cancel or failure. Player slots and results live in players and are saved through game.persist
 * after changes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.MahJong;

public final class Menu {

    /**
     * Used only for its app field: the constructor reads the ranking URL and game id properties
     * from it, and state 7 reads the MIDlet-Version property.
     */
    public MahJong midlet;
    /**
     * The running game. Menu writes its running, phase, needRedraw, paused, mode, lastTime and
     * keyPending fields, reads timeLeft and the back buffer, and calls startGame, persist,
     * releaseKey, findHint and the sound player.
     */
    public MahjongGame game;
    /**
     * Created in the constructor. Each ranking request made here (registerUser, loginUser,
     * saveUserRank, getRankRange, getRankVicinity) goes through it, and its replies arrive in the
     * on... methods at the end of the class.
     */
    public RankingClient client;

    /**
     * Caption drawn by drawConnecting on the waiting screens 50-54; showMenu sets it to one of
     * strings 49-53. Retrying from state 55 compares it with string 48 to decide whether to reopen
     * the form instead of sending again.
     */
    public String statusText = "";

    /**
     * Animation tick for drawConnecting, which counts it from 0 to 15 and wraps; each of the four
     * picture phases lasts four paints.
     */
    public int frameCounter = 0;
    public Image connectPhone = null;
    public Image connectDisplay = null;
    public Image connectWave = null;

    /**
     * 21 is the start screen. paint draws only the logo. handleKey clears game.running on the
     * right soft key and otherwise only sets skipLogo.
     */
    public int state = 21;
    /**
     * Screen that opened the current sub-flow, set by callers before they call showMenu; the
     * values used are 2, 3, 4, 22, 23 and 36. Back and cancel paths branch on it, and 3 (the
     * account picker) also changes how onRegister and onLogin move progress between slots.
     */
    public int prevState;
    /**
     * Set by showMenu to the number of the waiting screen (50-54) and kept after it, so the error
     * screen 55 can repeat the same request on retry and handleResult knows where to go after a
     * cancel or failure.
     */
    public int pendingAction;

    /**
     * Lines of the current screen, rebuilt by showMenu: menu entries for list screens, wrapped
     * text lines for the tutorial (6, 8) and about (7) pages, the 16 level names for 22, 26 and
     * 32, or button labels for dialogs. paint and handleKey index it with selected, so selected
     * has to stay below items.length.
     */
    public String[] items = null;
    /**
     * Wrapped message lines drawn above the buttons of the dialogs 35-57, and the description
     * under the first entry of the mode screen 5.
     */
    public String[] headerLines = null;
    /**
     * Description lines drawn under the second entry of the mode screen 5.
     */
    public String[] footerLines = null;

    /**
     * Highlighted row of items on most screens. On 22 and 32 it is the level 0-15, on the about
     * page 7 it is the index of the first text line shown after the title, and for 6 and 8
     * showMenu's second argument also becomes stage.
     */
    public int selected = 0;
    /**
     * First visible row of the ranking level list 32; showMenu and handleKey keep it within 0 to
     * 16 - Layout.levelListRows.
     */
    public int scrollOffset = 0;
    /**
     * Level 0-15 that play, ranking requests, result saving and the return to the level picker
     * refer to; it is kept across screens so back paths land on the same level.
     */
    public int selectedLevel = 0;

    /**
     * Start index into the string table for screens built with getStrings, indexed by state, with
     * menuCounts giving how many strings to read. Example: state 1 reads 3 strings from index 6,
     * state 2 reads 5 from index 9, and state 5 reads 2 from index 19.
     */
    public int[] menuOffsets;
    public int[] menuCounts;

    /**
     * Images are loaded once by the constructor from /res; background instead shares the game's
     * menuLogo image.
     */
    public Image logo;
    public Image background;
    public Image emptySmall;
    public Image emptyMini;
    public Image emptyLocked;
    public Image locked;
    public Image playerDelete;
    public Image error;
    public Image selector;
    public Image enterField;
    public Image arrow;
    public Image scrollbar;
    public Image popupTiles;
    public Image win;
    public Image crown;
    public Image winText;
    public Image winUp;
    public Image winDown;
    public Image acceptDisabled;
    public Image loseText;
    public Image losePartUp;
    public Image losePartDown;

    /**
     * Set to 3 when the level picker moves left or right; while one is positive, drawLevelInfo
     * draws that arrow 2 px further out. showMenu for 22 and 26 sets both back to 0.
     */
    public int arrowLeftOffset;
    public int arrowRightOffset;
    /**
     * Number of used slots in players, slot 0 included; the registered accounts are slots 1 to
     * playerCount - 1.
     */
    public int playerCount;
    /**
     * Slot picked in the account list 18 for deletion on screen 35; it is the list row plus one
     * because the list leaves out slot 0.
     */
    public int selectedPlayer;
    /**
     * Slot 0 is the profile used when playMode is 0, with no ranking account. Slots 1 and up are
     * registered accounts, and slot 1 is the active one, so players[playMode] always means slot 0
     * or slot 1. playerCount counts slot 0 too, so it starts at 1. The list is full once
     * playerCount reaches Layout.maxAccounts + 1, the array length.
     */
    public PlayerRecord[] players;
    /**
     * 0 plays on slot 0 without an account and 1 on the account in slot 1. It becomes 1 after a
     * login, a registration or a pick from the account picker, and 0 when the play-without-account
     * entry is chosen.
     */
    public int playMode;

    /**
     * Text of the name field, rebuilt from nameChars after each key in state 19. showMenu for 19
     * puts the caret at its end, so it has to be non-null then; resetInput sets it to an empty
     * string.
     */
    public String nameText;
    /**
     * Text of the code field, rebuilt from codeChars the same way as nameText.
     */
    public String codeText;
    public int caretPos;
    public char[] nameChars;
    public char[] codeChars;
    /**
     * Focus on the registration form: 0 the name field, 1 the code field, 2 the accept button
     * (items[0]) and 3 the back button (items[1]). paint and handleKey reach the buttons with
     * editField - 2.
     */
    public int editField;

    /**
     * Digit key of the previous press; a different key starts a new character, the same key keeps
     * cycling the current one.
     */
    public int lastKey;
    /**
     * Position inside the current key's character group; it wraps to 0 after keyCharCounts[digit]
     * presses.
     */
    public int keyCycle;
    /**
     * Set to 0 by every typed character. paint draws the caret bar only while bit 1 of this value
     * is clear.
     */
    public int blinkTick;
    /**
     * Characters per digit key 0-9, in keyCharTable order. The 45 table entries are read in these
     * groups: key 0 gets '0', key 1 the nine punctuation marks plus '1', key 2 'a', 'b', 'c', '2',
     * up to key 9 with 'w', 'x', 'y', 'z', '9'. The groups follow the counts, not the line layout
     * of the table.
     */
    public int[] keyCharCounts;
    public char[] keyCharTable;
    /**
     * When true, typeChar uppercases each new character; the left soft key toggles it while a text
     * field has focus.
     */
    public boolean upperCase;

    /**
     * One local value per level 0-15, printed by drawLevelInfo after string 117; confirming screen
     * 45 sets all 16 to 0 and saves.
     */
    public int[] scores;
    /**
     * Rows of the downloaded score table, filled by onScores and onScoresPaged. Only the first
     * topCount rows are valid, and topOffset is added to every rank number drawn.
     */
    public String[] topNames;
    public int[] topScores;
    public int topOffset;
    public int topCount;

    /**
     * Tutorial page 0-6 for states 6 and 8. It picks the page text (string 21 + stage), what
     * update animates and which overlay drawTutorial draws.
     */
    public int stage;
    /**
     * Step of the scripted animation; indexes stepActions and stepPositions on pages 1 and 5, and
     * works as a phase counter on pages 4 and 6.
     */
    public int stepIndex;
    /**
     * Counts update calls between animation steps; each page resets it after its own number of
     * calls.
     */
    public int frameTimer;
    /**
     * Milliseconds shown by the tutorial timer bar on pages 4-6; update lowers it by the elapsed
     * time it is given.
     */
    public int countdown;
    /**
     * Script for the tutorial animation, one action per step: 0 nothing, 1 select the tile at
     * stepPositions[step], 2 remove that tile and the selected one, 3 a sound and, on page 1, a
     * red frame around the step's tile.
     */
    public int[] stepActions;
    /**
     * Board column and row for each step, indexed like stepActions.
     */
    public int[][] stepPositions;
    /**
     * Preview of a level as [x][y][z] with 8 columns, 5 rows and z 0-4; loadLevel fills it, and
     * drawLevelInfo and the unlock screen 26 draw it.
     */
    public byte[][][] board;
    /**
     * One value per level 0-15, printed after string 115 on the level picker.
     */
    public byte[] levelTargets;

    /**
     * Length of the main menu when it was last built. Back paths use it to land on an entry near
     * the end. Example: with 7 entries itemCount - 3 = 4 is the entry that opens the tutorial 6
     * and itemCount - 2 = 5 the one that opens page 7; with 5 entries they are 2 and 3, the same
     * entries.
     */
    private int itemCount;
    /**
     * Set when any key other than the right soft key is pressed on the start screen 21.
     */
    public boolean skipLogo;

    /**
     * Sets the tables, loads the images, builds the RankingClient from the ranking URL and game id
     * properties or the Layout defaults, and fills each slot with a new PlayerRecord. Any
     * exception is printed and swallowed, so the steps after the failing one are skipped and their
     * fields keep the values set above.
     */
    public Menu(MahJong midlet, MahjongGame game) {
        this.menuOffsets = new int[]{0, 6, 9, 15, 17, 19};
        this.menuCounts = new int[]{6, 3, 5, 2, 2, 2};
        this.logo = null;
        this.background = null;
        this.emptySmall = null;
        this.emptyMini = null;
        this.emptyLocked = null;
        this.locked = null;
        this.playerDelete = null;
        this.error = null;
        this.selector = null;
        this.enterField = null;
        this.arrow = null;
        this.scrollbar = null;
        this.popupTiles = null;
        this.win = null;
        this.crown = null;
        this.winText = null;
        this.winUp = null;
        this.winDown = null;
        this.acceptDisabled = null;
        this.loseText = null;
        this.losePartUp = null;
        this.losePartDown = null;
        this.arrowLeftOffset = 0;
        this.arrowRightOffset = 0;
        this.playerCount = 1;
        this.selectedPlayer = 0;
        this.players = new PlayerRecord[Layout.maxAccounts + 1];
        this.nameChars = new char[10];
        this.codeChars = new char[10];
        this.editField = 0;
        this.keyCycle = 0;
        // Example: key 5 starts at index 1 + 10 + 4 + 4 + 4 = 23, so repeated presses give 'j',
        // 'k', 'l', '5' and then 'j' again.
        this.keyCharCounts = new int[]{1, 10, 4, 4, 4, 4, 4, 5, 4, 5};
        this.keyCharTable = new char[]{
            '0', '.', ',', '-', '\'', '@', ':', '!', '?', '/',
            '1', 'a', 'b', 'c',
            '2', 'd', 'e', 'f',
            '3', 'g', 'h', 'i',
            '4', 'j', 'k', 'l',
            '5', 'm', 'n', 'o',
            '6', 'p', 'q', 'r', 's',
            '7', 't', 'u', 'v',
            '8', 'w', 'x', 'y', 'z',
            '9'
        };
        this.upperCase = false;
        // Sized for 16 levels and for at most 16 rows of a score table.
        this.scores = new int[16];
        this.topNames = new String[16];
        this.topScores = new int[16];
        this.topOffset = 0;
        this.topCount = 0;
        this.stage = 0;
        this.stepIndex = 0;
        this.frameTimer = 0;
        this.countdown = 0;
        // 19 steps read at stepIndex 0-18; page 1 plays all of them in order, page 5 only steps
        // 1-4.
        this.stepActions = new int[]{0, 1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 3, 0, 0, 0, 0, 0, 2, 0};
        // Each pair is {x, y} in MahjongGame.board; every pair lies in columns 2-5 and rows 0-2,
        // where showMenu builds the tutorial layout.
        this.stepPositions = new int[][]{
            {3, 1}, {3, 1}, {4, 1}, {4, 1}, {4, 1},
            {3, 1}, {3, 1}, {2, 1}, {2, 1}, {3, 1},
            {3, 2}, {3, 2}, {3, 2}, {3, 1},
            {3, 0}, {4, 0}, {5, 0}, {5, 0}, {5, 0}
        };
        // Sixteen values, one per level, indexed by the level shown in drawLevelInfo.
        this.levelTargets = new byte[]{38, 42, 40, 44, 48, 52, 56, 58, 90, 56, 60, 64, 70, 62, 76, 90};
        this.itemCount = 0;
        this.skipLogo = false;

        try {
            System.out.println("Creating menu...");
            this.midlet = midlet;
            this.game = game;
            this.win = Image.createImage("/res/win.png");
            this.crown = Image.createImage("/res/crown.png");
            this.winText = Image.createImage("/res/wintext.png");
            this.winUp = Image.createImage("/res/winup.png");
            this.winDown = Image.createImage("/res/windown.png");
            this.loseText = Image.createImage("/res/losetext.png");
            this.losePartUp = Image.createImage("/res/losepartup.png");
            this.losePartDown = Image.createImage("/res/losepartdown.png");
            this.logo = Image.createImage("/res/logo.png");
            this.emptySmall = Image.createImage("/res/emptysmall.png");
            this.emptyMini = Image.createImage("/res/emptymini.png");
            this.emptyLocked = Image.createImage("/res/emptylocked.png");
            this.locked = Image.createImage("/res/locked.png");
            this.background = game.menuLogo;
            this.selector = Image.createImage("/res/selector.png");
            this.enterField = Image.createImage("/res/enterfield.png");
            // Needed only on screens taller than 160 px; paint draws it under the same condition,
            // so it may stay null on smaller screens.
            if (Layout.screenHeight > 160) {
                this.playerDelete = Image.createImage("/res/playerdelete.png");
            }
            this.error = Image.createImage("/res/error.png");
            this.arrow = Image.createImage("/res/arrow.png");
            this.scrollbar = Image.createImage("/res/scrollbar.png");
            this.popupTiles = Image.createImage("/res/popuptiles.png");
            this.connectPhone = Image.createImage("/res/connectphone.png");
            this.connectDisplay = Image.createImage("/res/connectdisplay.png");
            this.connectWave = Image.createImage("/res/connectwave.png");
            this.acceptDisabled = Image.createImage("/res/acceptdisabled.png");
            // getAppProperty returns null when the descriptor lacks a property, and that selects
            // the Layout default below.
            String appProperty = midlet.app.getAppProperty("Gamarama-URL");
            String appProperty1 = midlet.app.getAppProperty("Gamarama-GameID");
            if (appProperty == null) {
                appProperty = Layout.gamaramaUrl;
            }
            if (appProperty1 == null) {
                appProperty1 = Layout.gameId;
            }
            this.client = new RankingClient(appProperty, appProperty1, this);
            // One record per slot, Layout.maxAccounts + 1 in all. Other code copies into these
            // records with copyFrom instead of replacing them.
            for (int index = 0; index < Layout.maxAccounts + 1; index++) {
                this.players[index] = new PlayerRecord();
            }
            this.state = 21;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("Error in Menu Constructor ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Switches to a screen and prepares what it shows. The second argument is the row to highlight
     * for list screens, the tutorial page for 6 and 8, and the level for 22, 26 and 32. Callers
     * that start a ranking request call this first with a waiting state, so the callback's own
     * showMenu later replaces the waiting screen.
     */
    public final void showMenu(int state, int selected) {
        System.out.println(new StringBuffer("Current menu: ").append(state).toString());
        this.state = state;
        this.selected = selected;
        switch (state) {
            case 0: {
                // Entry count: seven with both the continue entry and the ranking entry, five with
                // neither, six with exactly one. Entries are appended in a fixed order, so indices
                // shift; handleKey undoes the shift with offsetA and offsetB.
                int index = 0;
                if (Layout.useGamarama > 0 && this.players[this.playMode].canContinue) {
                    this.items = new String[7];
                } else if (!this.players[this.playMode].canContinue && Layout.useGamarama <= 0) {
                    this.items = new String[5];
                } else {
                    this.items = new String[6];
                    System.out.println("Continue ");
                }
                this.itemCount = this.items.length;
                if (this.players[this.playMode].canContinue) {
                    this.items[index++] = MahjongGame.strings.getString(118);
                }
                this.items[index++] = MahjongGame.strings.getString(0);
                this.items[index++] = MahjongGame.strings.getString(1);
                if (Layout.useGamarama > 0) {
                    this.items[index++] = MahjongGame.strings.getString(2);
                }
                this.items[index++] = MahjongGame.strings.getString(3);
                this.items[index++] = MahjongGame.strings.getString(4);
                // The last entry is written without advancing index, so it lands on items.length -
                // 1 in every layout.
                this.items[index] = MahjongGame.strings.getString(5);
                break;
            }

            // In-game menu drawn over the paused game; needRedraw makes paint rebuild the popup
            // frame in the back buffer.
            case 1:
                this.game.needRedraw = true;
                this.items = MahjongGame.strings.getStrings(this.menuOffsets[this.state], this.menuCounts[this.state]);
                break;

            case 2:
                // With ranking off only two entries exist, sound and clearing local results, so
                // only rows 0 and 1 can be selected.
                if (Layout.useGamarama <= 0) {
                    this.items = new String[]{"Sound", "Clear Local Results"};
                } else {
                    this.items = MahjongGame.strings.getStrings(this.menuOffsets[this.state], this.menuCounts[this.state]);
                    // With an active account entry 4 is replaced by string 14, and selecting it
                    // opens the statistics screen 31 instead of the registration form.
                    if (this.playMode != 0) {
                        this.items[4] = MahjongGame.strings.getString(14);
                    }
                }
                break;

            // Account picker: items[0] registers a new account, items[1] plays without one, and
            // items[i + 1] names players[i] for each account, which is why handleKey picks
            // players[selected - 1]. Example: playerCount 3 gives 4 rows and row 2 stands for slot
            // 1.
            case 3:
                this.items = new String[1 + this.playerCount];
                this.items[0] = MahjongGame.strings.getString(15);
                this.items[1] = MahjongGame.strings.getString(16);
                for (int index = 1; index < this.playerCount; index++) {
                    this.items[index + 1] = new StringBuffer(String.valueOf(MahjongGame.strings.getString(70))).append(this.players[index].name).toString();
                }
                if (this.playerCount > 1) {
                    this.selected = 2;
                } else {
                    this.selected = 1;
                }
                break;

            // Ranking choice for selectedLevel: the top list is always offered, the player's own
            // neighbourhood (string 18) only with an account, because that request needs
            // players[1].userId.
            case 4:
                if (this.playMode == 0) {
                    this.items = new String[1];
                    this.items[0] = new StringBuffer("Gamarama Top ").append(Layout.topListSize).toString();
                } else {
                    this.items = new String[2];
                    this.items[0] = new StringBuffer("Gamarama Top ").append(Layout.topListSize).toString();
                    this.items[1] = MahjongGame.strings.getString(18);
                }
                break;

            // Mode choice before a level: two entries with wrapped descriptions that paint draws
            // under each entry.
            case 5:
                this.items = MahjongGame.strings.getStrings(this.menuOffsets[this.state], this.menuCounts[this.state]);
                this.headerLines = MahjongGame.strings.wrapText(100, MahjongGame.smallFont, Layout.screenWidth - 50);
                this.footerLines = MahjongGame.strings.wrapText(101, MahjongGame.smallFont, Layout.screenWidth - 40);
                break;

            // Tutorial opened from the main menu (6) or before a level (8); the second argument is
            // the page, so showMenu(6, stage) moves between pages. It stops the current sound and
            // wraps the text of string 21 + stage.
            case 6:
            case 8:
                this.stage = selected;
                this.game.sound.stopCurrent();
                // Tall screens wrap to 20 px less than the width, or 10 px less on the last page
                // and on screens up to 128 px tall; screens up to 116 px use 5 px.
                if (Layout.screenHeight > 116) {
                    this.items = MahjongGame.strings.wrapText(21 + this.stage, MahjongGame.smallFont, Layout.screenWidth - ((this.stage == 6 || Layout.screenHeight <= 128) ? 10 : 20));
                } else {
                    this.items = MahjongGame.strings.wrapText(21 + this.stage, MahjongGame.smallFont, Layout.screenWidth - 5);
                }
                this.game.lastTime = System.currentTimeMillis();
                // Clears the shared 8x5x5 MahjongGame.board and builds the tutorial layout: three
                // rows of four tiles in columns 2-5 on layer 1, plus two tiles on layer 2 at (3,1)
                // and (4,1). z 0 holds the top layer of each stack (1, or 2 under the raised
                // tiles), which update uses when it removes a top tile. Tile values index the tile
                // sheet that drawTutorial cuts with cell % 7 and cell / 7.
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 5; y++) {
                        for (int z = 0; z < 5; z++) {
                            MahjongGame.board[x][y][z] = -1;
                        }
                    }
                }
                MahjongGame.board[2][0][1] = 14;
                MahjongGame.board[3][0][1] = 4;
                MahjongGame.board[4][0][1] = 0;
                MahjongGame.board[5][0][1] = 0;
                MahjongGame.board[2][0][0] = 1;
                MahjongGame.board[3][0][0] = 1;
                MahjongGame.board[4][0][0] = 1;
                MahjongGame.board[5][0][0] = 1;
                MahjongGame.board[2][1][1] = 0;
                MahjongGame.board[3][1][1] = 14;
                MahjongGame.board[4][1][1] = 9;
                MahjongGame.board[5][1][1] = 9;
                MahjongGame.board[2][1][0] = 1;
                MahjongGame.board[3][1][0] = 2;
                MahjongGame.board[4][1][0] = 2;
                MahjongGame.board[5][1][0] = 1;
                MahjongGame.board[2][2][1] = 4;
                MahjongGame.board[3][2][1] = 0;
                MahjongGame.board[4][2][1] = 14;
                MahjongGame.board[5][2][1] = 14;
                MahjongGame.board[2][2][0] = 1;
                MahjongGame.board[3][2][0] = 1;
                MahjongGame.board[4][2][0] = 1;
                MahjongGame.board[5][2][0] = 1;
                MahjongGame.board[3][1][2] = 9;
                MahjongGame.board[4][1][2] = 9;
                // Page 0 shows a hint pair at once, computed by the game on the board just built.
                if (this.stage == 0) {
                    this.game.findHint();
                }
                // Restart the script. countdown is set only for the timed pages, 20500 ms for
                // pages 5 and 6 and 3000 ms for page 4; other pages keep the old value and do not
                // draw it.
                this.stepIndex = 0;
                this.frameTimer = 0;
                this.game.selectCount = 0;
                if (this.stage == 5 || this.stage == 6) {
                    this.countdown = 20500;
                    break;
                } else if (this.stage == 4) {
                    this.countdown = 3000;
                    break;
                } else {
                    break;
                }

            // About text with the MIDlet version filled in, wrapped 20 px inside the screen;
            // drawList draws items[0] as the title and the rest as lines.
            case 7:
                this.items = MahjongGame.strings.wrapFormatted(28, new String[]{this.midlet.app.getAppProperty("MIDlet-Version")}, MahjongGame.smallFont, Layout.screenWidth - 20);
                break;

            // Account list for deletion: items[i] is players[i + 1].name, so there are playerCount
            // - 1 rows and slot 0 is never offered.
            case 18:
                this.items = new String[this.playerCount - 1];
                for (int index = 0; index < this.playerCount - 1; index++) {
                    this.items[index] = this.players[index + 1].name;
                }
                break;

            case 19:
                this.caretPos = this.nameText.length();
                this.keyCycle = 0;
                this.editField = 0;
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(66);
                this.items[1] = MahjongGame.strings.getString(65);
                break;

            // Level picker (22) and unlock screen (26). game.paused is held while the level file
            // is read; the board is allocated on first use and then reused, and items gets the 16
            // level names from string 29 on.
            case 22:
            case 26:
                this.game.paused = true;
                this.items = MahjongGame.strings.getStrings(29, 16);
                this.arrowLeftOffset = 0;
                this.arrowRightOffset = 0;
                if (this.board == null) {
                    this.board = new byte[8][5][5];
                }
                this.selected = selected;
                loadLevel(this.selected);
                this.game.paused = false;
                break;

            // Statistics of the account in slot 1; the last row appends day/month/year, which
            // paint splits after the colon on short screens.
            case 31:
                this.items = new String[4];
                this.items[0] = new StringBuffer(String.valueOf(MahjongGame.strings.getString(103))).append(this.players[1].totalScore).toString();
                this.items[1] = new StringBuffer(String.valueOf(MahjongGame.strings.getString(106))).append(this.players[1].gamesPlayed).toString();
                this.items[2] = new StringBuffer(String.valueOf(MahjongGame.strings.getString(107))).append(this.players[1].gamesWon).toString();
                this.items[3] = new StringBuffer(String.valueOf(MahjongGame.strings.getString(108))).append(this.players[1].day).append("/").append(this.players[1].month).append("/").append(this.players[1].year).toString();
                break;

            // scrollOffset is the first of Layout.levelListRows visible rows, clamped so the window
            // stays inside the 16 levels. Example: with levelListRows 5 and selected 14, the offset
            // becomes 11 and rows 11-15 are shown.
            case 32:
                this.scrollOffset = this.selected;
                if (this.scrollOffset >= 16 - Layout.levelListRows) {
                    this.scrollOffset = 16 - Layout.levelListRows;
                }
                this.items = MahjongGame.strings.getStrings(29, 16);
                break;

            // The result screens 23-25 keep the items and fields they already have.
            case 23:
            case 24:
            case 25:
            default:
                break;

            // Yes/no dialogs (35-37, 40, 45 and 46): a wrapped message in headerLines and the two
            // answers from strings 111 and 112; handleKey treats row 0 as yes. Screen 35 names the
            // account chosen for deletion.
            case 35:
                this.headerLines = MahjongGame.strings.wrapFormatted(92, new String[]{this.players[this.selectedPlayer].name}, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(111);
                this.items[1] = MahjongGame.strings.getString(112);
                break;

            case 36:
                this.headerLines = MahjongGame.strings.wrapText(98, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(111);
                this.items[1] = MahjongGame.strings.getString(112);
                break;

            case 37:
                this.headerLines = MahjongGame.strings.wrapText(99, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(111);
                this.items[1] = MahjongGame.strings.getString(112);
                break;

            case 40:
                this.headerLines = MahjongGame.strings.wrapText(91, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(111);
                this.items[1] = MahjongGame.strings.getString(112);
                break;

            // Notices 41-44 with a single confirm entry (string 73); 42 names the account that is
            // now in slot 1.
            case 41:
                this.headerLines = MahjongGame.strings.wrapText(94, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[1];
                this.items[0] = MahjongGame.strings.getString(73);
                break;

            case 42:
                this.headerLines = MahjongGame.strings.wrapFormatted(95, new String[]{this.players[1].name}, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[1];
                this.items[0] = MahjongGame.strings.getString(73);
                break;

            case 43:
                this.headerLines = MahjongGame.strings.wrapText(96, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[1];
                this.items[0] = MahjongGame.strings.getString(73);
                break;

            case 44:
                this.headerLines = MahjongGame.strings.wrapText(93, MahjongGame.smallFont, Layout.screenWidth - Layout.textMargin);
                this.items = new String[1];
                this.items[0] = MahjongGame.strings.getString(73);
                break;

            case 45:
                this.headerLines = MahjongGame.strings.wrapText(102, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(111);
                this.items[1] = MahjongGame.strings.getString(112);
                break;

            case 46:
                this.headerLines = MahjongGame.strings.wrapText(97, MahjongGame.smallFont, Layout.screenWidth - (Layout.textMargin << 1));
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(111);
                this.items[1] = MahjongGame.strings.getString(112);
                break;

            // Waiting screens: pendingAction records which request is running, so the error screen
            // can retry it and handleResult can leave it.
            case 50:
                this.pendingAction = 50;
                this.statusText = MahjongGame.strings.getString(49);
                break;

            case 51:
                this.pendingAction = 51;
                this.statusText = MahjongGame.strings.getString(50);
                break;

            case 52:
                this.pendingAction = 52;
                this.statusText = MahjongGame.strings.getString(51);
                break;

            case 53:
                this.pendingAction = 53;
                this.statusText = MahjongGame.strings.getString(52);
                break;

            case 54:
                this.pendingAction = 54;
                this.statusText = MahjongGame.strings.getString(53);
                break;

            // Request failed: retry (string 63) or cancel (string 65). Screens up to 128 px tall
            // use two fixed lines instead of the wrapped string.
            case 55:
                if (Layout.screenHeight > 128) {
                    this.headerLines = MahjongGame.strings.wrapText(47, MahjongGame.smallFont, Layout.screenWidth - 20);
                } else {
                    this.headerLines = new String[]{"Connection error.", "Please try again."};
                }
                this.items = new String[2];
                this.items[0] = MahjongGame.strings.getString(63);
                this.items[1] = MahjongGame.strings.getString(65);
                break;

            // 56 follows login result -5 and 57 a name already used by a stored account; both
            // return to the form with its text kept.
            case 56:
                this.headerLines = MahjongGame.strings.wrapText(48, MahjongGame.smallFont, Layout.screenWidth - 20);
                this.items = new String[1];
                this.items[0] = MahjongGame.strings.getString(73);
                break;

            case 57:
                this.headerLines = MahjongGame.strings.wrapText(54, MahjongGame.smallFont, Layout.screenWidth - 20);
                this.items = new String[1];
                this.items[0] = MahjongGame.strings.getString(73);
                break;
        }
    }

    /**
     * key 0 means no key. Both the digit keys 2/4/6/8 and the direction keys navigate, and the 5
     * key selects, like the left and centre soft keys.
     */
    public final void handleKey(int key) {
        if (key == 0) {
            return;
        }
        // Screens in this group use the right soft key for back; each then handles navigation and
        // selection below.
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 18:
            case 35:
            case 36:
            case 37:
            case 40:
            case 45:
            case 46:
            case 55:
                // Back paths differ per screen; a screen that can be opened from several places
                // returns according to prevState.
                if (key == Layout.softKeyRight) {
                    switch (this.state) {
                        // On the main menu and on the account picker the right soft key ends the
                        // game loop by clearing game.running.
                        case 0:
                            this.game.running = false;
                            return;

                        // Leaving the in-game menu resumes play in phase 2 with a full redraw and
                        // lastTime reset to now.
                        case 1:
                            this.game.needRedraw = true;
                            this.game.lastTime = System.currentTimeMillis();
                            this.game.phase = 2;
                            this.game.releaseKey(0);
                            return;

                        case 2:
                            // Highlights the options entry on the main menu: row 1 without the
                            // continue entry, row 2 with it.
                            showMenu(0, !this.players[this.playMode].canContinue ? 1 : 2);
                            break;

                        case 3:
                            this.game.running = false;
                            return;

                        case 4:
                            showMenu(32, this.selectedLevel);
                            break;

                        case 5:
                            showMenu(22, this.selectedLevel);
                            break;

                        case 7:
                            // Lands on the entry that opened page 7 (see itemCount).
                            showMenu(0, this.itemCount - 2);
                            break;

                        case 18:
                            // The account list is opened from the options menu (2), the account
                            // picker (3), or through the full-list notice 40 after a register
                            // attempt from 36; back returns to that screen.
                            if (this.prevState == 36) {
                                showMenu(22, this.selectedLevel);
                            } else if (this.prevState == 2) {
                                showMenu(2, 3);
                            } else if (this.prevState == 3) {
                                showMenu(3, 0);
                            }
                            break;

                        case 35:
                            showMenu(18, 0);
                            break;

                        case 36:
                            showMenu(22, this.selectedLevel);
                            break;

                        case 37:
                            // The send-result prompt follows a new best time (prevState 23), a
                            // registration from 36, or a pick on the account picker (3) with
                            // unsent results; back goes to the level picker for the first two and
                            // to the main menu for the last.
                            if (this.prevState == 23 || this.prevState == 36) {
                                showMenu(22, this.selectedLevel);
                            } else if (this.prevState == 3) {
                                showMenu(0, 0);
                            }
                            break;

                        case 40:
                            // The full-list notice returns to the screen that tried to add an
                            // account.
                            showMenu(this.prevState, 0);
                            this.game.releaseKey(0);
                            break;

                        case 45:
                            showMenu(2, 1);
                            break;

                        case 46:
                            showMenu(2, 2);
                            break;

                        case 55:
                            // Cancel on the error screen leaves the same way as a cancelled
                            // request.
                            handleResult();
                            break;
                    }
                    // Releases the key so it is not handled again; the branches that return above
                    // skip this.
                    this.game.releaseKey(0);
                } else if (key != Layout.softKeyLeft && key != Layout.softKeyCenter && key != Canvas.KEY_NUM5) {
                    // Right and 6 turn a page on the about screen. A page is (screenHeight - 40) /
                    // (smallFont.height + 4) lines, and selected may not pass items.length - 1
                    // minus one page. Example: height 208 and font height 10 give 168 / 14 = 12
                    // lines, so with 30 items selected stops at 17.
                    if (this.state == 7 && (key == Canvas.KEY_NUM6 || key == Canvas.RIGHT)) {
                        this.selected += (Layout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
                        if (this.selected >= this.items.length - 1 - (Layout.screenHeight - 40) / (MahjongGame.smallFont.height + 4)) {
                            this.selected = this.items.length - 1 - (Layout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
                        }
                    }
                    if (this.state == 7 && (key == Canvas.KEY_NUM4 || key == Canvas.LEFT)) {
                        this.selected -= (Layout.screenHeight - 40) / (MahjongGame.smallFont.height + 4);
                        if (this.selected < 0) {
                            this.selected = 0;
                        }
                    }
                    if (key == Canvas.KEY_NUM2 || key == Canvas.UP) {
                        if (this.selected > 0) {
                            this.selected--;
                        } else if (this.state != 7) {
                            this.selected = this.items.length - 1;
                        }
                    } else if (key == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
                        if (this.state == 7) {
                            if (this.selected >= this.items.length - 1 - (Layout.screenHeight - 40) / (MahjongGame.smallFont.height + 4)) {
                                break;
                            }
                            this.selected++;
                        } else if (this.selected < this.items.length - 1) {
                            this.selected++;
                        } else {
                            this.selected = 0;
                        }
                    } else if ((this.state == 2 && this.selected == 0 || this.state == 1 && this.selected == 1) && (key == Canvas.KEY_NUM4 || key == Canvas.LEFT || key == Canvas.KEY_NUM6 || key == Canvas.RIGHT)) {
                        MahjongGame.soundOn[0] = !MahjongGame.soundOn[0];
                        if (!MahjongGame.soundOn[0]) {
                            this.game.sound.stopCurrent();
                        }
                        this.game.persist(false);
                    }
                } else {
                    // Select keys act on the highlighted row.
                    switch (this.state) {
                        case 0:
                            // offsetA is 1 when the continue entry comes first, and offsetB is -1
                            // when the ranking entry is missing. Example: continue shown and
                            // ranking off gives six rows, and the rows opening 6, 7 and exit are 3
                            // + 1 - 1 = 3, 4 and 5.
                            int offsetA = 0;
                            int offsetB = 0;
                            if (Layout.useGamarama <= 0) {
                                offsetB = -1;
                            }
                            if (this.players[this.playMode].canContinue) {
                                offsetA = 1;
                            }
                            // The continue entry resumes the saved game.
                            if (this.players[this.playMode].canContinue && this.selected == 0) {
                                this.game.resumeSavedGame();
                            } else if (this.selected == 0 + offsetA) {
                                // A new game starts at level 0 on the level picker.
                                this.selectedLevel = 0;
                                showMenu(22, 0);
                            } else if (this.selected == 1 + offsetA) {
                                showMenu(2, 0);
                            } else if (this.selected == 2 + offsetA && Layout.useGamarama > 0) {
                                showMenu(32, 0);
                            } else if (this.selected == 3 + offsetA + offsetB) {
                                showMenu(6, 0);
                                this.game.sound.stopCurrent();
                            } else if (this.selected == 4 + offsetA + offsetB) {
                                showMenu(7, 0);
                            } else if (this.selected == 5 + offsetA + offsetB) {
                                this.game.running = false;
                                return;
                            }
                            break;

                        // In-game menu: row 0 resumes play, row 1 flips sound without saving, row
                        // 2 returns to the main menu.
                        case 1:
                            switch (this.selected) {
                                case 0:
                                    this.game.needRedraw = true;
                                    this.game.lastTime = System.currentTimeMillis();
                                    this.game.phase = 2;
                                    break;

                                case 1:
                                    MahjongGame.soundOn[0] = !MahjongGame.soundOn[0];
                                    if (!MahjongGame.soundOn[0]) {
                                        this.game.sound.stopCurrent();
                                    }
                                    break;

                                case 2:
                                    showMenu(0, 0);
                                    break;
                            }
                            break;

                        // Options: row 0 sound, row 1 clear local results (45), row 2 switch
                        // account (46), row 3 delete an account, row 4 register or show
                        // statistics.
                        case 2:
                            if (this.selected == 0) {
                                MahjongGame.soundOn[0] = !MahjongGame.soundOn[0];
                                if (!MahjongGame.soundOn[0]) {
                                    this.game.sound.stopCurrent();
                                }
                                this.game.persist(false);
                            } else if (this.selected == 1) {
                                showMenu(45, 0);
                            } else if (this.selected == 2) {
                                showMenu(46, 0);
                            } else if (this.selected == 3) {
                                // Deleting needs at least one account; otherwise notice 44
                                // explains there is none.
                                if (this.playerCount > 1) {
                                    this.prevState = 2;
                                    showMenu(18, 0);
                                } else {
                                    showMenu(44, 0);
                                }
                            } else if (this.selected == 4) {
                                // Registration is offered only when playing without an account,
                                // through the full-list notice 40 when every slot is in use; with
                                // an account row 4 shows statistics.
                                if (this.playMode == 0) {
                                    this.prevState = 2;
                                    if (this.playerCount >= Layout.maxAccounts + 1) {
                                        showMenu(40, 0);
                                    } else {
                                        resetInput();
                                        showMenu(19, 0);
                                    }
                                } else {
                                    showMenu(31, 0);
                                }
                            }
                            break;

                        // Account picker: row 0 registers, row 1 plays without an account, rows 2
                        // and up pick players[row - 1].
                        case 3:
                            switch (this.selected) {
                                case 0:
                                    if (this.playerCount >= Layout.maxAccounts + 1) {
                                        this.prevState = 3;
                                        showMenu(40, 0);
                                    } else {
                                        this.prevState = 3;
                                        resetInput();
                                        showMenu(19, 0);
                                    }
                                    break;

                                case 1:
                                    this.playMode = 0;
                                    showMenu(0, 0);
                                    break;

                                // Moves the chosen account to slot 1 and keeps the order of the
                                // others. Example: row 4 picks slot 3; it is saved in newPlayer,
                                // slots 2 and 1 move to 3 and 2, and the saved copy goes into slot
                                // 1. The temporary is needed because slot 3 is overwritten first.
                                default:
                                    this.playMode = 1;
                                    PlayerRecord newPlayer = new PlayerRecord();
                                    newPlayer.copyFrom(this.players[this.selected - 1]);
                                    for (int idx = this.selected - 1; idx > 1; idx--) {
                                        this.players[idx].copyFrom(this.players[idx - 1]);
                                    }
                                    this.players[1].copyFrom(newPlayer);
                                    System.gc();
                                    // The last-play date shown in statistics; MONTH is 0-based,
                                    // hence + 1.
                                    Calendar instance = Calendar.getInstance();
                                    this.players[1].day = instance.get(Calendar.DAY_OF_MONTH);
                                    this.players[1].month = instance.get(Calendar.MONTH) + 1;
                                    this.players[1].year = instance.get(Calendar.YEAR);
                                    // Offers to send the first level result that is not sent yet;
                                    // the break leaves the search at that level, and with all 16
                                    // sent the main menu opens instead.
                                    this.prevState = 3;
                                    for (int idx = 0; idx < 16; idx++) {
                                        if (!this.players[1].resultSent[idx]) {
                                            this.selectedLevel = idx;
                                            showMenu(37, 0);
                                            break;
                                        }
                                        if (idx == 15) {
                                            showMenu(0, 0);
                                        }
                                    }
                                    break;
                            }
                            break;

                        // The waiting screen is shown before the request starts; prevState 4 makes
                        // the neighbourhood table return to this screen.
                        case 4:
                            switch (this.selected) {
                                case 0:
                                    showMenu(53, 0);
                                    this.client.getRankRange(this.selectedLevel);
                                    break;

                                case 1:
                                    this.prevState = 4;
                                    showMenu(54, 0);
                                    this.client.getRankVicinity(this.selectedLevel, this.players[1].userId);
                                    break;
                            }
                            break;

                        // Mode choice: row 0 sets game.mode 0, row 1 mode 1, and selectedLevel
                        // then starts in phase 3.
                        case 5:
                            switch (this.selected) {
                                case 0:
                                    this.game.mode = 0;
                                    break;

                                case 1:
                                    this.game.mode = 1;
                                    break;
                            }
                            this.game.phase = 3;
                            this.game.startGame(this.selectedLevel);
                            break;

                        // List row r shows slot r + 1.
                        case 18:
                            this.selectedPlayer = this.selected + 1;
                            showMenu(35, 0);
                            break;

                        // Yes deletes: later slots move down one place and playerCount drops by
                        // one, so the old last slot keeps a copy that the count no longer reaches;
                        // the change is then saved.
                        case 35:
                            if (this.selected == 0) {
                                for (int idx = this.selectedPlayer; idx < this.playerCount - 1; idx++) {
                                    this.players[idx].copyFrom(this.players[idx + 1]);
                                }
                                this.playerCount--;
                                this.game.persist(false);
                                // With an account in play, deleting slot 1 (the active account)
                                // sends the player to the picker, other deletions reopen the list.
                                // Without an account the return follows prevState, and from 36 the
                                // registration form opens.
                                if (this.playMode == 1) {
                                    if (this.selectedPlayer == 1) {
                                        showMenu(3, 0);
                                    } else {
                                        showMenu(18, 0);
                                    }
                                } else if (this.prevState == 3) {
                                    showMenu(3, 0);
                                } else if (this.prevState == 2) {
                                    showMenu(2, 3);
                                } else if (this.prevState == 36) {
                                    resetInput();
                                    showMenu(19, 0);
                                }
                            } else {
                                showMenu(18, 0);
                            }
                            break;

                        // Register prompt after a good result without an account. Item 0
                        // registers, going through the full-list screen if no slot is free, and
                        // item 1 returns to level selection. playerCount > Layout.maxAccounts is the
                        // same full test as >= maxAccounts + 1.
                        case 36:
                            if (this.selected == 0) {
                                this.prevState = 36;
                                if (this.playerCount > Layout.maxAccounts) {
                                    showMenu(40, 0);
                                } else {
                                    resetInput();
                                    showMenu(19, 0);
                                }
                            } else {
                                showMenu(22, this.selectedLevel);
                            }
                            break;

                        // Yes sends slot 1's best result for selectedLevel while waiting screen 52
                        // is shown; no leaves as the right soft key would.
                        case 37:
                            if (this.selected == 0) {
                                showMenu(52, 0);
                                this.client.saveUserRank(this.players[1].userId, this.players[1].bestResults[this.selectedLevel], this.selectedLevel);
                            } else if (this.prevState == 23 || this.prevState == 36) {
                                showMenu(22, this.selectedLevel);
                            } else if (this.prevState == 3) {
                                showMenu(0, 0);
                            }
                            break;

                        // Yes opens the account list to free a slot; no returns to the screen that
                        // tried to add an account.
                        case 40:
                            if (this.selected == 0) {
                                showMenu(18, 0);
                            } else if (this.prevState == 3) {
                                showMenu(3, 0);
                            } else if (this.prevState == 2) {
                                showMenu(2, 4);
                            } else if (this.prevState == 36) {
                                showMenu(22, this.selectedLevel);
                            }
                            this.game.releaseKey(0);
                            break;

                        // Yes clears all 16 local values and saves; both answers go back to
                        // options row 1.
                        case 45:
                            if (this.selected == 0) {
                                for (int idx = 0; idx < 16; idx++) {
                                    this.scores[idx] = 0;
                                }
                                this.game.persist(false);
                                showMenu(2, 1);
                            } else {
                                showMenu(2, 1);
                            }
                            break;

                        // Yes opens the account picker; no returns to options row 2.
                        case 46:
                            if (this.selected == 0) {
                                showMenu(3, 0);
                            } else {
                                showMenu(2, 2);
                            }
                            break;

                        // Retry repeats the request named by pendingAction with the same
                        // arguments. 50 and 51 both retry with registerUser, and onRegister turns
                        // result -3 into the login request.
                        case 55:
                            if (this.selected == 0) {
                                switch (this.pendingAction) {
                                    case 50:
                                    case 51:
                                        // When statusText equals string 48 the form is reopened
                                        // instead of sending again.
                                        if (this.statusText.equals(MahjongGame.strings.getString(48))) {
                                            showMenu(19, 0);
                                        } else {
                                            showMenu(50, 0);
                                            this.client.registerUser(this.nameText, this.codeText);
                                        }
                                        break;

                                    case 52:
                                        showMenu(52, 0);
                                        this.client.saveUserRank(this.players[1].userId, this.players[1].bestResults[this.selectedLevel], this.selectedLevel);
                                        break;

                                    case 53:
                                        showMenu(53, 0);
                                        this.client.getRankRange(this.selectedLevel);
                                        break;

                                    case 54:
                                        showMenu(54, 0);
                                        this.client.getRankVicinity(this.selectedLevel, this.players[1].userId);
                                        break;
                                }
                            } else {
                                handleResult();
                            }
                            break;
                    }
                    this.game.releaseKey(0);
                }
                break;

            // Tutorial from the main menu: select moves to the next page, and after page 6, or on
            // the right soft key, it returns to the main menu on the tutorial entry.
            case 6:
                if (key == Layout.softKeyLeft || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5) {
                    this.stage++;
                    if (this.stage >= 7) {
                        showMenu(0, this.itemCount - 3);
                    } else {
                        showMenu(6, this.stage);
                    }
                } else if (key == Layout.softKeyRight) {
                    showMenu(0, this.itemCount - 3);
                }
                this.game.releaseKey(0);
                break;

            // Tutorial before a level: after page 6 it opens the mode choice 5. Skipping with the
            // right soft key also clears showTutorial for the current profile and saves it, so
            // later level starts go straight to 5.
            case 8:
                if (key == Layout.softKeyLeft || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5) {
                    this.stage++;
                    if (this.stage >= 7) {
                        showMenu(5, 0);
                    } else {
                        showMenu(8, this.stage);
                    }
                }
                if (key == Layout.softKeyRight) {
                    showMenu(5, 0);
                    this.players[this.playMode].showTutorial = false;
                    this.game.persist(false);
                }
                this.game.releaseKey(0);
                break;

            case 19:
                // On the button fields, accept (2) needs both texts non-empty, and back (3)
                // returns to prevState, with 36 mapped to level selection. In a text field the 5
                // key types a character instead.
                if (this.editField >= 2 && (key == Layout.softKeyLeft || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5)) {
                    if (this.editField == 2 && this.nameText.length() > 0 && this.codeText.length() > 0) {
                        // A name equal to a stored account's name, ignoring case, opens notice 57
                        // instead of registering.
                        for (int idx = 1; idx < this.playerCount; idx++) {
                            if (this.nameText.toUpperCase().equals(this.players[idx].name.toUpperCase())) {
                                showMenu(57, 0);
                                this.game.releaseKey(0);
                                return;
                            }
                        }
                        showMenu(50, 0);
                        this.client.registerUser(this.nameText, this.codeText);
                    } else if (this.editField == 3) {
                        if (this.prevState == 36) {
                            showMenu(22, this.selectedLevel);
                        } else {
                            showMenu(this.prevState, 0);
                        }
                    }
                    this.game.releaseKey(0);
                } else if (key == Layout.softKeyRight) {
                    if (this.prevState == 36) {
                        showMenu(22, this.selectedLevel);
                    } else if (this.prevState == 2) {
                        showMenu(2, 4);
                    } else {
                        showMenu(this.prevState, 0);
                    }
                    this.game.releaseKey(0);
                } else if (key == Canvas.UP) {
                    if (this.editField > 0) {
                        this.editField--;
                    } else {
                        this.editField = 3;
                    }
                    if (this.editField == 2 && (this.nameText.length() == 0 || this.codeText.length() == 0)) {
                        this.editField--;
                    }
                    if (this.editField == 0) {
                        this.caretPos = this.nameText.length();
                        this.keyCycle = 0;
                    } else if (this.editField == 1) {
                        this.caretPos = this.codeText.length();
                        this.keyCycle = 0;
                    }
                } else if (key == Canvas.DOWN) {
                    // Down mirrors up: from focus 1 with a field empty, 2 is skipped to 3.
                    if (this.editField < 3) {
                        this.editField++;
                    } else {
                        this.editField = 0;
                    }
                    if (this.editField == 2 && (this.nameText.length() == 0 || this.codeText.length() == 0)) {
                        this.editField++;
                    }
                    if (this.editField == 0) {
                        this.caretPos = this.nameText.length();
                        this.keyCycle = 0;
                    } else if (this.editField == 1) {
                        this.caretPos = this.codeText.length();
                        this.keyCycle = 0;
                    }
                } else if (this.editField == 0) {
                    typeChar(key, this.nameChars);
                    if (this.nameChars[this.caretPos] == '\uffff') {
                        if (this.caretPos == 0 && this.blinkTick == 0) {
                            this.nameText = "";
                        } else {
                            this.nameText = new String(this.nameChars, 0, this.caretPos);
                        }
                    } else {
                        this.nameText = new String(this.nameChars, 0, this.caretPos + 1);
                    }
                } else if (this.editField == 1) {
                    typeChar(key, this.codeChars);
                    if (this.codeChars[this.caretPos] == '\uffff') {
                        this.codeText = new String(this.codeChars, 0, this.caretPos);
                    } else {
                        this.codeText = new String(this.codeChars, 0, this.caretPos + 1);
                    }
                }
                break;

            case 21:
                if (key == Layout.softKeyRight) {
                    this.game.running = false;
                } else {
                    this.skipLogo = true;
                    this.game.releaseKey(0);
                }
                break;

            // 22 is the level picker, where left and right change the level and reload the
            // preview. 32 is the level list for rankings, where up and down move a window of
            // Layout.levelListRows rows. Levels run 0-15.
            case 22:
            case 32:
                if (key == Layout.softKeyRight) {
                    // Back to the main menu on the entry that opened this screen: the play entry
                    // (row 0, or 1 after continue) from 22, the ranking entry (row 2 or 3) from
                    // 32.
                    if (this.state == 22) {
                        showMenu(0, !this.players[this.playMode].canContinue ? 0 : 1);
                    } else {
                        showMenu(0, !this.players[this.playMode].canContinue ? 2 : 3);
                    }
                    this.game.releaseKey(0);
                } else if (key != Layout.softKeyLeft && key != Layout.softKeyCenter && key != Canvas.KEY_NUM5) {
                    if (this.state == 22) {
                        // Left and right change the level within 0-15 and reload the preview board
                        // for it.
                        if ((key == Canvas.KEY_NUM4 || key == Canvas.LEFT) && this.selected > 0) {
                            this.selected--;
                            this.selectedLevel = this.selected;
                            loadLevel(this.selectedLevel);
                            this.arrowLeftOffset = 3;
                        } else if ((key == Canvas.KEY_NUM6 || key == Canvas.RIGHT) && this.selected < 15) {
                            this.arrowRightOffset = 3;
                            this.selected++;
                            this.selectedLevel = this.selected;
                            loadLevel(this.selectedLevel);
                        }
                    } else if (key == Canvas.KEY_NUM2 || key == Canvas.UP) {
                        if (this.selected > 0) {
                            this.selected--;
                            this.selectedLevel = this.selected;
                        }
                        // Keeps selected inside scrollOffset to scrollOffset + levelListRows - 1.
                        // Example with levelListRows 5: moving down to 5 with offset 0 gives 5 - 5 >=
                        // 0, so the offset becomes 1.
                        if (this.scrollOffset > this.selected) {
                            this.scrollOffset--;
                        }
                    } else if (key == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
                        if (this.selected < 15) {
                            this.selected++;
                            this.selectedLevel = this.selected;
                        }
                        if (this.scrollOffset <= this.selected - Layout.levelListRows) {
                            this.scrollOffset++;
                        }
                    }
                } else {
                    // Levels 8-15 can be chosen only once unlocked[level - 8] is set; on a locked
                    // level the key is released with no other effect. The tutorial runs first
                    // while showTutorial is set for the current profile.
                    if (this.state == 22) {
                        if (this.selected < 8 || this.players[this.playMode].unlocked[this.selected - 8]) {
                            this.selectedLevel = this.selected;
                            if (this.players[this.playMode].showTutorial) {
                                this.game.sound.stopCurrent();
                                showMenu(8, 0);
                            } else {
                                showMenu(5, 0);
                            }
                        }
                    } else {
                        // On the ranking level list the level is kept and the ranking choice
                        // opens.
                        this.selectedLevel = this.selected;
                        showMenu(4, 0);
                    }
                    this.game.releaseKey(0);
                }
                break;

            // Win screens, handled on any key. In mode 0 play returns to the picker. In mode 1 a
            // first win on a level 0-7 unlocks level + 8 and shows it on 26; example: a first win
            // on level 3 sets unlocked[3] and shows level 11. Otherwise an account records a
            // better time and asks to send it, and a player without an account with time left and
            // ranking on is asked to register (36).
            case 23:
            case 24:
                if (this.game.mode == 0) {
                    showMenu(22, this.selectedLevel);
                } else if (this.selectedLevel < 8 && !this.players[this.playMode].unlocked[this.selectedLevel]) {
                    this.players[this.playMode].unlocked[this.selectedLevel] = true;
                    this.game.persist(false);
                    showMenu(26, this.selectedLevel + 8);
                } else if (this.playMode != 0) {
                    // Only a strictly greater timeLeft replaces the stored best, and the new value
                    // is marked unsent.
                    if (this.game.timeLeft > this.players[this.playMode].bestResults[this.selectedLevel]) {
                        this.players[this.playMode].bestResults[this.selectedLevel] = this.game.timeLeft;
                        this.players[this.playMode].resultSent[this.selectedLevel] = false;
                        this.game.persist(false);
                        this.prevState = 23;
                        showMenu(37, 0);
                    } else {
                        showMenu(22, this.selectedLevel);
                    }
                } else if (this.game.timeLeft <= 0 || Layout.useGamarama <= 0) {
                    showMenu(22, this.selectedLevel);
                } else {
                    showMenu(36, 0);
                }
                this.game.releaseKey(0);
                break;

            // Lost level: select replays the same level, the right soft key returns to the picker.
            case 25:
                if (key == Layout.softKeyLeft || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5) {
                    this.game.startGame(this.selectedLevel);
                    this.game.phase = 3;
                } else if (key == Layout.softKeyRight) {
                    showMenu(22, this.selectedLevel);
                }
                this.game.releaseKey(0);
                break;

            // After the unlock notice, any key handles the result as screens 23 and 24 do once the
            // level is unlocked: record a better time with an account, or offer registration.
            case 26:
                if (this.playMode != 0) {
                    if (this.game.timeLeft > this.players[this.playMode].bestResults[this.selectedLevel]) {
                        this.players[this.playMode].bestResults[this.selectedLevel] = this.game.timeLeft;
                        this.players[this.playMode].resultSent[this.selectedLevel] = false;
                        this.game.persist(false);
                        this.prevState = 23;
                        showMenu(37, 0);
                    } else {
                        showMenu(22, this.selectedLevel);
                    }
                } else if (this.game.timeLeft <= 0 || Layout.useGamarama <= 0) {
                    showMenu(22, this.selectedLevel);
                } else {
                    showMenu(36, 0);
                }
                break;

            // Statistics: back to options row 4.
            case 31:
                if (key == Layout.softKeyRight) {
                    showMenu(2, 4);
                    this.game.releaseKey(0);
                }
                break;

            // Top list: back to the ranking choice, also clearing game.keyPending.
            case 33:
                if (key == Layout.softKeyRight) {
                    showMenu(4, 0);
                    this.game.releaseKey(0);
                    this.game.keyPending = false;
                }
                break;

            // Neighbourhood table: after saving a result (prevState 22, set by onRankSaved) left
            // or centre returns to the level picker; otherwise the right soft key returns to
            // ranking choice row 1.
            case 34:
                if (this.prevState == 22 && (key == Layout.softKeyLeft || key == Layout.softKeyCenter)) {
                    showMenu(22, this.selectedLevel);
                    this.game.releaseKey(0);
                }
                if (this.prevState != 22 && key == Layout.softKeyRight) {
                    showMenu(4, 1);
                    this.game.releaseKey(0);
                }
                break;

            // Success notices after registration (41) or login (42): when registration began at 36
            // the new result is offered for sending (37), otherwise the main menu opens.
            case 41:
            case 42:
                if (key == Layout.softKeyLeft || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5 || key == Layout.softKeyRight) {
                    if (this.prevState == 36) {
                        showMenu(37, 0);
                    } else {
                        showMenu(0, 0);
                        this.game.releaseKey(0);
                    }
                }
                break;

            // Notice shown for neighbourhood result -8: back to ranking choice row 1.
            case 43:
                if (key == Layout.softKeyLeft || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5 || key == Layout.softKeyRight) {
                    showMenu(4, 1);
                    this.game.releaseKey(0);
                    return;
                }
                break;

            // No-account notice: back to the delete entry of the options menu.
            case 44:
                if (key == Layout.softKeyLeft || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5 || key == Layout.softKeyRight) {
                    showMenu(2, 3);
                    this.game.releaseKey(0);
                }
                break;

            // The right soft key on a waiting screen cancels the request, then leaves as
            // handleResult decides.
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                if (key == Layout.softKeyRight) {
                    this.client.cancel();
                    handleResult();
                    this.game.releaseKey(0);
                }
                break;

            case 56:
            case 57:
                if (key == Layout.softKeyLeft || key == Layout.softKeyRight || key == Layout.softKeyCenter || key == Canvas.KEY_NUM5) {
                    showMenu(19, 0);
                }
                break;

            default:
                return;
        }
    }

    /**
     * Empties the form before showMenu(19); showMenu then puts the caret at 0 because nameText is
     * empty.
     */
    public final void resetInput() {
        this.nameText = "";
        this.codeText = "";
        for (int idx = 0; idx < 10; idx++) {
            this.nameChars[idx] = '\uffff';
            this.codeChars[idx] = '\uffff';
        }
    }

    // Multi-tap input: repeated presses of one digit key cycle through its characters;
    // '\uffff' marks an empty slot.
    public final void typeChar(int key, char[] chars) {
        // Only digit keys type, and only while the caret is below
        // Layout.maxNameLength. Both buffers hold 10 slots.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && this.caretPos < Layout.maxNameLength) {
            // Characters of a digit start at the sum of keyCharCounts for all lower digits.
            int digit = key - Canvas.KEY_NUM0;
            // A different key while the caret slot holds a character commits it and moves the
            // caret on; the same key overwrites the slot with the next character of its group.
            // Reaching slot 8 this way returns before writing.
            if (this.lastKey != key && chars[this.caretPos] != '\uffff') {
                this.keyCycle = 0;
                this.caretPos++;
                if (this.caretPos == 8) {
                    return;
                }
            }
            // Example: key 7 starts at 1 + 10 + 4 * 5 = 31, so presses give 'p', 'q', 'r', 's',
            // '7'.
            int offset = 0;
            for (int idx = 0; idx < digit; idx++) {
                offset += this.keyCharCounts[idx];
            }
            int charIndex = offset + this.keyCycle;
            if (this.upperCase) {
                chars[this.caretPos] = Character.toUpperCase(this.keyCharTable[charIndex]);
            } else {
                chars[this.caretPos] = this.keyCharTable[charIndex];
            }
            // Advance within the group, wrapping after keyCharCounts[digit] characters; blinkTick
            // 0 restarts the caret blink.
            this.keyCycle++;
            if (this.keyCycle >= this.keyCharCounts[digit]) {
                this.keyCycle = 0;
            }
            this.blinkTick = 0;
            this.lastKey = key;
        } else if (key == Layout.softKeyLeft) {
            this.upperCase = !this.upperCase;
        } else if (key == Layout.deleteKey || key == Canvas.LEFT) {
            if (this.caretPos > 0 && chars[this.caretPos] == '\uffff') {
                this.caretPos--;
            }
            chars[this.caretPos] = '\uffff';
        }
    }

    /**
     * Draws win at the top left and then its mirror image to the right, one column per pass: for
     * each x the 1 px clip at width + x - 1 shows image column width - x. Example with width 60: x
     * 1 puts image column 59 at screen column 60, next to the seam. The clip is reset to the whole
     * screen at the end.
     */
    public final void drawBackground(Graphics graphics) {
        graphics.drawImage(this.win, 0, 5, 0);
        int width = this.win.getWidth();
        int height = this.win.getHeight();
        int x = width;
        while (--x >= 0) {
            graphics.setClip(width + x - 1, 5, 1, height);
            graphics.drawImage(this.win, (x << 1) - 1, 5, 0);
        }
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    /**
     * Draws the current state. List and dialog screens read items, headerLines and selected as
     * showMenu left them, and the waiting screens also check client for a timeout on each paint.
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
            case 1: {
                if (this.state == 1) {
                    // The popup is built in game.backGraphics from popupTiles, a sheet of 9x9
                    // pieces. x offsets 0, 9 and 18 pick the left edge, middle and right edge, and
                    // the same y offsets pick top, middle and bottom. The frame is
                    // Layout.popupColumns pieces wide and Layout.popupRows pieces tall. Example:
                    // popupColumns 10 gives a 90 px frame, with the right edge piece at
                    // popupX + 81.
                    if (this.game.needRedraw) {
                        this.game.backGraphics.setClip(Layout.popupX, Layout.popupY, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX, Layout.popupY, 0);
                        for (int col = 1; col < Layout.popupColumns - 1; col++) {
                            this.game.backGraphics.setClip(Layout.popupX + col * 9, Layout.popupY, 9, 9);
                            this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.popupY, 0);
                        }
                        this.game.backGraphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.popupY, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.popupY, 0);
                        for (int row = 1; row < Layout.popupRows - 1; row++) {
                            this.game.backGraphics.setClip(Layout.popupX, Layout.popupY + row * 9, 9, 9);
                            this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX, Layout.popupY + row * 9 - 9, 0);
                            for (int col = 1; col < Layout.popupColumns - 1; col++) {
                                this.game.backGraphics.setClip(Layout.popupX + col * 9, Layout.popupY + row * 9, 9, 9);
                                this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.popupY + row * 9 - 9, 0);
                            }
                            this.game.backGraphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.popupY + row * 9, 9, 9);
                            this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.popupY + row * 9 - 9, 0);
                        }
                        this.game.backGraphics.setClip(Layout.popupX, Layout.popupY + (Layout.popupRows - 1) * 9, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX, Layout.popupY + (Layout.popupRows - 1) * 9 - 18, 0);
                        for (int col = 1; col < Layout.popupColumns - 1; col++) {
                            this.game.backGraphics.setClip(Layout.popupX + col * 9, Layout.popupY + (Layout.popupRows - 1) * 9, 9, 9);
                            this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.popupY + (Layout.popupRows - 1) * 9 - 18, 0);
                        }
                        this.game.backGraphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.popupY + (Layout.popupRows - 1) * 9, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.popupY + (Layout.popupRows - 1) * 9 - 18, 0);
                        this.game.backGraphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                        MahjongGame.bigFont.drawAligned(this.game.backGraphics, MahjongGame.strings.getString(67), Layout.centerX, Layout.popupY + 7, 17);
                        // needRedraw is cleared only when a back buffer exists on screens taller
                        // than 160 px; on shorter screens it stays set, so the popup is rebuilt
                        // and the timer drawn on every paint.
                        if (this.game.backBuffer != null && Layout.screenHeight > 160) {
                            this.game.needRedraw = false;
                        } else if (this.game.backBuffer != null) {
                            this.game.drawTimer(graphics);
                        }
                    } else {
                        graphics.drawImage(this.game.backBuffer, 0, 0, 0);
                        this.game.drawTimer(graphics);
                    }
                } else {
                    // Main menu: the game background under the menu artwork.
                    graphics.drawImage(this.game.background, 0, 0, 0);
                    graphics.drawImage(this.background, 0, 0, 0);
                }
                int offsetY = 0;
                int listY;
                // The continue entry adds a row, so the list moves up by half a row.
                if (this.state == 0) {
                    if (this.players[this.playMode].canContinue) {
                        offsetY = -Layout.rowHeight >> 1;
                    }
                    listY = Layout.menuTop;
                } else {
                    listY = Layout.topOffset;
                }
                // Row 1 of the in-game menu gets the sound state suffix, string 45 or 46.
                for (int row = 0; row < this.items.length; row++) {
                    if (this.state == 1 && row == 1) {
                        if (this.selected == row) {
                            MahjongGame.boldFont.drawAligned(graphics, new StringBuffer(String.valueOf(this.items[row])).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString(), Layout.centerX, listY + row * Layout.rowHeight, 17);
                        } else {
                            MahjongGame.bigFont.drawAligned(graphics, new StringBuffer(String.valueOf(this.items[row])).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString(), Layout.centerX, listY + row * Layout.rowHeight, 17);
                        }
                    } else if (this.selected == row) {
                        MahjongGame.boldFont.drawAligned(graphics, this.items[row], Layout.centerX, listY + row * Layout.rowHeight + offsetY, 17);
                    } else {
                        MahjongGame.bigFont.drawAligned(graphics, this.items[row], Layout.centerX, listY + row * Layout.rowHeight + offsetY, 17);
                    }
                }
                int halfWidth;
                // Selectors sit 2 px left and 3 px right of the highlighted text, measured in
                // bigFont including the sound suffix where it is drawn; drawImage anchor 24 is
                // RIGHT|TOP and 20 is LEFT|TOP.
                if ((this.state == 2 && this.selected == 0) || (this.state == 1 && this.selected == 1)) {
                    halfWidth = MahjongGame.bigFont.stringWidth(new StringBuffer(String.valueOf(this.items[this.selected])).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString()) >> 1;
                } else {
                    halfWidth = MahjongGame.bigFont.stringWidth(this.items[this.selected]) >> 1;
                }
                graphics.drawImage(this.selector, Layout.centerX - halfWidth - 2, listY + this.selected * Layout.rowHeight + offsetY, 24);
                graphics.drawImage(this.selector, Layout.centerX + halfWidth + 3, listY + this.selected * Layout.rowHeight + offsetY, 20);
                // Soft key labels: the clip limits the background repaint to the bottom right,
                // clearing the area behind the right label, and the labels follow. On screens up
                // to 116 px tall only the main menu gets this footer.
                if (Layout.screenHeight > 116 || this.state == 0) {
                    graphics.setClip(Layout.screenWidth - 40, Layout.bottomEdgeY - MahjongGame.smallFont.height, Layout.screenWidth, Layout.screenHeight);
                    graphics.drawImage(this.game.background, 0, 0, 0);
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(this.state == 0 ? 62 : 61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                    break;
                }
                break;
            }

            // Titled list screens (options, account picker, ranking choice, account list) with a
            // framed highlight on the selected row.
            case 2:
            case 3:
            case 4:
            case 18: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                graphics.drawImage(this.background, 0, 0, 0);
                // The options screen narrows the highlight on screens 160 px tall and on screens up to
                // 128 px tall.
                int highlightWidth = Layout.highlightWidth;
                switch (this.state) {
                    case 2:
                        if (Layout.screenHeight == 160) {
                            highlightWidth = Layout.screenWidth - 8;
                        } else if (Layout.screenHeight <= 128) {
                            highlightWidth = Layout.screenWidth - 18;
                            MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(1), Layout.titleX + 10, Layout.titleY - 2, 20);
                            break;
                        }
                        MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(1), Layout.titleX, Layout.titleY, 20);
                        break;

                    case 3:
                        MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(119), Layout.titleX, Layout.titleY, 20);
                        break;

                    case 4:
                        MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(120), Layout.titleX, Layout.titleY, 20);
                        break;

                    case 18:
                        MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(12), Layout.titleX, Layout.titleY, 20);
                        break;
                }
                int shift = 0;
                // On 116 px screens the options list moves 4 px up.
                if (Layout.screenHeight == 116 && this.state == 2) {
                    shift = -4;
                }
                for (int row = 0; row < this.items.length; row++) {
                    if (row == this.selected) {
                        // Highlight box: a fill, top and bottom lines, then the two 5 px ends cut
                        // from enterField. The right end draws the image 10 px from the box edge
                        // so its columns 5-9 fall in the clip. Example: width 100 at boxX 20 clips
                        // 115-119 and draws the image at 110.
                        int boxX = Layout.centerX - (highlightWidth >> 1);
                        int boxY = Layout.listTop - 2 + row * Layout.rowHeight + shift;
                        graphics.setColor(10223616);
                        graphics.fillRect(boxX, boxY, highlightWidth, Layout.highlightHeight);
                        graphics.setColor(15859712);
                        graphics.drawLine(boxX, boxY, boxX + highlightWidth - 2, boxY);
                        graphics.drawLine(boxX, boxY + Layout.highlightHeight, boxX + highlightWidth - 2, boxY + Layout.highlightHeight);
                        graphics.setClip(boxX, boxY, 5, Layout.highlightHeight);
                        graphics.drawImage(this.enterField, boxX, boxY, 0);
                        graphics.setClip(boxX + highlightWidth - 5, boxY, 5, Layout.highlightHeight);
                        graphics.drawImage(this.enterField, boxX + highlightWidth - 10, boxY, 0);
                        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                    }
                    if (this.state == 2 && row == 0) {
                        MahjongGame.bigFont.drawAligned(graphics, new StringBuffer(String.valueOf(this.items[row])).append(MahjongGame.soundOn[0] ? MahjongGame.strings.getString(45) : MahjongGame.strings.getString(46)).toString(), Layout.centerX, shift + Layout.listTop + row * Layout.rowHeight, 17);
                    } else {
                        MahjongGame.bigFont.drawAligned(graphics, this.items[row], Layout.centerX, shift + Layout.listTop + row * Layout.rowHeight, 17);
                    }
                }
                // Footer labels; the account list shows string 87 on the left.
                if (this.state != 18) {
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
                    if (this.state == 3) {
                        MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(62), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                    } else {
                        MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                    }
                } else {
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(87), 10, Layout.bottomEdgeY, 36);
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                }
                break;
            }

            // Mode choice: entry rows start at y 80 and step by rowStep, each followed by its
            // description, and the screen height picks the step and shift. Example: at 160 px
            // rowStep 41 and offsetY -27 put row 1 at 80 + 41 - 27 = 94.
            case 5: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                graphics.drawImage(this.background, 0, 0, 0);
                int offsetY = 0;
                int rowStep = 50;
                int footerOffset = 0;
                if (Layout.screenHeight == 160) {
                    offsetY = -27;
                    rowStep = 41;
                } else if (Layout.screenHeight < 160) {
                    if (Layout.screenHeight == 116) {
                        rowStep = 30;
                        offsetY = -35;
                    } else {
                        offsetY = -29;
                        rowStep = 32;
                    }
                    footerOffset = -5;
                }
                for (int row = 0; row < this.items.length; row++) {
                    if (this.selected == row) {
                        MahjongGame.boldFont.drawAligned(graphics, this.items[row], 30, 80 + row * rowStep + offsetY, 20);
                    } else {
                        MahjongGame.bigFont.drawAligned(graphics, this.items[row], 30, 80 + row * rowStep + offsetY, 20);
                    }
                }
                int textWidth = MahjongGame.bigFont.stringWidth(this.items[this.selected]);
                graphics.drawImage(this.selector, 28, 80 + this.selected * rowStep + offsetY, 24);
                graphics.drawImage(this.selector, 30 + textWidth + 3, 80 + this.selected * rowStep + offsetY, 20);
                // headerLines describe row 0 and footerLines row 1, placed one rowStep lower.
                for (int row = 0; row < this.headerLines.length; row++) {
                    MahjongGame.smallFont.drawAligned(graphics, this.headerLines[row], 30, footerOffset + 95 + row * Layout.lineSpacing + offsetY, 20);
                }
                for (int row = 0; row < this.footerLines.length; row++) {
                    MahjongGame.smallFont.drawAligned(graphics, this.footerLines[row], 30, footerOffset + 95 + rowStep + row * Layout.lineSpacing + offsetY, 20);
                }
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                break;
            }

            // Tutorial pages: left label 59 on the last page and 58 on the others; right label 61
            // when opened from the main menu and 60 before a level. Short screens move the labels
            // 2 px down.
            case 6:
            case 8:
                drawTutorial(graphics);
                if (Layout.screenHeight > 160) {
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(this.stage == 6 ? 59 : 58), 10, Layout.bottomEdgeY, 36);
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(this.state == 6 ? 61 : 60), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                } else {
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(this.stage == 6 ? 59 : 58), 10, Layout.bottomEdgeY + 2, 36);
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(this.state == 6 ? 61 : 60), Layout.rightEdgeX, Layout.bottomEdgeY + 2, 40);
                }
                break;

            // About page: the right label, then the title and text through drawList.
            case 7:
                graphics.drawImage(this.game.background, 0, 0, 0);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                drawList(graphics);
                break;

            // Registration form: two framed fields drawn like the list highlight, the focused
            // field character by character with a caret, the other as plain text, then the accept
            // and back buttons.
            case 19: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                graphics.drawImage(this.background, 0, 0, 0);
                if (this.editField > 1) {
                    MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
                }
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                MahjongGame.bigFont.drawString(graphics, MahjongGame.strings.getString(15), Layout.titleX, Layout.titleY);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(109), Layout.fieldX - 5, Layout.nameFieldY + (Layout.fieldHeight - MahjongGame.smallFont.height >> 1), 24);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(110), Layout.fieldX - 5, Layout.codeFieldY + (Layout.fieldHeight - MahjongGame.smallFont.height >> 1), 24);
                graphics.setColor(4587520);
                graphics.fillRect(Layout.fieldX, Layout.nameFieldY, Layout.fieldWidth, Layout.fieldHeight);
                graphics.setColor(15859712);
                graphics.drawLine(Layout.fieldX, Layout.nameFieldY, Layout.fieldX + Layout.fieldWidth - 2, Layout.nameFieldY);
                graphics.drawLine(Layout.fieldX, Layout.nameFieldY + Layout.fieldHeight, Layout.fieldX + Layout.fieldWidth - 2, Layout.nameFieldY + Layout.fieldHeight);
                graphics.setClip(Layout.fieldX, Layout.nameFieldY, 5, Layout.fieldHeight);
                graphics.drawImage(this.enterField, Layout.fieldX, Layout.nameFieldY, 0);
                graphics.setClip(Layout.fieldX + Layout.fieldWidth - 5, Layout.nameFieldY, 5, Layout.fieldHeight);
                graphics.drawImage(this.enterField, Layout.fieldX + Layout.fieldWidth - 10, Layout.nameFieldY, 0);
                graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                graphics.setColor(4587520);
                graphics.fillRect(Layout.fieldX, Layout.codeFieldY, Layout.fieldWidth, Layout.fieldHeight);
                graphics.setColor(15859712);
                graphics.drawLine(Layout.fieldX, Layout.codeFieldY, Layout.fieldX + Layout.fieldWidth - 2, Layout.codeFieldY);
                graphics.drawLine(Layout.fieldX, Layout.codeFieldY + Layout.fieldHeight, Layout.fieldX + Layout.fieldWidth - 2, Layout.codeFieldY + Layout.fieldHeight);
                graphics.setClip(Layout.fieldX, Layout.codeFieldY, 5, Layout.fieldHeight);
                graphics.drawImage(this.enterField, Layout.fieldX, Layout.codeFieldY, 0);
                graphics.setClip(Layout.fieldX + Layout.fieldWidth - 5, Layout.codeFieldY, 5, Layout.fieldHeight);
                graphics.drawImage(this.enterField, Layout.fieldX + Layout.fieldWidth - 10, Layout.codeFieldY, 0);
                graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                int cursorX = Layout.fieldX + 5;
                int cursorH = Layout.fieldHeight - 3;
                int cursorY = Layout.nameFieldY + 2;
                // Walks slots 0 to caretPos: an empty slot shows the blinking 1 px caret, a filled
                // one its character, with a white block under the character at the caret while it
                // is still cycling. Each character advances the x position by its width minus 1.
                if (this.editField == 0) {
                    for (int charIdx = 0; charIdx <= this.caretPos; charIdx++) {
                        if (this.nameChars[charIdx] == '\uffff') {
                            if ((this.blinkTick >> 1 & 1) == 0) {
                                graphics.setColor(16777215);
                                graphics.fillRect(cursorX, cursorY, 1, cursorH);
                            }
                        } else {
                            if (charIdx == this.caretPos) {
                                graphics.setColor(16777215);
                                graphics.fillRect(cursorX, cursorY, MahjongGame.bigFont.charWidth(this.nameChars[charIdx]), cursorH);
                            }
                            MahjongGame.bigFont.drawChar(graphics, this.nameChars[charIdx], cursorX, cursorY);
                            cursorX += MahjongGame.bigFont.charWidth(this.nameChars[charIdx]) - 1;
                        }
                    }
                    MahjongGame.bigFont.drawAligned(graphics, this.codeText, Layout.fieldX + 5, Layout.codeFieldY + Layout.fieldHeight, 32);
                } else if (this.editField == 1) {
                    int codeY = Layout.codeFieldY + 2;
                    for (int charIdx = 0; charIdx <= this.caretPos; charIdx++) {
                        if (this.codeChars[charIdx] == '\uffff') {
                            if ((this.blinkTick >> 1 & 1) == 0) {
                                graphics.setColor(16777215);
                                graphics.fillRect(cursorX, codeY, 1, cursorH);
                            }
                        } else {
                            if (charIdx == this.caretPos) {
                                graphics.setColor(16777215);
                                graphics.fillRect(cursorX, codeY, MahjongGame.bigFont.charWidth(this.codeChars[charIdx]), cursorH);
                            }
                            MahjongGame.bigFont.drawChar(graphics, this.codeChars[charIdx], cursorX, codeY);
                            cursorX += MahjongGame.bigFont.charWidth(this.codeChars[charIdx]) - 1;
                        }
                    }
                    MahjongGame.bigFont.drawAligned(graphics, this.nameText, Layout.fieldX + 5, Layout.nameFieldY + Layout.fieldHeight, 32);
                } else {
                    MahjongGame.bigFont.drawAligned(graphics, this.nameText, Layout.fieldX + 5, Layout.nameFieldY + Layout.fieldHeight, 32);
                    MahjongGame.bigFont.drawAligned(graphics, this.codeText, Layout.fieldX + 5, Layout.codeFieldY + Layout.fieldHeight, 32);
                }
                // With either text empty the accept button is replaced by the acceptDisabled image
                // and the loop starts at the back button.
                int firstField = 0;
                if (this.nameText.length() == 0 || this.codeText.length() == 0) {
                    firstField = 1;
                    graphics.drawImage(this.acceptDisabled, Layout.centerX, Layout.buttonsY, 17);
                }
                for (int fieldIdx = firstField; fieldIdx < this.items.length; fieldIdx++) {
                    if (this.editField - 2 == fieldIdx) {
                        MahjongGame.boldFont.drawAligned(graphics, this.items[fieldIdx], Layout.centerX, Layout.buttonsY + fieldIdx * Layout.smallGap, 17);
                    } else {
                        MahjongGame.bigFont.drawAligned(graphics, this.items[fieldIdx], Layout.centerX, Layout.buttonsY + fieldIdx * Layout.smallGap, 17);
                    }
                }
                // Selectors mark the focused button.
                if (this.editField >= 2) {
                    int arrowOffset = MahjongGame.bigFont.stringWidth(this.items[this.editField - 2]) >> 1;
                    graphics.drawImage(this.selector, Layout.centerX - arrowOffset - 2, Layout.buttonsY + (this.editField - 2) * Layout.smallGap, 24);
                    graphics.drawImage(this.selector, Layout.centerX + arrowOffset + 3, Layout.buttonsY + (this.editField - 2) * Layout.smallGap, 20);
                    break;
                }
                break;
            }

            case 21:
                graphics.drawImage(this.logo, 0, Layout.logoY, 0);
                break;

            case 22:
                drawLevelInfo(this.selected, graphics);
                break;

            // Win screen. In mode 1 timeLeft is printed as a number after string 85; otherwise it
            // is read as milliseconds and shown as [h:]mm:ss. Example: 3725000 gives hours 1,
            // minutes 2 and seconds 5, so "1:02:05", while 125000 gives "02:05".
            case 23: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                drawBackground(graphics);
                graphics.drawImage(this.winUp, Layout.winX + Layout.winUpOffsetX, Layout.winY + Layout.winUpOffsetY, 0);
                graphics.drawImage(this.winText, Layout.winX, Layout.winY + Layout.winTextOffsetY, 0);
                graphics.drawImage(this.winDown, Layout.winX + Layout.winDownOffsetX, Layout.winY + Layout.winDownOffsetY, 0);
                if (this.game.mode == 1) {
                    if (Layout.screenHeight > 160) {
                        MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), Layout.centerX, 125, 17);
                    } else {
                        MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), Layout.centerX, Layout.screenHeight - 10, 33);
                    }
                } else {
                    String text = "";
                    int hours;
                    if ((hours = this.game.timeLeft / 3600000) > 0) {
                        text = new StringBuffer(String.valueOf(text)).append(hours).append(":").toString();
                    }
                    int minutes;
                    String minuteText;
                    if ((minutes = this.game.timeLeft / 60000 % 60) < 10) {
                        minuteText = new StringBuffer(String.valueOf(text)).append("0").append(minutes).append(":").toString();
                    } else {
                        minuteText = new StringBuffer(String.valueOf(text)).append(minutes).append(":").toString();
                    }
                    int seconds;
                    String timeText;
                    if ((seconds = this.game.timeLeft / 1000 % 60) < 10) {
                        timeText = new StringBuffer(String.valueOf(minuteText)).append("0").append(seconds).toString();
                    } else {
                        timeText = new StringBuffer(String.valueOf(minuteText)).append(seconds).toString();
                    }
                    if (Layout.screenHeight > 160) {
                        MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(86))).append(timeText).toString(), Layout.centerX, 125, 17);
                    } else {
                        MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(86))).append(timeText).toString(), Layout.centerX, Layout.screenHeight - 10, 33);
                    }
                }
                break;
            }

            // Second win screen with the crown and strings 78 and 80; timeLeft is printed as a
            // number.
            case 24:
                graphics.drawImage(this.game.background, 0, 0, 0);
                drawBackground(graphics);
                graphics.drawImage(this.winUp, Layout.winX + Layout.winUpOffsetX, Layout.winY + Layout.winUpOffsetY, 0);
                graphics.drawImage(this.winText, Layout.winX, Layout.winY + Layout.winTextOffsetY, 0);
                graphics.drawImage(this.winDown, Layout.winX + Layout.winDownOffsetX, Layout.winY + Layout.winDownOffsetY, 0);
                if (Layout.screenHeight < 160) {
                    graphics.drawImage(this.crown, Layout.centerX, 18, 17);
                    MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(78), Layout.centerX, 36, 17);
                    MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(80), Layout.centerX, 46, 17);
                } else {
                    graphics.drawImage(this.crown, Layout.centerX, 30, 17);
                    MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(78), Layout.centerX, 48, 17);
                    MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(80), Layout.centerX, 60, 17);
                }
                if (Layout.screenHeight > 160) {
                    MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), Layout.centerX, 125, 17);
                } else {
                    MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(85))).append(" ").append(this.game.timeLeft).toString(), Layout.centerX, Layout.screenHeight - 10, 33);
                }
                break;

            // Lose popup, built in the back buffer like the in-game menu frame, with the lose
            // pictures and string 76 if time was left or 77 if it ran out. Once needRedraw is
            // cleared, later paints copy the buffer and draw the timer.
            case 25:
                if (this.game.needRedraw) {
                    this.game.backGraphics.setClip(Layout.popupX, Layout.popupY, 9, 9);
                    this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX, Layout.popupY, 0);
                    for (int col = 1; col < Layout.popupColumns - 1; col++) {
                        this.game.backGraphics.setClip(Layout.popupX + col * 9, Layout.popupY, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.popupY, 0);
                    }
                    this.game.backGraphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.popupY, 9, 9);
                    this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.popupY, 0);
                    for (int row = 1; row < Layout.popupRows - 1; row++) {
                        this.game.backGraphics.setClip(Layout.popupX, Layout.popupY + row * 9, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX, Layout.popupY + row * 9 - 9, 0);
                        for (int col = 1; col < Layout.popupColumns - 1; col++) {
                            this.game.backGraphics.setClip(Layout.popupX + col * 9, Layout.popupY + row * 9, 9, 9);
                            this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.popupY + row * 9 - 9, 0);
                        }
                        this.game.backGraphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.popupY + row * 9, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.popupY + row * 9 - 9, 0);
                    }
                    this.game.backGraphics.setClip(Layout.popupX, Layout.popupY + (Layout.popupRows - 1) * 9, 9, 9);
                    this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX, Layout.popupY + (Layout.popupRows - 1) * 9 - 18, 0);
                    for (int col = 1; col < Layout.popupColumns - 1; col++) {
                        this.game.backGraphics.setClip(Layout.popupX + col * 9, Layout.popupY + (Layout.popupRows - 1) * 9, 9, 9);
                        this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.popupY + (Layout.popupRows - 1) * 9 - 18, 0);
                    }
                    this.game.backGraphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.popupY + (Layout.popupRows - 1) * 9, 9, 9);
                    this.game.backGraphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.popupY + (Layout.popupRows - 1) * 9 - 18, 0);
                    this.game.backGraphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                    this.game.backGraphics.drawImage(this.losePartUp, Layout.iconX + Layout.titleWidth, Layout.iconY + 0, 0);
                    this.game.backGraphics.drawImage(this.loseText, Layout.iconX, Layout.iconY + 32, 0);
                    this.game.backGraphics.drawImage(this.losePartDown, Layout.iconX + Layout.cursorWidth, Layout.iconY + Layout.thumbWidth, 0);
                    if (this.game.timeLeft > 0) {
                        MahjongGame.bigFont.drawAligned(this.game.backGraphics, MahjongGame.strings.getString(76), Layout.centerX, Layout.popupY + 9 * Layout.popupRows - 3, 33);
                    } else {
                        MahjongGame.bigFont.drawAligned(this.game.backGraphics, MahjongGame.strings.getString(77), Layout.centerX, Layout.popupY + 9 * Layout.popupRows - 3, 33);
                    }
                    if (this.game.backBuffer != null) {
                        this.game.needRedraw = false;
                    }
                    if (Layout.screenHeight > 116 || this.state == 0) {
                        graphics.setClip(10, Layout.bottomEdgeY - MahjongGame.smallFont.height, 40, Layout.screenHeight);
                        graphics.drawImage(this.game.background, 0, 0, 0);
                        MahjongGame.smallFont.drawAligned(this.game.backGraphics, MahjongGame.strings.getString(64), 10, Layout.bottomEdgeY, 36);
                        MahjongGame.smallFont.drawAligned(this.game.backGraphics, MahjongGame.strings.getString(71), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                        break;
                    }
                    break;
                } else {
                    graphics.drawImage(this.game.backBuffer, 0, 0, 0);
                    this.game.drawTimer(graphics);
                    break;
                }

            // Unlock screen: names the level and draws its preview from board, which showMenu
            // loaded for selectedLevel + 8. The loop named layer walks x 0-7 and col walks the
            // stack levels 1-4; each higher level is drawn 2 px further up and left.
            case 26: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                drawBackground(graphics);
                int offsetY = 0;
                if (Layout.screenHeight > 160) {
                    MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(81), Layout.centerX, 45, 17);
                    MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(82), Layout.centerX, 58, 17);
                    MahjongGame.bigFont.drawAligned(graphics, this.items[this.selectedLevel + 8], Layout.centerX, 150, 17);
                } else {
                    MahjongGame.bigFont.drawAligned(graphics, "New Piramid", Layout.centerX, 20, 17);
                    MahjongGame.bigFont.drawAligned(graphics, "unlocked", Layout.centerX, 33, 17);
                    MahjongGame.bigFont.drawAligned(graphics, this.items[this.selectedLevel + 8], Layout.centerX, Layout.screenHeight - 8, 33);
                    offsetY = -32;
                }
                graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                for (int col = 1; col < 5; col++) {
                    for (int row = 0; row < 5; row++) {
                        for (int layer = 0; layer < 8; layer++) {
                            if (this.board[layer][row][col] >= 0) {
                                int drawX = Layout.menuX + (Layout.menuLines - 2) * layer - 2 * (col - 1);
                                int drawY = offsetY + Layout.menuPanelHeight + (Layout.menuLineHeight - 2) * row - 2 * (col - 1);
                                graphics.drawImage(this.emptyMini, drawX, drawY, 20);
                            }
                        }
                    }
                }
                break;
            }

            // Statistics: short screens move the block up by offsetX, plus offsetY2 on the
            // smallest; both are added to y.
            case 31: {
                int offsetX = 0;
                int offsetY2 = 0;
                if (Layout.screenHeight == 160) {
                    offsetX = -30;
                } else if (Layout.screenHeight < 160) {
                    offsetX = -35;
                    offsetY2 = -5;
                }
                graphics.drawImage(this.game.background, 0, 0, 0);
                graphics.drawImage(this.background, 0, 0, 0);
                MahjongGame.bigFont.drawString(graphics, MahjongGame.strings.getString(14), 12, 84 + offsetX);
                for (int row = 0; row < this.items.length; row++) {
                    // Short screens split the date row after the colon. Example: for "Label:
                    // value" the colon is at 5, so colon becomes 6, the label is "Label:" and the
                    // value starts at 7, one character later.
                    if (Layout.screenHeight <= 160 && row == this.items.length - 1) {
                        int colon = this.items[row].indexOf(":") + 1;
                        String valueText = this.items[row].substring(colon + 1);
                        String labelText = this.items[row].substring(0, colon);
                        MahjongGame.smallFont.drawString(graphics, labelText, 12, 102 + Layout.lineSpacing * row + offsetX + offsetY2);
                        MahjongGame.smallFont.drawString(graphics, valueText, 12, 102 + Layout.lineSpacing * (row + 1) + offsetX + offsetY2);
                    } else {
                        MahjongGame.smallFont.drawString(graphics, this.items[row], 12, 102 + Layout.lineSpacing * row + offsetX + offsetY2);
                    }
                }
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                break;
            }

            // Ranking level list: Layout.levelListRows rows from scrollOffset, a highlight drawn
            // like the options list, and a scrollbar.
            case 32: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                graphics.drawImage(this.background, 0, 0, 0);
                MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(113), Layout.titleX, Layout.titleY, 20);
                // Only rows scrollOffset to scrollOffset + Layout.levelListRows - 1 are drawn,
                // so scrollOffset must keep that range within the 16 level names.
                for (int row = this.scrollOffset; row < this.scrollOffset + Layout.levelListRows; row++) {
                    if (row == this.selected) {
                        int boxX = Layout.centerX - (Layout.highlightWidth >> 1);
                        int boxY = Layout.listTop - 2 + (row - this.scrollOffset) * Layout.rowHeight;
                        graphics.setColor(10223616);
                        graphics.fillRect(boxX, boxY, Layout.highlightWidth, Layout.highlightHeight);
                        graphics.setColor(15859712);
                        graphics.drawLine(boxX, boxY, boxX + Layout.highlightWidth - 2, boxY);
                        graphics.drawLine(boxX, boxY + Layout.highlightHeight, boxX + Layout.highlightWidth - 2, boxY + Layout.highlightHeight);
                        graphics.setClip(boxX, boxY, 5, Layout.highlightHeight);
                        graphics.drawImage(this.enterField, boxX, boxY, 0);
                        graphics.setClip(boxX + Layout.highlightWidth - 5, boxY, 5, Layout.highlightHeight);
                        graphics.drawImage(this.enterField, boxX + Layout.highlightWidth - 10, boxY, 0);
                        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                    }
                    MahjongGame.bigFont.drawAligned(graphics, this.items[row], Layout.centerX, Layout.listTop + (row - this.scrollOffset) * Layout.rowHeight, 17);
                }
                graphics.setColor(3342336);
                graphics.drawLine(Layout.rightColumnX - 1, Layout.barWidth, Layout.rightColumnX + 1, Layout.barWidth);
                graphics.drawLine(Layout.rightColumnX, Layout.barWidth, Layout.rightColumnX, Layout.softKeyY);
                graphics.drawLine(Layout.rightColumnX - 1, Layout.softKeyY, Layout.rightColumnX + 1, Layout.softKeyY);
                // The thumb moves with selected over the 15 steps between the first and last
                // level. Example: selected 15 puts its bottom at softKeyY, selected 0 its top at
                // barWidth.
                int thumbY = Layout.barWidth + (Layout.softKeyY - Layout.barWidth - this.scrollbar.getHeight()) * this.selected / 15;
                graphics.drawImage(this.scrollbar, Layout.rightColumnX - (this.scrollbar.getWidth() >> 1), thumbY, 0);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                break;
            }

            case 33:
            case 34:
                drawHighscores(graphics);
                break;

            case 35:
            case 55:
            case 56:
            // Delete confirmation and error notices with an icon above the message; the delete
            // icon appears only above 160 px, and the error icon moves next to the buttons on
            // shorter screens.
            case 57: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                graphics.drawImage(this.background, 0, 0, 0);
                if (this.state == 35) {
                    if (Layout.screenHeight > 160) {
                        graphics.drawImage(this.playerDelete, 70, 76, 0);
                    }
                } else if (Layout.screenHeight > 160) {
                    graphics.drawImage(this.error, 70, 76, 0);
                } else if (Layout.screenHeight == 160) {
                    graphics.drawImage(this.error, Layout.centerX, Layout.buttonsY - 3, 33);
                } else {
                    graphics.drawImage(this.error, Layout.centerX, Layout.buttonsY - 2, 33);
                }
                for (int row = 0; row < this.headerLines.length; row++) {
                    MahjongGame.smallFont.drawAligned(graphics, this.headerLines[row], Layout.centerX, Layout.infoY + row * Layout.itemSpacing, 17);
                }
                for (int row = 0; row < this.items.length; row++) {
                    if (this.selected == row) {
                        MahjongGame.boldFont.drawAligned(graphics, this.items[row], Layout.centerX, Layout.buttonsY + row * Layout.smallGap, 17);
                    } else {
                        MahjongGame.bigFont.drawAligned(graphics, this.items[row], Layout.centerX, Layout.buttonsY + row * Layout.smallGap, 17);
                    }
                }
                int halfWidth = MahjongGame.bigFont.stringWidth(this.items[this.selected]) >> 1;
                graphics.drawImage(this.selector, Layout.centerX - halfWidth - 2, Layout.buttonsY + this.selected * Layout.smallGap, 24);
                graphics.drawImage(this.selector, Layout.centerX + halfWidth + 3, Layout.buttonsY + this.selected * Layout.smallGap, 20);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                break;
            }

            // Plain dialogs: message lines from contentY, then the buttons with selectors.
            case 36:
            case 37:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                graphics.drawImage(this.game.background, 0, 0, 0);
                graphics.drawImage(this.background, 0, 0, 0);
                for (int row = 0; row < this.headerLines.length; row++) {
                    MahjongGame.smallFont.drawAligned(graphics, this.headerLines[row], Layout.centerX, Layout.contentY + row * Layout.lineSpacing, 17);
                }
                for (int row = 0; row < this.items.length; row++) {
                    if (this.selected == row) {
                        MahjongGame.boldFont.drawAligned(graphics, this.items[row], Layout.centerX, Layout.buttonsY + row * Layout.smallGap, 17);
                    } else {
                        MahjongGame.bigFont.drawAligned(graphics, this.items[row], Layout.centerX, Layout.buttonsY + row * Layout.smallGap, 17);
                    }
                }
                int halfWidth = MahjongGame.bigFont.stringWidth(this.items[this.selected]) >> 1;
                graphics.drawImage(this.selector, Layout.centerX - halfWidth - 2, Layout.buttonsY + this.selected * Layout.smallGap, 24);
                graphics.drawImage(this.selector, Layout.centerX + halfWidth + 3, Layout.buttonsY + this.selected * Layout.smallGap, 20);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
                break;
            }

            // Waiting screens: the timeout is checked here on each paint; after a timeout the
            // request is cancelled and the screen left through handleResult.
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                if (this.client.isTimedOut()) {
                    this.client.cancel();
                    handleResult();
                } else {
                    drawConnecting(graphics);
                }
                break;
        }
    }

    /**
     * items[0] is a title in bigFont, and the rest are smallFont lines. If all lines fit a page,
     * they are centred vertically, starting no higher than y 20. Otherwise a page starting at
     * items[selected + 1] is drawn with a scrollbar.
     */
    public final void drawList(Graphics graphics) {
        int itemHeight = MahjongGame.smallFont.height + 4;
        int totalHeight = 40 + (this.items.length - 1) * itemHeight;
        int startY;
        int firstItem;
        int visibleCount;
        // Paging is needed when the lines after the title exceed one page of (screenHeight - 40) /
        // itemHeight lines.
        if (this.items.length - 1 > (Layout.screenHeight - 40) / itemHeight) {
            startY = 30;
            firstItem = this.selected + 1;
            visibleCount = (Layout.screenHeight - 40) / itemHeight;
            graphics.setColor(3342336);
            graphics.drawLine(Layout.rightColumnX - 1, 15, Layout.rightColumnX + 1, 15);
            graphics.drawLine(Layout.rightColumnX, 15, Layout.rightColumnX, Layout.softKeyY);
            graphics.drawLine(Layout.rightColumnX - 1, Layout.softKeyY, Layout.rightColumnX + 1, Layout.softKeyY);
            // The thumb position is selected divided by the last page start, so it reaches the
            // bottom when the last page is shown.
            int thumbY = 15 + (Layout.softKeyY - 15 - this.scrollbar.getHeight()) * this.selected / (this.items.length - 1 - (Layout.screenHeight - 40) / (MahjongGame.smallFont.height + 4));
            graphics.drawImage(this.scrollbar, Layout.rightColumnX - (this.scrollbar.getWidth() >> 1), thumbY, 0);
        } else {
            // A short text is centred: start at half the free height plus 20, but never above y
            // 20. Example: height 208, font height 10 and 5 items give itemHeight 14, totalHeight
            // 40 + 4 * 14 = 96 and start max(20, (208 - 40 - 96) / 2 + 20) = 56.
            startY = Math.max(20, (Layout.screenHeight - 40 - totalHeight >> 1) + 20);
            firstItem = 1;
            visibleCount = this.items.length - 1;
        }
        MahjongGame.bigFont.drawString(graphics, this.items[0], 10, 10);
        for (int row = 0; row < visibleCount; row++) {
            MahjongGame.smallFont.drawString(graphics, this.items[firstItem], 10, startY);
            startY += itemHeight;
            firstItem++;
        }
    }

    /**
     * Advances the animation of the current tutorial page by one call; elapsed is subtracted from
     * countdown on pages 4 and 5.
     */
    public final void update(long elapsed) {
        switch (this.stage) {
            case 0:
                // Page 0 recomputes the hint pair every 11 calls.
                this.frameTimer++;
                if (this.frameTimer > 10) {
                    this.frameTimer = 0;
                    this.game.findHint();
                    break;
                }
                break;

            case 1:
                // Page 1 takes one step every 6 calls through steps 1-18, playing sound 0, 1 or 2
                // by action; after the last step showMenu(state, 1) rebuilds the board and
                // restarts the page.
                this.frameTimer++;
                if (this.frameTimer > 5) {
                    this.frameTimer = 0;
                    if (this.stepIndex < 18) {
                        this.stepIndex++;
                        if (this.stepActions[this.stepIndex] == 1) {
                            this.game.sound.play(0);
                            this.game.selectCount = 1;
                            this.game.selected[0] = this.stepPositions[this.stepIndex][0];
                            this.game.selected[1] = this.stepPositions[this.stepIndex][1];
                        } else if (this.stepActions[this.stepIndex] == 2) {
                            this.game.sound.play(1);
                            this.game.selectCount = 0;
                            // Removal marks the top tile of both stacks with -100, using z 0 as
                            // its layer, then lowers z 0. Example: stack (3,1) with z 0 = 2 loses
                            // its layer-2 tile and gets z 0 = 1; drawTutorial skips negative
                            // cells.
                            MahjongGame.board[this.game.selected[0]][this.game.selected[1]][MahjongGame.board[this.game.selected[0]][this.game.selected[1]][0]] = -100;
                            MahjongGame.board[this.stepPositions[this.stepIndex][0]][this.stepPositions[this.stepIndex][1]][MahjongGame.board[this.stepPositions[this.stepIndex][0]][this.stepPositions[this.stepIndex][1]][0]] = -100;
                            MahjongGame.board[this.game.selected[0]][this.game.selected[1]][0]--;
                            MahjongGame.board[this.stepPositions[this.stepIndex][0]][this.stepPositions[this.stepIndex][1]][0]--;
                        } else if (this.stepActions[this.stepIndex] == 3) {
                            this.game.sound.play(2);
                        }
                    } else {
                        showMenu(this.state, 1);
                    }
                    break;
                }
                break;

            case 2:
            // Pages 2 and 3 only cycle frameTimer, which page 3 uses to blink its sample bar.
            case 3:
                this.frameTimer++;
                if (this.frameTimer > 16) {
                    this.frameTimer = 0;
                    break;
                }
                break;

            case 4:
                // Page 4 counts down from 3000 ms; once it reaches 0, stepIndex 1 shows the lose
                // popup for 51 calls before the countdown restarts.
                if (this.countdown > 0) {
                    this.countdown = (int)(this.countdown - elapsed);
                    this.stepIndex = 0;
                    break;
                } else {
                    this.stepIndex = 1;
                    this.frameTimer++;
                    if (this.frameTimer > 50) {
                        this.countdown = 3000;
                        this.frameTimer = 0;
                    }
                    break;
                }

            case 5:
                // Page 5 runs the clock until step 4 and plays steps 1-4 every 7 calls, the
                // removal step adding 4000 ms. After step 7 the page restarts, which sets the
                // clock back to 20500.
                if (this.stepIndex < 4) {
                    this.countdown = (int)(this.countdown - elapsed);
                }
                this.frameTimer++;
                if (this.frameTimer > 6) {
                    this.frameTimer = 0;
                    this.stepIndex++;
                    if (this.stepIndex < 5) {
                        if (this.stepActions[this.stepIndex] == 1) {
                            this.game.sound.play(0);
                            this.game.selectCount = 1;
                            this.game.selected[0] = this.stepPositions[this.stepIndex][0];
                            this.game.selected[1] = this.stepPositions[this.stepIndex][1];
                        } else if (this.stepActions[this.stepIndex] == 2) {
                            this.game.sound.play(1);
                            this.game.selectCount = 0;
                            this.countdown += 4000;
                            MahjongGame.board[this.game.selected[0]][this.game.selected[1]][MahjongGame.board[this.game.selected[0]][this.game.selected[1]][0]] = -100;
                            MahjongGame.board[this.stepPositions[this.stepIndex][0]][this.stepPositions[this.stepIndex][1]][MahjongGame.board[this.stepPositions[this.stepIndex][0]][this.stepPositions[this.stepIndex][1]][0]] = -100;
                            MahjongGame.board[this.game.selected[0]][this.game.selected[1]][0]--;
                            MahjongGame.board[this.stepPositions[this.stepIndex][0]][this.stepPositions[this.stepIndex][1]][0]--;
                        }
                    } else if (this.stepIndex > 7) {
                        showMenu(this.state, 5);
                    }
                    break;
                }
                break;

            case 6:
                // Page 6 steps every 17 calls: step 1 shows a hint, step 2 takes 10000 ms off, and
                // at step 5 it goes back to step 0 with 20000 ms.
                this.frameTimer++;
                if (this.frameTimer > 16) {
                    this.frameTimer = 0;
                    this.stepIndex++;
                    if (this.stepIndex == 1) {
                        this.game.findHint();
                    }
                    if (this.stepIndex == 2) {
                        this.countdown -= 10000;
                    }
                    if (this.stepIndex >= 5) {
                        this.stepIndex = 0;
                        this.countdown = 20000;
                    }
                    break;
                }
                break;
        }
    }

    /**
     * Draws a tutorial page: the page counter, the tutorial board from MahjongGame.board, the page
     * text and an overlay chosen by stage, using stepIndex, frameTimer and countdown as update
     * leaves them.
     */
    public final void drawTutorial(Graphics graphics) {
        graphics.drawImage(this.game.background, 0, 0, 0);
        if (Layout.screenHeight > 160) {
            MahjongGame.bigFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(68))).append("  ").append(this.stage + 1).append("/7").toString(), 10, 5, 20);
        } else {
            MahjongGame.bigFont.drawAligned(graphics, new StringBuffer(String.valueOf(this.stage + 1)).append("/7").toString(), Layout.centerX, Layout.screenHeight - 2, 33);
        }
        // Only rows 0-2 and layers 1-2 hold tutorial tiles; negative cells (-1 empty, -100
        // removed) are skipped.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 8; col++) {
                for (int layer = 1; layer < 3; layer++) {
                    byte cell = MahjongGame.board[col][row][layer];
                    int tint = 0;
                    if (cell >= 0 && cell < this.game.tileKinds) {
                        // Tint 1 marks the hint pair on page 0 and on page 6 steps 1-3, and the
                        // selected tile on pages 1 and 5.
                        if ((this.stage == 0 || (this.stage == 6 && this.stepIndex > 0 && this.stepIndex < 4))
                                && ((this.game.hintX1 == col && this.game.hintY1 == row) || (this.game.hintX2 == col && this.game.hintY2 == row))) {
                            tint = 1;
                        }
                        if ((this.stage == 1 || this.stage == 5) && this.game.selectCount > 0
                                && this.game.selected[0] == col && this.game.selected[1] == row) {
                            tint = 1;
                        }
                        // Each tile overlaps its neighbour by tileStep, and each higher layer is
                        // drawn tileStep further up and left.
                        graphics.setClip(Layout.tutorialBoardX + (Layout.tileWidth - Layout.tileStep) * col - Layout.tileStep * (layer - 1),
                                Layout.tutorialBoardY + (Layout.tileHeight - Layout.tileStep) * row - Layout.tileStep * (layer - 1),
                                Layout.tileWidth, Layout.tileHeight);
                        // The clip is one tile cell: the base image is drawn at its origin and the
                        // sheet is shifted so tile cell % 7, cell / 7 falls inside. Example: cell
                        // 9 shows sheet column 2, row 1.
                        int drawX = Layout.tutorialBoardX + (Layout.tileWidth - Layout.tileStep) * col - Layout.tileStep * (layer - 1) - Layout.tileWidth * (cell % 7);
                        int drawY = Layout.tutorialBoardY + (Layout.tileHeight - Layout.tileStep) * row - Layout.tileStep * (layer - 1) - Layout.tileHeight * (cell / 7);
                        graphics.drawImage(MahjongGame.emptyImages[tint], graphics.getClipX(), graphics.getClipY(), 0);
                        graphics.drawImage(MahjongGame.tileImage, drawX, drawY, 20);
                    }
                }
            }
        }
        // On 160 px screens the last line of page 6 carries string 79; taller and 128 px screens
        // draw that string centred below the text.
        for (int row = 0; row < this.items.length; row++) {
            if (row == this.items.length - 1 && this.stage == 6 && Layout.screenHeight == 160) {
                MahjongGame.smallFont.drawString(graphics, new StringBuffer(String.valueOf(this.items[row])).append(" ").append(MahjongGame.strings.getString(79)).toString(), 10, Layout.tutorialTextY + row * Layout.tutorialLineHeight);
            } else {
                MahjongGame.smallFont.drawString(graphics, this.items[row], Layout.screenHeight > 116 ? 10 : 4, Layout.tutorialTextY + row * Layout.tutorialLineHeight);
            }
        }
        if ((Layout.screenHeight > 160 || Layout.screenHeight == 128) && this.stage == 6) {
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(79), Layout.centerX, Layout.tutorialTextY + this.items.length * Layout.tutorialLineHeight, 17);
        }
        // Page 1 overlay: a red frame for action 3 and a pointer beside the step's tile, moved up
        // and left by tileStep per stack level using z 0, clamped to 0 for an empty stack.
        if (this.stage == 1) {
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            if (this.stepActions[this.stepIndex] == 3) {
                graphics.setColor(16711680);
                graphics.drawRect(Layout.tutorialBoardX + (Layout.tileWidth - Layout.tileStep) * this.stepPositions[this.stepIndex][0] + 1,
                        Layout.tutorialBoardY + (Layout.tileHeight - Layout.tileStep) * this.stepPositions[this.stepIndex][1] + 1,
                        Layout.tileWidth - (Layout.screenHeight > 160 ? 6 : 3),
                        Layout.tileHeight - (Layout.screenHeight > 160 ? 6 : 3));
            }
            byte cell;
            if (this.stepPositions[this.stepIndex][0] >= 0 && this.stepPositions[this.stepIndex][1] >= 0) {
                cell = MahjongGame.board[this.stepPositions[this.stepIndex][0]][this.stepPositions[this.stepIndex][1]][0];
            } else {
                cell = 0;
            }
            if (cell < 0) {
                cell = 0;
            }
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            graphics.drawImage(MahjongGame.pointImage, Layout.tutorialBoardX + this.stepPositions[this.stepIndex][0] * (Layout.tileWidth - Layout.tileStep) - Layout.tileStep * (cell - 1) - 9,
                    Layout.tutorialBoardY + this.stepPositions[this.stepIndex][1] * (Layout.tileHeight - Layout.tileStep) - Layout.tileStep * (cell - 1) + (Layout.tileHeight >> 1), 20);
        } else if (this.stage == 2) {
            // Page 2 shows a fixed sample time.
            if (Layout.screenHeight > 160) {
                MahjongGame.smallFont.drawString(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(86))).append(" 15:43").toString(), 10, 25);
            } else {
                MahjongGame.smallFont.drawString(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(86))).append(" 15:43").toString(), 10, 2);
            }
        } else if (this.stage == 3 && (this.frameTimer >> 2 & 1) == 0) {
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(85), 9, Layout.tutorialBarY + 6, 36);
            MahjongGame.smallFont.drawAligned(graphics, "78", Layout.tutorialBarX + Layout.tutorialBarWidth + 5, Layout.tutorialBarY + 6, 36);
            graphics.setColor(3080192);
            graphics.fillRect(Layout.tutorialBarX - 2, Layout.tutorialBarY - 2, Layout.tutorialBarWidth + 4, Layout.tutorialBarHeight + 4);
            graphics.setColor(12328733);
            graphics.drawRect(Layout.tutorialBarX - 1, Layout.tutorialBarY - 1, Layout.tutorialBarWidth + 1, Layout.tutorialBarHeight + 1);
            graphics.setColor(15859712);
            graphics.fillRect(Layout.tutorialBarX, Layout.tutorialBarY, Layout.tutorialBarWidth * 78 / 100, Layout.tutorialBarHeight);
        } else if (this.stage == 4) {
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(85), 9, Layout.tutorialBarY + 6, 36);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer().append(this.countdown / 1000).toString(), Layout.tutorialBarX + Layout.tutorialBarWidth + 5, Layout.tutorialBarY + 6, 36);
            graphics.setColor(3080192);
            graphics.fillRect(Layout.tutorialBarX - 2, Layout.tutorialBarY - 2, Layout.tutorialBarWidth + 4, Layout.tutorialBarHeight + 4);
            graphics.setColor(12328733);
            graphics.drawRect(Layout.tutorialBarX - 1, Layout.tutorialBarY - 1, Layout.tutorialBarWidth + 1, Layout.tutorialBarHeight + 1);
            graphics.setColor(15859712);
            graphics.fillRect(Layout.tutorialBarX, Layout.tutorialBarY, Layout.tutorialBarWidth * this.countdown / 10000, Layout.tutorialBarHeight);
            if (this.stepIndex != 0) {
                graphics.setClip(Layout.popupX, Layout.centerY, 9, 9);
                graphics.drawImage(this.popupTiles, Layout.popupX, Layout.centerY, 0);
                for (int col = 1; col < Layout.popupColumns - 1; col++) {
                    graphics.setClip(Layout.popupX + col * 9, Layout.centerY, 9, 9);
                    graphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.centerY, 0);
                }
                graphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.centerY, 9, 9);
                graphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.centerY, 0);
                for (int row = 1; row < Layout.tutorialPopupRows - 1; row++) {
                    graphics.setClip(Layout.popupX, Layout.centerY + row * 9, 9, 9);
                    graphics.drawImage(this.popupTiles, Layout.popupX, Layout.centerY + row * 9 - 9, 0);
                    for (int col = 1; col < Layout.popupColumns - 1; col++) {
                        graphics.setClip(Layout.popupX + col * 9, Layout.centerY + row * 9, 9, 9);
                        graphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.centerY + row * 9 - 9, 0);
                    }
                    graphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.centerY + row * 9, 9, 9);
                    graphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.centerY + row * 9 - 9, 0);
                }
                graphics.setClip(Layout.popupX, Layout.centerY + (Layout.tutorialPopupRows - 1) * 9, 9, 9);
                graphics.drawImage(this.popupTiles, Layout.popupX, Layout.centerY + (Layout.tutorialPopupRows - 1) * 9 - 18, 0);
                for (int col = 1; col < Layout.popupColumns - 1; col++) {
                    graphics.setClip(Layout.popupX + col * 9, Layout.centerY + (Layout.tutorialPopupRows - 1) * 9, 9, 9);
                    graphics.drawImage(this.popupTiles, Layout.popupX + col * 9 - 9, Layout.centerY + (Layout.tutorialPopupRows - 1) * 9 - 18, 0);
                }
                graphics.setClip(Layout.popupX + (Layout.popupColumns - 1) * 9, Layout.centerY + (Layout.tutorialPopupRows - 1) * 9, 9, 9);
                graphics.drawImage(this.popupTiles, Layout.popupX + (Layout.popupColumns - 1) * 9 - 18, Layout.centerY + (Layout.tutorialPopupRows - 1) * 9 - 18, 0);
                graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                graphics.drawImage(this.losePartUp, Layout.iconX + Layout.titleWidth, Layout.thumbHeight + 0, 0);
                graphics.drawImage(this.loseText, Layout.iconX, Layout.thumbHeight + 32, 0);
                graphics.drawImage(this.losePartDown, Layout.iconX + Layout.cursorWidth, Layout.thumbHeight + Layout.thumbWidth, 0);
                MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(77), Layout.centerX, Layout.centerY + 9 * Layout.tutorialPopupRows - 3, 33);
            }
        } else if (this.stage == 5) {
            // Page 5: the bar is scaled to 25000 ms, so 20500 ms fills 82 per cent. On steps 4 and
            // 5 a white block shows the 4000 ms the removal added, ending where the bar ends.
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(85), 9, Layout.tutorialBarY + 6, 36);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer().append(this.countdown / 1000).toString(), Layout.tutorialBarX + Layout.tutorialBarWidth + 5, Layout.tutorialBarY + 6, 36);
            graphics.setColor(3080192);
            graphics.fillRect(Layout.tutorialBarX - 2, Layout.tutorialBarY - 2, Layout.tutorialBarWidth + 4, Layout.tutorialBarHeight + 4);
            graphics.setColor(12328733);
            graphics.drawRect(Layout.tutorialBarX - 1, Layout.tutorialBarY - 1, Layout.tutorialBarWidth + 1, Layout.tutorialBarHeight + 1);
            graphics.setColor(15859712);
            graphics.fillRect(Layout.tutorialBarX, Layout.tutorialBarY, Layout.tutorialBarWidth * this.countdown / 25 / 1000, Layout.tutorialBarHeight);
            if (this.stepIndex >= 4 && this.stepIndex < 6) {
                graphics.setColor(16777215);
                graphics.fillRect(Layout.tutorialBarX + Layout.tutorialBarWidth * (this.countdown - 4000) / 25000, Layout.tutorialBarY,
                        Layout.tutorialBarWidth * 4000 / 25 / 1000, Layout.tutorialBarHeight);
            }
            int step;
            // Steps past 4 keep the pointer on step 4's tile.
            if ((step = this.stepIndex) >= 5) {
                step = 4;
            }
            byte cell;
            if (this.stepPositions[step][0] >= 0 && this.stepPositions[step][1] >= 0) {
                cell = MahjongGame.board[this.stepPositions[step][0]][this.stepPositions[step][1]][0];
            } else {
                cell = 0;
            }
            if (cell < 0) {
                cell = 0;
            }
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            graphics.drawImage(MahjongGame.pointImage, Layout.tutorialBoardX + this.stepPositions[step][0] * (Layout.tileWidth - Layout.tileStep) - Layout.tileStep * (cell - 1) - 9,
                    Layout.tutorialBoardY + this.stepPositions[step][1] * (Layout.tileHeight - Layout.tileStep) - Layout.tileStep * (cell - 1) + (Layout.tileHeight >> 1), 20);
        } else if (this.stage == 6) {
            // Page 6: the bar is scaled to 25000 ms; at step 2 a white block after the bar shows
            // the 10000 ms just taken off, and tall screens blink string 88 during steps 1-3.
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(85), 9, Layout.tutorialBarY + 6, 36);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer().append(this.countdown / 1000).toString(), Layout.tutorialBarX + Layout.tutorialBarWidth + 5, Layout.tutorialBarY + 6, 36);
            graphics.setColor(3080192);
            graphics.fillRect(Layout.tutorialBarX - 2, Layout.tutorialBarY - 2, Layout.tutorialBarWidth + 4, Layout.tutorialBarHeight + 4);
            graphics.setColor(12328733);
            graphics.drawRect(Layout.tutorialBarX - 1, Layout.tutorialBarY - 1, Layout.tutorialBarWidth + 1, Layout.tutorialBarHeight + 1);
            graphics.setColor(15859712);
            graphics.fillRect(Layout.tutorialBarX, Layout.tutorialBarY, Layout.tutorialBarWidth * this.countdown / 25000, Layout.tutorialBarHeight);
            if (this.stepIndex == 2) {
                graphics.setColor(16777215);
                graphics.fillRect(Layout.tutorialBarX + Layout.tutorialBarWidth * this.countdown / 25000, Layout.tutorialBarY, Layout.tutorialBarWidth * 10000 / 25000, Layout.tutorialBarHeight);
            }
            if (Layout.screenHeight > 160 && this.stepIndex > 0 && this.stepIndex < 4 && (this.frameTimer >> 2 & 1) == 0) {
                MahjongGame.boldFont.drawAligned(graphics, MahjongGame.strings.getString(88), Layout.centerX, Layout.menuY + 20, 17);
            }
        }
    }

    /**
     * Draws the score table for selectedLevel: level name, header row, Layout.topListSize empty
     * frames, then topCount rows. In the neighbourhood table (34) rows whose name equals slot 1's,
     * ignoring case, are highlighted. Each rank is row + 1 + topOffset, so offset 40 numbers the
     * first row 41. Narrow screens use closer columns.
     */
    public final void drawHighscores(Graphics graphics) {
        graphics.drawImage(this.game.background, 0, 0, 0);
        if (Layout.screenHeight > 128) {
            MahjongGame.bigFont.drawString(graphics, MahjongGame.strings.getString(29 + this.selectedLevel), 10, 9);
        } else {
            MahjongGame.bigFont.drawString(graphics, MahjongGame.strings.getString(29 + this.selectedLevel), 10, 5);
        }
        // The neighbourhood table shown after a save (prevState 22) labels the left key; other
        // tables label the right key.
        if (this.state == 34 && this.prevState == 22) {
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(58), 10, Layout.bottomEdgeY, 36);
        } else {
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
        }
        graphics.setColor(10223616);
        graphics.fillRect(Layout.tableX + 1, Layout.tableY + 1, Layout.tableWidth - 1, Layout.headerRowHeight - 1);
        int rankX = 41;
        int nameX = 52;
        int scoreX = 135;
        if (Layout.screenWidth <= 128) {
            rankX = 21;
            nameX = 28;
            scoreX = 84;
        }
        MahjongGame.smallFont.drawAligned(graphics, "N", rankX, Layout.headerRowHeight + Layout.tableY - 1, 40);
        MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(74), nameX, Layout.headerRowHeight + Layout.tableY - 1, 36);
        MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(75), scoreX, Layout.headerRowHeight + Layout.tableY - 1, 36);
        graphics.setColor(15859712);
        graphics.drawRect(Layout.tableX, Layout.tableY, Layout.tableWidth, Layout.headerRowHeight);
        for (int row = 0; row < Layout.topListSize; row++) {
            graphics.drawRect(Layout.tableX, Layout.tableY + Layout.headerRowHeight + row * Layout.tableRowHeight, Layout.tableWidth, Layout.tableRowHeight);
        }
        for (int row = 0; row < this.topCount; row++) {
            if (this.state == 34 && this.topNames[row].toUpperCase().equals(this.players[1].name.toUpperCase())) {
                graphics.setColor(15859712);
                graphics.fillRect(Layout.tableX + 1, Layout.tableY + Layout.headerRowHeight + row * Layout.tableRowHeight + 1, Layout.tableWidth - 1, Layout.tableRowHeight - 1);
            }
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer().append(row + 1 + this.topOffset).toString(), rankX, Layout.headerRowHeight + Layout.tableY + Layout.tableRowHeight - 1 + row * Layout.tableRowHeight, 40);
            MahjongGame.smallFont.drawAligned(graphics, this.topNames[row], nameX, Layout.headerRowHeight + Layout.tableY + Layout.tableRowHeight - 1 + row * Layout.tableRowHeight, 36);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer().append(this.topScores[row]).toString(), scoreX, Layout.headerRowHeight + Layout.tableY + Layout.tableRowHeight - 1 + row * Layout.tableRowHeight, 36);
        }
    }

    // A level file holds four layers of five 10-byte rows; layers are separated by three bytes.
    public final void loadLevel(int level) {
        // Level n is read from /res/(n + 1).lev, so level 0 uses 1.lev.
        InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer("/res/").append(level + 1).append(".lev").toString());
        int skipped = 0;
        byte[] rowBytes = new byte[10];
        // Layers 1-4 of the file go to z 1-4; z 0 is filled by the second pass.
        for (int layer = 1; layer < 5; layer++) {
            if (layer > 1) {
                for (int skip = 0; skip < 3; skip++) {
                    try {
                        resourceAsStream.read();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            for (int row = 0; row < 5; row++) {
                try {
                    resourceAsStream.read(rowBytes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Only the first 8 bytes of each 10-byte row are used. A byte below '0' leaves the
                // cell empty (-1); any other byte marks a tile (100).
                for (int col = 0; col < 8; col++) {
                    this.board[col][row][layer] = 0;
                    int cell;
                    if ((cell = rowBytes[col] - 48) < 0) {
                        this.board[col][row][layer] = -1;
                    } else if (cell != -3) {
                        this.board[col][row][layer] = 100;
                    }
                }
            }
        }
        try {
            resourceAsStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Second pass. Any cell not marked becomes -1, and z 0 is set to the highest filled layer
        // (1-4), or -1 for an empty stack. This is the highest layer, not a count: tiles on layers
        // 1 and 3 give 3. update and drawTutorial read z 0 as the index of the top tile.
        for (int layer = 1; layer < 5; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 8; col++) {
                    if (this.board[col][row][layer] <= 0) {
                        this.board[col][row][layer] = -1;
                    }
                    this.board[col][row][0] = -1;
                    if (this.board[col][row][1] >= 0) {
                        this.board[col][row][0] = 1;
                    }
                    if (this.board[col][row][2] >= 0) {
                        this.board[col][row][0] = 2;
                    }
                    if (this.board[col][row][3] >= 0) {
                        this.board[col][row][0] = 3;
                    }
                    if (this.board[col][row][4] >= 0) {
                        this.board[col][row][0] = 4;
                    }
                }
            }
        }
    }

    /**
     * Draws the level picker for level: header with the level name and its levelTargets value, a
     * locked notice or the results, soft key labels, left and right arrows, and the preview board.
     * Positions are set for tall screens; offsetX and offsetY move them on narrow and short
     * screens.
     */
    public final void drawLevelInfo(int level, Graphics graphics) {
        graphics.drawImage(this.game.background, 0, 0, 0);
        if (Layout.screenHeight >= 160) {
            MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(113), 10, 9, 20);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(114))).append(this.items[level]).toString(), 10, 25, 20);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(115))).append(this.levelTargets[level]).toString(), 10, 36, 20);
        } else {
            MahjongGame.bigFont.drawAligned(graphics, MahjongGame.strings.getString(113), 10, 3, 20);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(114))).append(this.items[level]).toString(), 20, 13, 20);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(115))).append(this.levelTargets[level]).toString(), 20, 22, 20);
        }
        int offsetX = 0;
        int offsetY = 0;
        if (Layout.screenWidth <= 128) {
            offsetX = -10;
        }
        if (Layout.screenHeight == 160) {
            offsetY = -45;
        } else if (Layout.screenHeight == 116) {
            offsetY = -82;
        } else if (Layout.screenHeight == 128) {
            offsetY = -74;
        }
        // A locked level 8-15 names the level whose win unlocks it, items[selected - 8]; level 12
        // points at level 4.
        if (this.state == 22 && this.selected >= 8 && !this.players[this.playMode].unlocked[this.selected - 8]) {
            graphics.drawImage(this.locked, 32 + offsetX, 162 + offsetY, 24);
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(83), 35 + offsetX, 164 + offsetY, 20);
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(this.items[this.selected - 8])).append(" ").append(MahjongGame.strings.getString(84)).toString(), 35 + offsetX, 175 + offsetY, 20);
        } else {
            // With an account slot 1's best result is shown; scores[level] is shown in both modes.
            if (this.playMode != 0) {
                if (Layout.screenHeight > 160) {
                    MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getFormatted(116, new String[]{this.players[1].name}))).append(this.players[1].bestResults[level]).toString(), 10, 164 + offsetY, 20);
                } else {
                    MahjongGame.smallFont.drawAligned(graphics, new StringBuffer("Your Best Result: ").append(this.players[1].bestResults[level]).toString(), 10, 164 + offsetY, 20);
                }
            }
            MahjongGame.smallFont.drawAligned(graphics, new StringBuffer(String.valueOf(MahjongGame.strings.getString(117))).append(this.scores[level]).toString(), 10, 175 + offsetY, 20);
        }
        if (this.state == 22) {
            if (this.selected < 8 || this.players[this.playMode].unlocked[this.selected - 8]) {
                MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(69), 10, Layout.bottomEdgeY, 36);
            }
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(71), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
        } else {
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(57), 10, Layout.bottomEdgeY, 36);
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(61), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
        }
        // arrow holds both arrows side by side: the left one is its left half clipped in place,
        // the right one its right half, shown by drawing the image half a width further left.
        int arrowHalf = this.arrow.getWidth() >> 1;
        if (this.selected > 0) {
            int arrowLeftX = 13 - (this.arrowLeftOffset > 0 ? 2 : 0);
            graphics.setClip(arrowLeftX, Layout.screenHeight >= 160 ? 90 : 45, arrowHalf, 32);
            graphics.drawImage(this.arrow, arrowLeftX, Layout.screenHeight >= 160 ? 90 : 45, 0);
        }
        if (this.selected < 15) {
            int arrowRightX;
            if (Layout.screenWidth > 160) {
                arrowRightX = 155 + (this.arrowRightOffset > 0 ? 2 : 0);
            } else {
                arrowRightX = Layout.screenWidth - 17 + (this.arrowRightOffset > 0 ? 2 : 0);
            }
            graphics.setClip(arrowRightX, Layout.screenHeight >= 160 ? 90 : 45, arrowHalf, 32);
            graphics.drawImage(this.arrow, arrowRightX - arrowHalf, Layout.screenHeight >= 160 ? 90 : 45, 0);
        }
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        for (int layer = 1; layer < 5; layer++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 8; col++) {
                    if (this.board[col][row][layer] >= 0) {
                        // Preview tiles step by hintLines - step across and hintLineHeight - step
                        // down, and each stack level moves step up and left; step is 3 on tall
                        // screens and 2 otherwise.
                        int step = Layout.screenHeight > 160 ? 3 : 2;
                        int drawX = Layout.hintX + (Layout.hintLines - step) * col - step * (layer - 1);
                        int drawY = Layout.hintY + (Layout.hintLineHeight - step) * row - step * (layer - 1);
                        if (this.state == 22 && this.selected >= 8 && !this.players[this.playMode].unlocked[this.selected - 8]) {
                            graphics.drawImage(this.emptyLocked, drawX, drawY, 20);
                        } else {
                            graphics.drawImage(this.emptySmall, drawX, drawY, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the register reply: result >= 0 is the new account id, -3 moves on to a login with
     * the same name and code, other values show the error screen. Nothing happens while
     * RankingClient.aborted is set.
     */
    public final void onRegister(int result, String name, String code) {
        if (RankingClient.aborted) {
            return;
        }
        if (result >= 0) {
            System.out.println("******** Register ***********");
            // Opens slot 1 by moving slots 1 to playerCount - 1 up one place. Example: with
            // playerCount 3, slot 2 goes to 3 and slot 1 to 2. This needs playerCount below
            // players.length, which the callers check before opening the form.
            for (int idx = this.playerCount; idx > 1; idx--) {
                this.players[idx].copyFrom(this.players[idx - 1]);
            }
            this.players[1].setAccount(name, code, result);
            // Unless the account was created from the picker, slot 0's progress moves to the new
            // account and slot 0 starts over: no saved game, tutorial on, levels 8-15 locked.
            if (this.prevState != 3) {
                this.players[1].copyProgressFrom(this.players[0]);
                this.players[0].canContinue = false;
                this.players[0].showTutorial = true;
                for (int idx = 0; idx < 8; idx++) {
                    this.players[0].unlocked[idx] = false;
                }
            }
            this.playerCount++;
            // After registering from the prompt 36, the result that raised it becomes the
            // account's first entry, unsent, with one game played and won and today's date.
            if (this.prevState == 36) {
                this.players[1].bestResults[this.selectedLevel] = this.game.timeLeft;
                this.players[1].resultSent[this.selectedLevel] = false;
                this.players[1].gamesPlayed = 1;
                this.players[1].gamesWon = 1;
                this.players[1].totalScore = this.game.timeLeft;
                this.players[1].bestScore = this.game.timeLeft;
                Calendar instance = Calendar.getInstance();
                this.players[1].day = instance.get(Calendar.DAY_OF_MONTH);
                this.players[1].month = instance.get(Calendar.MONTH) + 1;
                this.players[1].year = instance.get(Calendar.YEAR);
            }
            this.game.persist(false);
            this.playMode = 1;
            showMenu(41, 0);
            if (RankingClient.aborted) {
                return;
            }
        } else if (result == -3) {
            if (RankingClient.aborted) {
                return;
            }
            showMenu(51, 0);
            this.client.loginUser(name, code);
        } else {
            if (RankingClient.aborted) {
                return;
            }
            showMenu(55, 0);
        }
    }

    /**
     * Handles the login reply: result >= 0 is the account id, -5 opens notice 56, other values the
     * error screen.
     */
    public final void onLogin(int result, String name, String code) {
        if (RankingClient.aborted) {
            return;
        }
        if (result >= 0) {
            if (this.playerCount != 1) {
                // Searches the stored accounts. A match moves slots 1 to idx - 1 up one place and
                // slot 1 takes the account; reaching the last slot without a match inserts a new
                // account at slot 1 as onRegister does and raises playerCount.
                for (int idx = 1; idx < this.playerCount; idx++) {
                    if (this.players[idx].matches(name, code)) {
                        for (int idx2 = idx; idx2 > 1; idx2--) {
                            this.players[idx2].copyFrom(this.players[idx2 - 1]);
                        }
                        this.players[1].setAccount(name, code, result);
                        if (this.prevState != 3) {
                            this.players[1].copyProgressFrom(this.players[0]);
                            this.players[0].canContinue = false;
                            this.players[0].showTutorial = true;
                            for (int idx2 = 0; idx2 < 8; idx2++) {
                                this.players[0].unlocked[idx2] = false;
                            }
                        }
                        break;
                    }
                    if (idx == this.playerCount - 1) {
                        for (int idx2 = this.playerCount; idx2 > 1; idx2--) {
                            this.players[idx2].copyFrom(this.players[idx2 - 1]);
                        }
                        this.players[1].setAccount(name, code, result);
                        if (this.prevState != 3) {
                            this.players[1].copyProgressFrom(this.players[0]);
                            this.players[0].canContinue = false;
                            this.players[0].showTutorial = true;
                            for (int idx2 = 0; idx2 < 8; idx2++) {
                                this.players[0].unlocked[idx2] = false;
                            }
                        }
                        this.playerCount++;
                        break;
                    }
                }
            } else {
                // With no stored account the login fills slot 1 directly.
                this.playerCount = 2;
                this.players[1].setAccount(name, code, result);
                if (this.prevState != 3) {
                    this.players[1].copyProgressFrom(this.players[0]);
                    this.players[0].canContinue = false;
                    this.players[0].showTutorial = true;
                    for (int idx = 0; idx < 8; idx++) {
                        this.players[0].unlocked[idx] = false;
                    }
                }
            }
            // The same first-result setup as in onRegister when the flow started at 36.
            if (this.prevState == 36) {
                this.players[1].bestResults[this.selectedLevel] = this.game.timeLeft;
                this.players[1].resultSent[this.selectedLevel] = false;
                this.players[1].gamesPlayed = 1;
                this.players[1].gamesWon = 1;
                this.players[1].totalScore = this.game.timeLeft;
                this.players[1].bestScore = this.game.timeLeft;
                Calendar instance = Calendar.getInstance();
                this.players[1].day = instance.get(Calendar.DAY_OF_MONTH);
                this.players[1].month = instance.get(Calendar.MONTH) + 1;
                this.players[1].year = instance.get(Calendar.YEAR);
            }
            this.game.persist(false);
            this.playMode = 1;
            showMenu(42, 0);
        } else if (result == -5) {
            if (RankingClient.aborted) {
                return;
            }
            showMenu(56, 0);
        } else {
            showMenu(55, 0);
        }
    }

    /**
     * On success the level is marked sent and saved. A single send then shows the player's
     * neighbourhood, with prevState 22 so that table returns to the level picker; sends started
     * from the picker (prevState 3) continue with sendNextResult.
     */
    public final void onRankSaved(int result) {
        if (RankingClient.aborted) {
            return;
        }
        if (result >= 0) {
            this.players[1].resultSent[this.selectedLevel] = true;
            this.game.persist(false);
            if (this.prevState != 3) {
                this.prevState = 22;
                showMenu(54, 0);
                this.client.getRankVicinity(this.selectedLevel, this.players[1].userId);
            } else {
                sendNextResult();
            }
        } else {
            showMenu(55, 0);
        }
    }

    /**
     * A successful top-list reply (result 0) keeps at most Layout.topListSize entries and is shown
     * as table 33, numbered from 1.
     */
    public final void onScores(int result, ScoreEntry[] entries) {
        if (RankingClient.aborted) {
            return;
        }
        if (result == 0) {
            this.topCount = Math.min(entries.length, Layout.topListSize);
            this.topOffset = 0;
            for (int idx = 0; idx < this.topCount; idx++) {
                this.topNames[idx] = entries[idx].name;
                this.topScores[idx] = entries[idx].score;
            }
            showMenu(33, 0);
        } else {
            showMenu(55, 0);
        }
    }

    /**
     * The neighbourhood reply is copied the same way; offset becomes topOffset so ranks continue
     * from it. Result -8 shows notice 43.
     */
    public final void onScoresPaged(int result, ScoreEntry[] entries, int offset) {
        if (RankingClient.aborted) {
            return;
        }
        if (result == 0) {
            this.topCount = Math.min(entries.length, Layout.topListSize);
            this.topOffset = offset;
            for (int idx = 0; idx < this.topCount; idx++) {
                this.topNames[idx] = entries[idx].name;
                this.topScores[idx] = entries[idx].score;
            }
            showMenu(34, 0);
        } else if (result == -8) {
            showMenu(43, 0);
        } else {
            showMenu(55, 0);
        }
    }

    /**
     * Waiting animation: frameCounter 0-15 gives phase 0-3. connectDisplay holds four frames side
     * by side and the clip shows frame phase; connectWave is revealed from its bottom, 3, 7 and 12
     * px tall in phases 1-3 and hidden in phase 0. Exceptions while drawing are swallowed.
     */
    public final void drawConnecting(Graphics graphics) {
        try {
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            graphics.drawImage(this.game.background, 0, 0, 0);
            graphics.drawImage(this.background, 0, 0, 0);
            this.frameCounter++;
            if (this.frameCounter >= 16) {
                this.frameCounter = 0;
            }
            int phase = this.frameCounter >> 2;
            graphics.drawImage(this.connectPhone, Layout.connectX, Layout.connectY + 13, 0);
            int stripWidth = this.connectDisplay.getWidth() / 4;
            graphics.setClip(Layout.connectX + 5, Layout.connectY + 25, stripWidth, this.connectDisplay.getHeight());
            graphics.drawImage(this.connectDisplay, Layout.connectX + 5 - (phase * stripWidth), Layout.connectY + 25, 0);
            if (phase == 1) {
                graphics.setClip(Layout.connectX + 4, Layout.connectY + 9, 16, 3);
                graphics.drawImage(this.connectWave, Layout.connectX + 4, Layout.connectY, 0);
            } else if (phase == 2) {
                graphics.setClip(Layout.connectX + 4, Layout.connectY + 5, 16, 7);
                graphics.drawImage(this.connectWave, Layout.connectX + 4, Layout.connectY, 0);
            } else if (phase == 3) {
                graphics.setClip(Layout.connectX + 4, Layout.connectY, 16, 12);
                graphics.drawImage(this.connectWave, Layout.connectX + 4, Layout.connectY, 0);
            }
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
            MahjongGame.bigFont.drawAligned(graphics, this.statusText, Layout.screenWidth >> 1, Layout.statusTextY, 17);
            MahjongGame.smallFont.drawAligned(graphics, MahjongGame.strings.getString(65), Layout.rightEdgeX, Layout.bottomEdgeY, 40);
        } catch (Exception ex) {
        }
    }

    /**
     * Leaves a waiting or error screen after cancel, timeout or failure: 50 and 51 return to
     * prevState (36 maps to the level picker), 52 to the level picker, 53 to the ranking choice,
     * and 54 to the picker after a save (prevState 22) or else ranking choice row 1.
     */
    public final void handleResult() {
        if (this.pendingAction == 50 || this.pendingAction == 51) {
            if (this.prevState == 36) {
                showMenu(22, this.selectedLevel);
            } else {
                showMenu(this.prevState, 0);
            }
        } else if (this.pendingAction == 52) {
            showMenu(22, this.selectedLevel);
        } else if (this.pendingAction == 53) {
            showMenu(4, 0);
        } else if (this.pendingAction == 54) {
            if (this.prevState == 22) {
                showMenu(22, this.selectedLevel);
            } else {
                showMenu(4, 1);
            }
        }
    }

    /**
     * Sends the first level result still unsent for the active account. onRankSaved calls this again
     * after each success, so pending results go out one by one, and the main menu appears once all
     * 16 are sent.
     */
    public final void sendNextResult() {
        this.selectedLevel = 0;
        while (this.selectedLevel < 16) {
            if (this.players[1].resultSent[this.selectedLevel]) {
                // When level 15 is already sent the main menu opens and the loop ends with
                // selectedLevel 16. Example: with levels 0-2 sent and 3 not, level 3 is sent;
                // onRankSaved then calls this again, and the scan from 0 passes level 3 and goes
                // on.
                if (this.selectedLevel == 15) {
                    showMenu(0, 0);
                }
                this.selectedLevel++;
            } else {
                showMenu(52, 0);
                this.client.saveUserRank(this.players[1].userId, this.players[1].bestResults[this.selectedLevel], this.selectedLevel);
                return;
            }
        }
    }
}
