/*
 * These tests drive the desk screen of a room whose server is started with 7 desks, and read
 * MainChess's private cursor, page and occupancy fields through the harness. Two players
 * registered over the harness take seats so that the MIDlet has other occupants to show and to
 * collide with. The tests run in name order because each one starts from the cursor, seat and
 * screen that the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The desks of a room (7 of them): cursor and pages, 刷新, 玩家信息, sitting, a taken seat, 起身, 换房间 and 离开. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeskTest {

    static ChessHarness.Player first;
    static ChessHarness.Player second;

    @BeforeClass
    public static void start() throws Exception {
        // With 7 desks and six slots a page, the second page holds one desk.
        ChessHarness.startServer("-Ddesks=7");
        ChessHarness.startMidlet();
        ChessHarness.registerInMidlet("pw");
        ChessHarness.enterRoom();
        first = ChessHarness.Player.register("a");
        second = ChessHarness.Player.register("b");
        first.enterOrSit(0);
        second.enterOrSit(0);
    }

    /**
     * Reads a named int field of the MIDlet. The cast fails if the field is not an Integer.
     */
    static int at(String name) {
        return (Integer) ChessHarness.field(MainChess.instance, name);
    }

    /**
     * Desks are numbered from 1 and the array from 0, so desk 2 reads index 1.
     */
    static int occupancy(int desk) {
        return ((int[]) ChessHarness.field(MainChess.instance, "deskOccupancy"))[desk - 1];
    }

    @Test
    public void aArrowsMoveTheSelectorAndPageOn() {
        ChessHarness.press(Canvas.DOWN);
        ChessHarness.press(Canvas.DOWN);
        // Each DOWN moves two slots, so 0 becomes 2 and then 4. A third DOWN leaves the six-slot
        // page: pageStart becomes 6 and cursorSlot 0. An UP from there returns to the last row of
        // the first page, which is slot 4.
        assertEquals(4, at("cursorSlot"));
        ChessHarness.press(Canvas.DOWN);
        assertEquals(6, at("pageStart"));
        assertEquals(0, at("cursorSlot"));
        ChessHarness.press(Canvas.UP);
        assertEquals(0, at("pageStart"));
        assertEquals(4, at("cursorSlot"));
        ChessHarness.press(Canvas.RIGHT);
        assertEquals(5, at("cursorSlot"));
        // the second page holds desk 7 alone
        ChessHarness.press(Canvas.DOWN);
        // A DOWN from slot 5 also pages on, even though desk 7 stands alone on the second page.
        assertEquals(6, at("pageStart"));
        assertEquals(0, at("cursorSlot"));
        ChessHarness.press(Canvas.UP);
        ChessHarness.press(Canvas.RIGHT);
        // UP returns to slot 4 and RIGHT goes to slot 5. After that, LEFT to 4 and two UPs step 4
        // → 2 → 0.
        assertEquals(5, at("cursorSlot"));
        ChessHarness.press(Canvas.LEFT);
        ChessHarness.press(Canvas.UP);
        ChessHarness.press(Canvas.UP);
        assertEquals(0, at("cursorSlot"));
    }

    @Test
    public void bRefreshAndPlayerInfo() throws Exception {
        first.enterOrSit(2);
        ChessHarness.popup("刷    新");
        ChessHarness.waitForServer("LOBBY REFRESH:", 5000);
        // The first player now sits at desk 2, and the MIDlet only sees it after the refresh
        // brings back the new desk states.
        ChessHarness.waitFor("the refreshed desks", 20000, () -> occupancy(2) == 2);
        // RIGHT moves from slot 0 to slot 1, which is desk 2, so the info shown is the first
        // player's.
        ChessHarness.press(Canvas.RIGHT);
        ChessHarness.popup("玩家信息");
        ChessHarness.waitForState(5, 20000);
        assertEquals("玩家信息", ChessHarness.canvas.title);
        assertTrue(ChessHarness.text().startsWith(first.id + "\n 性  别: 男\n 等  级: 草 寇\n 总  分: 0\n"));
        assertTrue(ChessHarness.text().contains(" 断线率: 0%"));
        ChessHarness.rightSoft();
        // The right soft key leaves the info screen for screen 15.
        assertEquals(15, MainChess.screenState);
    }

    @Test
    public void cATakenSeatIsRefused() throws Exception {
        // With the second player also at desk 2, the MIDlet's own try to sit there is refused, and
        // its player state stays 4.
        second.enterOrSit(2);
        ChessHarness.leftSoft();
        assertEquals("座位被占用!", ChessHarness.alertText(20000));
        ChessHarness.dismissAlert();
        assertEquals(4, MainChess.instance.selfPlayer.state);
    }

    @Test
    public void dSittingAndStandingUp() {
        // DOWN from slot 1 reaches slot 3, which is desk 4.
        ChessHarness.press(Canvas.DOWN);
        ChessHarness.leftSoft();
        // State 8 is seated. The back command then reads 起身, and pressing it stands up, which
        // returns the state to 4.
        ChessHarness.waitFor("the seat", 20000, () -> MainChess.instance.selfPlayer.state == 8);
        assertEquals(2, occupancy(4));
        assertEquals("起身", ChessHarness.canvas.backCommand.getLabel());
        ChessHarness.leftSoft();
        ChessHarness.waitFor("standing up", 20000, () -> MainChess.instance.selfPlayer.state == 4);
        assertEquals(0, occupancy(4));
        // Desk 2 still shows 4 with both other players on it.
        assertEquals(4, occupancy(2));
    }

    @Test
    public void eChangingTheRoomAndLeaving() {
        ChessHarness.popup("换 房 间");
        // 换房间 returns to screen 11 with its four items. Back in a room, 离开 goes on to screen 12
        // and its eight items.
        ChessHarness.waitForState(11, 20000);
        assertEquals(4, ChessHarness.items().size());
        ChessHarness.enterRoom();
        ChessHarness.popup("离     开");
        ChessHarness.waitForState(12, 20000);
        assertEquals(8, ChessHarness.items().size());
    }
}
