/*
 * Deals every one of the 16 levels 20 times and checks that the tile count matches the level's
 * target. It then replays the deal, taking pairs off in type order, and checks that each tile is
 * on top of its column and free when its pair is due, and that a pair never shares a column. A
 * last, hand-built layout checks that no pair lands in one column there either.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The deal: every level lays out its tile count, and each pair is free when its turn comes. */
public class DealTest {

    @Test(timeout = 120000)
    public void everyLevelDealsPairsThatComeOffInTurn() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        MahjongGame game = Phone.game;
        // menu.board gets its own array here; loadLevel fills it, and the last block edits it
        // directly before each deal.
        menu.board = new byte[8][5][5];
        byte[][][] board = MahjongGame.board;
        for (int level = 0; level < 16; level++) {
            menu.loadLevel(level);
            for (int deal = 0; deal < 20; deal++) {
                game.loadBoard(level);
                int tiles = game.tiles;
                assertEquals(menu.levelTargets[level], tiles);
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 5; y++) {
                        for (int z = 0; z < 5; z++) {
                            // Clears the test's copy of the board. Cell [x][y][0] then holds the
                            // highest occupied layer at x,y, or -1 when the column is empty.
                            board[x][y][z] = -1;
                        }
                    }
                }
                for (int i = 0; i < tiles; i++) {
                    // Marks layer z as occupied and raises the column height to the highest layer
                    // seen so far.
                    board[game.tilesX[i]][game.tilesY[i]][game.tilesLayer[i]] = 0;
                    board[game.tilesX[i]][game.tilesY[i]][0] =
                        (byte) Math.max(board[game.tilesX[i]][game.tilesY[i]][0], game.tilesLayer[i]);
                }
                // Pairs come off from index 0.
                for (int pair = 0; pair < tiles / 2; pair++) {
                    int first = -1;
                    for (int i = 0; i < tiles; i++) {
                        if (game.tilesType[i] != pair) {
                            continue;
                        }
                        int x = game.tilesX[i], y = game.tilesY[i];
                        String where = "level " + level + " pair " + pair + " at " + x + "," + y;
                        // The tile's layer must equal the column height, meaning nothing lies on
                        // it.
                        assertEquals(where + " on top", game.tilesLayer[i], board[x][y][0]);
                        assertTrue(where + " free", game.isFree(x, y));
                        if (first < 0) {
                            first = i;
                        } else {
                            // Two tiles of a pair in one column would have one covering the other.
                            assertTrue(where, x != game.tilesX[first] || y != game.tilesY[first]);
                        }
                    }
                    for (int i = 0; i < tiles; i++) {
                        if (game.tilesType[i] == pair) {
                            int x = game.tilesX[i], y = game.tilesY[i];
                            board[x][y][game.tilesLayer[i]] = -1;
                            // The column height drops by one; a tile on layer 3 leaves 2, and
                            // removing layer 1 leaves -1.
                            board[x][y][0] = (byte) (game.tilesLayer[i] > 1 ? game.tilesLayer[i] - 1 : -1);
                        }
                    }
                }
            }
        }
        // A tower of four and a tile in each corner: a deal that leaves the tower alone starts over.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                java.util.Arrays.fill(menu.board[x][y], (byte) -1);
            }
        }
        // Column 3,2 holds layers 1 to 4, valued 100, with height 4 in cell 0.
        java.util.Arrays.fill(menu.board[3][2], (byte) 100);
        menu.board[3][2][0] = 4;
        for (int corner = 0; corner < 4; corner++) {
            // corner % 2 * 7 gives x of 0 or 7, and corner / 2 * 4 gives y of 0 or 4: tiles at
            // (0,0), (7,0), (0,4) and (7,4), each on layer 1.
            menu.board[corner % 2 * 7][corner / 2 * 4][1] = 100;
            menu.board[corner % 2 * 7][corner / 2 * 4][0] = 1;
        }
        for (int deal = 0; deal < 30; deal++) {
            game.loadBoard(0);
            for (int i = 0; i < 8; i += 2) {
                // Eight tiles make four pairs, at entries 0-1, 2-3, 4-5 and 6-7; no pair may have
                // both tiles in one column.
                assertTrue(game.tilesX[i] != game.tilesX[i + 1] || game.tilesY[i] != game.tilesY[i + 1]);
            }
        }
    }
}
