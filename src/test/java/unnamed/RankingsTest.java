/*
 * Registers twelve accounts on the ranking server over plain HTTP and saves scores from 100 down
 * to 45 for game 1050. It then signs in as the last account, amy, and checks the top-ten screen
 * and the screen of ranks around the account.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the top list and the ranks around the account, from the ranking server. */
public class RankingsTest {

    @Test
    public void showsTheTopListAndTheRanksAroundTheAccount() throws Exception {
        Phone.start(Phone.startRankingServer());
        int amy = 0;
        // u0 to u10 get 100 down to 50, and amy, at i = 11, gets the lowest score, 45; amy keeps
        // the last id returned.
        for (int i = 0; i < 12; i++) {
            String name = i < 11 ? "u" + i : "amy";
            String id = Phone.ask("Action=RegisterUser&Nickname=" + name + "&Password=x").split("UserID=")[1].trim();
            Phone.ask("Action=SaveUserRank&GameId=1050&UserID=" + id + "&Rank=" + (100 - 5 * i) + "&CustomData=");
            amy = Integer.parseInt(id);
        }
        Phone.signIn("amy", amy);
        Menu menu = Phone.menu;

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.toState(32);
        Phone.press(Phone.SELECT);
        Phone.toState(4);
        Phone.press(Phone.SELECT);
        Phone.toState(33);
        // The top ten are u0 to u9 with 100 down to 55.
        assertEquals(10, menu.topCount);
        assertEquals(0, menu.topOffset);
        for (int i = 0; i < 10; i++) {
            assertEquals("u" + i, menu.topNames[i]);
            assertEquals(100 - 5 * i, menu.topScores[i]);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(4);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(34);
        assertEquals(10, menu.topCount);
        // With amy last, the vicinity shows ten entries from the third place on: u2 to u10, then
        // amy.
        assertEquals(2, menu.topOffset);
        assertEquals("u2", menu.topNames[0]);
        assertEquals("amy", menu.topNames[9]);
        assertEquals(45, menu.topScores[9]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(4);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.toState(32);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(4);
        // From screen 32 the second item and then screen 4's second item reach screen 43, which
        // SELECT leaves back to 4.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.toState(43);
        Phone.press(Phone.SELECT);
        Phone.toState(4);
    }
}
