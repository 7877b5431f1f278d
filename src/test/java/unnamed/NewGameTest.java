/*
 * Plays the first game as player 0. Level 1 shows the tutorial, state 8; skipping it clears
 * showTutorial and opens mode selection, state 5. Mode 1 then deals 42 tiles, starts the clock and
 * places the cursor on a tile. Leaving through the pause menu and starting again goes straight to
 * mode selection, so the tutorial appears only once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a new game: the tutorial the first time, mode selection, the deal and play. */
public class NewGameTest {

    @Test
    public void firstGameShowsTheTutorialOnceThenDealsTheLevel() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        MahjongGame game = Phone.game;
        // SELECT opens the level picker, RIGHT moves to level 1, and SELECT starts it.
        Phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        Phone.toState(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(5);
        assertFalse(menu.players[0].showTutorial);
        // DOWN moves from the first mode to mode 1.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitFor(() -> game.phase == 2, "the deal");
        assertEquals(1, game.level);
        assertEquals(1, game.mode);
        int dealt = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 1; z < 5; z++) {
                    dealt += MahjongGame.board[x][y][z] >= 0 ? 1 : 0;
                }
            }
        }
        // Counts layers 1 to 4 only, since layer 0 holds column heights.
        assertEquals(42, dealt);
        assertEquals(42, game.tiles);
        assertTrue(game.timeLeft <= 42000 && game.timeLeft > 30000);
        assertTrue(game.tileAt(game.cornX, game.cornY) >= 0);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(1);
        // In the pause menu, the third entry returns to the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(0);
        // Starting a second game goes from the level picker directly to state 5, since
        // showTutorial is now false.
        Phone.press(Phone.DOWN, Phone.SELECT, Phone.SELECT);
        Phone.toState(5);
    }
}
