/*
 * Holds one player slot's account, statistics and saved game, and moves that data between records,
 * tile boards and data streams. clear puts every field into a fresh state; the constructor and
 * setAccount both start from it. copyFrom copies the account and statistics itself and leaves the
 * progress and the board to copyProgressFrom, which pulls the board through the other record's
 * loadBoard. saveBoard, loadBoard and the private copyBoard copy an 8x5x5 byte board byte by byte,
 * so no two owners share the nested arrays. writeTo and readFrom handle the same fields in the
 * same fixed order, so the stream layout depends on that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One player slot: the ranking account (name, code, userId), its progress and statistics, and the
 * game left in progress. Menu keeps these records for good and fills them with copyFrom.
 */
public final class PlayerRecord {

    public String name;
    public String code;
    public int userId;

    public boolean canContinue;
    public boolean showTutorial;
    /**
     * unlocked has 8 entries while bestResults and resultSent are parallel arrays of 16, indexed
     * together in every loop here.
     */
    public boolean[] unlocked = new boolean[8];
    public int[] bestResults = new int[16];
    public boolean[] resultSent = new boolean[16];

    public int gamesPlayed;
    public int gamesWon;
    public int totalScore;
    public int bestScore;
    public int day;
    public int month;
    public int year;

    public int level;
    public int mode;
    public int timeLeft;
    public int tilesLeft;
    public int cornX;
    public int cornY;
    /**
     * Indexed [x][y][z] with x from 0 to 7 and y, z from 0 to 4. copyBoard writes into any array
     * handed to saveBoard or loadBoard, so such an array must be at least this size or an
     * ArrayIndexOutOfBoundsException follows.
     */
    public byte[][][] board = new byte[8][5][5];

    /**
     * A new record shows the tutorial and has no result waiting to be sent.
     */
    public PlayerRecord() {
        clear();
    }

