/*
 * Keeps screen geometry, soft key codes and feature switches in static fields that other classes
 * read directly. The initializers describe a 176x208 screen and run in textual order, so each
 * derived field sees the values written above it. loadConfig fills in key codes and switches from
 * config.ini. setScreenSize then overwrites the geometry for the actual screen, and it needs
 * MahjongGame.bigFont loaded because it derives the overlay offsets from the font height.
 */
package unnamed;

public final class Layout
{
	/**
	 * GameCanvas.translateKey passes these key codes through unchanged; loadConfig reads them from
	 * softkey_1, softkey_11, softkey_2 and softkey_22, defaulting each to 0.
	 */
	public static int softKeyLeft;
	public static int softKeyLeftAlt;
	public static int softKeyRight;
	public static int softKeyRightAlt;
	/**
	 * loadConfig sets this to -333 when softkey_3 is absent or not an integer.
	 */
	public static int softKeyCenter;
	/**
	 * When positive, SoundPlayer.playLoop rewinds the player to media time 0 before each start.
	 */
	public static int useMediaTime;
	public static int useGamarama = 1;
	public static String gamaramaUrl;
	public static String gameId;
	/**
	 * Holds -1 until loadConfig runs, which then defaults it to 0.
	 */
	public static int useBackBuffer = -1;
	/**
	 * Passed through GameCanvas.translateKey unchanged; loadConfig defaults it to -8.
	 */
	public static int deleteKey;
	public static int startScreen;

	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Half the screen size: 88 and 104 on the initial 176x208 screen.
	 */
	public static int centerX = screenWidth >> 1;
	public static int centerY = screenHeight >> 1;

	public static int maxAccounts = 4;
	public static int levelListRows = 6;
	public static int topOffset = 69;
	/**
	 * Taken from topOffset once, giving 72 here. Changing topOffset later does not update it; only
	 * setScreenSize's height cases reassign it.
	 */
	public static int menuTop = topOffset + 3;
	public static int lineSpacing = 12;
	public static int bottomY = 90;
	public static int rowHeight = 17;
	public static int buttonsY = screenHeight - 58;
	public static int smallGap = 14;
	public static int contentY = topOffset + 21;
	public static int iconSize = 11;
	public static int infoY = topOffset + 46;
	public static int itemSpacing = 10;
	public static int rightEdgeX = screenWidth - 10;
	public static int bottomEdgeY = screenHeight - 5;
	public static int softKeyY = screenHeight - 22;
	public static int rightColumnX = screenWidth - 10;
	public static int barWidth = 70;
	public static int popupColumns = 16;
	public static int popupRows = 14;
	/**
	 * Centers popupColumns pieces of 9 px: (176 - 16 * 9) >> 1 = 16.
	 */
	public static int popupX = (screenWidth - popupColumns * 9) >> 1;
	public static int listTop = 40;
	public static int listGap = 10;
	public static int listBottom = 40;
	public static int tableX = 10;
	public static int tableY = 28;
	public static int tableWidth = 156;
	public static int tableRowHeight = 14;
	public static int separatorHeight = 15;
	public static int tutorialBarWidth = 100;
	public static int tutorialBarX = 4;
	public static int panelHeight = 41;
	public static int tutorialBarHeight = 10;
	public static int buttonWidth = 80;
	public static int buttonHeight = 80;
	public static int detailY = 160;
	public static int iconX = 46;
	public static int iconY = 55;
	public static int titleWidth = 26;
	public static int titleHeight = 28;
	public static int thumbWidth = 50;
	public static int thumbHeight = 45;
	public static int thumbOffset = 50;
	public static int thumbY = 70;
	public static int cursorWidth = 25;
	public static int cursorHeight = 23;
	public static int scrollOffset = 0;
	public static int scrollStep = 18;
	public static int scrollMax = 47;
	public static int innerWidth = 156;
	public static int depth = 3;
	public static int innerX = 10;
	public static int innerHeight = 195;
	public static int fieldWidth = 85;
	public static int fieldHeight = 18;
	/**
	 * Starts at 69 + 70 = 139; the 116, 128 and 160 height cases replace it with fixed widths.
	 */
	public static int highlightWidth = topOffset + 70;
	public static int highlightHeight = 18;
	public static int tileWidth = 23;
	public static int tileHeight = 33;
	public static int hintLines = 17;
	public static int hintLineHeight = 23;
	/**
	 * Subtraction binds tighter than the shift, so this is (176 - 14 * 8) >> 1 = 32, which centers
	 * 14 columns of 8 px.
	 */
	public static int hintX = screenWidth - (hintLines - 3) * 8 >> 1;
	public static int hintY = 55;
	/**
	 * (176 - 19 * 8) >> 1 = 12, which centers tileWidth - 4 columns of 8 px.
	 */
	public static int boardX = screenWidth - (tileWidth - 4) * 8 >> 1;
	public static int hintMargin = 25;
	public static int menuLines = 9;
	public static int menuLineHeight = 13;
	/**
	 * (176 - 7 * 8) >> 1 = 60.
	 */
	public static int menuX = screenWidth - (menuLines - 2) * 8 >> 1;
	public static int menuPanelHeight = 88;
	/**
	 * Declared after boardX, so it copies the 12 computed above.
	 */
	public static int textX = boardX;
	public static int textLines = 26 + 14;
	public static int textWidth = 140;
	public static int selectorSize = 11;
	public static int tutorialBarY = 30;
	public static int fieldX = 70;
	public static int nameFieldY = 94;
	public static int codeFieldY = 117;
	public static int selectorPad = 6;
	public static int textMargin = 20;
	public static int pointerPad = 10;
	public static int tileStep = 4;
	public static int overlayX = 0;
	public static int overlayY = 0;

