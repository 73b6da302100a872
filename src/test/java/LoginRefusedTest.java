/*
 * Registers a player over the harness, logs the MIDlet in with a different password, and expects
 * screen 101 showing the two-line failure text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A wrong password: the server's NAK 7 is shown as 登入失败 密码错误!. */
public class LoginRefusedTest {

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
    }

    @Test
    public void aWrongPasswordIsShown() throws Exception {
        ChessHarness.Player other = ChessHarness.Player.register("secret");
        ChessHarness.logIn(other.id, "wrong");
        ChessHarness.waitForState(101, 30000);
        assertEquals("登入失败\n密码错误!", ChessHarness.text());
    }
}
