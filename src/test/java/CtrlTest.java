/*
 * These tests send control messages to one registered user from the server console and check what
 * the MIDlet shows and sends back: a notice, a question whose answer returns as a CTRL line, and a
 * notice that logs the user out. The tests run in name order because the last one ends the MIDlet,
 * and the earlier ones start from the screen the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The server's control messages: a notice, a question answered by a CTRL reply, a log out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CtrlTest {

    /**
     * Set once in start and used in every console line and expected server line.
     */
    static String id;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        id = ChessHarness.registerInMidlet("pw");
    }

    @Test
    public void aNoticeIsShownUntilContinue() throws Exception {
        // The console line gives the id, two numbers and the text. With 1 0 the MIDlet shows
        // screen 1 with continueCommand, labelled 继续.
        ChessHarness.console("ctrl " + id + " 1 0 系统维护通知");
        ChessHarness.waitForScreen(1, MainChess.continueCommand, 20000);
        assertEquals("系统维护通知", ChessHarness.text());
        assertEquals("继续", ChessHarness.canvas.okCommand.getLabel());
        ChessHarness.rightSoft();
        // Continuing returns to screen 11 and its four items.
        ChessHarness.waitForState(11, 2000);
        assertEquals(4, ChessHarness.items().size());
    }

    @Test
    public void bAQuestionIsAnsweredToTheServer() throws Exception {
        ChessHarness.console("ctrl " + id + " 2 0 继续游戏吗?");
        // With 2 0 the message is a question on screen 2 with noCommand, and the text ends with
        // the question.
        ChessHarness.waitForScreen(2, MainChess.noCommand, 20000);
        assertTrue(ChessHarness.text().endsWith("继续游戏吗?"));
        ChessHarness.leftSoft();
        // The left soft key answers, and the reply repeats the id and the message type 2 among its
        // positional items.
        ChessHarness.waitForServer("IN  1: LOBBY CTRL:" + id + ",2,2,0,,,0,1,0,,;", 10000);
        ChessHarness.waitForState(11, 2000);
    }

    @Test
    public void cActionOneLogsTheUserOut() throws Exception {
        // The second number set to 1 makes continuing log the user out.
        ChessHarness.console("ctrl " + id + " 1 1 请重新登录");
        ChessHarness.waitForScreen(1, MainChess.continueCommand, 20000);
        ChessHarness.rightSoft();
        ChessHarness.waitForServer("IN  1: LOBBY LOGOUT:" + id + ",1012;", 10000);
        // The MIDlet has ended once the bridge no longer reports MainChess.instance as the current
        // MIDlet.
        ChessHarness.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != MainChess.instance);
    }
}
