/*
 * Opens the level picker and steps through all 16 levels. For each one it checks the selection,
 * the level name from strings 29 to 44 and the number of tiles in the preview board against
 * levelTargets. It then checks that level 15 cannot be started until players[0].unlocked[7] is
 * set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the level picker's previews, names and tile counts, and the locked levels. */
public class LevelPickerTest {

    @Test
    public void showsEveryLevelAndKeepsTheUpperEightLocked() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.toState(22);
        Menu menu = Phone.menu;
        for (int level = 0; level < 16; level++) {
            assertEquals(level, menu.selected);
            assertEquals(MahjongGame.strings.getString(29 + level), menu.items[level]);
            int tiles = 0;
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 5; y++) {
                    // Layer 0 is skipped because it holds the column height, not a tile.
                    for (int z = 1; z < 5; z++) {
                        tiles += menu.board[x][y][z] >= 0 ? 1 : 0;
                    }
                }
            }
            assertEquals("tiles of level " + level, menu.levelTargets[level], tiles);
            Phone.press(Phone.RIGHT);
        }
        // The 16th RIGHT press leaves the selection at 15, so the picker does not move past the
        // last level.
        assertEquals(15, menu.selected);
        Phone.press(Phone.SELECT);
        // SELECT on level 15 keeps state 22 while unlocked[7] is false.
        assertEquals("locked", 22, menu.state);
        menu.players[0].unlocked[7] = true;
        Phone.press(Phone.SELECT);
        Phone.toState(8);
        assertEquals(15, menu.selectedLevel);
    }
}
