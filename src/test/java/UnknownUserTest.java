import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** An unknown id: the server's NAK 6 is shown as 登入失败 用户名不存在!. */
public class UnknownUserTest {

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
    }

    @Test
    public void anUnknownIdIsShown() {
        ChessHarness.logIn("99999", "secret");
        ChessHarness.waitForState(101, 30000);
        assertEquals("登入失败\n用户名不存在!", ChessHarness.text());
    }
}
