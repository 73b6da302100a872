/*
 * Tests chat in a running game against a scripted second player, then the in-game menu. The
 * server, the MIDlet and one game start once for the class, and the tests share that game in name
 * order. Test a sends a preset and an own text and receives one, b opens the player page and
 * toggles sound, and c needs the own text a set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat in a game, the own text kept for later games; the in-game menu's player page and sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /**
     * The second player seated at the desk, shared by every test of the class.
     */
    static ChessHarness.Player black;

    @BeforeClass
    public static void start() throws Exception {
        ChessHarness.startServer();
        ChessHarness.startMidlet();
        black = ChessHarness.startGame();
    }

    static void chooseChat(int item) {
        ChessHarness.popup("聊     天");
        assertEquals(10, MainChess.screenState);
        // Steps down one item per press until the canvas's selectedIndex equals the requested
        // item.
        while (ChessHarness.canvas.selectedIndex != item) {
            ChessHarness.press(Canvas.DOWN);
        }
        ChessHarness.leftSoft();
    }

    @Test
    public void aPresetAndOwnTextShowAsBubblesOnBothSides() {
        chooseChat(1);
        // Choosing a preset returns to state 16, the game screen that startGame waited for.
        assertEquals(16, MainChess.screenState);
        assertEquals(MainChess.presetMessages[1], MainChess.instance.selfPlayer.chatText);
        assertEquals(MainChess.presetMessages[1], black.await(ChatMessage.class).params.get("message"));

        chooseChat(0);
        ChessHarness.waitFor("the own text form", 2000, () -> ChessHarness.current() instanceof Form);
        Form form = (Form) ChessHarness.current();
        ((TextField) form.get(0)).setString("下得好,再来!");
        // Submits the form as its ok command would, without a key press.
        MainChess.instance.commandAction(MainChess.okCommand, form);
        assertEquals("下得好,再来!", MainChess.instance.selfPlayer.chatText);
        assertEquals("下得好,再来!", black.await(ChatMessage.class).params.get("message"));

        ChatMessage chat = new ChatMessage();
        chat.addParam("chatuser", black.id);
        chat.addParam("message", "你好");
        black.send(chat);
        // Waits up to 20 seconds for the second player's text to reach the MIDlet through the
        // server.
        ChessHarness.waitFor("the other side's bubble", 20000,
                () -> "你好".equals(MainChess.instance.opponentPlayer.chatText));
    }

    @Test
    public void bTheMenuShowsBothPlayersAndTogglesTheSound() {
        ChessHarness.popup("玩家信息");
        assertEquals(5, MainChess.screenState);
        assertTrue(ChessHarness.text().startsWith(MainChess.instance.selfPlayer.nickname + " (自己)\n 性  别: 男\n"));
        assertTrue(ChessHarness.text().contains("\n\n" + black.id + "\n 性  别: 男\n"));
        ChessHarness.rightSoft();
        assertEquals(16, MainChess.screenState);

        boolean sound = MainChess.soundOn;
        ChessHarness.popup(sound ? "声音 / 开" : "声音 / 关");
        assertNotEquals(sound, MainChess.soundOn);
    }

    @Test
    public void cTheOwnTextIsOfferedInTheNextGame() {
        // Ends the game from the second player's side, leading to the score board that nextGame
        // waits on.
        black.endGame(black.id, "1", "0");
        ChessHarness.nextGame(black);
        ChessHarness.popup("聊     天");
        // Item 0 opens the own-text form, item 1 is the text kept from test a, and the presets
        // follow it.
        assertEquals("自编信息", ChessHarness.items().elementAt(0));
        assertEquals("下得好,再来!", ChessHarness.items().elementAt(1));
        assertEquals(MainChess.presetMessages[1], ChessHarness.items().elementAt(2));
    }
}
