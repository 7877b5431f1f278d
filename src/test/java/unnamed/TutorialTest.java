/*
 * Opens the tutorial from the main menu's fourth entry and steps through its seven stages,
 * checking the stage index and the wrapped text on each. At stage 1 it waits for the demo board to
 * change. At the end it checks the menu is back in state 0 with entry 3 selected.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the tutorial's seven stages on the demo board. */
public class TutorialTest {

    @Test
    public void stepsThroughSevenAnimatedStages() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.toState(6);
        for (int stage = 0; stage < 7; stage++) {
            assertEquals(stage, menu.stage);
            // Stage n shows string 21 + n wrapped to the screen width less 20, or less 10 on the
            // last stage; stage 4, for example, uses string 25 at width minus 20.
            assertArrayEquals(MahjongGame.strings.wrapText(21 + stage, MahjongGame.smallFont,
                Layout.screenWidth - (stage == 6 ? 10 : 20)), menu.items);
            if (stage == 1) {
                Phone.waitFor(() -> MahjongGame.board[3][1][2] == -100, "the demo pair to go");
                assertEquals(1, MahjongGame.board[3][1][0]);
            }
            Phone.press(Phone.SELECT);
        }
        Phone.toState(0);
        assertEquals(3, menu.selected);
    }
}
