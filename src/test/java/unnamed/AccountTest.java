/*
 * Types a name and a code on the account entry screen, with letter-case changes and a deletion,
 * and accepts them. The phone then holds a second player with those values in play mode 1. A
 * direct login to the server returns the same userId.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: typing a name and a code and registering them on the ranking server. */
public class AccountTest {

    @Test
    public void newNameRegistersOnTheServer() throws Exception {
        Phone.start(Phone.startRankingServer());
        Phone.toPlayers();
        Menu menu = Phone.menu;
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.toState(19);
        Phone.press(Phone.STAR);
        Phone.type("a");
        Phone.press(Phone.STAR);
        Phone.type("myg");
        Phone.press(Phone.DELETE);
        // The presses before this assert show how the editor yields "Amy": the trailing g typed
        // with "myg" is removed by DELETE.
        assertEquals("Amy", menu.nameText);
        Phone.press(Phone.DOWN);
        Phone.type("bee");
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(41);
        assertEquals(2, menu.playerCount);
        assertEquals(1, menu.playMode);
        assertEquals("Amy", menu.players[1].name);
        assertEquals("bee", menu.players[1].code);
        // The login uses lower-case "amy" and still succeeds, so the server matches nicknames
        // regardless of letter case.
        assertEquals("STATUS=OK\r\nUserID=" + menu.players[1].userId + "\r\n",
            Phone.ask("Action=LoginUser&Nickname=amy&Password=bee"));
        Phone.press(Phone.SELECT);
        Phone.toState(0);
    }
}
