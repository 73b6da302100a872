/*
 * Covers the MIDlet with no server started. The tests check the loading bar and main menu, the
 * alert on account screens before registering, the help and about pages, the stored sound setting,
 * the connection error on starting a game, and exit. Name order runs aSoftKeyRelease… first. It
 * ends with the connection error test and then theExitCommandEndsTheMidlet, which acts on the
 * error page the previous test leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, help, about and sound, the account check of the menu, and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() {
        ChessHarness.startMidlet();
    }

    @Test
    public void accountScreensAskToRegisterFirst() {
        // Items 2, 4 and 5 all need a registered account, and this class never makes one.
        for (int item : new int[] {2, 4, 5}) {
            ChessHarness.menu(item);
            assertEquals("请先在主菜单选择'注册新用户'注册蛙号", ChessHarness.alertText(2000));
            ChessHarness.dismissAlert();
            assertEquals(12, MainChess.screenState);
        }
    }

    @Test
    public void aSoftKeyReleaseWhosePressClosedTheAlertDoesNothing() {
        ChessHarness.menu(2);
        ChessHarness.alertText(2000);
        ChessHarness.dismissAlert();
        // the emulator hands the release of the key that closed the alert to the canvas
        ChessHarness.canvas.keyReleased(-22);
        assertEquals(12, MainChess.screenState);
        // The MIDlet must still be the running one, because a soft key can end it, as the exit
        // test shows.
        assertSame(MainChess.instance, MIDletBridge.getCurrentMIDlet());
        assertEquals(8, ChessHarness.items().size());
    }

    @Test
    public void helpAndAboutPagesScrollAndReturn() {
        ChessHarness.menu(6);
        assertEquals("帮    助", ChessHarness.canvas.title);
        assertTrue(ChessHarness.text().contains("[游戏玩法]"));
        assertTrue(ChessHarness.text().contains(MainChess.levelHelpText));
        // The offset is read after a paint, and one DOWN then one UP must return to exactly that
        // value.
        ChessHarness.paint();
        int top = (Integer) ChessHarness.field(ChessHarness.canvas, "scrollOffset");
        ChessHarness.press(Canvas.DOWN);
        assertTrue((Integer) ChessHarness.field(ChessHarness.canvas, "scrollOffset") > top);
        ChessHarness.press(Canvas.UP);
        assertEquals(top, ChessHarness.field(ChessHarness.canvas, "scrollOffset"));
        ChessHarness.rightSoft();
        assertEquals(8, ChessHarness.items().size());

        ChessHarness.menu(7);
        assertEquals("关    于", ChessHarness.canvas.title);
        assertTrue(ChessHarness.text().contains("1.0.3"));
        ChessHarness.rightSoft();
        assertEquals("开始游戏", ChessHarness.items().elementAt(0));
        assertEquals(12, MainChess.screenState);
    }

    @Test
    public void soundSettingTogglesAndIsStored() throws Exception {
        boolean before = MainChess.soundOn;
        ChessHarness.menu(3);
        assertEquals(!before, MainChess.soundOn);
        // The label shows the new state. For example, starting with sound on, one toggle turns it
        // off and the label reads 声音 / 关.
        assertEquals(before ? "声音 / 关" : "声音 / 开", ChessHarness.items().elementAt(3));

        // a later start reads the setting back from the record store
        MainChess.soundOn = before;
        ChessHarness.loadSettings();
        assertEquals(!before, MainChess.soundOn);
    }

    @Test
    public void startShowsTheLoadingBarThenTheMainMenu() {
        assertTrue((Integer) ChessHarness.field(MainChess.instance, "loadProgress") > 70);
        assertEquals(8, ChessHarness.items().size());
        assertEquals("开始游戏", ChessHarness.items().elementAt(0));
        assertEquals("注册新用户", ChessHarness.items().elementAt(1));
    }

    @Test
    public void startingAGameWithoutTheServerShowsTheConnectionError() {
        ChessHarness.logIn("10001", "pw");
        ChessHarness.waitFor("the error page", 20000, () -> ChessHarness.current() != ChessHarness.canvas
                && ChessHarness.current() instanceof MenuCanvas);
        // The error page is a new MenuCanvas. The harness's canvas is pointed at it for the
        // assertions here and for the exit test's soft key.
        ChessHarness.canvas = (MenuCanvas) ChessHarness.current();
        assertEquals("无法连接游戏服务器, 请检查网络设置!", ChessHarness.text());
        assertEquals("退出", ChessHarness.canvas.okCommand.getLabel());
    }

    @Test
    public void theExitCommandEndsTheMidlet() {
        ChessHarness.rightSoft();
        ChessHarness.waitFor("the MIDlet to end", 10000, () -> MIDletBridge.getCurrentMIDlet() != MainChess.instance);
        assertNotSame(MainChess.instance, MIDletBridge.getCurrentMIDlet());
    }
}
