/*
 * Plays one desk from the MIDlet's red seat against a scripted black player. Black resigns the
 * first game, both sides continue into a second game, and the MIDlet resigns that one. The score
 * board is checked after each end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Resigning on either side, the score board's result and scores, and 继续 into the next game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResignTest {

    static ChessHarness.Player black;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        black = ChessHarness.startGame();
    }

    @Test
    public void aTheOtherSideResignsAndTheScoreBoardShowsTheWin() {
        ChessHarness.play(0, 3, 0, 4);
        ChessHarness.waitFor("the black player's turn", 20000, () -> ChessHarness.gameState() == 20);
        // Type 1 is a resignation. ChessServer.endGame gives the win to the seat other than the
        // requester, here red.
        black.endGame(black.id, "1", "0");
        ChessHarness.waitFor("对方认输", 20000, () -> ChessHarness.gameState() == 32);
        ChessHarness.waitForScoreBoard();
        assertEquals("成  绩  榜", ChessHarness.canvas.title);
        String me = MainChess.instance.selfPlayer.nickname;
        // A win moves score and money by 10. So 1000 starting 蛙币 becomes 1010, and score 10 is
        // level 1, shown as 士 兵. Black's score of -10 is level 0, shown as 草 寇.
        assertTrue(ChessHarness.text(), ChessHarness.text().startsWith(" 红方胜  黑方负\n\n" + me + "(自己)\n 本局得分:+10\n"
                + " 性  别: 男\n 等  级: 士 兵\n 总  分: 10\n 总财富数:1010蛙币\n 总局数: 1\n 胜局数: 1\n"));
        assertTrue(ChessHarness.text().contains(black.id + "\n 本局得分:-10\n 性  别: 男\n 等  级: 草 寇\n 总  分: -10\n"));
    }

    @Test
    public void bBothPressingContinueStartsTheNextGame() {
        ChessHarness.nextGame(black);
        assertEquals(10, ChessHarness.gameState());
        assertEquals(4, ((int[][]) ChessHarness.field(MainChess.instance, "board"))[0][4]);
    }

    @Test
    public void cResigningLosesTheGame() {
        ChessHarness.popup("认     输");
        assertEquals(101, ChessHarness.gameState());
        // RIGHT then FIRE answer the state-101 prompt that the popup item opened.
        ChessHarness.press(Canvas.RIGHT);
        ChessHarness.press(Canvas.FIRE);
        assertEquals(black.id, black.await(GameOverMessage.class).params.get("winnerid"));
        ChessHarness.waitFor("对方胜", 20000, () -> ChessHarness.gameState() == 41);
        ChessHarness.waitForScoreBoard();
        assertTrue(ChessHarness.text().startsWith(" 红方负  黑方胜\n"));
        assertTrue(ChessHarness.text().contains(" 本局得分:-10\n"));
    }
}
