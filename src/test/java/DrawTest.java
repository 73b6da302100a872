/*
 * These tests play draw offers between the MIDlet, which plays red, and a black player driven over
 * the harness, and follow the game state after each answer. Test a uses up the three offers a game
 * allows, so the later tests only receive offers and the menu no longer offers 求和. The same game
 * goes on through all three tests, which is why they run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Draw offers: refused by the other side (at most 3 a game), refused by the countdown, accepted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawTest {

    static ChessHarness.Player black;
    static String red;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        black = ChessHarness.startGame();
        // Red's id, as it must appear in the draw request's requestplayer item.
        red = MainChess.instance.selfPlayer.userId;
    }

    /**
     * Opens the popup, reads the selected entry at each of eight positions while stepping down,
     * then closes it. It only finds 求和 within the first eight entries.
     */
    static boolean menuHasDraw() {
        ChessHarness.rightSoft();
        boolean found = false;
        for (int i = 0; i < 8; i++) {
            found |= ChessHarness.canvas.popup.selectedIndex().equals("求     和");
            ChessHarness.press(Canvas.DOWN);
        }
        ChessHarness.rightSoft();
        return found;
    }

    @Test
    public void aOffersRefusedByTheOtherSideAtMostThreeTimes() {
        for (int offer = 1; offer <= 3; offer++) {
            ChessHarness.popup("求     和");
            // 100 is the confirmation dialog. RIGHT then FIRE confirms the offer, which puts the
            // game in state 102 while it waits.
            assertEquals(100, ChessHarness.gameState());
            ChessHarness.press(Canvas.RIGHT);
            ChessHarness.press(Canvas.FIRE);
            assertEquals(102, ChessHarness.gameState());
            EndGameRequest seen = black.await(EndGameRequest.class);
            // The offer carries red's id, end type 0 and state 0. Black answers with state 2,
            // which the MIDlet shows as a refusal in state 201 before returning to state 10.
            assertEquals(red + ",0,0", seen.params.get("requestplayer") + "," + seen.params.get("endtype") + ","
                    + seen.params.get("state"));
            black.endGame(red, "0", "2");
            ChessHarness.waitFor("对方拒绝和棋", 20000, () -> ChessHarness.gameState() == 201);
            ChessHarness.waitFor("the game to go on", 10000, () -> ChessHarness.gameState() == 10);
            // After each refusal a further EndGameRequest reaches black. Awaiting it here keeps it
            // from being taken for the next offer.
            black.await(EndGameRequest.class);
        }
        assertFalse(menuHasDraw());
    }

    @Test
    public void bAnOfferLeftUnansweredIsRefusedByTheCountdown() throws Exception {
        ChessHarness.play(0, 3, 0, 4);
        // Red's move hands the turn to black, which is state 20.
        ChessHarness.waitFor("the black player's turn", 20000, () -> ChessHarness.gameState() == 20);
        // Black offers with its own id. The MIDlet shows the offer in state 200 and starts
        // drawDroundown above 5.
        black.endGame(black.id, "0", "0");
        ChessHarness.waitFor("对方向你求和", 20000, () -> ChessHarness.gameState() == 200);
        assertTrue((Integer) ChessHarness.field(MainChess.instance, "drawCountdown") > 5);
        // Left unanswered, the countdown sends black's id with state 2, a refusal, and the turn
        // stays at state 20.
        ChessHarness.waitForServer("IN  1: CHES ENDGAM:" + black.id + ",0,2,;", 20000);
        assertEquals(20, ChessHarness.gameState());
    }

    @Test
    public void cAnAcceptedOfferDrawsTheGame() {
        // Black moves first so that red can move and hand the turn back to black.
        black.move("BZ", 8, 6, 8, 5);
        ChessHarness.play(0, 4, 0, 5);
        ChessHarness.waitFor("the black player's turn", 20000, () -> ChessHarness.gameState() == 20);
        black.endGame(black.id, "0", "0");
        ChessHarness.waitFor("对方向你求和", 20000, () -> ChessHarness.gameState() == 200);
        // LEFT then FIRE accepts, which sends state 1, and the game ends drawn in state 51.
        ChessHarness.press(Canvas.LEFT);
        ChessHarness.press(Canvas.FIRE);
        ChessHarness.waitForServer("IN  1: CHES ENDGAM:" + black.id + ",0,1,;", 10000);
        ChessHarness.waitFor("双方和棋", 20000, () -> ChessHarness.gameState() == 51);
        // A draw reaches black with winnerid 0.
        assertEquals("0", black.await(GameOverMessage.class).params.get("winnerid"));
        ChessHarness.waitForScoreBoard();
        assertTrue(ChessHarness.text().startsWith(" 双方和\n" + MainChess.instance.selfPlayer.nickname + "(自己)"));
    }
}
