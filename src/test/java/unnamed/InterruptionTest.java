/*
 * Starts a game, pauses the MIDlet through the emulator bridge and checks that the game is
 * suspended, the sound is off and the clock is frozen. After a restart it checks for pause menu
 * state 1, restored sound, phase 1 and a save that can be continued, holding the time left at the
 * pause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 16: a call pauses the MIDlet mid-game; on return the game is saved and the pause menu shows. */
public class InterruptionTest {

    @Test
    public void pausedMidletStopsPlayAndReturnsToThePauseMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        MahjongGame game = Phone.game;
        Phone.newGame(0, true);
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        access.pauseApp();
        assertTrue(game.suspended);
        assertFalse(MahjongGame.soundOn[0]);
        int time = game.timeLeft;
        Thread.sleep(1000);
        // An unchanged timeLeft after a one-second sleep shows that the clock does not advance
        // while the game is suspended.
        assertEquals(time, game.timeLeft);

        access.startApp();
        Phone.toState(1);
        assertFalse(game.suspended);
        assertTrue(MahjongGame.soundOn[0]);
        assertEquals(1, game.phase);
        assertTrue(Phone.menu.players[0].canContinue);
        // The saved time equals the time read at the pause, so the save was made without letting
        // the clock run.
        assertEquals(time, Phone.menu.players[0].timeLeft);
    }
}
