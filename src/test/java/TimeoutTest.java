/*
 * Plays one-minute games, in name order, between the MIDlet as red and a scripted black player.
 * Each game ends a different way, and the test checks the state code and the score board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** On one-minute games: the own clock running out, the other side's time out, the other side gone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeoutTest {

    static ChessHarness.Player black;
    static String red;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer("1", "1");
        ChessHarness.startMidlet();
        black = ChessHarness.startGame();
        red = MainChess.instance.selfPlayer.userId;
    }

    @Test
    public void aTheOwnClockRunningOutLosesTheGame() {
        assertEquals(1, MainChess.chessMinutes);
        ChessHarness.waitFor("你已超时", 90000, () -> ChessHarness.gameState() == 43);
        // Type 2 is a time-out, and ChessServer.endGame then makes the other seat, black, the
        // winner.
        ChessHarness.waitForServer("IN  1: CHES ENDGAM:" + red + ",2,3,;", 1000);
        assertEquals(black.id, black.await(GameOverMessage.class).params.get("winnerid"));
        ChessHarness.waitForScoreBoard();
    }

    @Test
    public void bTheOtherSidesTimeOutWinsTheGame() {
        ChessHarness.nextGame(black);
        ChessHarness.play(0, 3, 0, 4);
        ChessHarness.waitFor("the black player's turn", 20000, () -> ChessHarness.gameState() == 20);
        black.endGame(black.id, "2", "3");
        ChessHarness.waitFor("对方超时", 20000, () -> ChessHarness.gameState() == 33);
        ChessHarness.waitForScoreBoard();
        assertTrue(ChessHarness.text().startsWith(" 红方胜  黑方负\n"));
    }

    @Test
    public void cTheOtherSideGoneEndsTheGame() {
        ChessHarness.nextGame(black);
        // ChessServer ends a session more than 20 s after its last poll, so the 40 s wait covers
        // that.
        black.client.close();
        ChessHarness.waitFor("对方异常退出", 40000, () -> ChessHarness.gameState() == 34);
        ChessHarness.waitForScoreBoard();
        assertTrue(ChessHarness.text().contains(black.id + "\n 本局得分:-10\n"));
        // Black has now played 3 games, and this one counts as a runaway because its session is
        // gone. 1 of 3 gives 33%.
        assertTrue(ChessHarness.text().endsWith(" 断线率: 33%"));
    }
}