	// Places on the 176x208 screen that setScreenSize leaves as they are.
	public static int boardY = 30;
	public static int barX = 40;
	public static int barY = 6;
	public static int barHeight = 8;
	public static int loadBarX = 38;
	public static int loadBarY = 150;
	public static int loadBarWidth = 100;
	public static int loadBarHeight = 6;
	public static int tutorialBoardX = 12;
	public static int tutorialBoardY = 48;
	public static int tutorialTextY = 142;
	public static int tutorialLineHeight = 11;
	public static int tutorialPopupRows = 6;
	public static int menuY = 60;
	public static int titleX = 10;
	public static int titleY = 20;
	public static int logoY = 0;
	public static int popupY = 45;
	public static int winX = 46;
	public static int winY = 70;
	public static int winUpOffsetX = 26;
	public static int winUpOffsetY = 0;
	public static int winTextOffsetY = 16;
	public static int winDownOffsetX = 25;
	public static int winDownOffsetY = 36;
	public static int connectX = 76;
	public static int connectY = 80;
	public static int statusTextY = 150;
	public static int headerRowHeight = 14;
	/**
	 * Rows of a ranking list; Menu's arrays hold 16.
	 */
	public static int topListSize = 10;
	/**
	 * Menu.typeChar types while the caret is below this. The caret stops at slot 8, where the next
	 * press types; one more key fills slot 9, the last of the ten-slot buffers.
	 */
	public static int maxNameLength = 9;

	public static final void loadConfig()
	{
		// If config.ini cannot be read, the table stays empty and every default below applies. A
		// missing string key comes back as its own text, so gamaramaUrl would become
		// "gamarama_url".
		ConfigFile config = new ConfigFile("config.ini");
		gamaramaUrl = config.getString("gamarama_url");
		gameId = config.getString("game_id");
		softKeyLeft = config.getInt("softkey_1", 0);
		softKeyLeftAlt = config.getInt("softkey_11", 0);
		softKeyRight = config.getInt("softkey_2", 0);
		softKeyRightAlt = config.getInt("softkey_22", 0);
		softKeyCenter = config.getInt("softkey_3", -333);
		useMediaTime = config.getInt("use_media_time", 0);
		useGamarama = config.getInt("use_gamarama", 1);
		useBackBuffer = config.getInt("use_backbuf", 0);
		config.getInt("width", 176);
		config.getInt("height", 208);
		deleteKey = config.getInt("delete", -8);
		startScreen = config.getInt("start_screen", 0);
	}

