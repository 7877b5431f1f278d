/*
 * Registers and signs in a user against a local ranking server, wins a timed level 0 game and
 * checks that the result is marked sent and is listed by the server. It then marks two more best
 * results as unsent and walks the menus back to state 0. Finally it checks that both of those
 * results were sent and are listed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: sending a timed win's result, and the pending results after picking the account. */
public class SendResultsTest {

    @Test
    public void sendsTheWinThenThePendingResultsOneByOne() throws Exception {
        Phone.start(Phone.startRankingServer());
        // The registration answer carries the new id after UserID= and ends the line with CR LF;
        // trim strips that line end before the id is parsed.
        String id = Phone.ask("Action=RegisterUser&Nickname=amy&Password=x").split("UserID=")[1].trim();
        Phone.signIn("amy", Integer.parseInt(id));
        Menu menu = Phone.menu;

        Phone.newGame(0, true);
        Phone.clearBoard();
        int seconds = Phone.game.timeLeft;
        Phone.press(Phone.SELECT);
        Phone.toState(26);
        Phone.press(Phone.SELECT);
        Phone.toState(37);
        Phone.press(Phone.SELECT);
        Phone.toState(34);
        assertTrue(menu.players[1].resultSent[0]);
        assertEquals("amy", menu.topNames[0]);
        assertEquals(seconds, menu.topScores[0]);
        // The ranking game id is 1050 plus the level index: level 0 is 1050 here, and levels 3 and
        // 6 are 1053 and 1056 below.
        assertEquals("STATUS=OK\r\nFirst=0\r\namy=" + seconds + "\r\n",
            Phone.ask("Action=GetRankRange&GameId=1050&RangeStart=0&Club="));

        // Giving levels 3 and 6 best results with resultSent false makes both pending, so the
        // later menu steps must send them.
        menu.players[1].bestResults[3] = 33;
        menu.players[1].resultSent[3] = false;
        menu.players[1].bestResults[6] = 66;
        menu.players[1].resultSent[6] = false;
        Phone.press(Phone.SELECT);
        Phone.toState(22);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(0);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(2);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(46);
        Phone.press(Phone.SELECT);
        Phone.toState(3);
        Phone.press(Phone.SELECT);
        Phone.toState(37);
        // The level selected after the account step is 3, the first of the two pending ones.
        assertEquals(3, menu.selectedLevel);
        Phone.press(Phone.SELECT);
        Phone.toState(0);
        assertTrue(menu.players[1].resultSent[3]);
        assertTrue(menu.players[1].resultSent[6]);
        assertEquals("STATUS=OK\r\nFirst=0\r\namy=33\r\n", Phone.ask("Action=GetRankRange&GameId=1053&RangeStart=0&Club="));
        assertEquals("STATUS=OK\r\nFirst=0\r\namy=66\r\n", Phone.ask("Action=GetRankRange&GameId=1056&RangeStart=0&Club="));
    }
}
