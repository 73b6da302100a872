/*
 * These tests write a notice file that the server is started with, then open the notice board from
 * the MIDlet's menu, read the list and one notice, and go back. The second test empties the same
 * file and expects the board to show 无内容, so the server reads the file again for each request. The
 * tests run in name order because the second one overwrites the file the first one reads.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The notice board: the list, one notice, back to the list and the menu, and an empty board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticeTest {

    /**
     * Under target, passed to the server as -Dnotices and rewritten by bAnEmptyBoardSaysNoContent.
     */
    static final Path NOTICES = Paths.get("target", "notices-test.txt");

    @BeforeClass
    public static void start() throws Exception {
        // One notice a line, with title, time, source and content separated by |.
        Files.write(NOTICES, "开服公告|2026-12-01 10:00|运营中心|欢迎来到象棋世界,祝您游戏愉快!\n周末活动|2026-12-12|赛事组|周末积分翻倍.\n"
                .getBytes(StandardCharsets.UTF_8));
        ChessHarness.startServer("-Dnotices=" + NOTICES);
        ChessHarness.startMidlet();
        ChessHarness.registerInMidlet("pw");
        // Menu entry 3 leads to screen 12, which has eight items. Entry 4 from there opens the
        // board.
        ChessHarness.menu(3);
        ChessHarness.waitForState(12, 2000);
    }

    @Test
    public void aTheListAndANotice() {
        ChessHarness.menu(4);
        assertEquals("公 告 栏", ChessHarness.canvas.title);
        ChessHarness.waitFor("the list", 20000, () -> ChessHarness.items().size() == 2);
        assertEquals("开服公告", ChessHarness.items().elementAt(0));
        assertEquals("周末活动", ChessHarness.items().elementAt(1));
        ChessHarness.press(javax.microedition.lcdui.Canvas.FIRE);
        ChessHarness.waitFor("the notice", 20000, () -> ChessHarness.text().startsWith("标题:"));
        // Each label and each value take a line of their own, in the order of the file's fields.
        assertEquals("标题:\n开服公告\n时间:\n2026-12-01 10:00\n来源:\n运营中心\n内容:\n欢迎来到象棋世界,祝您游戏愉快!\n",
                ChessHarness.text());
        ChessHarness.rightSoft();
        assertEquals(2, ChessHarness.items().size());
        // a notice left before it arrives: its late reply is passed over and the next one is shown
        ChessHarness.press(javax.microedition.lcdui.Canvas.FIRE);
        ChessHarness.rightSoft();
        ChessHarness.awaitPolled("LOBBY NTINFORE");
        ChessHarness.press(javax.microedition.lcdui.Canvas.FIRE);
        ChessHarness.waitFor("the notice", 20000, () -> ChessHarness.text().startsWith("标题:"));
        ChessHarness.rightSoft();
        // One right soft key leaves the notice for the list, and a second leaves the list for
        // screen 12.
        ChessHarness.rightSoft();
        assertEquals(12, MainChess.screenState);
        assertEquals(8, ChessHarness.items().size());
    }

    @Test
    public void bAnEmptyBoardSaysNoContent() throws Exception {
        // An empty file gives an empty board, and backing out of it lands on screen 12.
        Files.write(NOTICES, new byte[0]);
        ChessHarness.menu(4);
        ChessHarness.waitFor("无内容", 20000, () -> ChessHarness.text().equals("无内容"));
        ChessHarness.rightSoft();
        assertEquals(12, MainChess.screenState);
    }
}
