package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import phone.MahJong;

/**
 * Runs phone.MahJong in MicroEmulator's headless host, as the phone would, and presses its keys.
 * Each test class runs in a JVM of its own (see pom.xml), so each starts one game.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            DELETE = -8, STAR = 42;

    static MahJong midlet;
    static MahjongGame game;
    static Menu menu;
    static Process stub;
    static String serverUrl;

    private Phone() {
    }

    /** Starts the game with the given JAD lines added, and waits for its start screen. */
    static void start(String... jadLines) throws IOException {
        File jad = File.createTempFile("mahjong", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: MahJong, , phone.MahJong\nMIDlet-Name: MahJong\nMIDlet-Vendor: test\n"
                    + "MIDlet-Version: 1.2.3\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n");
            for (String line : jadLines) {
                out.write(line + "\n");
            }
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "phone.MahJong"});
        attach();
    }

    private static void attach() {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MahJong
                && ((MahJong) MIDletBridge.getCurrentMIDlet()).game != null
                && ((MahJong) MIDletBridge.getCurrentMIDlet()).game.phase == 1, "the game to load");
        midlet = (MahJong) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
        menu = game.menu;
    }

    /** Quits through the main menu and starts the MIDlet again on the same record stores. */
    static void restart() throws Exception {
        toState(0);
        while (menu.selected != menu.items.length - 1) {
            press(UP);
        }
        press(SELECT);
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MahJong), "the game to quit");
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        ((Common) instance.invoke(null)).initMIDlet(true);
        attach();
    }

    /** From the start screen to player selection, without waiting out the logo. */
    static void toPlayers() {
        if (menu.state == 21) {
            press(SELECT);
        }
        toState(3);
    }

    /** From the start screen to the main menu with a stored account picked as the player. */
    static void signIn(String name, int userId) {
        toPlayers();
        menu.players[1].setAccount(name, "x", userId);
        menu.playerCount = 2;
        menu.showMenu(3, 0);
        press(SELECT);
        toState(0);
    }

    /** From the start screen to the main menu, without an account. */
    static void toMainMenu() {
        toPlayers();
        press(SELECT);
        toState(0);
    }

    /** From the main menu: picks a level and a mode, skips the tutorial and waits for a deal that can be cleared. */
    static void newGame(int level, boolean timed) {
        while (!menu.items[menu.selected].equals(MahjongGame.strings.getString(0))) {
            press(DOWN);
        }
        press(SELECT);
        toState(22);
        for (int i = 0; i < level; i++) {
            press(RIGHT);
        }
        press(SELECT);
        if (menu.state == 8) {
            press(RIGHT_SOFT);
        }
        toState(5);
        if (timed) {
            press(DOWN);
        }
        press(SELECT);
        waitFor(() -> game.phase == 2, "the deal");
        if (solution() == null) {
            press(RIGHT_SOFT);
            toState(1);
            press(DOWN, DOWN, SELECT);
            toState(0);
            newGame(level, timed);
        }
    }

    /** Points at a stack: where the pointer keys would take it. */
    static void pointAt(int x, int y) {
        game.cornX = x;
        game.cornY = y;
    }

    /** Takes off every pair with the select key, in an order that clears the board. */
    static void clearBoard() {
        for (int[] pair : solution()) {
            pointAt(pair[0], pair[1]);
            press(SELECT);
            pointAt(pair[2], pair[3]);
            press(SELECT);
        }
        waitFor(() -> game.phase == 1, "the game to end");
    }

    /** Pairs of stacks (x1, y1, x2, y2) whose top tiles, taken off in turn, clear the board; null if none do. */
    static java.util.List<int[]> solution() {
        int[][] height = new int[8][5];
        int tiles = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                height[x][y] = Math.max(0, MahjongGame.board[x][y][0]);
                tiles += height[x][y];
            }
        }
        java.util.LinkedList<int[]> moves = new java.util.LinkedList<>();
        return solve(height, tiles, moves, new java.util.HashSet<String>()) ? moves : null;
    }

    private static boolean solve(int[][] height, int tiles, java.util.LinkedList<int[]> moves, java.util.Set<String> dead) {
        if (tiles == 0) {
            return true;
        }
        String key = java.util.Arrays.deepToString(height);
        if (dead.contains(key)) {
            return false;
        }
        for (int a = 0; a < 40; a++) {
            for (int b = a + 1; b < 40; b++) {
                int x1 = a % 8, y1 = a / 8, x2 = b % 8, y2 = b / 8;
                if (free(height, x1, y1) && free(height, x2, y2)
                        && MahjongGame.board[x1][y1][height[x1][y1]] == MahjongGame.board[x2][y2][height[x2][y2]]) {
                    height[x1][y1]--;
                    height[x2][y2]--;
                    moves.add(new int[] {x1, y1, x2, y2});
                    if (solve(height, tiles - 2, moves, dead)) {
                        return true;
                    }
                    moves.removeLast();
                    height[x1][y1]++;
                    height[x2][y2]++;
                }
            }
        }
        dead.add(key);
        return false;
    }

    private static boolean free(int[][] height, int x, int y) {
        int h = height[x][y];
        return h > 0 && (x == 0 || x == 7 || height[x - 1][y] < h || height[x + 1][y] < h);
    }

    /** Types lower-case letters with the multi-tap keys, waiting for the caret to move on where one key types twice. */
    static void type(String text) {
        int lastDigit = -1;
        for (char c : text.toCharArray()) {
            int offset = 0, digit = 0;
            while (new String(menu.keyCharTable, offset, menu.keyCharCounts[digit]).indexOf(c) < 0) {
                offset += menu.keyCharCounts[digit++];
            }
            if (digit == lastDigit) {
                int next = menu.caretPos + 1;
                waitFor(() -> menu.caretPos == next, "the caret to move on");
            }
            for (int i = new String(menu.keyCharTable, offset, menu.keyCharCounts[digit]).indexOf(c); i >= 0; i--) {
                press(48 + digit);
            }
            lastDigit = digit;
        }
    }

    /** Presses and releases each key once, each after the game has taken the one before. */
    static void press(int... keys) {
        for (int key : keys) {
            waitFor(() -> game.keyDelay == 0, "the game to take keys");
            game.canvas.keyPressed(key);
            waitFor(() -> game.keyDelay > 0, "the game to take key " + key);
            game.canvas.keyReleased(key);
        }
    }

    /** Waits for the game loop to start another frame, so the one that changed the screen is over. */
    static void nextFrame() {
        long frame = MahjongGame.frameTime;
        waitFor(() -> MahjongGame.frameTime != frame, "the next frame");
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void toState(int state) {
        waitFor(() -> menu.state == state, "screen " + state);
    }

    /** Starts the ranking stand-in on a free port of this machine; returns the JAD line that points the game at it. */
    static String startRankingServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/RankingServer.java", String.valueOf(port)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        final int p = port;
        waitFor(() -> {
            try (Socket s = new Socket("localhost", p)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "the ranking stand-in");
        serverUrl = "http://localhost:" + port + "/ranking";
        return "Gamarama-URL: " + serverUrl;
    }

    /** Sends a request to the ranking stand-in as another phone would, and returns its answer. */
    static String ask(String query) throws IOException {
        try (java.io.InputStream in = new java.net.URL(serverUrl + "?" + query).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
