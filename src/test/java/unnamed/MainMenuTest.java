/*
 * Opens each of the first five main-menu items, checks that the expected screen state appears,
 * backs out with the right soft key and checks that the cursor returns to that item. The sixth
 * item, reached by UP from the first, stops the game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 3: the main menu's items, the screens they open and the way back. */
public class MainMenuTest {

    @Test
    public void eachItemOpensItsScreenAndExitQuits() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        assertArrayEquals(MahjongGame.strings.getStrings(0, 6), menu.items);
        // Screen states for items 0 to 4, in menu order.
        int[] screens = {22, 2, 32, 6, 7};
        for (int item = 0; item < screens.length; item++) {
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.SELECT);
            Phone.toState(screens[item]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.toState(0);
            assertEquals("cursor back on item " + item, item, menu.selected);
            // Resets the cursor to item 0 so the next round's DOWN count starts from the top.
            while (menu.selected > 0) {
                Phone.press(Phone.UP);
            }
        }
        // UP from item 0 reaches the exit item; the game must stop running.
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitFor(() -> !Phone.game.running, "the game to quit");
        assertFalse(Phone.game.running);
    }
}
