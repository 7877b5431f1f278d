/*
 * Signs in, clears a timed level 0 board and checks the winning score is the time left. It then
 * checks that the first slot is unlocked and 8 is selected, and that the time became the best
 * result. Finally it opens the account statistics, which must list that time, two counts of 1 and
 * today's date.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Job 8: a first timed win unlocks level + 8, and the account's statistics show the game. */
public class UnlockTest {

    @Test
    public void timedWinUnlocksAndCountsInTheStatistics() throws Exception {
        Phone.start();
        Phone.signIn("ann", 7);
        Menu menu = Phone.menu;
        MahjongGame game = Phone.game;
        Phone.newGame(0, true);
        Phone.clearBoard();
        assertEquals(24, menu.state);
        int seconds = game.timeLeft;
        assertTrue(seconds > 0);
        // The score stored for level 0 is the time left at the moment of the win.
        assertEquals(seconds, menu.scores[0]);

        Phone.press(Phone.SELECT);
        Phone.toState(26);
        assertTrue(menu.players[1].unlocked[0]);
        assertEquals(8, menu.selected);
        Phone.press(Phone.SELECT);
        Phone.toState(37);
        assertEquals(seconds, menu.players[1].bestResults[0]);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(22);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(0);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(2);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(31);
        Calendar today = Calendar.getInstance();
        String[] expected = {
            MahjongGame.strings.getString(103) + seconds,
            MahjongGame.strings.getString(106) + 1,
            MahjongGame.strings.getString(107) + 1,
            MahjongGame.strings.getString(108) + today.get(Calendar.DAY_OF_MONTH) + "/"
                + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR)};
        org.junit.Assert.assertArrayEquals(expected, menu.items);
    }
}
