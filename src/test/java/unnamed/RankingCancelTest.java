/*
 * Points the game, through its JAD, at a socket that accepts connections and never answers,
 * keeping each one open in held. A ranking request is first cancelled with RIGHT_SOFT on waiting
 * screen 53. A second one is then left to time out by moving the client's start time back.
 */
package unnamed;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** A request that gets no answer: the right soft key cancels it, and after 3 minutes it times out. */
public class RankingCancelTest {

    @Test
    public void silentServerCanBeCancelledAndTimesOut() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        List<Socket> held = new CopyOnWriteArrayList<>();
        // The loop ends only when accept throws; daemon status lets the JVM exit with it still
        // blocked.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    held.add(silent.accept());
                }
            } catch (Exception e) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
        Phone.start("Gamarama-URL: http://localhost:" + silent.getLocalPort() + "/ranking");
        Phone.toMainMenu();
        Menu menu = Phone.menu;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(32);
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.toState(53);
        Phone.waitFor(() -> held.size() == 1, "the request");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(4);
        // Closing the held sockets ends the client's blocked read so busy can clear; each poll
        // closes them again, catching any accepted late.
        Phone.waitFor(() -> {
            for (Socket socket : held) {
                try {
                    socket.close();
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
            return !menu.client.busy;
        }, "the cancelled request to end");

        // A second request is recognised only by a newly accepted socket.
        int requests = held.size();
        Phone.press(Phone.SELECT);
        Phone.toState(53);
        Phone.waitFor(() -> held.size() > requests, "the second request");
        Field started = RankingClient.class.getDeclaredField("startTime");
        started.setAccessible(true);
        // One millisecond past three minutes ago, so the timeout fires without a real wait.
        started.setLong(menu.client, System.currentTimeMillis() - 3 * 60 * 1000 - 1);
        Phone.toState(4);
    }
}
