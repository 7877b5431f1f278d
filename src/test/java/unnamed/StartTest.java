/*
 * Checks the load progress and menu state right after start, waits for state 3, then quits with
 * the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.MahJong;

/** Job 1: loading, the start screen, the first screen and quitting. */
public class StartTest {

    @Test
    public void loadsShowsTheLogoMovesOnByItselfAndQuits() throws Exception {
        long started = System.currentTimeMillis();
        Phone.start();
        assertEquals(99, Phone.game.progress);
        assertEquals(21, Phone.menu.state);
        Phone.toState(3);
        // The clock was read before start, so this requires reaching state 3 to take at least
        // three seconds in all.
        assertTrue(System.currentTimeMillis() - started >= 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MahJong), "the game to quit");
        assertFalse(Phone.game.running);
    }
}
