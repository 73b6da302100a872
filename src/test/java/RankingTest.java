/*
 * Checks the ranking screens behind main menu item 5. Each of the four lists sends its own
 * TOPSCORE type and shows the two registered accounts. Leaving a list before its answer arrives
 * must not block the next list. The class setup registers one outside player and then the MIDlet's
 * own account, and both tests reuse these two accounts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The four rankings, each asking its own type, in 分 or 蛙币 with the user's own place. */
public class RankingTest {

    static String id;
    static ChessHarness.Player other;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        // This player registers before the MIDlet's account, so it gets the smaller id. With equal
        // amounts it ranks first, because ChessServer.topScore breaks ties by ascending id.
        other = ChessHarness.Player.register("x");
        id = ChessHarness.registerInMidlet("pw");
        ChessHarness.menu(3);
        ChessHarness.waitForState(12, 2000);
    }

    @Test
    public void eachListAsksItsOwnType() throws Exception {
        ChessHarness.menu(5);
        assertEquals("龙 虎 榜", ChessHarness.canvas.title);
        // These are the request types by list index. ChessServer.topScore ranks only type 2 by
        // money, so list 1 shows the starting 1000 蛙币 and the other lists show 0 分.
        int[] types = {1, 2, 6, 5};
        for (int list = 0; list < 4; list++) {
            while (ChessHarness.canvas.selectedIndex != list) {
                ChessHarness.press(Canvas.DOWN);
            }
            ChessHarness.leftSoft();
            assertEquals(MainChess.rankingTitles[list], ChessHarness.canvas.title);
            ChessHarness.waitForServer("LOBBY TOPSCORE:" + types[list] + ",0,9,1012," + id + ",,,;", 10000);
            ChessHarness.waitFor("the ranks", 20000, () -> ChessHarness.text().startsWith("第1名"));
            String unit = list == 1 ? "蛙币" : "分";
            String amount = list == 1 ? "1000" : "0";
            assertEquals("第1名\n   " + amount + unit + "\n   ID号:" + other.id + "\n   别名:" + other.id + "\n\n"
                    + "第2名\n   " + amount + unit + "\n   ID号:" + id + "(自己)\n   别名:" + id + "\n\n",
                    ChessHarness.text());
            ChessHarness.rightSoft();
            assertEquals(4, ChessHarness.items().size());
        }
        ChessHarness.rightSoft();
        assertEquals(12, MainChess.screenState);
        assertTrue(ChessHarness.items().size() == 8);
    }

    @Test
    public void aListLeftBeforeItsRanksArriveDoesNotStopTheNextList() throws Exception {
        ChessHarness.menu(5);
        int asked = ChessHarness.serverLogCount("LOBBY TOPSCORE:");
        ChessHarness.leftSoft();
        // The request must be logged before the list is left, so its answer is still due when the
        // next list is opened.
        ChessHarness.waitFor("the request", 10000, () -> ChessHarness.serverLogCount("LOBBY TOPSCORE:") > asked);
        ChessHarness.rightSoft();
        ChessHarness.awaitPolled("LOBBY TOPSCORERE");
        ChessHarness.press(Canvas.DOWN);
        ChessHarness.leftSoft();
        ChessHarness.waitFor("the ranks", 20000, () -> ChessHarness.text().startsWith("第1名"));
        ChessHarness.rightSoft();
        ChessHarness.rightSoft();
        assertEquals(12, MainChess.screenState);
    }
}
