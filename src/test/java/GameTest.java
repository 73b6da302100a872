/*
 * These tests play a game between the MIDlet, which plays red, and a black player driven over the
 * harness, and read the MIDlet's private board, check and general-position fields. round makes a
 * red move, checks that black received the same coordinates, and then, when one is given, lets
 * black answer and waits until the answer shows on the board. The tests share one game and then
 * start the next one, so they run in name order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game starts for two seated players; moves, check, perpetual check, taking the general, the generals' squares. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * The black player returned by startGame, which answers red's moves.
     */
    static ChessHarness.Player black;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        black = ChessHarness.startGame();
    }

    /**
     * Indexed by row and then column: board()[y][x].
     */
    static int[][] board() {
        return (int[][]) ChessHarness.field(MainChess.instance, "board");
    }

    /** The MIDlet's move is sent in red's frame; the black player's move is shown after its flashing. */
    static void round(int fromX, int fromY, int toX, int toY, String blackMove) throws Exception {
        // Black receives red's coordinates exactly as they were played, with no mirroring.
        ChessHarness.play(fromX, fromY, toX, toY);
        MoveRequest seen = black.await(MoveRequest.class);
        assertEquals(fromX + "," + fromY + "," + toX + "," + toY, seen.params.get("fromx") + "," + seen.params.get("fromy")
                + "," + seen.params.get("tox") + "," + seen.params.get("toy"));
        if (blackMove != null) {
            String[] m = blackMove.split(",");
            // Black may only move once the MIDlet shows black's turn as state 20.
            ChessHarness.waitFor("the black player's turn", 20000, () -> ChessHarness.gameState() == 20);
            black.move("BZ", Integer.parseInt(m[0]), Integer.parseInt(m[1]), Integer.parseInt(m[2]), Integer.parseInt(m[3]));
            // The cell at the target row toY and column toX reads 16 once black's BZ move has been
            // shown.
            ChessHarness.waitFor("the black move on the board", 30000,
                    () -> board()[Integer.parseInt(m[3])][Integer.parseInt(m[2])] == 16);
        }
    }

    @Test
    public void aBothBoardsOpenWithRedToMove() {
        assertTrue(MainChess.instance.selfPlayer.isRed);
        assertEquals(black.id, MainChess.instance.opponentPlayer.userId);
        // Red's general is 4 at column 4, row 0, and black's is 14 at column 4, row 9. State 10 is
        // red to move, with 30 minutes a game and 180 seconds a step.
        assertEquals(4, board()[0][4]);
        assertEquals(14, board()[9][4]);
        assertEquals(10, ChessHarness.gameState());
        assertEquals(30, MainChess.chessMinutes);
        assertEquals(180, MainChess.stepSeconds);
    }

    @Test
    public void bAnIllegalTargetIsRefusedOnTheBoard() throws Exception {
        // Selects the piece at (1,0) and tries (1,1). The board keeps its values 1 and 8, and no
        // CHES MOVE reaches the server.
        ChessHarness.cursorTo("cursorCell", 1, 0);
        ChessHarness.press(javax.microedition.lcdui.Canvas.FIRE);
        ChessHarness.cursorTo("selectedCell", 1, 1);
        ChessHarness.press(javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(1, board()[0][1]);
        assertEquals(8, board()[1][1]);
        assertTrue(!ChessHarness.serverLog().contains("CHES MOVE"));
        // Cancelling drops the selection and returns to state 10.
        cancel();
        assertEquals(10, ChessHarness.gameState());

        // the general shown over a square it may go to stays where it stands
        ChessHarness.cursorTo("cursorCell", 4, 0);
        ChessHarness.press(javax.microedition.lcdui.Canvas.FIRE);
        ChessHarness.cursorTo("selectedCell", 4, 1);
        // A paint while the selection rests on (4,1) must not move the tracked general, which
        // stays at (4,0) after cancel.
        ChessHarness.paint();
        cancel();
        assertArrayEquals(new int[] {4, 0}, ChessHarness.cell("selfGeneralPos"));
    }

    /**
     * Sends the MIDlet's private cancelCommand straight to commandAction, as if the player had
     * pressed it.
     */
    static void cancel() {
        MainChess.instance.commandAction((javax.microedition.lcdui.Command) ChessHarness.field(MainChess.instance,
                "cancelCommand"), ChessHarness.canvas);
    }

    @Test
    public void cMovesCheckAndPerpetualCheck() throws Exception {
        // Three rounds bring red's pawn forward to (4,5) while black moves pawns on the side.
        round(1, 2, 4, 2, "0,6,0,5");
        round(4, 3, 4, 4, "8,6,8,5");
        round(4, 4, 4, 5, "0,5,0,4");
        // the pawn takes the central pawn: the cannon behind it now gives check
        ChessHarness.play(4, 5, 4, 6);
        black.await(MoveRequest.class);
        ChessHarness.waitFor("the check mark", 20000,
                () -> (Integer) ChessHarness.field(MainChess.instance, "checkState") == 2);
        black.move("BZ", 8, 5, 8, 4);
        ChessHarness.play(4, 6, 4, 7);
        black.await(MoveRequest.class);
        ChessHarness.waitFor("the check mark", 20000,
                () -> (Integer) ChessHarness.field(MainChess.instance, "checkState") == 2);
        black.move("BZ", 0, 4, 1, 4);
        // the third check in a row by the same piece is warned
        ChessHarness.play(4, 7, 4, 8);
        // The third check in a row shows the warning as state 13, and the game then goes on to
        // black's turn, state 20.
        ChessHarness.waitFor("the perpetual check warning", 20000, () -> ChessHarness.gameState() == 13);
        ChessHarness.waitFor("the warning to pass", 20000, () -> ChessHarness.gameState() == 20);
    }

    @Test
    public void dTakingTheGeneralWinsTheGame() throws Exception {
        black.move("BZ", 8, 4, 7, 4);
        // Red moves onto black's general at (4,9). The MIDlet shows state 31, and black's
        // game-over names red as the winner.
        ChessHarness.play(4, 8, 4, 9);
        ChessHarness.waitFor("the win", 20000, () -> ChessHarness.gameState() == 31);
        GameOverMessage over = black.await(GameOverMessage.class);
        assertEquals(MainChess.instance.selfPlayer.userId, over.params.get("winnerid"));
        ChessHarness.waitForScoreBoard();
    }

    @Test
    public void eTheGeneralsAreFollowedInAGameAndBackHomeInTheNext() throws Exception {
        // In a new game, both generals move and their tracked squares follow them to (4,1) and
        // (3,9).
        ChessHarness.nextGame(black);
        ChessHarness.play(4, 0, 4, 1);
        black.await(MoveRequest.class);
        ChessHarness.waitFor("the black player's turn", 20000, () -> ChessHarness.gameState() == 20);
        black.move("BJ", 4, 9, 3, 9);
        ChessHarness.waitFor("the black general's move on the board", 30000, () -> board()[9][3] == 14);
        assertArrayEquals(new int[] {4, 1}, ChessHarness.cell("selfGeneralPos"));
        assertArrayEquals(new int[] {3, 9}, ChessHarness.cell("opponentGeneralPos"));
        // Black ends the game with end type 1. In the next game both tracked squares are back at
        // (4,0) and (4,9).
        black.endGame(black.id, "1", "0");
        ChessHarness.nextGame(black);
        assertArrayEquals(new int[] {4, 0}, ChessHarness.cell("selfGeneralPos"));
        assertArrayEquals(new int[] {4, 9}, ChessHarness.cell("opponentGeneralPos"));
    }
}
