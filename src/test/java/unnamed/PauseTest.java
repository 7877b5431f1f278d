/*
 * Checks that a game left through its pause screen comes back from the main menu as it stood. A
 * timed level-2 game is dealt and paused, and its pointer, clock and board are recorded. It is
 * then quit to the main menu, and the live board, level and mode are overwritten before resuming,
 * so the later asserts pass only if the saved game is loaded.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the pause menu saves the game, and the main menu's Continue resumes it. */
public class PauseTest {

    @Test
    public void pausedGameResumesWhereItStood() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        MahjongGame game = Phone.game;
        Phone.newGame(2, true);
        Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        Phone.toState(1);
        assertEquals(1, game.phase);
        int x = game.cornX, y = game.cornY, time = game.timeLeft;
        byte[][][] board = copy(MahjongGame.board);
        // Pausing alone already marks the player as able to continue.
        assertTrue(menu.players[0].canContinue);

        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.phase == 2, "the pause menu's continue");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(1);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(0);
        // The first main-menu item must be string 118, the entry that the SELECT below picks to
        // resume.
        assertEquals(MahjongGame.strings.getString(118), menu.items[0]);
        assertEquals(7, menu.items.length);

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                java.util.Arrays.fill(MahjongGame.board[i][j], (byte) -1);
            }
        }
        game.level = 9;
        game.mode = 0;
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.phase == 2, "the saved game");
        assertArrayEquals(board, MahjongGame.board);
        assertEquals(2, game.level);
        assertEquals(1, game.mode);
        assertEquals(x, game.cornX);
        assertEquals(y, game.cornY);
        // The clock may run down only a little while paused and reloaded: with 60000 saved, any
        // value from 57001 to 60000 passes.
        assertTrue(game.timeLeft <= time && game.timeLeft > time - 3000);
    }

    /**
     * Clones each stack, so the fill of the live board cannot reach the snapshot.
     */
    private static byte[][][] copy(byte[][][] board) {
        byte[][][] copy = new byte[8][5][];
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                copy[x][y] = board[x][y].clone();
            }
        }
        return copy;
    }
}
