/*
 * Drives RankingClient against a local HttpServer that returns a canned body and records each raw
 * query, with a mocked Menu as the listener. Requests finish on another thread, so each verify
 * waits up to five seconds for the callback. answer and query are shared statics, so every assert
 * on query reads the request just verified. Phone.start runs first, so the client works inside the
 * running emulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.sun.net.httpserver.HttpServer;

/** RankingClient's requests over the phone's HTTP, and the error code each STATUS maps to. */
public class RankingClientTest {
    /**
     * Body the next request gets; client sets it before starting the request.
     */
    static String answer;
    static String query;
    static String url;

    @BeforeClass
    public static void startPhoneAndServer() throws Exception {
        Phone.start();
        // Port 0 lets the system pick a free port, read back for url.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            // ISO-8859-1 makes each char one byte, so the char U+00FF used below goes out as the
            // single byte 0xFF.
            byte[] body = answer.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/r";
    }

    /**
     * Each call gets a fresh RankingClient and listener. The client's game ids are picked by
     * index, as the queries show: saveUserRank(9, 33, 2) sends GameId=1052, getRankRange(1) sends
     * 1051 and getRankVicinity(0, 9) sends 1050.
     */
    private static Menu client(String body, java.util.function.Consumer<RankingClient> request) {
        Menu listener = mock(Menu.class);
        answer = body;
        request.accept(new RankingClient(url, "1050,1051,1052", listener));
        return listener;
    }

    @Test
    public void registerMapsEachStatus() {
        // A nonzero first argument is an error code. NicknameAlreadyExists gives -3, UnknownGameId
        // gives -7, Busy gives -1, and an OK without a numeric UserID gives -104. The space in the
        // nickname is sent as %20.
        verify(client("STATUS=OK\r\nUserID=12\r\n", c -> c.registerUser("a b", "c")), timeout(5000)).onRegister(12, "a b", "c");
        assertEquals("Action=RegisterUser&Nickname=a%20b&Password=c", query);
        verify(client("STATUS=NicknameAlreadyExists\r\n", c -> c.registerUser("n", "c")), timeout(5000)).onRegister(-3, "n", "c");
        verify(client("STATUS=UnknownGameId\r\n", c -> c.registerUser("n", "c")), timeout(5000)).onRegister(-7, "n", "c");
        verify(client("STATUS=Busy\r\n", c -> c.registerUser("n", "c")), timeout(5000)).onRegister(-1, "n", "c");
        verify(client("STATUS=OK\r\nUserID=x\r\n", c -> c.registerUser("n", "c")), timeout(5000)).onRegister(-104, "n", "c");
    }

    @Test
    public void loginMapsEachStatus() {
        verify(client("STATUS=OK\r\nUserID=9\r\n", c -> c.loginUser("n", "c")), timeout(5000)).onLogin(9, "n", "c");
        assertEquals("Action=LoginUser&Nickname=n&Password=c", query);
        verify(client("STATUS=InvalidLogin\r\n", c -> c.loginUser("n", "c")), timeout(5000)).onLogin(-4, "n", "c");
        verify(client("STATUS=InvalidPassword\r\n", c -> c.loginUser("n", "c")), timeout(5000)).onLogin(-5, "n", "c");
    }

    @Test
    public void saveRankMapsEachStatus() {
        // A plain OK without further lines reports 0.
        verify(client("STATUS=OK\r\n", c -> c.saveUserRank(9, 33, 2)), timeout(5000)).onRankSaved(0);
        assertEquals("Action=SaveUserRank&GameId=1052&UserID=9&Rank=33&CustomData=", query);
        verify(client("STATUS=UnknownUserId\r\n", c -> c.saveUserRank(9, 33, 2)), timeout(5000)).onRankSaved(-6);
    }

    @Test
    public void rankListsComeSortedWithTheirFirstRank() {
        ArgumentCaptor<ScoreEntry[]> entries = ArgumentCaptor.forClass(ScoreEntry[].class);
        // The OK status reaches onScores as 0, and the entries come sorted by score, highest
        // first: 50, 20, 5.
        verify(client("STATUS=OK\r\nFirst=0\r\nann=5\r\nbob=50\r\ncid=20\r\n", c -> c.getRankRange(1)), timeout(5000))
            .onScores(eq(0), entries.capture());
        assertEquals("Action=GetRankRange&GameId=1051&RangeStart=0&Club=", query);
        assertEquals("bob cid ann", entries.getValue()[0].name + " " + entries.getValue()[1].name + " "
            + entries.getValue()[2].name);
        assertEquals(50, entries.getValue()[0].score);
        verify(client("STATUS=UnknownGameId\r\n", c -> c.getRankRange(1)), timeout(5000)).onScores(eq(-7), isNull());
        // A range may come without First, and a byte 0xFF ends nothing.
        verify(client("STATUS=OK\r\nann=5\r\n\u00ffbob=50\r\n", c -> c.getRankRange(1)), timeout(5000))
            .onScores(eq(0), entries.capture());
        assertEquals(2, entries.getValue().length);
        assertEquals("ann", entries.getValue()[1].name);

        // Unlike a range, a vicinity passes First on, here 4; without First it fails with -104 and
        // -1.
        verify(client("STATUS=OK\r\nFirst=4\r\namy=7\r\n", c -> c.getRankVicinity(0, 9)), timeout(5000))
            .onScoresPaged(eq(0), entries.capture(), eq(4));
        assertEquals("Action=GetRankVicinity&GameId=1050&UserID=9&Club=", query);
        assertEquals("amy", entries.getValue()[0].name);
        verify(client("STATUS=RankNotExists\r\n", c -> c.getRankVicinity(0, 9)), timeout(5000))
            .onScoresPaged(eq(-8), isNull(), eq(-1));
        verify(client("STATUS=OK\r\namy=7\r\n", c -> c.getRankVicinity(0, 9)), timeout(5000))
            .onScoresPaged(eq(-104), isNull(), eq(-1));
    }

    @Test
    public void noServerIsAConnectionError() {
        Menu listener = mock(Menu.class);
        // Nothing is expected to answer on port 1; the failed connection reports -103 and leaves
        // busy false.
        RankingClient client = new RankingClient("http://localhost:1/r", "1050", listener);
        client.registerUser("n", "c");
        verify(listener, timeout(5000)).onRegister(-103, "n", "c");
        assertTrue(!client.busy);
    }
}
