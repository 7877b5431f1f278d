/*
 * Plants two accounts and picks the second on the player-selection screen. It checks that this
 * account moves to slot 1 and is stamped with today's date, and that its unsent level-5 result of
 * 30 leads to screen 37.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** Job 2: player selection with stored accounts. */
public class PlayerSelectionTest {

    @Test
    public void pickedAccountMovesToSlotOneWithTodayAndOffersItsUnsentResult() throws Exception {
        Phone.start();
        Phone.toPlayers();
        Menu menu = Phone.menu;
        menu.players[1].setAccount("ann", "1", 7);
        menu.players[2].setAccount("bob", "2", 8);
        menu.players[2].bestResults[5] = 30;
        menu.players[2].resultSent[5] = false;
        menu.playerCount = 3;
        menu.showMenu(3, 0);
        String playAs = MahjongGame.strings.getString(70);
        assertArrayEquals(new String[] {MahjongGame.strings.getString(15), MahjongGame.strings.getString(16),
            playAs + "ann", playAs + "bob"}, menu.items);
        // The list holds two fixed entries, then one per account; the cursor starts on the first
        // account, so DOWN below picks bob.
        assertEquals(2, menu.selected);

        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(37);
        assertEquals(1, menu.playMode);
        assertEquals("bob", menu.players[1].name);
        assertEquals(8, menu.players[1].userId);
        assertEquals("ann", menu.players[2].name);
        assertEquals(5, menu.selectedLevel);
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH), menu.players[1].day);
        // Calendar.MONTH counts from 0, so the record's month is expected to count from 1.
        assertEquals(today.get(Calendar.MONTH) + 1, menu.players[1].month);
        assertEquals(today.get(Calendar.YEAR), menu.players[1].year);

        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(0);
    }
}
