/*
 * Walks through the options screen, state 2. RIGHT and SELECT both flip the sound flag. Item 1
 * clears the scores after a confirmation. Item 3 passes through a confirmation and returns, and
 * item 4 opens the account entry. With two accounts added by hand, item 3 deletes one of them, and
 * item 2 switches player through states 46 and 3. Afterwards the label of item 4 is string 14, and
 * that item opens state 31.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the options: sound, clearing the records, changing player, deleting an account, register or statistics. */
public class OptionsTest {

    @Test
    public void everyOptionDoesItsWork() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(2);
        assertTrue(MahjongGame.soundOn[0]);
        Phone.press(Phone.RIGHT);
        // RIGHT turns the sound off and SELECT turns it back on.
        assertFalse(MahjongGame.soundOn[0]);
        Phone.press(Phone.SELECT);
        assertTrue(MahjongGame.soundOn[0]);

        // A score set here must read 0 after the clearing confirmation.
        menu.scores[4] = 50;
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(45);
        Phone.press(Phone.SELECT);
        Phone.toState(2);
        assertEquals(0, menu.scores[4]);

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(44);
        Phone.press(Phone.SELECT);
        Phone.toState(2);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(19);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(2);

        // Accounts are set up directly, so slot 2 exists for the deletion below.
        menu.players[1].setAccount("ann", "1", 7);
        menu.players[2].setAccount("bob", "2", 8);
        menu.playerCount = 3;
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.toState(18);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(35);
        Phone.press(Phone.SELECT);
        Phone.toState(2);
        // bob is deleted, and ann stays in slot 1 with the count down to 2.
        assertEquals(2, menu.playerCount);
        assertEquals("ann", menu.players[1].name);

        Phone.press(Phone.UP, Phone.SELECT);
        Phone.toState(46);
        Phone.press(Phone.SELECT);
        Phone.toState(3);
        Phone.press(Phone.SELECT);
        Phone.toState(0);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(2);
        // After the player switch, the label of item 4 becomes string 14, and selecting it opens
        // state 31.
        assertEquals(MahjongGame.strings.getString(14), menu.items[4]);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.toState(31);
    }
}
