/*
 * Signs in player slot 1 with an account, a best result and an unlocked level, switches the sound
 * off in the menu and leaves a timed game. It then restarts the phone and checks that every one of
 * these values comes back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the record store keeps the sound flag, the records, the players and the saved game across a restart. */
public class SavingTest {

    @Test
    public void everythingComesBackAfterARestart() throws Exception {
        Phone.start();
        Phone.toPlayers();
        Menu menu = Phone.menu;
        menu.players[1].setAccount("ann", "1", 7);
        menu.players[1].bestResults[2] = 44;
        menu.players[1].unlocked[2] = true;
        menu.playerCount = 2;
        menu.scores[5] = 77;
        menu.showMenu(3, 0);
        Phone.press(Phone.SELECT);
        Phone.toState(0);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(2);
        Phone.press(Phone.SELECT);
        assertFalse(MahjongGame.soundOn[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(0);
        Phone.newGame(1, true);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(1);
        // The board and the time left are captured before the key presses that leave the game, so
        // they are what the restart has to restore.
        byte[][][] board = menu.players[1].board;
        int time = Phone.game.timeLeft;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);

        // The flag is turned back on in memory just before the restart, so the check after the
        // restart passes only if the off setting is read back from storage.
        MahjongGame.soundOn[0] = true;
        Phone.restart();
        menu = Phone.menu;
        assertFalse(MahjongGame.soundOn[0]);
        assertEquals(77, menu.scores[5]);
        assertEquals(2, menu.playerCount);
        PlayerRecord ann = menu.players[1];
        assertEquals("ann", ann.name);
        assertEquals(7, ann.userId);
        assertEquals(44, ann.bestResults[2]);
        assertTrue(ann.unlocked[2]);
        assertFalse(ann.showTutorial);
        assertTrue(ann.canContinue);
        assertEquals(1, ann.level);
        assertEquals(1, ann.mode);
        assertEquals(time, ann.timeLeft);
        assertArrayEquals(board, ann.board);
    }
}