	/**
	 * Fields not touched by the matching branch keep whatever value they already had, so the
	 * result depends on earlier calls. MahjongGame.bigFont must already be set, because it is
	 * dereferenced below.
	 */
	public static final void setScreenSize(int w, int h, int logoHeight)
	{
		// The lines up to innerX run for every size. innerX always ends as 10, because w - (w -
		// 20) is 20 before the shift.
		screenWidth = w;
		screenHeight = h;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		// Fields first derived from topOffset, such as menuTop, contentY, infoY and
		// highlightWidth, keep their 69-based values unless a height case below reassigns them.
		topOffset = logoHeight;
		
		rightEdgeX = screenWidth - 10;
		bottomEdgeY = screenHeight - 5;
		softKeyY = screenHeight - 22;
		rightColumnX = screenWidth - 10;
		innerWidth = screenWidth - 20;
		innerHeight = screenHeight - 20;
		innerX = (screenWidth - innerWidth) >> 1;

		// Applied by width alone, independently of the height switch, so a 128x160 screen gets
		// both this block and the 160 case.
		if(w <= 128)
		{
			fieldWidth = 60;
			tableWidth = 107;
			textMargin = 8;
			buttonWidth = 55;
			lineSpacing = 12;
			fieldX = 60;
			panelHeight = 42;
			iconX = 30;
			titleWidth = 24;
			titleHeight = 26;
			thumbOffset = 34;
			pointerPad = 5;
		}
		// Only the exact heights 116, 128, 160 and 204 change anything here; other heights keep
		// the current values.
		switch(h)
		{
			default:
				break;
			case 116:
			case 128:
				if(h == 116)
				{
					rowHeight = 9;
					textWidth = 70;
					menuTop = topOffset + 2;
					levelListRows = 4;
					maxAccounts = 2;
					// These subtract from the current values, so repeated calls keep moving the
					// fields; from 94 and 117 this gives 58 and 73.
					nameFieldY -= 36;
					codeFieldY -= 44;
					hintY = 34;
					buttonsY = screenHeight - 26;
					contentY = topOffset + 4;
					thumbY = 35;
				}
				else
				{
					rowHeight = 10;
					textWidth = 69;
					menuTop = topOffset + 6;
					levelListRows = 5;
					maxAccounts = 3;
					// From 94 and 117 this gives 65 and 80.
					nameFieldY -= 29;
					codeFieldY -= 37;
					buttonsY = screenHeight - 29;
					hintY = 37;
					contentY = topOffset + 8;
					thumbY = 45;
				}

				textLines = 11;
				tileStep = 1;
				// Runs after either branch has set menuTop, so it follows that height's menu.
				bottomY = menuTop + 12;
				highlightWidth = 90;
				fieldHeight = 10;
				// Copies the contentY just assigned in the branch, so both rows coincide on these
				// short screens.
				infoY = contentY;

				highlightHeight = 10;
				tileWidth = 15;
				tileHeight = 20;
				hintLines = 9;

				hintLineHeight = 11;

				menuLines = 9;

				menuLineHeight = 12;

				tutorialBarWidth = 55 + 3;
				tutorialBarX = 3;
				tutorialBarY = 5;
				popupColumns = 12;
				thumbHeight = 24;
				iconY = 24;
				detailY = contentY;
				popupRows = 10;
				hintMargin = 15;
				menuPanelHeight = 79;
				smallGap = 9;
				selectorSize = 8;
				barWidth = 52 + 3;
				iconSize = 8;
				itemSpacing = 8;
				tableRowHeight = 12;
				separatorHeight = 13;
				tableY = 15;
				listTop = 15;
				listBottom = 15;
				buttonHeight = 60;
				depth = 2;
				tutorialBarHeight = 7;
				break;

			case 204:
				maxAccounts = 3;
				levelListRows = 5;
				break;

			case 160:
				tileStep = 2;
				selectorPad = 5;
				highlightWidth = 102;
				menuTop = topOffset + 1;
				bottomY = menuTop + 15;
				fieldHeight = 14;
				buttonsY = screenHeight - 42;
				infoY = contentY = topOffset + 10;

				// From 94 and 117 this gives 71 and 94.
				codeFieldY -= 23;
				nameFieldY -= 23;
				tutorialBarY = 6;

				maxAccounts = 3;
				levelListRows = 5;

				highlightHeight = 14;
				tileWidth = 16;
				tileHeight = 23;
				hintLines = 11;

				hintLineHeight = 14;

				menuLines = 9;

				menuLineHeight = 12;

				textWidth = 80;
				textLines = 12;
				tutorialBarWidth = 55 + 3;
				tutorialBarX = 3;
				smallGap = 12;
				popupColumns = 12;
				popupRows = 10;
				hintMargin = 24;
				thumbY = 50;
				rowHeight = 13;
				// Takes thumbHeight as it stands, which is 45 unless an earlier call changed it.
				iconY = thumbHeight;
				detailY = contentY;
				break;
		}
		// Recomputed for the new column count: a 128-wide screen with 12 columns gives (128 - 108)
		// >> 1 = 10.
		popupX = (screenWidth - popupColumns * 9) >> 1;

		// Uses 3 spare columns above 160 px and 2 otherwise; for 128x128 this is (128 - 7 * 8) >>
		// 1 = 36.
		hintX = screenWidth - (hintLines - (screenHeight > 160 ? 3 : 2)) * 8 >> 1;
		// For 128x128, tileWidth 15 and tileStep 1 give (128 - 14 * 8) >> 1 = 8.
		boardX = screenWidth - (tileWidth - tileStep) * 8 >> 1;
		menuX = screenWidth - (menuLines - 2) * 8 >> 1;
		textX = boardX;

		// fs is the gap a row leaves below one line of the big font. overlayX centers six font
		// rows and five such gaps in the height below topOffset. For example, a 10 px font with
		// rowHeight 17 on 176x208 with topOffset 69 gives fs 7, a 95 px block and 69 + 22 = 91.
		int fs = rowHeight - MahjongGame.bigFont.height;
		overlayX = topOffset + ((screenHeight - topOffset - ( 6 * MahjongGame.bigFont.height + 5 * fs)) >> 1);

		// Centers three rows and two gaps within the 9 * popupRows px of the popup, below listTop.
		overlayY = listTop + ((9 * popupRows - (3 * MahjongGame.bigFont.height + 2 * fs)) >> 1);
	}
}
