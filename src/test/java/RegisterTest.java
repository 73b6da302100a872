/*
 * Runs against a fresh server, in name order. A blank password is refused on the device, and a
 * registration gets the first account number, 10001, and reaches the room list. The idle
 * registered client's heartbeat and logout then show in the server log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Register, and heartbeat and logout of a connected client. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
    }

    @Test
    public void aBlankPasswordSendsNothing() throws Exception {
        ChessHarness.menu(1);
        // A password of spaces counts as blank. The register command should therefore keep the
        // form and open no connection.
        MainChess.instance.passwordField.setString("  ");
        MainChess.instance.commandAction(MainChess.registerCommand, ChessHarness.current());
        assertEquals(4, MainChess.screenState);
        assertTrue(ChessHarness.current() instanceof Form);
        assertNull(MainChess.instance.connection);
        MainChess.instance.commandAction(MainChess.backCommand, ChessHarness.current());
        assertEquals(12, MainChess.screenState);
        assertFalse(ChessHarness.serverLog().contains("LOGON"));
    }

    @Test
    public void bRegisteringShowsTheNewIdAndPasswordThenTheRoomList() throws Exception {
        ChessHarness.menu(1);
        MainChess.instance.passwordField.setString("pw1");
        MainChess.instance.commandAction(MainChess.registerCommand, ChessHarness.current());
        ChessHarness.waitForState(103, 30000);
        assertEquals("注册成功!", ChessHarness.canvas.title);
        // 10001 is ChessServer's first account number, and no earlier test in this class registers
        // anyone.
        assertTrue(ChessHarness.text().contains("您的蛙号是10001\n密码是pw1\n"));
        ChessHarness.leftSoft();
        assertEquals(11, MainChess.screenState);
        assertEquals("新手房(0/24)", ChessHarness.items().elementAt(0));
        assertEquals("富豪房(0/24)", ChessHarness.items().elementAt(2));
        assertEquals("返回", ChessHarness.items().elementAt(3));
        ChessHarness.waitForServer("LOGON:8,\\\\u0072\\\\u0065\\\\u0067\\\\u0069\\\\u0073\\\\u0074\\\\u0065\\\\u0072,pw1,", 1000);
    }

    @Test
    public void cAnIdleClientSendsHeartbeatsAndExitLogsOut() throws Exception {
        // Session 1 is the MIDlet's, because the registration made the first session on this
        // server. The 45 s wait leaves room for an idle heartbeat to arrive.
        ChessHarness.waitForServer("IN  1: GENERIC ACTIVE;", 45000);
        ChessHarness.menu(3);
        ChessHarness.waitForState(12, 2000);
        ChessHarness.rightSoft();
        ChessHarness.waitForServer("IN  1: LOBBY LOGOUT:10001,1012;", 10000);
    }
}
