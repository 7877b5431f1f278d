/*
 * Checks play, scoring, saving and typing rules by calling MahjongGame and Menu methods directly
 * on one game, started for the whole class and left in the main menu. Each board is built with
 * lay: board[x][y][0] holds a stack's height, layers 1 and up hold tile kinds, and -1 marks empty.
 * The tests share the game, menu and stored record, so those that move the menu, player count or
 * stored data put them back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under play, scores, saving and typing, on the running game while it idles in the main
 * menu: each test lays out the board it needs.
 */
public class RulesTest {
    static MahjongGame game;
    static Menu menu;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        game = Phone.game;
        menu = Phone.menu;
    }

    /** Empties the board, then stacks tiles: each argument is x, y and the kinds from layer 1 up. */
    private static void lay(int[]... stacks) {
        // Every stack, height included, is set to -1 first, so stacks not named keep height -1.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    MahjongGame.board[x][y][z] = -1;
                }
            }
        }
        int tiles = 0;
        for (int[] stack : stacks) {
            // For {3, 2, 8, 9} this sets layer 1 to 8 and layer 2 to 9, and the height to 2.
            for (int layer = 1; layer < stack.length - 1; layer++) {
                MahjongGame.board[stack[0]][stack[1]][layer] = (byte) stack[layer + 1];
                tiles++;
            }
            MahjongGame.board[stack[0]][stack[1]][0] = (byte) (stack.length - 2);
        }
        // Clears selection, hint, lastDirection and reverse, so an earlier test's leftovers can't
        // steer handleKey.
        game.tiles = tiles;
        game.selectCount = 0;
        game.hinting = false;
        game.lastDirection = 0;
        game.reverse = false;
    }

    private static void at(int x, int y) {
        game.cornX = x;
        game.cornY = y;
    }

    @Test
    public void aTileIsFreeAtTheEdgesOrWithOneSideOpenOnItsLayer() {
        lay(new int[] {2, 1, 5}, new int[] {3, 1, 6}, new int[] {4, 1, 7}, new int[] {3, 2, 8, 9}, new int[] {2, 2, 1},
            new int[] {4, 2, 2});
        // (3, 1) is boxed in by equal stacks on both sides, while (3, 2) rises above its height-1
        // neighbours. Columns 0 and 7 count as free even with no stack, as at (0, 3) and (7, 0),
        // but an empty stack elsewhere does not.
        assertTrue(game.isFree(2, 1));
        assertFalse(game.isFree(3, 1));
        assertTrue(game.isFree(3, 2));
        assertFalse(game.isFree(5, 3));
        assertTrue(game.isFree(0, 3));
        assertTrue(game.isFree(7, 0));
        // tileAt gives the top kind, and -1 beyond the eight columns.
        assertEquals(9, game.tileAt(3, 2));
        assertEquals(-1, game.tileAt(8, 2));
    }

    @Test
    public void pointerMovesToTheNearestTileWrapsAroundAndGoesDiagonally() {
        lay(new int[] {1, 1, 1}, new int[] {2, 3, 2}, new int[] {3, 1, 3}, new int[] {6, 2, 4}, new int[] {4, 4, 5});
        at(1, 1);
        // The expected positions show keys 49 to 57 steering like a phone keypad: 54 right, 52
        // left, 56 down, and 55, 51, 57 and 49 diagonally.
        game.handleKey(54);
        assertEquals("same row beats a nearer other row", "3,1", game.cornX + "," + game.cornY);
        at(6, 2);
        game.handleKey(54);
        assertEquals("wraps to the left edge", "1,1", game.cornX + "," + game.cornY);
        at(4, 4);
        game.handleKey(56);
        assertEquals("wraps to the top", "3,1", game.cornX + "," + game.cornY);
        at(3, 1);
        game.handleKey(52);
        assertEquals("1,1", game.cornX + "," + game.cornY);
        at(3, 1);
        game.handleKey(55);
        assertEquals("diagonal neighbour", "2,3", game.cornX + "," + game.cornY);
        at(2, 3);
        game.handleKey(51);
        assertEquals("3,1", game.cornX + "," + game.cornY);
        at(1, 1);
        game.handleKey(57);
        assertEquals("searches outwards", "2,3", game.cornX + "," + game.cornY);
        at(4, 2);
        game.handleKey(49);
        assertEquals("3,1", game.cornX + "," + game.cornY);
    }

    @Test
    public void selectingMatchesFreePairsRefusesBlockedTilesAndReselectsAWrongOne() {
        lay(new int[] {0, 0, 3}, new int[] {7, 0, 3}, new int[] {2, 2, 5}, new int[] {3, 2, 6}, new int[] {4, 2, 5},
            new int[] {6, 4, 6});
        game.mode = 1;
        game.timeLeft = 20000;
        at(3, 2);
        // Key 53 selects; (3, 2) sits between (2, 2) and (4, 2) and is refused.
        game.handleKey(53);
        assertEquals("blocked", 0, game.selectCount);
        at(0, 0);
        game.handleKey(53);
        assertEquals(1, game.selectCount);
        at(2, 2);
        game.handleKey(53);
        // Kind 5 at (2, 2) does not match kind 3 at (0, 0), so it replaces it as the selected
        // tile.
        assertEquals("a wrong second tile becomes the first", 1, game.selectCount);
        assertArrayEquals(new int[] {2, 2}, game.selected);
        at(4, 2);
        // Matching the two 5s removes both: six tiles become four, and in timed mode 20000 ms
        // grows by 4000 to 24000.
        game.handleKey(53);
        assertEquals(0, game.selectCount);
        assertEquals(-1, game.tileAt(2, 2));
        assertEquals(-1, game.tileAt(4, 2));
        assertEquals(4, game.tiles);
        assertEquals(24000, game.timeLeft);
        assertTrue("pointer back on a tile", game.tileAt(game.cornX, game.cornY) >= 0);

        // In timed mode a hint costs 10000 ms, taking 24000 to 14000. The clock stops at 0 rather
        // than going negative, as the 5000 case shows.
        game.handleKey(48);
        assertTrue(game.hinting);
        assertEquals(14000, game.timeLeft);
        game.timeLeft = 5000;
        game.handleKey(48);
        assertEquals(0, game.timeLeft);
    }

    @Test
    public void hintFindsAFreePairOfOneKindOrNone() {
        lay(new int[] {2, 2, 5}, new int[] {3, 2, 5}, new int[] {4, 2, 6}, new int[] {6, 4, 7}, new int[] {1, 0, 8});
        // The two 5s aren't a pair because (3, 2) is blocked, and the free kinds 5, 6, 7 and 8 all
        // differ.
        assertFalse(game.findHint());
        lay(new int[] {2, 2, 5}, new int[] {3, 2, 9}, new int[] {4, 2, 6}, new int[] {6, 4, 9, 7}, new int[] {1, 0, 6});
        // Here one 9 is blocked and the other covered by a 7, leaving the 6s at (4, 2) and (1, 0)
        // as the only free pair.
        assertTrue(game.findHint());
        assertEquals(6, game.tileAt(game.hintX1, game.hintY1));
        assertEquals(6, game.tileAt(game.hintX2, game.hintY2));
        assertTrue(game.hintX1 != game.hintX2 || game.hintY1 != game.hintY2);
    }

    @Test
    public void lastMatchWithNoFreePairLeftLoses() {
        lay(new int[] {0, 0, 3}, new int[] {7, 0, 3}, new int[] {2, 2, 5}, new int[] {3, 2, 5}, new int[] {4, 2, 6},
            new int[] {3, 3, 6, 7});
        menu.playMode = 0;
        game.mode = 0;
        at(0, 0);
        // Taking the 3s leaves free kinds 5, 6 and 7 and no pair, so this match itself ends the
        // game on screen 25.
        game.handleKey(53);
        at(7, 0);
        game.handleKey(53);
        assertEquals(25, menu.state);
        assertEquals(1, game.phase);
        menu.showMenu(0, 0);
    }

    @Test
    public void winsAndLossesKeepTheRecordAverageBestAndUnlock() {
        menu.playerCount = 2;
        menu.playMode = 1;
        PlayerRecord player = menu.players[1];
        player.setAccount("ann", "1", 7);
        menu.scores[3] = 0;
        game.level = 3;
        game.mode = 1;
        game.timeLeft = 30400;
        // 30400 ms left scores 30 and beats the stored 0, giving screen 24; the next win scores 20
        // and gives 23 with the best unchanged.
        game.gameWon();
        assertEquals(24, menu.state);
        assertEquals(30, menu.scores[3]);
        game.level = 3;
        game.timeLeft = 20000;
        game.gameWon();
        assertEquals(23, menu.state);
        assertEquals(30, menu.scores[3]);
        // totalScore holds the mean: (30 + 20) / 2 = 25, and after the loss adds a 0, 50 / 3
        // rounds down to 16.
        assertEquals(25, player.totalScore);
        assertEquals(30, player.bestScore);
        assertEquals(2, player.gamesPlayed);
        assertEquals(2, player.gamesWon);
        game.gameOver();
        assertEquals(25, menu.state);
        assertEquals(16, player.totalScore);
        assertEquals(3, player.gamesPlayed);
        assertEquals(2, player.gamesWon);
        game.mode = 0;
        // A relaxed-mode win leaves gamesPlayed at 3.
        game.gameWon();
        assertEquals(3, player.gamesPlayed);

        game.mode = 1;
        game.timeLeft = 20;
        menu.showMenu(24, 0);
        // From screen 24 the left soft key unlocks entry 3 and moves to screen 26 with item 11
        // selected. The next press moves on to 37, with the result recorded as not yet sent.
        menu.handleKey(Layout.softKeyLeft);
        assertTrue(player.unlocked[3]);
        assertEquals(26, menu.state);
        assertEquals(11, menu.selected);
        menu.handleKey(Layout.softKeyLeft);
        assertEquals(37, menu.state);
        assertEquals(20, player.bestResults[3]);
        assertFalse(player.resultSent[3]);
        menu.showMenu(23, 0);
        menu.handleKey(Layout.softKeyLeft);
        assertEquals("no better result", 22, menu.state);
        menu.playMode = 0;
        menu.playerCount = 1;
        menu.showMenu(0, 0);
    }

    @Test
    public void persistWritesEverythingThatALoadReadsBack() throws Exception {
        PlayerRecord saved = new PlayerRecord();
        saved.setAccount("Zoe", "c0de", 42);
        saved.canContinue = true;
        saved.showTutorial = false;
        saved.unlocked[6] = true;
        saved.bestResults[9] = 99;
        saved.resultSent[9] = false;
        saved.gamesPlayed = 5;
        saved.gamesWon = 4;
        saved.totalScore = 33;
        saved.bestScore = 60;
        saved.day = 17;
        saved.month = 12;
        saved.year = 2026;
        saved.level = 7;
        saved.mode = 1;
        saved.timeLeft = 12345;
        saved.tilesLeft = 20;
        saved.cornX = 6;
        saved.cornY = 4;
        saved.board[5][3][2] = 41;
        // Slot 1 takes a copy of a record with every field off its default. persist(false) then
        // writes it along with the player count, a score and a sound setting.
        menu.players[1].copyFrom(saved);
        menu.playerCount = 2;
        menu.scores[15] = 88;
        MahjongGame.soundOn[0] = false;
        game.persist(false);

        // Overwrites each value in memory, so only persist(true), reading the store back, can
        // restore them.
        menu.players[1].setAccount("x", "y", 1);
        menu.players[1].board[5][3][2] = 0;
        menu.playerCount = 1;
        menu.scores[15] = 0;
        MahjongGame.soundOn[0] = true;
        game.persist(true);
        PlayerRecord loaded = menu.players[1];
        assertEquals(2, menu.playerCount);
        assertEquals(88, menu.scores[15]);
        assertFalse(MahjongGame.soundOn[0]);
        assertEquals("Zoe c0de 42 true false", loaded.name + " " + loaded.code + " " + loaded.userId + " "
            + loaded.canContinue + " " + loaded.showTutorial);
        assertArrayEquals(saved.unlocked, loaded.unlocked);
        assertArrayEquals(saved.bestResults, loaded.bestResults);
        assertArrayEquals(saved.resultSent, loaded.resultSent);
        assertArrayEquals(new int[] {5, 4, 33, 60, 17, 12, 2026, 7, 1, 12345, 20, 6, 4},
            new int[] {loaded.gamesPlayed, loaded.gamesWon, loaded.totalScore, loaded.bestScore, loaded.day,
                loaded.month, loaded.year, loaded.level, loaded.mode, loaded.timeLeft, loaded.tilesLeft,
                loaded.cornX, loaded.cornY});
        assertArrayEquals(saved.board, loaded.board);
        // Writes the defaults again so the stored data doesn't carry these values into other
        // tests.
        MahjongGame.soundOn[0] = true;
        menu.playerCount = 1;
        menu.scores[15] = 0;
        game.persist(false);
    }

    @Test
    public void wrappingKeepsLinesWithinTheWidthAndBreaksAtNewlines() {
        // Trimmed lines of string 22 must fit 100 pixels, and joining them untrimmed must give the
        // text back, so wrapping drops no character.
        String[] lines = MahjongGame.strings.wrapText(22, MahjongGame.smallFont, 100);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, MahjongGame.smallFont.stringWidth(line.trim()) <= 100);
        }
        assertEquals(MahjongGame.strings.getString(22), String.join("", lines));
        // The formatted text breaks at its first newline, and the argument 9.9 is filled into the
        // second line.
        String[] about = MahjongGame.strings.wrapFormatted(28, new Object[] {"9.9"}, MahjongGame.smallFont, 156);
        String text = MahjongGame.strings.getString(28);
        assertEquals(text.substring(0, text.indexOf('\n')), about[0]);
        assertTrue(about[1].contains("9.9"));
    }

    @Test
    public void multiTapCyclesCommitsOnAnotherKeySwitchesCaseAndDeletes() {
        menu.resetInput();
        menu.caretPos = 0;
        menu.upperCase = false;
        menu.lastKey = 0;
        menu.keyCycle = 0;
        char[] chars = menu.nameChars;
        for (int i = 0; i < 5; i++) {
            // Repeated presses of one key cycle its characters in place; caretPos stays 0 until
            // another key is pressed.
            menu.typeChar(50, chars);
        }
        assertEquals("a after a, b, c, 2", 'a', chars[0]);
        menu.typeChar(51, chars);
        assertEquals(1, menu.caretPos);
        assertEquals('d', chars[1]);
        // The left soft key switches to upper case, so 52 pressed twice gives H.
        menu.typeChar(Layout.softKeyLeft, chars);
        menu.typeChar(52, chars);
        menu.typeChar(52, chars);
        assertEquals('H', chars[2]);
        // The first delete clears the character under the caret and leaves caretPos at 2. The next
        // one moves back and clears chars[1]. Cleared cells hold U+FFFF.
        menu.typeChar(Layout.deleteKey, chars);
        assertEquals(2, menu.caretPos);
        assertEquals('\uffff', chars[2]);
        menu.typeChar(Layout.deleteKey, chars);
        assertEquals(1, menu.caretPos);
        assertEquals('\uffff', chars[1]);
        assertEquals("a", new String(chars, 0, 1));
        menu.upperCase = false;
    }
}
