// A plain stand-in for the chess game server, for running and testing the MIDlet on this machine:
// the HTTP polling line protocol, accounts, rooms, desks and games, kept in memory.
// Run: java stubs/server/ChessServer.java [port] [game minutes] [step minutes]
// (defaults 5129, 30, 3); -Dnotices=FILE names the notice file (default stubs/server/notices.txt).
// Console line: ctrl USERID TYPE ACTION TEXT queues a CTRL message for that user.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChessServer {

    static final long SESSION_TIMEOUT_MS = 20000;

    static class Account {
        String id, password, nickname;
        int sex = 1, icon = 0;
        long score = 0, games = 0, wins = 0, runaways = 0, ties = 0, money = 1000;
        Session session;
        Room room;
        Desk desk;
        int seat = -1;
    }

    static class Session {
        final String id;
        final ArrayDeque<String> queue = new ArrayDeque<>();
        long lastPoll = System.currentTimeMillis();
        Account account;

        Session(String id) {
            this.id = id;
        }
    }

    static class Room {
        final int number;
        final String enName, gbName, description;
        final int maxPlayers;
        final long minScore, minMoney;
        final Desk[] desks;
        final Set<Account> players = new LinkedHashSet<>();

        Room(int number, String enName, String gbName, String description, int deskCount, int maxPlayers,
                long minScore, long minMoney) {
            this.number = number;
            this.enName = enName;
            this.gbName = gbName;
            this.description = description;
            this.maxPlayers = maxPlayers;
            this.minScore = minScore;
            this.minMoney = minMoney;
            desks = new Desk[deskCount];
            for (int i = 0; i < deskCount; i++) {
                desks[i] = new Desk(this, i + 1);
            }
        }
    }

    static class Desk {
        final Room room;
        final int number;
        final Account[] players = new Account[2];
        final int[] states = new int[2];
        String[][] board; // [y][x] in red's frame, null while no game runs
        int gameId;
        final String[] checkSquare = new String[2]; // per seat: where the piece of the last run of checks stands
        final int[] checkRun = new int[2];

        Desk(Room room, int number) {
            this.room = room;
            this.number = number;
        }
    }

    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final List<Room> rooms = new ArrayList<>();
    final int gameMinutes, stepMinutes;
    final Path noticeFile;
    int nextAccount = 10001, nextSession = 1, nextGame = 1, nextCtrl = 1;

    ChessServer(int gameMinutes, int stepMinutes, Path noticeFile) {
        this.gameMinutes = gameMinutes;
        this.stepMinutes = stepMinutes;
        this.noticeFile = noticeFile;
        rooms.add(new Room(1, "Novice", "新手房", "新手练习的房间,不限积分与财富.", Integer.getInteger("desks", 12), 24,
                Long.MIN_VALUE, 0));
        rooms.add(new Room(2, "Master", "高手房", "高手对弈的房间,积分100以上方可进入.", 12, 24, 100, 0));
        rooms.add(new Room(3, "Rich", "富豪房", "富豪云集的房间,财富5000蛙币以上方可进入.", 12, 24, Long.MIN_VALUE, 5000));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5129;
        int gameMinutes = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        int stepMinutes = args.length > 2 ? Integer.parseInt(args[2]) : 3;
        ChessServer server = new ChessServer(gameMinutes, stepMinutes,
                Path.of(System.getProperty("notices", "stubs/server/notices.txt")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        Thread sweeper = new Thread(server::sweep);
        sweeper.setDaemon(true);
        sweeper.start();
        System.out.println("chess stand-in server on 127.0.0.1:" + port + " (game " + gameMinutes + " min, step "
                + stepMinutes + " min)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null;) {
            server.console(line.trim());
        }
    }

    // ---- HTTP ----

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            if (path.endsWith("/message/action_sessionid")) {
                Session session = new Session(String.valueOf(nextSession++));
                sessions.put(session.id, session);
                System.out.println("new session " + session.id);
                answer = session.id;
            } else if (path.endsWith("/message/action_put")) {
                int bar = body.indexOf('|');
                Session session = bar < 0 ? null : sessions.get(body.substring(0, bar));
                if (session == null) {
                    answer = "NAK";
                } else {
                    answer = "ACK";
                    String message = body.substring(bar + 1);
                    System.out.println("IN  " + session.id + ": " + message);
                    try {
                        receive(session, message);
                    } catch (RuntimeException e) {
                        System.out.println("bad message: " + e);
                    }
                }
            } else if (path.endsWith("/message/action_get")) {
                int comma = body.indexOf(',');
                Session session = sessions.get(comma < 0 ? body.trim() : body.substring(0, comma));
                if (session == null) {
                    answer = "NAK";
                } else {
                    session.lastPoll = System.currentTimeMillis();
                    String message = session.queue.poll();
                    answer = message == null ? "NODATA" : message;
                }
            } else {
                answer = "ERROR";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void sweep() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Session session : new ArrayList<>(sessions.values())) {
                    if (now - session.lastPoll > SESSION_TIMEOUT_MS) {
                        System.out.println("session " + session.id + " gone");
                        endSession(session);
                    }
                }
            }
        }
    }

    synchronized void console(String line) {
        String[] parts = line.split(" ", 5);
        if (parts.length < 4 || !parts[0].equals("ctrl")) {
            System.out.println("usage: ctrl USERID TYPE ACTION TEXT");
            return;
        }
        Account account = accounts.get(parts[1]);
        if (account == null || account.session == null) {
            System.out.println("user " + parts[1] + " is not logged on");
            return;
        }
        send(account, "LOBBY CTRL", account.id, String.valueOf(nextCtrl++), parts[2], "0", "",
                text(parts.length > 4 ? parts[4] : ""), parts[3], "0", "0", "", "");
    }

    // ---- wire format ----

    static List<String> items(String message) {
        List<String> items = new ArrayList<>();
        int colon = message.indexOf(':');
        if (colon < 0) {
            return items;
        }
        StringBuilder item = new StringBuilder();
        for (int i = colon + 1; i < message.length(); i++) {
            char c = message.charAt(i);
            if (c == '\\' && i + 1 < message.length()) {
                item.append(message.charAt(++i));
            } else if (c == ',' || c == ';') {
                items.add(item.toString());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        return items;
    }

    static String text(String plain) {
        StringBuilder escaped = new StringBuilder();
        for (char c : plain.toCharArray()) {
            String hex = Integer.toHexString(c);
            escaped.append("\\u").append(hex.length() <= 2 ? "00" + hex : hex);
        }
        return escaped.toString();
    }

    static String plain(String escaped) {
        StringBuilder plain = new StringBuilder();
        for (String hex : escaped.split("\\\\u")) {
            if (!hex.isEmpty()) {
                plain.append((char) Integer.parseInt(hex, 16));
            }
        }
        return plain.toString();
    }

    void queue(Session session, String head, String... items) {
        StringBuilder message = new StringBuilder(head);
        for (int i = 0; i < items.length; i++) {
            message.append(i == 0 ? ':' : ',');
            message.append(items[i].replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;"));
        }
        message.append(';');
        System.out.println("OUT " + session.id + ": " + message);
        session.queue.add(message.toString());
    }

    void send(Account account, String head, String... items) {
        if (account != null && account.session != null) {
            queue(account.session, head, items);
        }
    }

    static String item(List<String> items, int index) {
        return index < items.size() ? items.get(index) : "";
    }

    // ---- client messages ----

    void receive(Session session, String message) {
        int space = message.indexOf(' ');
        int end = message.indexOf(':') < 0 ? message.indexOf(';') : message.indexOf(':');
        String command = message.substring(space + 1, end).toUpperCase();
        List<String> items = items(message);
        Account me = session.account;
        switch (command) {
            case "LOGON" -> logon(session, items);
            case "LOGOUT" -> endSession(session);
            case "UPDATE" -> update(session, items);
            case "ENTER" -> enter(me, Integer.parseInt(item(items, 1)));
            case "RDTL" -> roomDetail(session, Integer.parseInt(item(items, 0)));
            case "REFRESH" -> deskInfo(me);
            case "SYNC" -> seatInfo(me, me.room.desks[Integer.parseInt(item(items, 2)) - 1]);
            case "SIT" -> sit(me, Integer.parseInt(item(items, 2)));
            case "UP" -> {
                standUp(me);
                deskInfo(me);
            }
            case "LEAVE" -> {
                standUp(me);
                if (me.room != null) {
                    me.room.players.remove(me);
                    me.room = null;
                }
                send(me, "GENERIC ACK");
            }
            case "READY" -> ready(me);
            case "MOVE" -> move(me, items);
            case "CHAT" -> send(opponent(me), "CHES CHAT", item(items, 0), item(items, 1));
            case "ENDGAM" -> endGame(me, items);
            case "NTLIST" -> noticeList(session);
            case "NTINFO" -> noticeInfo(session, Long.parseLong(item(items, 1)));
            case "TOPSCORE" -> topScore(session, Integer.parseInt(item(items, 0)), Integer.parseInt(item(items, 2)),
                    item(items, 4));
            default -> {
            }
        }
    }

    void logon(Session session, List<String> items) {
        String name = plain(item(items, 1));
        String password = item(items, 2);
        Account account;
        if (name.equals("register")) {
            account = new Account();
            account.id = String.valueOf(nextAccount++);
            account.password = password;
            account.nickname = account.id;
            accounts.put(account.id, account);
        } else {
            account = accounts.get(name);
            if (account == null) {
                queue(session, "GENERIC NAK", "6");
                return;
            }
            if (!account.password.equals(password)) {
                queue(session, "GENERIC NAK", "7");
                return;
            }
            if (account.session != null && account.session != session) {
                endSession(account.session);
            }
        }
        account.session = session;
        session.account = account;
        queue(session, "LOBBY PROFILE", account.id, text(account.nickname), String.valueOf(account.sex),
                String.valueOf(account.icon), "0", "", "", "", "", "", "", "", "", "0", "", "");
        List<String> roomItems = new ArrayList<>();
        roomItems.add(String.valueOf(rooms.size()));
        for (Room room : rooms) {
            roomItems.add(text(room.enName));
            roomItems.add(text(room.gbName));
            roomItems.add(text(room.gbName));
            roomItems.add(String.valueOf(room.players.size()));
            roomItems.add(String.valueOf(room.maxPlayers));
        }
        queue(session, "LOBBY ROOMINFO", roomItems.toArray(new String[0]));
    }

    void endSession(Session session) {
        sessions.remove(session.id);
        Account account = session.account;
        if (account == null || account.session != session) {
            return;
        }
        account.session = null;
        Desk desk = account.desk;
        if (desk != null && desk.board != null) {
            Account other = desk.players[1 - account.seat];
            send(other, "LOBBY EXPSTATE", other.id, "0");
            gameOver(desk, other);
        }
        standUp(account);
        if (account.room != null) {
            account.room.players.remove(account);
            account.room = null;
        }
    }

    void update(Session session, List<String> items) {
        Account account = accounts.get(item(items, 0));
        if (account == null) {
            queue(session, "GENERIC NAK", "2");
            return;
        }
        account.nickname = plain(item(items, 4));
        account.sex = Integer.parseInt(item(items, 8));
        account.icon = Integer.parseInt(item(items, 9));
        queue(session, "GENERIC ACK");
    }

    void enter(Account me, int roomNumber) {
        Room room = rooms.get(roomNumber - 1);
        if (room.players.size() >= room.maxPlayers) {
            send(me, "GENERIC NAK", "4");
        } else if (me.money < room.minMoney) {
            send(me, "GENERIC NAK", "15");
        } else if (me.score < room.minScore) {
            send(me, "GENERIC NAK", "16");
        } else {
            room.players.add(me);
            me.room = room;
            deskInfo(me);
        }
    }

    void roomDetail(Session session, int roomNumber) {
        Room room = rooms.get(roomNumber - 1);
        queue(session, "LOBBY RDTLI", String.valueOf(room.number), "", "0", "", "0", "0", "0", "",
                text(room.description), String.valueOf(room.maxPlayers), String.valueOf(room.players.size()), "0", "");
    }

    void deskInfo(Account me) {
        List<String> items = new ArrayList<>();
        items.add(String.valueOf(me.room.number));
        items.add(String.valueOf(me.room.desks.length));
        for (Desk desk : me.room.desks) {
            items.add(desk.states[0] + "" + desk.states[1]);
        }
        send(me, "LOBBY DESKINFO", items.toArray(new String[0]));
    }

    void seatInfo(Account to, Desk desk) {
        List<String> items = new ArrayList<>(List.of(String.valueOf(desk.room.number), String.valueOf(desk.number), "2"));
        for (int seat = 0; seat < 2; seat++) {
            Account player = desk.players[seat];
            items.add(String.valueOf(desk.states[seat]));
            if (player == null) {
                items.addAll(List.of("-1", "", "0", "0", "0", "0", "0", "0", "0", "0", "0"));
            } else {
                items.addAll(stats(player));
            }
        }
        send(to, "LOBBY SEATINFO", items.toArray(new String[0]));
    }

    static List<String> stats(Account player) {
        return List.of(player.id, text(player.nickname), String.valueOf(player.icon), String.valueOf(player.sex),
                String.valueOf(player.score), String.valueOf(level(player.score)), String.valueOf(player.games),
                String.valueOf(player.wins), String.valueOf(player.runaways), String.valueOf(player.ties),
                String.valueOf(player.money));
    }

    void seatState(Account to, Desk desk, int seat, Account player) {
        List<String> items = new ArrayList<>(List.of(String.valueOf(seat + 1), String.valueOf(desk.states[seat])));
        if (player == null) {
            items.add("");
        } else {
            items.addAll(stats(player));
        }
        send(to, "LOBBY STATE", items.toArray(new String[0]));
    }

    void sit(Account me, int deskNumber) {
        Desk desk = me.room.desks[deskNumber - 1];
        int seat = desk.players[0] == null ? 0 : desk.players[1] == null ? 1 : -1;
        if (seat < 0) {
            send(me, "GENERIC NAK", "5");
            return;
        }
        standUp(me);
        desk.players[seat] = me;
        desk.states[seat] = 2;
        me.desk = desk;
        me.seat = seat;
        seatState(me, desk, seat, me);
        seatState(desk.players[1 - seat], desk, seat, me);
        if (desk.states[1 - seat] == 2) {
            seatInfo(desk.players[0], desk);
            seatInfo(desk.players[1], desk);
            startGame(desk);
        }
    }

    void standUp(Account me) {
        Desk desk = me.desk;
        if (desk == null) {
            return;
        }
        desk.players[me.seat] = null;
        desk.states[me.seat] = 0;
        seatState(desk.players[1 - me.seat], desk, me.seat, null);
        me.desk = null;
        me.seat = -1;
    }

    void ready(Account me) {
        Desk desk = me.desk;
        desk.states[me.seat] = 2;
        seatState(desk.players[0], desk, me.seat, null);
        seatState(desk.players[1], desk, me.seat, null);
        if (desk.states[0] == 2 && desk.states[1] == 2) {
            startGame(desk);
        }
    }

    void startGame(Desk desk) {
        desk.board = new String[10][9];
        String[] back = { "C", "M", "X", "S", "J", "S", "X", "M", "C" };
        for (int x = 0; x < 9; x++) {
            desk.board[0][x] = "R" + back[x];
            desk.board[9][x] = "B" + back[x];
        }
        for (int x = 0; x < 9; x += 2) {
            desk.board[3][x] = "RZ";
            desk.board[6][x] = "BZ";
        }
        desk.board[2][1] = desk.board[2][7] = "RP";
        desk.board[7][1] = desk.board[7][7] = "BP";
        desk.gameId = nextGame++;
        desk.checkSquare[0] = desk.checkSquare[1] = null;
        desk.checkRun[0] = desk.checkRun[1] = 0;
        for (Account player : desk.players) {
            send(player, "CHES GAMESTART", String.valueOf(desk.room.number), String.valueOf(desk.number),
                    String.valueOf(desk.gameId), "0", "0", String.valueOf(gameMinutes), desk.players[0].id,
                    String.valueOf(stepMinutes));
        }
    }

    Account opponent(Account me) {
        return me.desk == null ? null : me.desk.players[1 - me.seat];
    }

    // ---- the game ----

    void move(Account me, List<String> items) {
        Desk desk = me.desk;
        int fromX = Integer.parseInt(item(items, 2)), fromY = Integer.parseInt(item(items, 3));
        int toX = Integer.parseInt(item(items, 4)), toY = Integer.parseInt(item(items, 5));
        String piece = desk.board[fromY][fromX];
        String taken = desk.board[toY][toX];
        desk.board[fromY][fromX] = null;
        desk.board[toY][toX] = piece;
        Account other = opponent(me);
        boolean check = !(taken != null && taken.charAt(1) == 'J') && givesCheck(desk.board, piece.charAt(0));
        List<String> relay = new ArrayList<>(items);
        relay.set(6, check ? "1" : "0");
        send(other, "CHES MOVE", relay.toArray(new String[0]));
        if (taken != null && taken.charAt(1) == 'J') {
            gameOver(desk, me);
            return;
        }
        int seat = me.seat;
        if (!check) {
            desk.checkRun[seat] = 0;
        } else if ((fromX + "," + fromY).equals(desk.checkSquare[seat])) {
            desk.checkRun[seat]++;
        } else {
            desk.checkRun[seat] = 1;
        }
        desk.checkSquare[seat] = check ? toX + "," + toY : null;
        if (desk.checkRun[seat] >= 4) {
            gameOver(desk, other);
        } else {
            send(me, "CHES MOVERE", desk.checkRun[seat] == 3 ? "2" : check ? "1" : "0");
        }
    }

    /** Whether the side ('R' or 'B') attacks the other side's general. */
    static boolean givesCheck(String[][] board, char side) {
        int gx = -1, gy = -1, ox = -1, oy = -1;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 9; x++) {
                String p = board[y][x];
                if (p != null && p.charAt(1) == 'J') {
                    if (p.charAt(0) == side) {
                        ox = x;
                        oy = y;
                    } else {
                        gx = x;
                        gy = y;
                    }
                }
            }
        }
        if (gx < 0) {
            return false;
        }
        if (ox == gx && between(board, ox, oy, gx, gy) == 0) {
            return true;
        }
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 9; x++) {
                String p = board[y][x];
                if (p != null && p.charAt(0) == side && attacks(board, p.charAt(1), side, x, y, gx, gy)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean attacks(String[][] board, char kind, char side, int x, int y, int gx, int gy) {
        int dx = gx - x, dy = gy - y;
        switch (kind) {
            case 'C':
                return (dx == 0 || dy == 0) && between(board, x, y, gx, gy) == 0;
            case 'P':
                return (dx == 0 || dy == 0) && between(board, x, y, gx, gy) == 1;
            case 'M':
                if (Math.abs(dx) == 1 && Math.abs(dy) == 2) {
                    return board[y + dy / 2][x] == null;
                }
                return Math.abs(dx) == 2 && Math.abs(dy) == 1 && board[y][x + dx / 2] == null;
            case 'Z':
                int forward = side == 'R' ? 1 : -1;
                boolean crossed = side == 'R' ? y > 4 : y < 5;
                return (dx == 0 && dy == forward) || (crossed && dy == 0 && Math.abs(dx) == 1);
            default:
                return false;
        }
    }

    /** The number of pieces strictly between two squares on one line. */
    static int between(String[][] board, int x1, int y1, int x2, int y2) {
        int count = 0;
        int sx = Integer.signum(x2 - x1), sy = Integer.signum(y2 - y1);
        for (int x = x1 + sx, y = y1 + sy; x != x2 || y != y2; x += sx, y += sy) {
            if (board[y][x] != null) {
                count++;
            }
        }
        return count;
    }

    void endGame(Account me, List<String> items) {
        Desk desk = me.desk;
        for (Account player : desk.players) {
            send(player, "CHES ENDGAM", items.toArray(new String[0]));
        }
        Account requester = accounts.get(item(items, 0));
        String type = item(items, 1), state = item(items, 2);
        if (type.equals("0") && state.equals("1")) {
            gameOver(desk, null);
        } else if (type.equals("1") || type.equals("2")) {
            Account other = desk.players[0] == requester ? desk.players[1] : desk.players[0];
            gameOver(desk, other);
        }
    }

    /** Ends the desk's game; a null winner is a draw, a loser whose session has ended counts a runaway. */
    void gameOver(Desk desk, Account winner) {
        if (desk.board == null) {
            return;
        }
        desk.board = null;
        List<String> items = new ArrayList<>();
        items.add(winner == null ? "0" : winner.id);
        for (Account player : desk.players) {
            long change = winner == null ? 0 : player == winner ? 10 : -10;
            player.games++;
            player.score += change;
            player.money += change;
            if (winner == null) {
                player.ties++;
            } else if (player == winner) {
                player.wins++;
            } else if (player.session == null) {
                player.runaways++;
            }
            items.addAll(List.of(player.id, String.valueOf(player.score), String.valueOf(change),
                    String.valueOf(level(player.score)), String.valueOf(player.games), String.valueOf(player.wins),
                    String.valueOf(player.runaways), String.valueOf(player.ties), String.valueOf(player.money),
                    String.valueOf(player.money)));
        }
        desk.states[0] = desk.states[1] = 1;
        for (Account player : desk.players) {
            send(player, "CHES GAMEOVER", items.toArray(new String[0]));
        }
    }

    /** The level by the table of the help page. */
    static int level(long score) {
        long[] floors = { 1, 50, 150, 400, 700, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 5000, 6000, 7000, 8000, 10000 };
        int level = 0;
        while (level < floors.length && score >= floors[level]) {
            level++;
        }
        return level;
    }

    // ---- notices and rankings ----

    List<String[]> notices() {
        List<String[]> notices = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(noticeFile, StandardCharsets.UTF_8)) {
                String[] fields = line.split("\\|", 4);
                if (fields.length == 4) {
                    notices.add(fields);
                }
            }
        } catch (IOException e) {
            System.out.println("no notices: " + e);
        }
        return notices;
    }

    void noticeList(Session session) {
        List<String[]> notices = notices();
        List<String> items = new ArrayList<>();
        items.add(String.valueOf(notices.size()));
        for (int i = 0; i < notices.size(); i++) {
            items.addAll(List.of(String.valueOf(i + 1), text(notices.get(i)[0]), "0", text(notices.get(i)[2]), "1"));
        }
        queue(session, "LOBBY NTLISTRE", items.toArray(new String[0]));
    }

    void noticeInfo(Session session, long id) {
        List<String[]> notices = notices();
        if (id < 1 || id > notices.size()) {
            queue(session, "LOBBY NTINFORE", "0", "0");
            return;
        }
        String[] notice = notices.get((int) id - 1);
        queue(session, "LOBBY NTINFORE", "1", "0", String.valueOf(id), text(notice[0]), notice[1], text(notice[2]),
                text(notice[3]), "0", "0");
    }

    void topScore(Session session, int type, int pageSize, String userName) {
        List<Account> ranked = new ArrayList<>(accounts.values());
        Comparator<Account> order = type == 2 ? Comparator.comparingLong(a -> a.money)
                : Comparator.comparingLong(a -> a.score);
        ranked.sort(order.reversed().thenComparing(a -> a.id));
        Account asker = accounts.get(userName);
        List<String> entries = new ArrayList<>();
        int position = asker == null ? 0 : ranked.indexOf(asker) + 1;
        List<Account> shown = new ArrayList<>();
        if (asker != null) {
            shown.add(asker);
        }
        for (int i = 0; i < ranked.size() && shown.size() < pageSize; i++) {
            shown.add(ranked.get(i));
        }
        for (Account account : shown) {
            int rank = ranked.indexOf(account) + 1;
            entries.addAll(List.of(account.id, text(account.nickname),
                    String.valueOf(type == 2 ? account.money : account.score), String.valueOf(rank)));
        }
        entries.add(0, String.valueOf(shown.size()));
        entries.add(1, String.valueOf(position));
        queue(session, "LOBBY TOPSCORERE", entries.toArray(new String[0]));
    }
}