    /**
     * Resets every field, including all 200 board cells to -1, so a reused record carries nothing
     * over from its previous owner.
     */
    private void clear() {
        this.name = "";
        this.code = "";
        this.userId = 0;
        this.canContinue = false;
        this.showTutorial = true;
        for (int idx = 0; idx < 16; idx++) {
            this.bestResults[idx] = 0;
            // Setting true marks that no result is waiting to be sent for this slot.
            this.resultSent[idx] = true;
        }
        for (int idx = 0; idx < 8; idx++) {
            this.unlocked[idx] = false;
        }
        this.gamesPlayed = 0;
        this.gamesWon = 0;
        this.totalScore = 0;
        this.bestScore = 0;
        this.day = 0;
        this.month = 0;
        this.year = 0;
        this.level = 0;
        this.mode = 0;
        this.timeLeft = 0;
        this.tilesLeft = 0;
        this.cornX = 0;
        this.cornY = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                for (int z = 0; z < 5; z++) {
                    this.board[x][y][z] = -1;
                }
            }
        }
    }

    /**
     * Arrays are copied element by element into this record's own arrays, so later changes to
     * other do not show here. The strings are shared, which has no effect on either record because
     * String is immutable.
     */
    public final void copyFrom(PlayerRecord other) {
        this.name = other.name;
        this.code = other.code;
        this.userId = other.userId;
        for (int idx = 0; idx < 16; idx++) {
            this.bestResults[idx] = other.bestResults[idx];
            this.resultSent[idx] = other.resultSent[idx];
        }
        this.gamesPlayed = other.gamesPlayed;
        this.gamesWon = other.gamesWon;
        this.totalScore = other.totalScore;
        this.bestScore = other.bestScore;
        this.day = other.day;
        this.month = other.month;
        this.year = other.year;
        // Everything else, including the board, is copied there, so a field added to
        // copyProgressFrom is also copied by copyFrom.
        copyProgressFrom(other);
    }

    /**
     * Copies the saved game with its continue flag, the tutorial flag and the unlocked levels.
     */
    public final void copyProgressFrom(PlayerRecord other) {
        this.canContinue = other.canContinue;
        this.showTutorial = other.showTutorial;
        for (int idx = 0; idx < 8; idx++) {
            this.unlocked[idx] = other.unlocked[idx];
        }
        this.level = other.level;
        this.mode = other.mode;
        this.timeLeft = other.timeLeft;
        this.tilesLeft = other.tilesLeft;
        this.cornX = other.cornX;
        this.cornY = other.cornY;
        // Copies other's board into this record's existing board array rather than sharing other's
        // array.
        other.loadBoard(this.board);
    }

    /**
     * Turns this record into a new account with the given values and nothing of its old contents.
     */
    public final void setAccount(String name, String code, int userId) {
        // clear must come first; called afterwards, it would overwrite the three values set below.
        clear();
        this.name = name;
        this.code = code;
        this.userId = userId;
    }

    /**
     * Names are unique ignoring case; the code has to match exactly.
     */
    public final boolean matches(String name, String code) {
        // A stored "zed" with code "cd" matches "ZED" and "cd" but not "zed" and "CD". A null name
        // argument throws, while a null code only fails to match.
        return this.name.toUpperCase().equals(name.toUpperCase()) && this.code.equals(code);
    }

    public final void saveBoard(byte[][][] source) {
        copyBoard(source, this.board);
    }

    public final void loadBoard(byte[][][] target) {
        copyBoard(this.board, target);
    }

    /**
     * Copies 40 rows of 5 bytes with System.arraycopy. target keeps its own row arrays, and both
     * arguments need at least 8x5x5 cells.
     */
    private static void copyBoard(byte[][][] source, byte[][][] target) {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                System.arraycopy(source[x][y], 0, target[x][y], 0, 5);
            }
        }
    }

    // readFrom reads the fields in the order writeTo writes them.
    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(this.name);
        out.writeUTF(this.code);
        out.writeInt(this.userId);
        out.writeBoolean(this.canContinue);
        out.writeBoolean(this.showTutorial);
        for (int idx = 0; idx < 8; idx++) {
            out.writeBoolean(this.unlocked[idx]);
        }
        for (int idx = 0; idx < 16; idx++) {
            out.writeInt(this.bestResults[idx]);
            out.writeBoolean(this.resultSent[idx]);
        }
        out.writeInt(this.gamesPlayed);
        out.writeInt(this.gamesWon);
        out.writeInt(this.totalScore);
        out.writeInt(this.bestScore);
        out.writeInt(this.day);
        out.writeInt(this.month);
        out.writeInt(this.year);
        out.writeInt(this.level);
        out.writeInt(this.mode);
        out.writeInt(this.timeLeft);
        out.writeInt(this.tilesLeft);
        out.writeInt(this.cornX);
        out.writeInt(this.cornY);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                // Each row goes out as 5 raw bytes with no length prefix, 200 bytes for the board,
                // which readFully below expects.
                out.write(this.board[x][y]);
            }
        }
    }

    /**
     * Overwrites the fields in place and reuses the existing arrays. A stream that ends early
     * throws EOFException partway, after some fields are already replaced.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.code = in.readUTF();
        this.userId = in.readInt();
        this.canContinue = in.readBoolean();
        this.showTutorial = in.readBoolean();
        for (int idx = 0; idx < 8; idx++) {
            this.unlocked[idx] = in.readBoolean();
        }
        for (int idx = 0; idx < 16; idx++) {
            this.bestResults[idx] = in.readInt();
            this.resultSent[idx] = in.readBoolean();
        }
        this.gamesPlayed = in.readInt();
        this.gamesWon = in.readInt();
        this.totalScore = in.readInt();
        this.bestScore = in.readInt();
        this.day = in.readInt();
        this.month = in.readInt();
        this.year = in.readInt();
        this.level = in.readInt();
        this.mode = in.readInt();
        this.timeLeft = in.readInt();
        this.tilesLeft = in.readInt();
        this.cornX = in.readInt();
        this.cornY = in.readInt();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                // readFully fills all 5 bytes of the row or throws, so a short read cannot leave
                // part of a row stale.
                in.readFully(this.board[x][y]);
            }
        }
    }
}
