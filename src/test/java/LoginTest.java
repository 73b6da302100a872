/*
 * These tests log the MIDlet in as a player registered over the harness. The first test checks
 * that a blank field stops before any connection is made. The second checks the room list after
 * login and that the id and password are stored for the next start. They run in name order because
 * the first must leave the login screen before the second logs in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Log in with an account made earlier; the account is kept for the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    static ChessHarness.Player other;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        other = ChessHarness.Player.register("secret");
    }

    @Test
    public void aBlankFieldSendsNothing() throws Exception {
        // Both a password of one space and an empty id stay on screen 4: no connection is opened
        // and no LOGON line reaches the server.
        ChessHarness.logIn(other.id, " ");
        ChessHarness.logIn("", "secret");
        assertEquals(4, MainChess.screenState);
        assertNull(MainChess.instance.connection);
        assertFalse(ChessHarness.serverLog().contains("LOGON:8,\\\\u0031"));
        // The back command leaves the login screen so the next test starts from where logIn
        // expects.
        MainChess.instance.commandAction(MainChess.backCommand, ChessHarness.current());
    }

    @Test
    public void bLoggingInShowsTheRoomListAndKeepsTheAccount() throws Exception {
        ChessHarness.logIn(other.id, "secret");
        ChessHarness.waitForState(11, 30000);
        // Each room shows its name with players over capacity, 0 of 24 here.
        assertEquals("新手房(0/24)", ChessHarness.items().elementAt(0));
        assertEquals("高手房(0/24)", ChessHarness.items().elementAt(1));

        // the next start offers the id and password again
        MainChess.instance.selfPlayer.userId = "";
        ChessHarness.loadSettings();
        assertEquals(other.id, MainChess.instance.selfPlayer.userId);
        assertEquals("secret", ChessHarness.field(MainChess.instance, "password"));
    }
}
