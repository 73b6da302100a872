/*
 * Walks the room list of a freshly registered player, in name order: the info page of room 0, the
 * refusals of rooms 1 and 2, and the 返回 item. Last, it enters room 0 and leaves the MIDlet inside
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The room list: room info, the rooms' entry rules, entering a room, and 返回. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        ChessHarness.registerInMidlet("pw");
    }

    /**
     * Presses DOWN until the given index is highlighted, so the index must be one the list can
     * reach.
     */
    static void select(int room) {
        while (ChessHarness.canvas.selectedIndex != room) {
            ChessHarness.press(Canvas.DOWN);
        }
    }

    @Test
    public void aRoomInfoShowsTheRoomsTextPage() {
        select(0);
        ChessHarness.rightSoft();
        assertEquals("房间信息", ChessHarness.canvas.title);
        ChessHarness.waitFor("the room's text", 20000, () -> ChessHarness.text().contains("新手练习的房间"));
        ChessHarness.rightSoft();
        assertEquals(11, MainChess.screenState);
        assertEquals(4, ChessHarness.items().size());
    }

    @Test
    public void bRoomsWithAMinimumRefuseAPoorOrNewPlayer() {
        select(1);
        ChessHarness.leftSoft();
        // A new account has score 0 and 1000 蛙币. The 高手房 needs a score of 100 and the 富豪房 needs
        // 5000 蛙币, so both refuse. The player count therefore stays at 0 of 24.
        assertEquals("你的积分太低,不能进入高分房间.", ChessHarness.alertText(20000));
        ChessHarness.dismissAlert();
        ChessHarness.waitFor("the room list", 2000, () -> ChessHarness.items().size() == 4);
        assertEquals(11, MainChess.screenState);
        assertEquals("高手房(0/24)", ChessHarness.items().elementAt(1));

        select(2);
        ChessHarness.leftSoft();
        assertEquals("你的财富太少,不能进入财富房间.", ChessHarness.alertText(20000));
        ChessHarness.dismissAlert();
        ChessHarness.waitFor("the room list", 2000, () -> ChessHarness.items().size() == 4);
    }

    @Test
    public void cTheLastItemReturnsToTheMainMenu() {
        select(3);
        ChessHarness.leftSoft();
        assertEquals(12, MainChess.screenState);
        ChessHarness.menu(0);
        // Item 0 confirmed with OK brings back the room list, state 11, for the last test to
        // enter.
        MainChess.instance.commandAction(MainChess.okCommand, ChessHarness.current());
        ChessHarness.waitForState(11, 2000);
    }

    @Test
    public void dEnteringARoomShowsItsDesks() {
        select(0);
        ChessHarness.enterRoom();
        assertEquals(12, ChessHarness.field(MainChess.instance, "deskCount"));
        assertEquals("坐下", ChessHarness.canvas.backCommand.getLabel());
    }
}
