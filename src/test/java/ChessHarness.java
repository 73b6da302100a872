import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the stand-in server and the MIDlet as the host does, and drives the MIDlet's screens. */
public final class ChessHarness {

    static final int PORT = Integer.getInteger("http.proxyPort", 15129);

    static Process server;
    static File serverLog;
    static MenuCanvas canvas;

    /** Starts the stand-in server with the given options: -D settings before its file, the others after the port. */
    static void startServer(String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of("java"));
        for (String option : options) {
            if (option.startsWith("-D")) {
                command.add(option);
            }
        }
        command.addAll(List.of("stubs/server/ChessServer.java", String.valueOf(PORT)));
        for (String option : options) {
            if (!option.startsWith("-D")) {
                command.add(option);
            }
        }
        serverLog = File.createTempFile("chess-server", ".log", new File("target"));
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(serverLog).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor("the stand-in server", 60000, () -> {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    static String serverLog() throws IOException {
        return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
    }

    static void waitForServer(String text, long millis) {
        waitFor("server log: " + text, millis, () -> serverLogCount(text) > 0);
    }

    /** How often the text stands in the server's log so far (0 while the log cannot be read). */
    static int serverLogCount(String text) {
        try {
            return serverLog().split(java.util.regex.Pattern.quote(text), -1).length - 1;
        } catch (IOException e) {
            return 0;
        }
    }

    static void console(String line) throws IOException {
        OutputStream in = server.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** Starts the MIDlet in the emulator, in this JVM, and waits for the main menu. */
    static void startMidlet() {
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/moto.xml",
                "MainChess"});
        waitFor("the main menu", 20000, () -> MainChess.screenState == 12);
        canvas = (MenuCanvas) MainChess.instance.display.getCurrent();
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForState(int state, long millis) {
        waitFor("screenState " + state + " (now " + MainChess.screenState + ")", millis,
                () -> MainChess.screenState == state);
    }

    /** Waits for the screen and for the command that it adds last: the reader thread sets the state first. */
    static void waitForScreen(int state, Command last, long millis) {
        waitForState(state, millis);
        waitFor(last.getLabel(), 5000, () -> canvas.backCommand == last || canvas.okCommand == last);
    }

    static Displayable current() {
        return MainChess.instance.display.getCurrent();
    }

    static String alertText(long millis) {
        waitFor("an alert", millis, () -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** A game action key: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    static void press(int gameAction) {
        key(canvas.getKeyCode(gameAction));
    }

    static void leftSoft() {
        key(-21);
    }

    static void rightSoft() {
        key(-22);
    }

    /** Presses and releases the key on the canvas. */
    static void key(int keyCode) {
        onEventThread(() -> {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        });
    }

    /** Runs the action on the emulator's event thread, which also paints, as the device hands on keys, and waits. */
    static void onEventThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        MainChess.instance.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out waiting for the event thread");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the main menu's marker to the item and selects it. */
    static void menu(int item) {
        for (int i = 0; i < 8 && canvas.selectedIndex != item; i++) {
            press(Canvas.DOWN);
        }
        if (canvas.selectedIndex != item) {
            throw new AssertionError("no menu item " + item);
        }
        leftSoft();
        if (item < 2) {
            waitFor("the form", 2000, () -> current() instanceof javax.microedition.lcdui.Form);
        }
    }

    /** Paints the canvas once off screen, as the device would, so that its layout values are set. */
    static void paint() {
        onEventThread(() -> canvas.paint(javax.microedition.lcdui.Image.createImage(176, 204).getGraphics()));
    }

    /** Leaves an alert for the screen behind it, as its timeout would. */
    static void dismissAlert() {
        MainChess.instance.display.setCurrent(canvas);
        waitFor("the canvas", 2000, () -> current() == canvas);
    }

    /** Registers through 注册新用户 and goes on to the room list; returns the new id. */
    static String registerInMidlet(String password) {
        menu(1);
        MainChess.instance.passwordField.setString(password);
        MainChess.instance.commandAction(MainChess.registerCommand, current());
        waitForScreen(103, MainChess.backCommand, 30000);
        leftSoft();
        waitForState(11, 5000);
        return MainChess.instance.selfPlayer.userId;
    }

    /** Logs in through 开始游戏 with the id and password. */
    static void logIn(String id, String password) {
        menu(0);
        MainChess.instance.accountField.setString(id);
        MainChess.instance.passwordField.setString(password);
        MainChess.instance.commandAction(MainChess.okCommand, current());
    }

    /** The MIDlet registers, enters room 1 and sits at desk 1 (red); a second player sits there too. */
    static Player startGame() throws Exception {
        registerInMidlet("pw");
        enterRoom();
        leftSoft();
        waitFor("the seat", 20000, () -> MainChess.instance.selfPlayer.state == 8);
        Player black = Player.register("pw2");
        black.enterOrSit(0);
        black.enterOrSit(1);
        black.await(GameStartReply.class);
        waitForScreen(16, MainChess.menuCommand, 30000);
        return black;
    }

    /** Opens the screen's menu popup and chooses the item. */
    static void popup(String item) {
        rightSoft();
        for (int i = 0; i < 8 && !canvas.popup.selectedIndex().equals(item); i++) {
            press(Canvas.DOWN);
        }
        if (!canvas.popup.selectedIndex().equals(item)) {
            throw new AssertionError("no popup item " + item);
        }
        leftSoft();
    }

    /** Both sides press 继续 on the score board; the next game starts. */
    static void nextGame(Player other) {
        waitForScoreBoard();
        leftSoft();
        waitForState(6, 20000);
        synchronized (other.received) {
            other.received.clear();
        }
        other.ready();
        other.await(GameStartReply.class);
        waitForScreen(16, MainChess.menuCommand, 20000);
    }

    /** Enters the selected room from the room list and waits for its desks. */
    static void enterRoom() {
        leftSoft();
        waitFor("the desks", 20000, () -> MainChess.screenState == 15 && canvas.backCommand != null
                && canvas.backCommand.getLabel().equals("坐下"));
    }

    /** Waits for the score board with both players' stats written. */
    static void waitForScoreBoard() {
        waitForState(14, 30000);
        waitFor("the score board's text", 5000, () -> text().split("断线率").length == 3);
    }

    static int[] cell(String name) {
        return (int[]) field(MainChess.instance, name);
    }

    static int gameState() {
        return (Integer) field(MainChess.instance, "gameState");
    }

    /** Moves the board cursor (cursorCell or, once a piece is picked, selectedCell) to the square. */
    static void cursorTo(String name, int x, int y) {
        while (cell(name)[0] != x) {
            press(cell(name)[0] < x ? Canvas.RIGHT : Canvas.LEFT);
        }
        while (cell(name)[1] != y) {
            press(cell(name)[1] < y ? Canvas.UP : Canvas.DOWN);
        }
    }

    /** Waits for the MIDlet's turn, then picks the piece and its target in its own frame and confirms. */
    static void play(int fromX, int fromY, int toX, int toY) {
        waitFor("the MIDlet's turn", 30000, () -> gameState() == 10);
        cursorTo("cursorCell", fromX, fromY);
        press(Canvas.FIRE);
        cursorTo("selectedCell", toX, toY);
        press(Canvas.FIRE);
    }

    /** Reads the settings record back as the next start of the MIDlet would. */
    static void loadSettings() throws ReflectiveOperationException {
        java.lang.reflect.Method load = MainChess.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(MainChess.instance);
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the client to poll a reply with this head, then to poll again, so that the reply has been handled. */
    static void awaitPolled(String head) {
        waitFor(head + " polled", 20000, () -> polled().startsWith(head));
        waitFor("the next poll", 20000, () -> !polled().startsWith(head));
    }

    static String polled() {
        byte[] reply = canvas.buffer;
        return reply == null ? "" : new String(reply, StandardCharsets.UTF_8);
    }

    static String text() {
        return (String) field(canvas, "text");
    }

    static java.util.Vector items() {
        return (java.util.Vector) field(canvas, "items");
    }

    /** A second player, driven by the test through the client's own MessageClient. */
    static final class Player {
        final MessageClient client;
        final List<ProtocolMessage> received = new ArrayList<>();
        String id;

        Player() throws Exception {
            client = MessageClient.open(null, "chess.vendor.example", 5129, new MenuCanvas(MainChess.instance));
            Thread reader = new Thread(() -> {
                while (MessageClient.isConnected(client)) {
                    ProtocolMessage message = client.receive();
                    synchronized (received) {
                        if (message != null) {
                            received.add(message);
                        }
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Registers a new account with the password and keeps its id. */
        static Player register(String password) throws Exception {
            Player player = new Player();
            LogonRequest logon = new LogonRequest();
            logon.addParam("authtype", "8");
            logon.addParam("username", "register");
            logon.addParam("password", password);
            player.client.send(logon);
            player.id = (String) player.await(ProfileResponse.class).params.get("userid");
            player.await(RoomInfoReply.class);
            return player;
        }

        /** Enters the room, or sits at the desk of room 1 when desk > 0. */
        void enterOrSit(int desk) {
            if (desk == 0) {
                EnterMessage enter = new EnterMessage();
                enter.userId = id;
                enter.roomId = "1";
                send(enter);
                await(DeskInfoResponse.class);
            } else {
                SitRequest sit = new SitRequest();
                sit.userId = id;
                sit.roomId = "1";
                sit.deskId = String.valueOf(desk);
                send(sit);
                await(SeatStateResponse.class);
            }
        }

        /** Presses 继续 on the score board as the other client would. */
        void ready() {
            ReadyRequest ready = new ReadyRequest();
            ready.userId = id;
            ready.gameId = 1012;
            send(ready);
        }

        void standUp() {
            UpRequest up = new UpRequest();
            up.userId = id;
            up.roomId = "1";
            up.deskId = "1";
            send(up);
            await(DeskInfoResponse.class);
        }

        void send(ProtocolMessage message) {
            client.send(message);
        }

        /** Moves a piece in red's frame. */
        void move(String piece, int fromX, int fromY, int toX, int toY) {
            MoveRequest move = new MoveRequest();
            move.addParam("userid", id);
            move.addParam("chessman", piece);
            move.addParam("fromx", String.valueOf(fromX));
            move.addParam("fromy", String.valueOf(fromY));
            move.addParam("tox", String.valueOf(toX));
            move.addParam("toy", String.valueOf(toY));
            move.addParam("sparetime", "30");
            send(move);
        }

        void endGame(String requester, String type, String state) {
            EndGameRequest end = new EndGameRequest();
            end.addParam("requestplayer", requester);
            end.addParam("endtype", type);
            end.addParam("state", state);
            send(end);
        }

        /** Takes the first message of the type received so far, waiting for one. */
        <T extends ProtocolMessage> T await(Class<T> type) {
            Object[] found = new Object[1];
            waitFor("a " + type.getName() + " for the second player", 30000, () -> {
                synchronized (received) {
                    for (ProtocolMessage message : received) {
                        if (type.isInstance(message)) {
                            received.remove(message);
                            found[0] = message;
                            return true;
                        }
                    }
                    return false;
                }
            });
            return type.cast(found[0]);
        }
    }
}
