/*
 * Drives what follows a finished game at desk 1. The MIDlet wins every game, because the other
 * player always ends it with type 1. The tests cover the continue page, a second player taking the
 * empty seat, standing up, the popup's room choices and the idle time-out. They run in name order
 * and each starts where the previous one left the MIDlet. The later tests therefore call
 * playAndLose to sit again and finish one more game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** After a game: the continue page, a new opponent, 起身, the popup's 回房间, 换房间 and 离开, and 30 s idle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreBoardTest {

    static ChessHarness.Player first;
    static ChessHarness.Player second;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        first = ChessHarness.startGame();
        second = ChessHarness.Player.register("c");
        second.enterOrSit(0);
    }

    /** The MIDlet sits at desk 1 again and the second player joins it; then the second player resigns. */
    static void playAndLose(ChessHarness.Player other) {
        ChessHarness.leftSoft();
        ChessHarness.waitFor("the seat", 20000, () -> MainChess.instance.selfPlayer.state == 8);
        other.enterOrSit(1);
        ChessHarness.waitForScreen(16, MainChess.menuCommand, 30000);
        // Type 1 resigns for the second player, so ChessServer.endGame makes the MIDlet the
        // winner. Standing up afterwards empties the seat for the next call.
        other.endGame(other.id, "1", "0");
        ChessHarness.waitForScoreBoard();
        other.standUp();
    }

    static String textOf() {
        return ChessHarness.text();
    }

    @Test
    public void aTheContinuePageFollowsTheOtherSeat() {
        first.endGame(first.id, "1", "0");
        ChessHarness.waitForScoreBoard();
        ChessHarness.leftSoft();
        ChessHarness.waitForScreen(6, MainChess.standCommand, 20000);
        assertEquals("继续", ChessHarness.canvas.title);
        assertTrue(textOf().contains("等待..." + first.id));
        first.standUp();
        ChessHarness.waitFor("已离开", 20000, () -> textOf().contains("已离开"));
        // The MIDlet has already chosen to continue, so its seat state is 2. ChessServer.sit sets
        // the newcomer to 2 as well and starts the game at once.
        second.enterOrSit(1);
        ChessHarness.waitFor("the new player", 20000, () -> textOf().contains(second.id + "(新玩家)  就绪"));
        ChessHarness.waitForScreen(16, MainChess.menuCommand, 20000);
        assertEquals(second.id, MainChess.instance.opponentPlayer.userId);
    }

    @Test
    public void bAPlayerWhoSitsDuringTheScoreBoardIsTheNextOpponent() {
        second.endGame(second.id, "1", "0");
        ChessHarness.waitForScoreBoard();
        second.standUp();
        ChessHarness.waitFor("the seat left", 20000, () -> MainChess.instance.opponentPlayer.userId.isEmpty());
        // This time the second player sits first, so the game starts only once the MIDlet
        // continues and both seat states are 2.
        second.enterOrSit(1);
        ChessHarness.waitFor("the new opponent", 20000, () -> second.id.equals(MainChess.instance.opponentPlayer.userId));
        ChessHarness.leftSoft();
        ChessHarness.waitForScreen(16, MainChess.menuCommand, 20000);
        assertEquals(second.id, MainChess.instance.opponentPlayer.userId);
    }

    @Test
    public void cStandingUpOnTheContinuePageGoesToTheDesks() {
        second.endGame(second.id, "1", "0");
        ChessHarness.waitForScoreBoard();
        second.standUp();
        ChessHarness.leftSoft();
        ChessHarness.waitForScreen(6, MainChess.standCommand, 20000);
        ChessHarness.leftSoft();
        ChessHarness.waitForState(15, 20000);
        ChessHarness.waitFor("the desks", 20000, () -> MainChess.instance.selfPlayer.state == 4);
    }

    @Test
    public void dBackToTheRoom() {
        playAndLose(second);
        ChessHarness.popup("回 房 间");
        ChessHarness.waitForState(15, 20000);
        ChessHarness.waitFor("the desks", 20000, () -> MainChess.instance.selfPlayer.state == 4);
    }

    @Test
    public void eIdleOnTheScoreBoardSendsThePlayerBackToTheDesks() {
        playAndLose(second);
        // The 45 s wait covers the 30 s idle limit named for this class.
        ChessHarness.waitFor("the message", 45000, () -> textOf().contains("由于长时间未开新局，系统请你离开本桌游戏！"));
        ChessHarness.waitForState(15, 20000);
    }

    @Test
    public void fChangingTheRoom() {
        // The previous test ends on state 15, so the self player's seat state is also awaited
        // before playAndLose presses the left soft key.
        ChessHarness.waitFor("the desks", 20000, () -> MainChess.instance.selfPlayer.state == 4);
        playAndLose(second);
        ChessHarness.popup("换 房 间");
        ChessHarness.waitForState(11, 20000);
        ChessHarness.enterRoom();
    }

    @Test
    public void gLeaving() {
        playAndLose(second);
        ChessHarness.popup("离     开");
        ChessHarness.waitForState(12, 20000);
    }
}
