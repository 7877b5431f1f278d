/*
 * Runs a mahjong-solitaire style tile game on an 8×5 board of stacks up to four layers high,
 * driven by one thread that start() launches. run() steps through phase 0 (loading assets behind a
 * progress bar), 1 (menu, handed to Menu), 3 (dealing one pair per frame) and 2 (play), and
 * repaints through GameCanvas about every 50 ms. pressKey and releaseKey only store the key; the
 * loop acts on it at most once every four frames. The static board is copied in from menu.board
 * and saved to and restored from Menu's player records. persist() keeps scores and players in the
 * record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.MahJong;

public final class MahjongGame implements Runnable {

	public Menu menu = null;
	public static StringTable strings = new StringTable("/res/StrConst.str");
	public static BitmapFont bigFont = new BitmapFont("fontbig", 0x20, false);
	public static BitmapFont boldFont = null;
	public static BitmapFont smallFont = null;
	public Image background = null;
	public Image menuLogo = null;
	public boolean running = true;
	public boolean paused = false;
	public boolean suspended = false;
	public boolean keyPending = false;
	public boolean needRedraw = true;
	public int pendingKey;
	/**
	 * Frames left before a held key is acted on again. It is set to 4 after each handled key and
	 * lowered once per frame, so a key held down repeats every fourth frame, about 200 ms at the
	 * 50 ms frame pace.
	 */
	public int keyDelay = 0;
	public long lastTime;
	/**
	 * Loop state read by run() and paint(): 0 loading, 1 menu, 2 play, 3 dealing tiles.
	 */
	public int phase = 0;
	public int progress = 0;
	public static boolean[] soundOn = new boolean[] {
		true, true
	};
	public boolean dealing = false;

	private static Random random = new Random();
	/**
	 * Tiles still on the board; layoutTiles sets it to the slot count and each match subtracts 2.
	 */
	public int tiles;
	public int level = 0;
	/**
	 * 1 is the timed mode, where timeLeft counts down; any other value counts time up.
	 */
	public int mode = 0;
	// [x][y][0] holds the top layer of a stack, [x][y][1..4] the tile per layer
	public static final byte board[][][] = new byte[8][5][5];

	/**
	 * Column and row of the first tile picked for a pair, valid only while selectCount is 1;
	 * allocated in loadAssets.
	 */
	public int selected[];
	public int selectCount;
	/**
	 * Cursor column and row; the move methods and the select key work on the top tile of this
	 * stack.
	 */
	public int cornX = 0;
	public int cornY = 0;

	/**
	 * Stacks of the pair found by findHint. hintX1/hintY1 also mark where the next findHint search
	 * starts, so repeated hints walk on through the board.
	 */
	public int hintX1 = 0, hintY1 = 0, hintX2 = 0, hintY2 = 0;
	/**
	 * Code of the last cursor move (1 up, 2 down, 3 left, 4 right, 5 to 8 the diagonals on keys 1,
	 * 3, 7 and 9), or 0 when a move handler cleared it; the same code twice in a row toggles
	 * reverse.
	 */
	public int lastDirection = 0;
	/**
	 * Flips how the move handlers break ties between equally scored tiles, so a second press in
	 * the same direction can reach the other candidate.
	 */
	public boolean reverse = false;

	public boolean hinting = false;

	public static MahJong midlet;

	/**
	 * Board values from 0 to tileKinds-1 are tiles, -1 is an empty slot and 100 marks a layout
	 * slot still waiting for a tile.
	 */
	public int tileKinds = 42;
	public int boardWidth = 8;
	public int boardHeight = 5;

	public static Image pointImage;
	public static Image tileImage;
	public static Image[] emptyImages;
	public Image backBuffer;
	public Graphics backGraphics;
	public SoundManager sound = new SoundManager();
	/**
	 * Milliseconds: time remaining in timed mode, time elapsed otherwise.
	 */
	public int timeLeft = 10000;
	/**
	 * Full scale of the timer bar in timed mode, set to twice the starting time, so a fresh game
	 * shows a half-full bar.
	 */
	public int timeLimit = 10000;
	/**
	 * Time the current frame began; run() treats a frame that took over 3000 ms as an
	 * interruption.
	 */
	public static long frameTime = 0L;

	/**
	 * Parallel arrays with one entry per slot to deal: column, row, layer and pair number.
	 * layoutTiles fills them, placeTiles reads them, and they are dropped when the deal ends.
	 */
	public byte tilesX[] = null;
	public byte tilesY[] = null;
	public byte tilesLayer[] = null;
	public byte tilesType[] = null;
	/**
	 * Number of tile kinds used in a deal; each kind covers a group of 4 slots, or 6 when there
	 * are more than 70 slots.
	 */
	public int typeGroups = 0;
	/**
	 * typeGroups distinct kinds from 0 to tileKinds-1, drawn at random; placeTiles hands them out
	 * to successive pairs in turn.
	 */
	public byte typeOrder[] = null;
	public int typeIndex = 0;
	public int tileIndex = 0;

	public static boolean pausing = false;
	/**
	 * Set by every paint and cleared by resumeGame, so checkResume waits until the screen has
	 * really been repainted.
	 */
	public static boolean paintReady = true;
	/**
	 * True from resumeGame until checkResume runs after a repaint. While it is set, the play timer
	 * skips the elapsed gap and paint redraws everything.
	 */
	public static boolean resuming = false;
	public static boolean savedSound = false;

	public byte recordBytes[];

	public GameCanvas canvas;

	/**
	 * Only the background and menu logo load here, because their sizes set the screen geometry in
	 * Layout; everything else waits for loadAssets on the game thread. A failed load is printed
	 * and leaves the fields null.
	 */
	public MahjongGame(MahJong mahJong) {
		midlet = mahJong;
		canvas = new GameCanvas(this);
		try {
			background = Image.createImage("/res/bg.png");
			menuLogo = Image.createImage("/res/menulogo.png");
			Layout.setScreenSize(background.getWidth(),
				background.getHeight(), menuLogo.getHeight());
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Loads fonts, the menu, saved data and tile images in that order while the loading bar
	 * advances. Each showProgress returns false once running is cleared (the right soft key during
	 * loading), which stops the sequence. The menu must exist before persist(true), since reading
	 * the save fills menu.scores and menu.players.
	 */
	public void loadAssets() {
		try {
			Layout.loadConfig();

			if (Layout.useBackBuffer > 0) {
				backBuffer = Image.createImage(Layout.screenWidth,
					Layout.screenHeight);
				backGraphics = backBuffer.getGraphics();
				// On screens up to 160 px high, the buffer starts out holding the background and
				// logo, and the small-screen menu path in paint draws over them.
				if (Layout.screenHeight <= 160) {
					backGraphics.drawImage(background, 0, 0, 0);
					backGraphics.drawImage(menuLogo, 0, 0, 0);
				}
				System.out.println("Backbuffer enabled.");
			}
			else {
				System.out.println("Backbuffer disabled.");
			}
			selected = new int[2];
			smallFont = new BitmapFont("fontsmall", 0x20, false);
			boldFont = new BitmapFont("fontbig", 0x20, true);
			System.out.println("createFont...Done");
			if (!showProgress(20))
				return;
			System.out.println("Creating menu");
			System.gc();
			menu = new Menu(midlet, this);
			System.out.println("createMenu...Done");

			if (!showProgress(30))
				return;
			persist(true);
			System.out.println("saveGame...Done");
			if (!showProgress(40))
				return;
			if (!showProgress(50))
				return;
			tileImage = Image.createImage("/res/tile01.png");
			if (!showProgress(60))
				return;
			emptyImages = new Image[] {
				Image.createImage("/res/empty.png"),
				Image.createImage("/res/empty1.png")
			};
			pointImage = Image.createImage("/res/point.png");
			if (!showProgress(80))
				return;
			showProgress(99);
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sets the loading bar value and forces a synchronous repaint, so the bar moves even though
	 * loading runs on the thread that drives painting. Returns false without painting once the
	 * game is stopping.
	 */
	public boolean showProgress(int progress) {
		if (!running)
			return false;
		this.progress = progress;
		canvas.repaint();
		canvas.serviceRepaints();
		return true;
	}

	public void start() {
		running = true;
		phase = 0;
		(new Thread(this)).start();
	}

	/**
	 * One pass per frame until running is cleared; then the sound is released and the MIDlet
	 * quits.
	 */
	public void run() {
		while (running) {
			try {
				// While suspended, nothing is updated or painted; the thread only polls every 300
				// ms.
				if (suspended) {
					Thread.sleep(300L);
					continue;
				}
				// Loading runs once on this thread. lastTime is reset afterwards so the menu's
				// first elapsed time leaves out the loading time.
				if (phase == 0) {
					showProgress(0);
					loadAssets();
					if (!running)
						continue;
					lastTime = System.currentTimeMillis();
					phase = 1;
					continue;
				}
				// l holds the frame start and is turned into the frame's duration at the end of
				// the pass for pacing.
				long l = frameTime = System.currentTimeMillis();
				if (keyDelay > 0)
					keyDelay--;
				switch (phase) {
				case 1:
					// Menu keys go to Menu.handleKey; the game's own handleKey is used only in
					// phase 2.
					if (keyPending && keyDelay == 0) {
						menu.handleKey(pendingKey);
						keyDelay = 4;
					}

					// The looping track is requested on every frame in all menu states except the
					// six listed.
					if (phase == 1 &&
						menu.state != 23 && menu.state != 24
						&& menu.state != 25 && menu.state != 1
						&& menu.state != 6 && menu.state != 8)
						sound.playRepeated(7, -1);
					// In state 21 the logo stays up for 3000 ms unless skipLogo is set; then its
					// image is released and Layout.startScreen picks menu 3 or menu 0.
					if (menu.state == 21
						&& (System.currentTimeMillis() - lastTime > 3000L || menu.skipLogo)) {
						menu.logo = null;
						System.gc();
						if (Layout.startScreen > 0)
							menu.showMenu(3, 0);
						else
							menu.showMenu(0, 0);
						menu.skipLogo = false;
						break;
					}
					// State 22: both arrow offsets shrink by one per frame until they reach 0.
					if (menu.state == 22) {
						if (menu.arrowLeftOffset > 0)
							menu.arrowLeftOffset--;
						if (menu.arrowRightOffset > 0)
							menu.arrowRightOffset--;
						break;
					}
					// State 19 text entry: blinkTick counts frames. After 20 frames (about one
					// second) with a character other than 0xffff at the caret of the field being
					// edited, the caret moves on until it reaches 8, and keyCycle restarts.
					if (menu.state == 19) {
						menu.blinkTick++;
						if (menu.blinkTick >= 20 && (menu.editField == 0
							&& menu.nameChars[menu.caretPos] != 0xffff
							|| menu.editField == 1
							&& menu.codeChars[menu.caretPos] != 0xffff)
							&& menu.caretPos < 8) {
							menu.caretPos++;
							menu.keyCycle = 0;
							menu.blinkTick = 0;
						}
						break;
					}
					// Only states 6 and 8 get the time elapsed since the last update; lastTime is
					// reset after each call so the next one sees a single frame's worth.
					if (menu.state != 6 && menu.state != 8)
						break;
					menu.update(System.currentTimeMillis() - lastTime);
					lastTime = System.currentTimeMillis();
					break;

				case 2:
					// Timed mode counts timeLeft down and ends the game at 0; otherwise the clock
					// counts up. lastTime is reset in both branches even while resuming, so time
					// spent suspended is never counted.
					if (mode == 1) {
						if (!resuming)
							timeLeft -= System.currentTimeMillis() - lastTime;
						lastTime = System.currentTimeMillis();
						if (timeLeft <= 0)
							gameOver();
					}
					else {
						if (!resuming)
							timeLeft += System.currentTimeMillis()
								- lastTime;
						lastTime = System.currentTimeMillis();
					}
					if (keyPending && keyDelay == 0) {
						handleKey(pendingKey);
						keyDelay = 4;
					}
					break;

				// Dealing places one pair per frame until placeTiles switches to phase 2.
				case 3:
					sound.play(8);
					placeTiles();
					break;
				}
				// While paused is set, no repaint or pacing takes place.
				while (paused) {
					try {
						Thread.sleep(10L);
					}
					catch (Exception exception2) {
					}
				}
				canvas.repaint();
				canvas.serviceRepaints();
				Thread.yield();
				// A frame that took more than 3000 ms, or a canvas no longer shown, counts as an
				// interruption: pause then resume at once. This cycles the sound, and in play it
				// sets resuming so that checkResume saves the game and shows the menu.
				if (!suspended && !pausing
					&& (System.currentTimeMillis() - frameTime > 3000L || !canvas
						.isShown())) {
					pauseGame();
					resumeGame();
				}
				checkResume();
				// Paces frames at about 50 ms. A pass that took 12 ms sleeps 38 ms; one that took
				// over 30 ms still sleeps 20 ms so other threads can run.
				if ((l = System.currentTimeMillis() - l) > 30L)
					Thread.sleep(20L);
				else
					Thread.sleep(50L - l);
			}
			catch (Exception exception) {
				// An exception ends only the current frame; the loop carries on.
				exception.printStackTrace();
			}
		}
		sound.release();
		midlet.quit();
	}

	/**
	 * Starts a new game on the given level. It copies the layout and builds a fresh deal through
	 * loadBoard and layoutTiles, resets the cursor, selection and timers, and saves. placeTiles
	 * puts the tiles down afterwards, one pair per frame.
	 */
	public void startGame(int level) {
		this.level = level;
		paused = true;
		sound.stopCurrent();
		loadBoard(level);
		cornX = 0;
		cornY = 0;
		// Outside playMode 0, players[1] is stamped with today's date, and a still-continuable
		// timed game in that record counts as one more game played.
		if (menu.playMode != 0) {
			// MONTH starts at 0, so 1 is added.
			Calendar calendar = Calendar.getInstance();
			menu.players[1].day = calendar.get(Calendar.DAY_OF_MONTH);
			menu.players[1].month = calendar.get(Calendar.MONTH) + 1;
			menu.players[1].year = calendar.get(Calendar.YEAR);
			if (menu.players[1].canContinue && menu.players[1].mode == 1)
				menu.players[1].gamesPlayed++;
		}
		menu.players[menu.playMode].canContinue = false;
		persist(false);
		// Untimed mode counts up from 0. Timed mode gives 1000 ms per tile: 72 tiles give 72000
		// ms, with a bar scale of 144000 ms.
		if (mode == 0) {
			timeLeft = 0;
		}
		else {
			timeLeft = tiles * 1000;
			timeLimit = timeLeft << 1;
		}
		paused = false;
		hinting = false;
		selectCount = 0;
		lastTime = System.currentTimeMillis();
		needRedraw = true;
	}

	/**
	 * Restores a saved game from the current player record and goes straight to play (phase 2)
	 * with no deal, because the saved board already holds tile kinds. The bar scale is rebuilt
	 * from the level's target: a target of 60 gives (60*1000)<<1 = 120000 ms.
	 */
	public void resumeSavedGame() {
		paused = true;
		sound.stopCurrent();
		menu.players[menu.playMode].loadBoard(board);
		level = menu.players[menu.playMode].level;
		mode = menu.players[menu.playMode].mode;
		timeLeft = menu.players[menu.playMode].timeLeft;
		timeLimit = menu.levelTargets[level] * 1000 << 1;
		tiles = menu.players[menu.playMode].tilesLeft;
		cornX = menu.players[menu.playMode].cornX;
		cornY = menu.players[menu.playMode].cornY;
		if (menu.playMode != 0) {
			Calendar calendar = Calendar.getInstance();
			menu.players[1].day = calendar.get(Calendar.DAY_OF_MONTH);
			menu.players[1].month = calendar.get(Calendar.MONTH) + 1;
			menu.players[1].year = calendar.get(Calendar.YEAR);
		}
		persist(false);
		lastDirection = 0;
		hinting = false;
		selectCount = 0;
		phase = 2;
		lastTime = System.currentTimeMillis();
		paused = false;
		needRedraw = true;
	}

	/**
	 * Copies menu.board, with its slot markers and stack heights at index 0, into the shared board
	 * and then calls layoutTiles, which may call back here to start the deal over.
	 */
	public void loadBoard(int i) {
		for (int j = 0; j < 5; j++) {
			for (int k = 0; k < 5; k++)
				for (int l = 0; l < 8; l++)
					board[l][k][j] = menu.board[l][k][j];

		}

		layoutTiles();
	}

	/**
	 * Deals by playing the game backwards on the bare layout. It repeatedly takes two slots that
	 * are removable at that point, gives both the same pair number and marks them removed.
	 * placeTiles later fills slots in reverse order of removal, and both slots of a pair get the
	 * same kind. Slots are the cells holding 100 in layers 1 to 4.
	 */
	public void layoutTiles() {
		int j1 = 0;
		for (int k = 1; k < 5; k++)
			for (int i1 = 0; i1 < 5; i1++)
				for (int k1 = 0; k1 < 8; k1++)
					if (board[k1][i1][k] == 100)
						j1++;

		tiles = j1;
		tilesX = new byte[j1];
		tilesY = new byte[j1];
		tilesLayer = new byte[j1];
		tilesType = new byte[j1];
		j1 = 0;
		for (int l = 1; l < 5; l++) {
			for (int j2 = 0; j2 < 5; j2++) {
				for (int l2 = 0; l2 < 8; l2++)
					if (board[l2][j2][l] == 100) {
						tilesX[j1] = (byte) l2;
						tilesY[j1] = (byte) j2;
						tilesLayer[j1] = (byte) l;
						tilesType[j1] = -1;
						j1++;
					}

			}

		}

		// Group size per kind is 4 slots, or 6 above 70 slots, rounded up to whole groups: 72
		// slots give 12 groups and 42 slots give 11.
		int j = 4;
		if (tiles > 70)
			j = 6;
		typeGroups = tiles / j + (tiles % j != 0 ? 1 : 0);
		typeOrder = new byte[typeGroups];
		// Draws kinds by rejection until each group has a distinct one. With at most 8×5×4 = 160
		// slots there are at most 27 groups, below the 42 kinds, so an unused kind always remains.
		for (int i2 = 0; i2 < typeGroups; i2++) {
			boolean flag = false;
			while (!flag) {
				flag = true;
				int i = Math.abs(random.nextInt() % tileKinds);
				for (int i3 = 0; i3 < i2; i3++) {
					if (typeOrder[i3] == i) {
						flag = false;
						break;
					}
				}
				if (flag) {
					typeOrder[i2] = (byte) i;
					break;
				}
			}
		}
		int count = 0;
		int index = 0;
		
		// Each pass assigns one pair. The last pass gives its number to every slot still
		// unassigned, without checking whether they are free.
		int pairs = tiles >> 1;
		for (int pairIdx = 0; pairIdx < pairs; pairIdx++) {
			// Tiles left in a single stack can't come off as a pair, so the deal starts over.
			int stacks = 0;
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 5; y++)
					if (board[x][y][0] > 0)
						stacks++;
			if (stacks < 2) {
				loadBoard(level);
				return;
			}
			boolean p = false;
			while (!p) {
				if (pairIdx == pairs - 1) {
					for (int l3 = 0; l3 < tiles; l3++) {
						if (tilesType[l3] == -1)
							tilesType[l3] = (byte) pairIdx;
					}

					break;
				}
				// A pick is rejected when it is already paired, or when it shares a stack with the
				// first pick of this pair (still unmarked, so this also stops one slot being
				// picked twice). It is also rejected when the slot above it is not empty, or when
				// isFree finds no empty neighbour beside that stack's top.
				int pick = Math.abs(random.nextInt() % tiles);
				if (tilesType[pick] > -1
					|| count == 1
					&& tilesX[pick] == tilesX[index]
					&& tilesY[pick] == tilesY[index]
					|| tilesLayer[pick] < 4
					&& board[tilesX[pick]][tilesY[pick]][tilesLayer[pick] + 1] != -1
					|| !isFree(tilesX[pick], tilesY[pick]))
					continue;
				// The first pick is only remembered; the pair is committed once a valid second
				// pick turns up.
				if (count == 0) {
					count++;
					index = pick;
					p = false;
					continue;
				}
				// Committing removes both slots from the simulated board and lowers each stack's
				// height, setting it to -1 once the stack is empty, so later picks see the tiles
				// beneath as exposed.
				tilesType[index] = (byte) pairIdx;
				board[tilesX[index]][tilesY[index]][tilesLayer[index]] = -1;
				if (board[tilesX[index]][tilesY[index]][0] > 1) {
					board[tilesX[index]][tilesY[index]][0]--;
				}
				else {
					board[tilesX[index]][tilesY[index]][0] = -1;
				}
				tilesType[pick] = (byte) pairIdx;
				board[tilesX[pick]][tilesY[pick]][tilesLayer[pick]] = -1;
				if (board[tilesX[pick]][tilesY[pick]][0] > 1) {
					board[tilesX[pick]][tilesY[pick]][0]--;
				}
				else {
					board[tilesX[pick]][tilesY[pick]][0] = -1;
				}
				count = 0;
				p = true;
			}

		}

		// Sorts all four arrays together by pair number, highest first, so each pair sits at
		// adjacent indices and the last pair removed is placed first. A tile lower in a stack is
		// therefore dealt before any tile above it.
		for (int i4 = 0; i4 < tiles; i4++) {
			for (int j4 = i4; j4 < tiles; j4++)
				if (tilesType[j4] > tilesType[i4]) {
					byte byte1 = tilesType[j4];
					tilesType[j4] = tilesType[i4];
					tilesType[i4] = byte1;
					byte byte2 = tilesX[j4];
					tilesX[j4] = tilesX[i4];
					tilesX[i4] = byte2;
					byte byte3 = tilesY[j4];
					tilesY[j4] = tilesY[i4];
					tilesY[i4] = byte3;
					byte byte4 = tilesLayer[j4];
					tilesLayer[j4] = tilesLayer[i4];
					tilesLayer[i4] = byte4;
				}

		}

		tileIndex = 0;
		typeIndex = 0;
		dealing = true;
	}

	/**
	 * Whether the top tile of stack (i, j) can be taken. Columns 0 and boardWidth-1 always count
	 * as free without looking at the stack. Elsewhere the stack must be non-empty and the slot at
	 * the same layer in the left or right column must be -1: a top at layer 2 in column 3 is free
	 * if column 2 or column 4 holds -1 at layer 2.
	 */
	public boolean isFree(int i, int j) {
		if (i == 0 || i == boardWidth - 1)
			return true;
		byte byte0;
		if ((byte0 = board[i][j][0]) <= 0)
			return false;
		return board[i - 1][j][byte0] == -1 || board[i + 1][j][byte0] == -1;
	}

	/**
	 * Kind of the top tile at (i, j), or -1 off the board or for an empty stack. Non-kind values
	 * such as the 100 layout marker come back unchanged, which is why callers also test the result
	 * against tileKinds.
	 */
	public int tileAt(int i, int j) {
		if (i < 0 || i >= boardWidth || j < 0 || j >= boardHeight)
			return -1;
		byte byte0;
		if ((byte0 = board[i][j][0]) < 1)
			return -1;
		else
			return board[i][j][byte0];
	}

	/**
	 * Ends a won game. Untimed wins only show the win screen and return before the stats and save
	 * below. Timed wins turn the remaining milliseconds into a score in seconds and keep it as the
	 * level's best if it is higher. Outside playMode 0 the score is folded into players[1]'s
	 * running average: an average of 40 over 3 games plus a score of 60 gives (40*3+60)/4 = 45.
	 */
	public void gameWon() {
		menu.players[menu.playMode].canContinue = false;
		phase = 1;
		menu.selectedLevel = level;
		if (mode == 0) {
			sound.play(3);
			menu.showMenu(23, 0);
			return;
		}
		timeLeft /= 1000;
		if (timeLeft > menu.scores[level]) {
			menu.scores[level] = timeLeft;
			sound.play(4);
			menu.showMenu(24, 0);
		}
		else {
			sound.play(3);
			menu.showMenu(23, 0);
		}
		if (menu.playMode != 0) {
			if (menu.players[1].gamesPlayed > 0)
				menu.players[1].totalScore = (menu.players[1].totalScore * menu.players[1].gamesPlayed + timeLeft)
					/ (menu.players[1].gamesPlayed + 1);
			else
				menu.players[1].totalScore = timeLeft;
			if (menu.players[1].bestScore < timeLeft)
				menu.players[1].bestScore = timeLeft;
			menu.players[1].gamesPlayed++;
			menu.players[1].gamesWon++;
		}
		persist(false);
	}

	/**
	 * A loss counts as a score of 0 in the running average: 45 over 4 games becomes 45*4/5 = 36.
	 */
	public void gameOver() {
		menu.players[menu.playMode].canContinue = false;
		if (menu.playMode != 0) {
			if (menu.players[1].gamesPlayed > 0)
				menu.players[1].totalScore = menu.players[1].totalScore
					* menu.players[1].gamesPlayed
					/ (menu.players[1].gamesPlayed + 1);
			else
				menu.players[1].totalScore = 0;
			menu.players[1].gamesPlayed++;
		}
		persist(false);
		sound.play(5);
		phase = 1;
		menu.selectedLevel = level;
		lastTime = System.currentTimeMillis();
		needRedraw = true;
		menu.showMenu(25, 0);
	}

	/**
	 * Takes raw key codes and only stores the key for the game thread, except that the right soft
	 * key during loading quits at once.
	 */
	public void pressKey(int i) {
		if (phase == 0 && i == Layout.softKeyRight) {
			running = false;
			midlet.quit();
			return;
		}
		keyPending = true;
		// '*' and '#' act as the left and right soft keys.
		if (i == Layout.softKeyLeftAlt || i == Canvas.KEY_STAR)
			i = Layout.softKeyLeft;
		else if (i == Layout.softKeyRightAlt || i == Canvas.KEY_POUND)
			i = Layout.softKeyRight;
		pendingKey = i;
	}

	/**
	 * Clears the held key. handleKey also calls it after a select, hint or save so one press acts
	 * only once instead of repeating.
	 */
	public void releaseKey(int i) {
		keyPending = false;
		pendingKey = 0;
	}

	/**
	 * The digit keys drive the game: '0' asks for a hint and '5' selects. The game actions UP,
	 * LEFT, RIGHT and DOWN move like 2, 4, 6 and 8.
	 */
	public void handleKey(int i) {
		// Key 0 means no key; every key is ignored during the deal.
		if (i == 0)
			return;
		if (phase == 3)
			return;
		// Any key other than the hint key clears the hint highlight.
		if (hinting && i != Canvas.KEY_NUM0) {
			needRedraw = true;
			hinting = false;
		}
		// Right soft key: saves the whole game into the current player record, marks it
		// continuable and returns to menu state 1; resumeSavedGame reads the same fields back.
		if (i == Layout.softKeyRight) {
			menu.players[menu.playMode].saveBoard(board);
			menu.players[menu.playMode].level = level;
			menu.players[menu.playMode].mode = mode;
			menu.players[menu.playMode].timeLeft = timeLeft;
			menu.players[menu.playMode].tilesLeft = tiles;
			menu.players[menu.playMode].cornX = cornX;
			menu.players[menu.playMode].cornY = cornY;
			menu.players[menu.playMode].canContinue = true;
			persist(false);
			menu.showMenu(1, 0);
			phase = 1;
			releaseKey(0);
			return;
		}
		if (i == Layout.softKeyLeft || i == Layout.softKeyCenter || i == Canvas.KEY_NUM5) {
			int j = cornX;
			int l = cornY;
			// Only a free top tile under the cursor can be selected; otherwise the error sound
			// plays.
			if (!isFree(j, l)) {
				sound.play(2);
				return;
			}
			if (selectCount == 0) {
				selected[0] = j;
				selected[1] = l;
				selectCount = 1;
				sound.play(0);
				needRedraw = true;
			}
			else if (selectCount == 1)
				if (j == selected[0] && l == selected[1]) {
					selectCount = 0;
					needRedraw = true;
					return;
				}
				else if (tileAt(j, l) != tileAt(selected[0], selected[1])) {
					// not a pair: start a new selection on the current tile
					selectCount = 0;
					needRedraw = true;
					handleKey(Canvas.KEY_NUM5);
					return;
				}
				else {
					// Match: both top tiles are cleared and each stack's height drops by one,
					// becoming -1 when the stack empties.
					byte firstTop = board[selected[0]][selected[1]][0];
					byte secondTop = board[j][l][0];
					board[selected[0]][selected[1]][firstTop] = -1;
					board[j][l][secondTop] = -1;
					if (firstTop <= 1)
						board[selected[0]][selected[1]][0] = -1;
					else
						board[selected[0]][selected[1]][0]--;
					if (secondTop <= 1)
						board[j][l][0] = -1;
					else
						board[j][l][0]--;
					selectCount = 0;
					needRedraw = true;
					// Each match adds 4000 ms in timed mode.
					if (mode == 1)
						timeLeft += 4000;
					sound.play(1);
					tiles -= 2;
					// After the pair is gone: an empty board is a win, and a board with no free
					// matching pair is a loss, shown only after a repaint so the last removal is
					// visible. If the cursor's own stack emptied, the cursor jumps to the nearest
					// tile.
					if (tiles == 0) {
						gameWon();
					}
					else if (!findHint()) {
						canvas.repaint();
						needRedraw = true;
						canvas.serviceRepaints();
						gameOver();
					}
					else if (secondTop <= 1) {
						jumpToNearestTile();
					}
				}
			releaseKey(0);
		}
		// Hint key: in timed mode it costs 10000 ms, floored at 0, and it clears any selection;
		// when no pair is found only the sound plays.
		if (i == Canvas.KEY_NUM0) {
			sound.play(6);
			if (findHint()) {
				selectCount = 0;
				needRedraw = true;
				if (mode == 1) {
					timeLeft -= 10000;
					if (timeLeft < 0)
						timeLeft = 0;
				}
				hinting = true;
			}
			releaseKey(0);
		}
		// Without a back buffer, every handled key redraws the whole board.
		if (backBuffer == null)
			needRedraw = true;
		// For each direction key, repeating the direction of the last move toggles reverse and any
		// other direction resets it; the move handlers may clear lastDirection so the next press
		// does not toggle.
		if (i == Canvas.KEY_NUM4 || i == Canvas.LEFT) {
			if (lastDirection == 3)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 3;
			moveLeft();
			return;
		}
		if (i == Canvas.KEY_NUM6 || i == Canvas.RIGHT) {
			if (lastDirection == 4)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 4;
			moveRight();
			return;
		}
		if (i == Canvas.KEY_NUM2 || i == Canvas.UP) {
			if (lastDirection == 1)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 1;
			moveUp();
			return;
		}
		if (i == Canvas.KEY_NUM8 || i == Canvas.DOWN) {
			if (lastDirection == 2)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 2;
			moveDown();
			return;
		}
		if (i == Canvas.KEY_NUM1) {
			if (lastDirection == 5)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 5;
			moveNorthWest();
			return;
		}
		if (i == Canvas.KEY_NUM3) {
			if (lastDirection == 6)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 6;
			moveNorthEast();
			return;
		}
		if (i == Canvas.KEY_NUM7) {
			if (lastDirection == 7)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 7;
			moveSouthWest();
			return;
		}
		if (i == Canvas.KEY_NUM9) {
			if (lastDirection == 8)
				reverse = !reverse;
			else
				reverse = false;
			lastDirection = 8;
			moveSouthEast();
			return;
		}
	}

	/**
	 * Moves the cursor to a tile on the right. Columns are scanned at growing distance k, wrapping
	 * past the right edge with a penalty of 100 on the score dy²+k², and the best candidate is
	 * kept across k. It is accepted once |dy| ≤ k; until then the row range narrows to rows closer
	 * than it. From (2,2) with tiles at (3,0) and (4,2): k=1 finds (3,0) with score 5 but |dy|=2,
	 * so rows narrow to 1..3; k=2 finds (4,2) with score 4, and that one is accepted.
	 */
	public void moveRight() {
		int maxPerp = 0;
		int mtw = boardHeight - 1;
		int foundDist = -1;
		int foundCol = 0;
		int foundRow = 0;
		for (int k = 1;; k++) {
			for (int l = maxPerp; l <= mtw; l++) {
				int i1 = cornX + k;
				int j1 = l;
				int k1 = 0;
				if (i1 > boardWidth - 1)
					k1 = 100;
				i1 = wrapX(i1);
				int l1;
				if ((l1 = tileAt(i1, j1)) >= 0 && l1 < tileKinds) {
					int i2 = (j1 - cornY) * (j1 - cornY) + k * k + k1;
					// Rows are scanned top to bottom, so a tie goes to the upper row normally and
					// to the lower row when reverse is set.
					if (foundDist == -1 || (reverse ? foundDist >= i2
						: foundDist > i2)) {
						foundDist = i2;
						foundCol = i1;
						foundRow = j1;
					}
				}
			}

			if (foundDist > -1) {
				// lastDirection stays 4 only when the move went upward, so only then does a
				// repeated press flip the tie preference.
				if (Math.abs(foundRow - cornY) <= k) {
					if (foundRow < cornY)
						lastDirection = 4;
					else
						lastDirection = 0;
					cornX = foundCol;
					cornY = foundRow;
					return;
				}
				maxPerp = cornY - (Math.abs(foundRow - cornY) - 1);
				if (maxPerp < 0)
					maxPerp = 0;
				mtw = cornY + (Math.abs(foundRow - cornY) - 1);
				if (mtw >= boardHeight)
					mtw = boardHeight - 1;
			}
		}
	}

	/**
	 * Mirror of moveRight toward smaller columns. Ties go to the lower row unless reverse is set,
	 * and lastDirection stays 3 only when the move went downward.
	 */
	public void moveLeft() {
		int maxPerp = 0;
		int mtw = boardHeight - 1;
		int foundDist = -1;
		int foundCol = 0;
		int foundRow = 0;
		for (int k = 1;; k++) {
			for (int l = maxPerp; l <= mtw; l++) {
				int i1 = cornX - k;
				int j1 = l;
				int k1 = 0;
				if (i1 < 0)
					k1 = 100;
				i1 = wrapX(i1);
				int l1;
				if ((l1 = tileAt(i1, j1)) >= 0 && l1 < tileKinds) {
					int i2 = (j1 - cornY) * (j1 - cornY) + k * k + k1;
					if (foundDist == -1 || (reverse ? foundDist > i2
						: foundDist >= i2)) {
						foundDist = i2;
						foundCol = i1;
						foundRow = j1;
					}
				}
			}

			if (foundDist > -1) {
				if (Math.abs(foundRow - cornY) <= k) {
					if (foundRow > cornY)
						lastDirection = 3;
					else
						lastDirection = 0;
					cornX = foundCol;
					cornY = foundRow;
					return;
				}
				maxPerp = cornY - (Math.abs(foundRow - cornY) - 1);
				if (maxPerp < 0)
					maxPerp = 0;
				mtw = cornY + (Math.abs(foundRow - cornY) - 1);
				if (mtw >= boardHeight)
					mtw = boardHeight - 1;
			}
		}
	}

	/**
	 * moveRight's search turned toward rows above, wrapping with wrapY, with columns as the side
	 * axis. Ties go to the left column unless reverse is set, and lastDirection stays 1 only after
	 * a move to the left.
	 */
	public void moveUp() {
		int maxPerp = 0;
		int mtw = boardWidth - 1;
		int foundDist = -1;
		int foundCol = 0;
		int foundRow = 0;
		for (int k = 1;; k++) {
			for (int j1 = maxPerp; j1 <= mtw; j1++) {
				int l = j1;
				int i1 = cornY - k;
				int k1 = 0;
				if (i1 < 0)
					k1 = 100;
				i1 = wrapY(i1);
				int j2;
				if ((j2 = tileAt(l, i1)) >= 0 && j2 < tileKinds) {
					int k2 = (l - cornX) * (l - cornX) + k * k + k1;
					if (foundDist == -1 || (reverse ? foundDist >= k2
						: foundDist > k2)) {
						foundDist = k2;
						foundCol = l;
						foundRow = i1;
					}
				}
			}

			if (foundDist > -1) {
				if (Math.abs(foundCol - cornX) <= k) {
					if (foundCol < cornX)
						lastDirection = 1;
					else
						lastDirection = 0;
					cornX = foundCol;
					cornY = foundRow;
					return;
				}
				maxPerp = cornX - (Math.abs(foundCol - cornX) - 1);
				if (maxPerp < 0)
					maxPerp = 0;
				mtw = cornX + (Math.abs(foundCol - cornX) - 1);
				if (mtw >= boardWidth)
					mtw = boardWidth - 1;
			}
		}
	}

	/**
	 * Same search downward. Ties go to the right column unless reverse is set, and lastDirection
	 * stays 2 only after a move to the right.
	 */
	public void moveDown() {
		int maxPerp = 0;
		int mtw = boardWidth - 1;
		int foundDist = -1;
		int foundCol = 0;
		int foundRow = 0;
		for (int k = 1;; k++) {
			for (int j1 = maxPerp; j1 <= mtw; j1++) {
				int l = j1;
				int i1 = cornY + k;
				int k1 = 0;
				if (i1 > boardHeight - 1)
					k1 = 100;
				i1 = wrapY(i1);
				int j2;
				if ((j2 = tileAt(l, i1)) >= 0 && j2 < tileKinds) {
					int k2 = (l - cornX) * (l - cornX) + k * k + k1;
					if (foundDist == -1 || (reverse ? foundDist > k2
						: foundDist >= k2)) {
						foundDist = k2;
						foundCol = l;
						foundRow = i1;
					}
				}
			}

			if (foundDist > -1) {
				if (Math.abs(foundCol - cornX) <= k) {
					if (foundCol > cornX)
						lastDirection = 2;
					else
						lastDirection = 0;
					cornX = foundCol;
					cornY = foundRow;
					return;
				}
				maxPerp = cornX - (Math.abs(foundCol - cornX) - 1);
				if (maxPerp < 0)
					maxPerp = 0;
				mtw = cornX + (Math.abs(foundCol - cornX) - 1);
				if (mtw >= boardWidth)
					mtw = boardWidth - 1;
			}
		}
	}

	/**
	 * Steps diagonally up-left when that cell holds a tile. Otherwise it searches square rings
	 * from k = 2 to 2*boardWidth-1 around the cursor, with wrapping. It first scans one side of
	 * the ring short of both ends, scored l²+(k-l)², and a hit there sets lastDirection to 5. Then
	 * it scans the other side including the corner, and a hit there sets it to 0. reverse swaps
	 * which side goes first. With no hit at all the cursor stays where it is.
	 */
	public void moveNorthWest() {
		if (tileAt(cornX - 1, cornY - 1) >= 0
			&& tileAt(cornX - 1, cornY - 1) < tileKinds) {
			cornY--;
			cornX--;
			return;
		}
		for (int k = 2; k < boardWidth * 2; k++) {
			int mtw = -1;
			int mtc = 0;
			int foundDist2 = 0;
			for (int l = 1; l < k; l++) {
				int i1;
				int j1;
				if (reverse) {
					i1 = cornX - (k - l);
					j1 = cornY - k;
				}
				else {
					i1 = cornX - k;
					j1 = cornY - (k - l);
				}
				i1 = wrapX(i1);
				j1 = wrapY(j1);
				int k1;
				if ((k1 = tileAt(i1, j1)) >= 0 && k1 < tileKinds) {
					int i2 = l * l + (k - l) * (k - l);
					if (mtw == -1 || mtw > i2) {
						mtw = i2;
						mtc = i1;
						foundDist2 = j1;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 5;
				return;
			}
			for (int j2 = 0; j2 < k; j2++) {
				int k2;
				int l2;
				if (reverse) {
					k2 = cornX - k;
					l2 = cornY - (k - j2);
				}
				else {
					k2 = cornX - (k - j2);
					l2 = cornY - k;
				}
				k2 = wrapX(k2);
				l2 = wrapY(l2);
				int l1;
				if ((l1 = tileAt(k2, l2)) >= 0 && l1 < tileKinds) {
					int j3 = j2 * j2 + (k - j2) * (k - j2);
					if (mtw == -1 || mtw > j3) {
						mtw = j3;
						mtc = k2;
						foundDist2 = l2;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 0;
				return;
			}
		}

	}

	/**
	 * Mirror of moveNorthWest toward up-right; a hit on the first side sets lastDirection to 6.
	 */
	public void moveNorthEast() {
		if (tileAt(cornX + 1, cornY - 1) >= 0
			&& tileAt(cornX + 1, cornY - 1) < tileKinds) {
			cornY--;
			cornX++;
			return;
		}
		for (int k = 2; k < boardWidth * 2; k++) {
			int mtw = -1;
			int mtc = 0;
			int foundDist2 = 0;
			for (int l = 1; l < k; l++) {
				int i1;
				int j1;
				if (reverse) {
					i1 = cornX + k;
					j1 = cornY - (k - l);
				}
				else {
					i1 = cornX + (k - l);
					j1 = cornY - k;
				}
				i1 = wrapX(i1);
				j1 = wrapY(j1);
				int k1;
				if ((k1 = tileAt(i1, j1)) >= 0 && k1 < tileKinds) {
					int i2 = l * l + (k - l) * (k - l);
					if (mtw == -1 || mtw > i2) {
						mtw = i2;
						mtc = i1;
						foundDist2 = j1;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 6;
				return;
			}
			for (int j2 = 0; j2 < k; j2++) {
				int k2;
				int l2;
				if (reverse) {
					k2 = cornX + (k - j2);
					l2 = cornY - k;
				}
				else {
					k2 = cornX + k;
					l2 = cornY - (k - j2);
				}
				k2 = wrapX(k2);
				l2 = wrapY(l2);
				int l1;
				if ((l1 = tileAt(k2, l2)) >= 0 && l1 < tileKinds) {
					int j3 = j2 * j2 + (k - j2) * (k - j2);
					if (mtw == -1 || mtw > j3) {
						mtw = j3;
						mtc = k2;
						foundDist2 = l2;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 0;
				return;
			}
		}

	}

	/**
	 * Mirror of moveNorthWest toward down-left; a hit on the first side sets lastDirection to 7.
	 */
	public void moveSouthWest() {
		if (tileAt(cornX - 1, cornY + 1) >= 0
			&& tileAt(cornX - 1, cornY + 1) < tileKinds) {
			cornY++;
			cornX--;
			return;
		}
		for (int k = 2; k < boardWidth * 2; k++) {
			int mtw = -1;
			int mtc = 0;
			int foundDist2 = 0;
			for (int l = 1; l < k; l++) {
				int i1;
				int j1;
				if (reverse) {
					i1 = cornX - k;
					j1 = cornY + (k - l);
				}
				else {
					i1 = cornX - (k - l);
					j1 = cornY + k;
				}
				i1 = wrapX(i1);
				j1 = wrapY(j1);
				int k1;
				if ((k1 = tileAt(i1, j1)) >= 0 && k1 < tileKinds) {
					int i2 = l * l + (k - l) * (k - l);
					if (mtw == -1 || mtw > i2) {
						mtw = i2;
						mtc = i1;
						foundDist2 = j1;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 7;
				return;
			}
			for (int j2 = 0; j2 < k; j2++) {
				int k2;
				int l2;
				if (reverse) {
					k2 = cornX - (k - j2);
					l2 = cornY + k;
				}
				else {
					k2 = cornX - k;
					l2 = cornY + (k - j2);
				}
				k2 = wrapX(k2);
				l2 = wrapY(l2);
				int l1;
				if ((l1 = tileAt(k2, l2)) >= 0 && l1 < tileKinds) {
					int j3 = j2 * j2 + (k - j2) * (k - j2);
					if (mtw == -1 || mtw > j3) {
						mtw = j3;
						mtc = k2;
						foundDist2 = l2;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 0;
				return;
			}
		}

	}

	/**
	 * Mirror of moveNorthWest toward down-right; a hit on the first side sets lastDirection to 8.
	 */
	public void moveSouthEast() {
		if (tileAt(cornX + 1, cornY + 1) >= 0
			&& tileAt(cornX + 1, cornY + 1) < tileKinds) {
			cornY++;
			cornX++;
			return;
		}
		for (int k = 2; k < boardWidth * 2; k++) {
			int mtw = -1;
			int mtc = 0;
			int foundDist2 = 0;
			for (int l = 1; l < k; l++) {
				int i1;
				int j1;
				if (reverse) {
					i1 = cornX + (k - l);
					j1 = cornY + k;
				}
				else {
					i1 = cornX + k;
					j1 = cornY + (k - l);
				}
				i1 = wrapX(i1);
				j1 = wrapY(j1);
				int k1;
				if ((k1 = tileAt(i1, j1)) >= 0 && k1 < tileKinds) {
					int i2 = l * l + (k - l) * (k - l);
					if (mtw == -1 || mtw > i2) {
						mtw = i2;
						mtc = i1;
						foundDist2 = j1;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 8;
				return;
			}
			for (int j2 = 0; j2 < k; j2++) {
				int k2;
				int l2;
				if (reverse) {
					k2 = cornX + k;
					l2 = cornY + (k - j2);
				}
				else {
					k2 = cornX + (k - j2);
					l2 = cornY + k;
				}
				k2 = wrapX(k2);
				l2 = wrapY(l2);
				int l1;
				if ((l1 = tileAt(k2, l2)) >= 0 && l1 < tileKinds) {
					int j3 = j2 * j2 + (k - j2) * (k - j2);
					if (mtw == -1 || mtw > j3) {
						mtw = j3;
						mtc = k2;
						foundDist2 = l2;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist2;
				lastDirection = 0;
				return;
			}
		}

	}

	/**
	 * Wraps a column by one board width only. On the 8-wide board -1 becomes 7 and 8 becomes 0,
	 * while 17 becomes 9, which is still off the board, so tileAt rejects it.
	 */
	private int wrapX(int i) {
		if (i < 0)
			i += boardWidth;
		if (i >= boardWidth)
			i -= boardWidth;
		return i;
	}

	/**
	 * Row counterpart of wrapX, by one boardHeight.
	 */
	private int wrapY(int j) {
		if (j < 0)
			j += boardHeight;
		if (j >= boardHeight)
			j -= boardHeight;
		return j;
	}

	/**
	 * Moves the cursor to the nearest tile after its stack empties, without wrapping. For k = 1 to
	 * 2*boardWidth it checks every cell with |dx|+|dy| = k, quadrant by quadrant (up-left,
	 * down-left, up-right, down-right), scoring dx²+dy², and the first lowest score wins. At k=2 a
	 * tile at (cornX-1, cornY-1) scores 2 and beats one at (cornX, cornY-2) scoring 4. It stops at
	 * the first k with any hit.
	 */
	public void jumpToNearestTile() {
		for (int k = 1; k <= 2 * boardWidth; k++) {
			int mtw = -1;
			int mtc = 0;
			int foundDist = 0;
			for (int l = k; l >= 0; l--) {
				int i1 = cornX - (k - l);
				int j1 = cornY - l;
				int k1;
				if ((k1 = tileAt(i1, j1)) >= 0 && k1 < tileKinds) {
					int foundDist2 = l * l + (k - l) * (k - l);
					if (mtw == -1 || mtw > foundDist2) {
						mtw = foundDist2;
						mtc = i1;
						foundDist = j1;
					}
				}
			}

			for (int j2 = k; j2 >= 0; j2--) {
				int k2 = cornX - (k - j2);
				int l2 = cornY + j2;
				int l1;
				if ((l1 = tileAt(k2, l2)) >= 0 && l1 < tileKinds) {
					int foundDist2 = j2 * j2 + (k - j2) * (k - j2);
					if (mtw == -1 || mtw > foundDist2) {
						mtw = foundDist2;
						mtc = k2;
						foundDist = l2;
					}
				}
			}

			for (int k3 = k; k3 >= 0; k3--) {
				int i3 = cornX + (k - k3);
				int j3 = cornY - k3;
				int l1;
				if ((l1 = tileAt(i3, j3)) >= 0 && l1 < tileKinds) {
					int foundDist2 = k3 * k3 + (k - k3) * (k - k3);
					if (mtw == -1 || mtw > foundDist2) {
						mtw = foundDist2;
						mtc = i3;
						foundDist = j3;
					}
				}
			}

			for (int l3 = k; l3 >= 0; l3--) {
				int k4 = cornX + (k - l3);
				int l4 = cornY + l3;
				int l1;
				if ((l1 = tileAt(k4, l4)) >= 0 && l1 < tileKinds) {
					int foundDist2 = l3 * l3 + (k - l3) * (k - l3);
					if (mtw == -1 || mtw > foundDist2) {
						mtw = foundDist2;
						mtc = k4;
						foundDist = l4;
					}
				}
			}

			if (mtw > -1) {
				cornX = mtc;
				cornY = foundDist;
				return;
			}
		}

	}

	/**
	 * Deals one pair per call: the next two slots in the sorted arrays get the current kind from
	 * typeOrder and raise their stack's height to their layer. typeIndex cycles through the kinds,
	 * so with 72 slots and 12 kinds each kind goes to 3 pairs, six tiles. Once every slot is
	 * filled, the cursor moves right unless (0,0) holds a tile, the deal arrays are dropped and
	 * play begins.
	 */
	public void placeTiles() {
		board[tilesX[tileIndex]][tilesY[tileIndex]][tilesLayer[tileIndex]] = typeOrder[typeIndex];
		if (board[tilesX[tileIndex]][tilesY[tileIndex]][0] < tilesLayer[tileIndex])
			board[tilesX[tileIndex]][tilesY[tileIndex]][0] = tilesLayer[tileIndex];
		tileIndex++;
		board[tilesX[tileIndex]][tilesY[tileIndex]][tilesLayer[tileIndex]] = typeOrder[typeIndex];
		if (board[tilesX[tileIndex]][tilesY[tileIndex]][0] < tilesLayer[tileIndex])
			board[tilesX[tileIndex]][tilesY[tileIndex]][0] = tilesLayer[tileIndex];
		tileIndex++;
		typeIndex++;
		if (typeIndex >= typeGroups)
			typeIndex = 0;
		if (tileIndex >= tiles) {
			int j = tileAt(0, 0);
			if (j < 0 || j > tileKinds)
				moveRight();
			tilesX = null;
			tilesY = null;
			tilesLayer = null;
			tilesType = null;
			lastDirection = 0;
			sound.stopCurrent();
			dealing = false;
			phase = 2;
		}
	}

	/**
	 * Draws a plain tile back for every placed tile during the deal. A tile in column c at layer n
	 * sits at boardX + (tileWidth-tileStep)*c - tileStep*(n-1), so each layer up shifts tileStep
	 * up and to the left; rows follow the same rule with tileHeight. Anchor 20 is TOP|LEFT.
	 */
	private void drawTileBacks(Graphics graphics) {
		for (int j1 = 0; j1 < 5; j1++) {
			for (int l1 = 0; l1 < 8; l1++) {
				for (int l2 = 1; l2 < 5; l2++) {
					byte byte0;
					if ((byte0 = board[l1][j1][l2]) >= 0
						&& byte0 < tileKinds) {
						int j2 = (Layout.boardX + (Layout.tileWidth - Layout.tileStep)
							* l1)
							- Layout.tileStep * (l2 - 1);
						int l3 = (Layout.boardY + (Layout.tileHeight - Layout.tileStep)
							* j1)
							- Layout.tileStep * (l2 - 1);
						graphics.drawImage(emptyImages[0], j2, l3, 20);
					}
				}
			}
		}

		graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
	}

	/**
	 * Paints the current phase. Without a back buffer, backGraphics points at the screen Graphics,
	 * so everything later drawn to it goes straight to the screen.
	 */
	public void paint(Graphics graphics) {
		try {
			if (suspended)
				return;
			if (backBuffer == null)
				backGraphics = graphics;
			// Records that a paint has happened since resumeGame, which checkResume waits for.
			paintReady = true;
			// Loading screen: the bar fill is loadBarWidth*progress/100, so 120 px at 40 gives 48
			// px. Anchor 36 is BOTTOM|LEFT.
			if (phase == 0) {
				backGraphics.drawImage(background, 0, 0, 0);
				backGraphics.drawImage(menuLogo, 0, 0, 0);
				bigFont.drawAligned(backGraphics,
					strings.getString(0x5a),
					Layout.loadBarX,
					Layout.loadBarY - 2, 36);
				backGraphics.setColor(0x2f0000);
				backGraphics.fillRect(Layout.loadBarX - 2,
					Layout.loadBarY - 2,
					Layout.loadBarWidth + 4,
					Layout.loadBarHeight + 4);
				backGraphics.setColor(0xbc1f1d);
				backGraphics.drawRect(Layout.loadBarX - 1,
					Layout.loadBarY - 1,
					Layout.loadBarWidth + 1,
					Layout.loadBarHeight + 1);
				backGraphics.setColor(0xf20000);
				backGraphics.fillRect(Layout.loadBarX,
					Layout.loadBarY, (Layout.loadBarWidth
						* progress)
						/ 100,
					Layout.loadBarHeight);
				if (backBuffer != null)
					graphics.drawImage(backBuffer, 0, 0, 0);
				return;
			}
			// Menu paint, routed through the buffer on screens up to 160 px high. While resuming
			// this is skipped and the board path below runs instead.
			if (!resuming && phase == 1) {
				if (Layout.screenHeight <= 160 && backBuffer != null) {
					menu.paint(backGraphics);
					graphics.drawImage(backBuffer, 0, 0, 0);
					return;
				}
				else {
					menu.paint(graphics);
					return;
				}
			}
			// During the deal only tile backs are drawn, straight to the screen, on every frame.
			if (dealing) {
				graphics.drawImage(background, 0, 0, 0);
				drawTileBacks(graphics);
				return;
			}
			// A full redraw first puts the background back into the buffer, then the soft key
			// labels and the timed-mode labels, using anchors 36 (BOTTOM|LEFT), 40 (BOTTOM|RIGHT)
			// and 33 (BOTTOM|HCENTER).
			if (needRedraw || resuming) {
				backGraphics.setClip(0, 0, Layout.screenWidth,
					Layout.screenHeight);
				backGraphics.drawImage(background, 0, 0, 0);
				if (Layout.screenHeight > 116) {
					smallFont
						.drawAligned(graphics,
							strings
								.getString(0x39),
							10,
							Layout.bottomEdgeY, 36);
					smallFont
						.drawAligned(graphics,
							strings.getString(0x47),
							Layout.rightEdgeX,
							Layout.bottomEdgeY, 40);
				}
				if (mode == 1) {
					if (Layout.screenHeight > 128)
						smallFont.drawAligned(backGraphics,
							strings.getString(0x59),
							Layout.centerX,
							Layout.screenHeight - 16, 33);
					smallFont.drawAligned(backGraphics, strings
						.getString(0x55), 8, Layout.barY
						+ Layout.barHeight + 2, 36);
				}
			}
			drawBoard(graphics);
		}
		catch (Exception exception) {
			System.out.println((new StringBuffer("Paint "))
				.append(exception).toString());
			exception.printStackTrace();
		}
	}

	/**
	 * Looks for two free top tiles of the same kind. It starts just after the previous hint's
	 * first tile and walks row by row with wrap-around, so repeated hints cycle through the board.
	 * Each free candidate is stored in hintX1/hintY1 and a full lap from the next cell looks for a
	 * free partner, stored in hintX2/hintY2. Returns false after a lap back to the starting cell,
	 * which is only checked as a partner; that is enough, since a match is found from either end.
	 */
	public boolean findHint() {
		int i = hintX1;
		int j = hintY1;
		int l = j;
		for (int k = i + 1; l < 5;) {
			for (; k < 8;) {
				if (l == j && k == i) {
					return false;
				}
				if (!isFree(k, l)) {
					k++;
					continue;
				}
				byte byte0;
				if ((byte0 = board[k][l][0]) <= 0) {
					k++;
					continue;
				}
				if (board[k][l][byte0] > tileKinds) {
					k++;
					continue;
				}
				hintX1 = k;
				hintY1 = l;
				int i2 = l;
				int m;
				// scan the board once, wrapping around, for a free tile of the same kind
				search: for (m = k + 1; i2 < 5;) {
					for (; m < 8;) {
						if (i2 == l && m == k) {
							break search;
						}
						if (!isFree(m, i2)) {
							m++;
							continue;
						}
						byte byte2;
						if ((byte2 = board[m][i2][0]) <= 0) {
							m++;
							continue;
						}
						if (board[m][i2][byte2] == board[hintX1][hintY1][byte0]) {
							hintX2 = m;
							hintY2 = i2;
							return true;
						}
						m++;
					}

					m = 0;
					i2++;
					if (i2 >= 5)
						i2 = 0;
				}
				k++;

			}

			k = 0;
			l++;
			if (l == 5)
				l = 0;
		}

		return false;
	}

	/**
	 * Suspends the loop: saves and mutes the sound setting, drops any held key and stops playback.
	 * pausing is set meanwhile so that run()'s interruption check skips while a pause is in
	 * progress.
	 */
	public void pauseGame() {
		pausing = true;
		savedSound = soundOn[0];
		soundOn[0] = false;
		releaseKey(0);
		sound.stopCurrent();
		suspended = true;
		pausing = false;
	}

	/**
	 * Restores the sound and resets frameTime so the 3000 ms interruption check does not fire at
	 * once. In play, or in menu states 25 and 1, it sets resuming and clears paintReady so
	 * checkResume acts only after the next repaint.
	 */
	public void resumeGame() {
		soundOn[0] = savedSound;
		frameTime = System.currentTimeMillis();
		if (phase == 2 || menu.state == 25 || menu.state == 1) {
			paintReady = false;
			resuming = true;
			needRedraw = true;
		}
		suspended = false;
	}

	/**
	 * Runs once after a resume has been painted. In play it saves the game into the player record
	 * exactly as the right soft key does and shows menu state 1; elsewhere it only forces a
	 * redraw. lastTime is reset so the suspended time is not counted.
	 */
	public void checkResume() {
		if (resuming && paintReady) {
			if (phase == 2) {
				menu.players[menu.playMode].saveBoard(board);
				menu.players[menu.playMode].level = level;
				menu.players[menu.playMode].mode = mode;
				menu.players[menu.playMode].timeLeft = timeLeft;
				menu.players[menu.playMode].tilesLeft = tiles;
				menu.players[menu.playMode].cornX = cornX;
				menu.players[menu.playMode].cornY = cornY;
				menu.players[menu.playMode].canContinue = true;
				persist(false);
				phase = 1;
				menu.showMenu(1, 0);
			}
			else {
				needRedraw = true;
			}
			resuming = false;
			lastTime = System.currentTimeMillis();
		}
	}

	/**
	 * Reads (true) or writes (false) record 1 of the "mahjong" record store: a boolean sound flag,
	 * 16 int level scores, the player count, then each player's data through readFrom/writeTo.
	 * Reading needs the menu to exist; if the store does not exist yet, the read is skipped with a
	 * printed message.
	 */
	public void persist(boolean loadFlag) {
		RecordStore recordStore = null;
		if (loadFlag) {
			try {
				recordStore = RecordStore.openRecordStore("mahjong",
					false);
				recordBytes = recordStore.getRecord(1);
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					recordBytes);
				DataInputStream datainputstream = new DataInputStream(
					bytearrayinputstream);
				soundOn[0] = datainputstream.readBoolean();
				for (int j = 0; j < 16; j++)
					menu.scores[j] = datainputstream.readInt();

				menu.playerCount = datainputstream.readInt();
				for (int k = 0; k < menu.playerCount; k++)
					menu.players[k].readFrom(datainputstream);
			}
			catch (Exception exception) {
				System.out.println((new StringBuffer("Not Load "))
					.append(exception).toString());
			}
		}
		else {
			try {
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
				dataoutputstream.writeBoolean(soundOn[0]);
				for (int i = 0; i < 16; i++)
					dataoutputstream.writeInt(menu.scores[i]);

				System.out.println((new StringBuffer(
					"Save count ")).append(menu.playerCount)
					.toString());
				dataoutputstream.writeInt(menu.playerCount);
				for (int l = 0; l < menu.playerCount; l++)
					menu.players[l].writeTo(dataoutputstream);

				recordBytes = bytearrayoutputstream.toByteArray();
				recordStore = RecordStore.openRecordStore("mahjong",
					true);
				// setRecord fails while record 1 does not exist; the catch then adds the record,
				// which in a new store receives ID 1.
				recordStore.setRecord(1, recordBytes, 0,
					recordBytes.length);
			}
			catch (Exception exception1) {
				try {
					recordStore.addRecord(recordBytes, 0,
						recordBytes.length);
				}
				catch (Exception exception2) {
				}
			}
		}
		// Closing is tried in every case, and any exception from it is ignored; the buffer is then
		// released.
		try {
			recordStore.closeRecordStore();
		}
		catch (Exception exception3) {
		}
		recordBytes = null;
		System.gc();
	}

	/**
	 * Timed mode shows the seconds left as text and a bar filled barWidth*timeLeft/timeLimit, so
	 * 100 px with 36000 of 144000 ms gives 25 px. Untimed mode shows elapsed time as h:mm:ss, with
	 * the hour part only when nonzero: 3725000 ms gives "1:02:05" and 65000 ms gives "01:05".
	 * Without a back buffer, the text area is first cleared by redrawing the background clipped to
	 * it.
	 */
	public void drawTimer(Graphics g) {
		String s = "";
		if (mode == 1) {
			if (backBuffer == null) {
				g.setClip(Layout.barX + Layout.barWidth + 5, 0,
					Layout.screenWidth, Layout.barY
						+ Layout.barHeight + 2);
				g.drawImage(background, 0, 0, 0);
			}
			s = (new StringBuffer()).append(timeLeft / 1000).toString();
			smallFont.drawAligned(g, s, Layout.barX + Layout.barWidth
				+ 5, Layout.barY + Layout.barHeight + 2, 36);
			g.setColor(0x2f0000);
			g.fillRect(Layout.barX - 2, Layout.barY - 2,
				Layout.barWidth + 4, Layout.barHeight + 4);
			g.setColor(0xbc1f1d);
			g.drawRect(Layout.barX - 1, Layout.barY - 1,
				Layout.barWidth + 1, Layout.barHeight + 1);
			g.setColor(0xf20000);
			g.fillRect(Layout.barX, Layout.barY, (Layout.barWidth
				* timeLeft)
				/ timeLimit, Layout.barHeight);
		}
		else {
			int l = timeLeft / 3600000;
			if (l > 0)
				s = (new StringBuffer(
					String.valueOf(s))).append(l).append(":")
					.toString();
			l = timeLeft / 60000 % 60;
			if (l < 10)
				s = (new StringBuffer(
					String.valueOf(s))).append("0").append(l)
					.append(":").toString();
			else
				s = (new StringBuffer(
					String.valueOf(s))).append(l).append(":")
					.toString();
			l = timeLeft / 1000 % 60;
			if (l < 10)
				s = (new StringBuffer(
					String.valueOf(s))).append("0").append(l)
					.toString();
			else
				s = (new StringBuffer(
					String.valueOf(s))).append(l).toString();
			if (backBuffer == null) {
				g.setClip(8, 0, 100, Layout.barY + Layout.barHeight
					+ 2);
				g.drawImage(background, 0, 0, 0);
			}
			smallFont.drawAligned(g, (new StringBuffer(String
				.valueOf(strings.getString(0x56)))).append(s)
				.toString(), 8,
				Layout.barY + Layout.barHeight + 2, 36);
		}
	}

	/**
	 * When needRedraw or resuming is set, redraws every tile into the back buffer (or onto the
	 * screen). Then it copies the buffer to the screen, draws the timer, and finally draws the
	 * pointer on the cursor stack's top.
	 */
	private void drawBoard(Graphics graphics) {
		if (needRedraw || resuming) {
			needRedraw = false;
			backGraphics.setClip(0, 0, Layout.screenWidth,
				Layout.screenHeight);
			for (int j1 = 0; j1 < 5; j1++) {
				for (int i2 = 0; i2 < 8; i2++) {
					for (int k2 = 1; k2 < 5; k2++) {
						byte byte0 = board[i2][j1][k2];
						int j3 = 0;
						if (byte0 >= 0 && byte0 < tileKinds) {
							// Highlight image 1 marks both hinted stacks at every layer, or only
							// the top tile of the selected stack.
							if (hinting) {
								if (hintX1 == i2 && hintY1 == j1
									|| hintX2 == i2
									&& hintY2 == j1)
									j3 = 1;
							}
							else if (selectCount > 0
								&& selected[0] == i2
								&& selected[1] == j1
								&& board[i2][j1][0] == k2)
								j3 = 1;
							backGraphics
								.setClip(
									(Layout.boardX + (Layout.tileWidth - Layout.tileStep)
										* i2)
										- Layout.tileStep
										* (k2 - 1),
									(Layout.boardY + (Layout.tileHeight - Layout.tileStep)
										* j1)
										- Layout.tileStep
										* (k2 - 1),
									Layout.tileWidth,
									Layout.tileHeight);
							// A back is drawn only where part of it can show: the top of its
							// stack, the right or bottom board edge, or an empty slot at the same
							// layer to the right, below or diagonally below-right, since those
							// neighbours are drawn later and over it.
							if (k2 == board[i2][j1][0]
								|| i2 + 1 == 8
								|| j1 + 1 == 5
								|| i2 + 1 < 8
								&& j1 + 1 < 5
								&& board[i2 + 1][j1 + 1][k2] == -1
								|| i2 + 1 < 8
								&& board[i2 + 1][j1][k2] == -1
								|| j1 + 1 < 5
								&& board[i2][j1 + 1][k2] == -1)
								backGraphics
									.drawImage(
										emptyImages[j3],
										backGraphics
											.getClipX(),
										backGraphics
											.getClipY(),
										0);
							// The face comes from tileImage, a sheet 7 tiles wide. The sheet is
							// shifted so that cell (kind%7, kind/7) lands inside the clip; kind 10
							// uses column 3, row 1.
							if (k2 == board[i2][j1][0]) {
								int k3 = ((Layout.boardX + (Layout.tileWidth - Layout.tileStep)
									* i2)
									- Layout.tileStep
									* (k2 - 1))
									- Layout.tileWidth
									* (byte0 % 7);
								int k4 = ((Layout.boardY + (Layout.tileHeight - Layout.tileStep)
									* j1)
									- Layout.tileStep
									* (k2 - 1))
									- Layout.tileHeight
									* (byte0 / 7);
								backGraphics.drawImage(
									tileImage, k3, k4, 20);
							}
						}
					}

				}

			}

		}
		// How the buffer and soft key labels reach the screen depends on screen height. Above 160
		// px the labels go on top of the copied buffer; at 160 or 128 px they go into the buffer
		// before it is copied.
		if (backBuffer != null && Layout.screenHeight > 160) {
			graphics.drawImage(backBuffer, 0, 0, 0);
			smallFont
				.drawAligned(graphics,
					strings.getString(0x39), 10,
					Layout.bottomEdgeY, 36);
			smallFont.drawAligned(graphics,
				strings.getString(0x47), Layout.rightEdgeX,
				Layout.bottomEdgeY, 40);
		}
		else if (backBuffer != null
			&& (Layout.screenHeight == 160 || Layout.screenHeight == 128)) {
			smallFont.drawAligned(backGraphics,
				strings.getString(0x39), 10,
				Layout.bottomEdgeY, 36);
			smallFont.drawAligned(backGraphics,
				strings.getString(0x47), Layout.rightEdgeX,
				Layout.bottomEdgeY, 40);
			graphics.drawImage(backBuffer, 0, 0, 0);
		}
		else if (backBuffer != null) {
			graphics.drawImage(backBuffer, 0, 0, 0);
		}
		drawTimer(graphics);
		byte byte1;
		// The pointer follows the top layer of the cursor's stack, with an empty stack (-1)
		// treated as layer 0; it is drawn 9 px left of the tile, halfway down.
		if (cornX >= 0 && cornY >= 0) {
			byte1 = board[cornX][cornY][0];
		}
		else {
			byte1 = 0;
		}
		if (byte1 < 0)
			byte1 = 0;
		graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
		graphics.drawImage(
			pointImage,
			Layout.boardX
				+ cornX
				* (Layout.tileWidth - Layout.tileStep)
				- Layout.tileStep * (byte1 - 1)
				- 9,
			(Layout.boardY
				+ cornY
				* (Layout.tileHeight - Layout.tileStep) - Layout.tileStep
				* (byte1 - 1))
				+ (Layout.tileHeight >> 1), 20);
	}

}
