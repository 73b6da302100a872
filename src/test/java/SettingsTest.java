/*
 * Exercises the personal settings menu, main menu item 2, for one registered account in name
 * order. The tests cover the nickname length rule, choosing sex and avatar and sending both in one
 * UPDATE, and a refused UPDATE. The nickname helper drives the form directly through
 * commandAction. The second test checks the stored profile by reloading the settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Personal settings: nickname length rule, sex, avatar, UPDATE saved on ACK, 更新失败 on NAK. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    static String id;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        id = ChessHarness.registerInMidlet("pw");
        ChessHarness.menu(3);
        ChessHarness.waitForState(12, 2000);
    }

    /** Enters a nickname on the 昵称 form; true when it was taken. */
    static boolean nickname(String name) {
        // FIRE opens the highlighted item, which callers leave on 昵称. An Alert after OK means the
        // name was refused, and the form's back command returns to the menu.
        ChessHarness.press(Canvas.FIRE);
        ChessHarness.waitFor("the nickname form", 2000,
                () -> ChessHarness.current() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Displayable form = ChessHarness.current();
        ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) form).get(0)).setString(name);
        MainChess.instance.commandAction(MainChess.okCommand, form);
        if (ChessHarness.current() instanceof javax.microedition.lcdui.Alert) {
            assertEquals("别名应少于10个字母或5个汉字", ChessHarness.alertText(1000));
            MainChess.instance.commandAction(MainChess.backCommand, form);
            ChessHarness.waitFor("the settings menu", 2000, () -> ChessHarness.current() == ChessHarness.canvas);
            return false;
        }
        ChessHarness.waitFor("the settings menu", 2000, () -> ChessHarness.current() == ChessHarness.canvas);
        return true;
    }

    @Test
    public void aNicknamesCountLettersAndDigitsOnceAndOtherCharactersTwice() {
        ChessHarness.menu(2);
        assertEquals("昵      称", ChessHarness.items().elementAt(0));
        // Letters and digits count 1 each, other characters 2 each, and 10 is the most allowed. So
        // 5 × 2 + 1 = 11 is refused, while ten letters and digits, and 5 × 2 = 10, both pass.
        assertFalse(nickname("象棋高手五a"));
        assertEquals(true, nickname("abcdefgh12"));
        assertEquals(true, nickname("象棋高手五"));
        assertEquals("象棋高手五", ChessHarness.field(MainChess.instance, "nickname"));
    }

    @Test
    public void bSexAndAvatarAreSentAndStoredOnAck() throws Exception {
        ChessHarness.press(Canvas.DOWN);
        ChessHarness.leftSoft();
        assertEquals("性      别", ChessHarness.canvas.title);
        // The sex list opens on 1, the sex a new account has. UP picks 0, which the reloaded
        // profile reads as not male.
        assertEquals(1, ChessHarness.canvas.selectedIndex);
        ChessHarness.press(Canvas.UP);
        ChessHarness.leftSoft();
        ChessHarness.press(Canvas.DOWN);
        ChessHarness.press(Canvas.DOWN);
        ChessHarness.leftSoft();
        assertEquals("头      像", ChessHarness.canvas.title);
        // These arrow presses must end on avatar 5, the value that both the UPDATE and the
        // reloaded profile carry.
        ChessHarness.press(Canvas.LEFT);
        assertEquals(7, ChessHarness.canvas.selectedIndex);
        ChessHarness.press(Canvas.RIGHT);
        ChessHarness.press(Canvas.RIGHT);
        ChessHarness.press(Canvas.DOWN);
        ChessHarness.leftSoft();
        ChessHarness.rightSoft();
        // In the order ChessServer.update reads, item 4 is the nickname, and items 8 and 9 are sex
        // 0 and avatar 5. The right soft key on the settings menu sends this line.
        ChessHarness.waitForServer("LOBBY UPDATE:" + id + ",8,,,\\\\u8c61\\\\u68cb\\\\u9ad8\\\\u624b\\\\u4e94,,,,0,5;", 10000);
        ChessHarness.waitForState(12, 20000);
        ChessHarness.waitFor("the main menu", 20000, () -> ChessHarness.items().size() == 8);

        // a later start reads the new profile back
        MainChess.instance.selfPlayer.nickname = "";
        ChessHarness.loadSettings();
        assertEquals("象棋高手五", MainChess.instance.selfPlayer.nickname);
        assertFalse(MainChess.instance.selfPlayer.male);
        assertEquals(5, MainChess.instance.selfPlayer.avatar);
    }

    @Test
    public void cARefusedUpdateShowsUpdateFailed() {
        ChessHarness.menu(2);
        // An id with no account makes ChessServer.update answer NAK 2, which should show as 更新失败.
        MainChess.instance.selfPlayer.userId = "99999";
        ChessHarness.rightSoft();
        assertEquals("更新失败", ChessHarness.alertText(20000));
        ChessHarness.dismissAlert();
        ChessHarness.waitFor("the main menu", 5000, () -> ChessHarness.items().size() == 8);
        assertEquals(12, MainChess.screenState);
    }
}
