/*
 * Runs the account entry against a live ranking server and then without one. Logging in as a name
 * the server already holds fills the next free slot with the server's userId. A wrong code leads
 * to state 56, and a name already stored on the phone, even in other letter case, leads to state
 * 57; both return to the entry with the name kept. With the server gone, a new name ends in state
 * 55, and declining the retry adds no account.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The account entry's other outcomes: log in to a name the server has, a wrong code, a name stored here, no server. */
public class AccountErrorsTest {

    /**
     * Sets both texts directly instead of typing them, and places the cursor on field 2 before
     * SELECT.
     */
    private static void accept(String name, String code) {
        Phone.menu.nameText = name;
        Phone.menu.codeText = code;
        Phone.menu.editField = 2;
        Phone.press(Phone.SELECT);
    }

    @Test
    public void logsInRefusesAWrongCodeOrAStoredNameAndRetriesWithoutServer() throws Exception {
        Phone.start(Phone.startRankingServer());
        // The reply holds the new id after "UserID="; split and trim extract it for the later
        // comparison.
        String zed = Phone.ask("Action=RegisterUser&Nickname=zed&Password=cd").split("UserID=")[1].trim();
        Phone.ask("Action=RegisterUser&Nickname=kim&Password=ok");
        Phone.toPlayers();
        Menu menu = Phone.menu;
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.toState(19);
        accept("zed", "cd");
        Phone.toState(42);
        assertEquals("zed", menu.players[1].name);
        assertEquals(Integer.parseInt(zed), menu.players[1].userId);
        assertEquals(2, menu.playerCount);
        Phone.press(Phone.SELECT);
        Phone.toState(0);

        Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(46);
        Phone.press(Phone.SELECT, Phone.UP, Phone.UP, Phone.SELECT);
        Phone.toState(19);
        accept("kim", "bad");
        Phone.toState(56);
        Phone.press(Phone.SELECT);
        Phone.toState(19);
        assertEquals("kim", menu.nameText);
        // "ZED" differs from the stored "zed" only in letter case, yet it is refused.
        accept("ZED", "cd");
        Phone.toState(57);
        Phone.press(Phone.SELECT);
        Phone.toState(19);

        // Killing the stub server and waiting for it to exit makes the next request fail.
        Phone.stub.destroy();
        Phone.stub.waitFor();
        accept("new", "x");
        Phone.toState(55);
        Phone.press(Phone.SELECT);
        // The retry may still be running, so the wait accepts either state before requiring 55.
        Phone.waitFor(() -> menu.state == 50 || menu.state == 55, "the retry");
        Phone.toState(55);
        assertEquals(50, menu.pendingAction);
        // The slot count stays at 2, so the failed name left no account behind.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(3);
        assertEquals(2, menu.playerCount);
    }
}
