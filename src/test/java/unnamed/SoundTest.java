/*
 * Checks that nine sounds are loaded, each active and with the priority the game's sound object
 * lists for it. It also checks that sound 7 plays on the main menu, stops when the sound is
 * switched off in the menu and returns when it is switched back on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: nine sounds with priorities; the menu music loops until the sound is switched off. */
public class SoundTest {

    @Test
    public void loadsNineSoundsAndPlaysTheMenuMusicWhileTheSoundIsOn() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertEquals(9, SoundManager.sounds.length);
        for (int i = 0; i < 9; i++) {
            assertTrue("sound " + i, SoundManager.sounds[i].active);
            assertEquals(Phone.game.sound.priorities[i], SoundManager.sounds[i].priority);
        }
        Phone.waitFor(() -> SoundManager.current == SoundManager.sounds[7], "the menu music");
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(2);
        Phone.press(Phone.SELECT);
        assertNull(SoundManager.current);
        // While the sound is off, play(0) must not make any sound current.
        Phone.game.sound.play(0);
        assertNull(SoundManager.current);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> SoundManager.current == SoundManager.sounds[7], "the menu music again");
        Phone.game.sound.play(6);
        assertSame("the music has the top priority", SoundManager.sounds[7], SoundManager.current);
    }
}
