/*
 * Plays a relaxed level-0 game to a win with the solver in Phone, after checking pointer movement,
 * the hint key and that the relaxed clock counts up. A timed game is then forced to lose twice,
 * once retried with SELECT and once left with RIGHT_SOFT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: play to a win in relaxed mode, then to a loss in timed mode, restart and leave. */
public class PlayTest {

    @Test
    public void clearingTheBoardWinsAndRunningOutOfTimeLoses() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        MahjongGame game = Phone.game;
        Phone.newGame(0, false);
        int x = game.cornX, y = game.cornY;
        Phone.press(Phone.RIGHT);
        assertTrue(game.cornX != x || game.cornY != y);
        assertTrue(game.tileAt(game.cornX, game.cornY) >= 0);
        // Key 48 asks for a hint, which must name two tiles of one kind.
        Phone.press(48);
        assertTrue(game.hinting);
        assertEquals(game.tileAt(game.hintX1, game.hintY1), game.tileAt(game.hintX2, game.hintY2));
        int clock = game.timeLeft;
        Phone.waitFor(() -> game.timeLeft > clock, "the clock to count up");

        Phone.clearBoard();
        assertEquals(0, game.tiles);
        assertEquals(23, menu.state);
        Phone.press(Phone.SELECT);
        Phone.toState(22);

        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitFor(() -> game.phase == 2, "the deal");
        // One millisecond left runs the clock out at once, with no real wait.
        game.timeLeft = 1;
        Phone.waitFor(() -> game.phase == 1, "the time to run out");
        // Waits out the frame that ended the game, so the screen is read only after it has been
        // set.
        Phone.nextFrame();
        assertEquals(25, menu.state);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> game.phase == 2, "the deal again");
        assertEquals(0, game.level);
        // A retry redeals the same level with its full tile count.
        assertEquals(menu.levelTargets[0], game.tiles);
        game.timeLeft = 1;
        Phone.waitFor(() -> game.phase == 1, "the time to run out");
        Phone.nextFrame();
        assertEquals(25, menu.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(22);
    }
}
