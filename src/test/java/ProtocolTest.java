import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The wire rules every job rests on, and the positional parse of the replies MainChess reads. */
public class ProtocolTest {

    static byte[] wire(String message) {
        return message.getBytes();
    }

    @Test
    public void itemsWithSeparatorsAndEmptyItemsSurviveEncodeAndParse() throws Exception {
        EndGameRequest sent = new EndGameRequest();
        sent.addParam("requestplayer", "a,b");
        sent.addParam("endtype", "x;y");
        sent.addParam("state", "c\\d");
        String encoded = new String(sent.encode());
        assertEquals("CHES ENDGAM:a\\,b,x\\;y,c\\\\d,;", encoded);

        EndGameRequest read = new EndGameRequest();
        read.parse(wire(encoded));
        assertEquals("a,b", read.params.get("requestplayer"));
        assertEquals("x;y", read.params.get("endtype"));
        assertEquals("c\\d", read.params.get("state"));
        assertEquals(4, read.getDataCount());
        assertNull(read.getDataItem(4));
    }

    @Test
    public void emptyItemsKeepTheirPositionsAndAMessageWithoutItemsHasNone() throws Exception {
        MoveRequest move = new MoveRequest();
        move.parse(wire("CHES MOVE:10001,,3;"));
        assertEquals("10001", move.params.get("userid"));
        assertNull(move.params.get("chessman"));
        assertEquals("3", move.params.get("fromx"));

        AckMessage ack = new AckMessage();
        ack.parse(wire("generic ack;"));
        assertEquals("GENERIC", ack.type);
        assertEquals("ACK", ack.command);
        assertEquals(0, ack.getDataCount());
    }

    @Test
    public void unicodeTextItemsTravelEscaped() throws Exception {
        ChatMessage sent = new ChatMessage();
        sent.addParam("chatuser", "10001");
        sent.addParam("message", "初来乍到,a\\b;");
        String encoded = new String(sent.encode());
        assertEquals("CHES CHAT:10001,\\\\u521d\\\\u6765\\\\u4e4d\\\\u5230\\\\u002c\\\\u0061\\\\u005c\\\\u0062\\\\u003b;",
                encoded);
        ChatMessage read = new ChatMessage();
        read.parse(wire(encoded));
        assertEquals("初来乍到,a\\b;", read.params.get("message"));
    }

    @Test
    public void aMessageWithoutTheFinalSemicolonIsRefused() {
        for (String broken : new String[] {"LOBBY ACK", "LOBBYACK;", ""}) {
            try {
                new AckMessage().parse(wire(broken));
                fail("parsed " + broken);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void seatInfoReadsTwelveItemsPerSeat() throws Exception {
        SeatInfoReply reply = new SeatInfoReply();
        reply.parse(wire("LOBBY SEATINFO:1,3,2,2,10001,\\\\u0041,4,0,120,3,9,5,1,2,900,"
                + "0,-1,,0,0,0,0,0,0,0,0,0;"));
        assertEquals("3", reply.params.get("deskid"));
        assertEquals("10001", reply.params.get("userid1"));
        assertEquals("A", reply.params.get("nickname1"));
        assertEquals("4", reply.params.get("icon1"));
        assertEquals("0", reply.params.get("sex1"));
        assertEquals("120", reply.params.get("score1"));
        assertEquals("3", reply.params.get("level1"));
        assertEquals("900", reply.params.get("money1"));
        assertEquals("2", reply.params.get("seatid2"));
        assertEquals("-1", reply.params.get("userid2"));
        assertNull(reply.params.get("nickname2"));
    }

    @Test
    public void deskInfoClampsTheCountToTheItemsPresent() throws Exception {
        DeskInfoResponse reply = new DeskInfoResponse();
        reply.parse(wire("LOBBY DESKINFO:1,5,20,02;"));
        assertEquals("2", reply.params.get("deskcount"));
        assertEquals("20", reply.params.get("status1"));
        assertEquals("02", reply.params.get("status2"));

        DeskInfoResponse none = new DeskInfoResponse();
        none.parse(wire("LOBBY DESKINFO:1,0;"));
        assertNull(none.params.get("deskcount"));
    }

    @Test
    public void roomInfoGivesEachRoomFiveItems() throws Exception {
        RoomInfoReply reply = new RoomInfoReply();
        reply.parse(wire("LOBBY ROOMINFO:2,\\\\u0041,\\\\u65b0,\\\\u0042,3,24,\\\\u0043,\\\\u9ad8,\\\\u0044,0,10;"));
        assertEquals("2", reply.params.get("roomcount"));
        assertEquals("新", reply.params.get("gbname1"));
        assertEquals("3", reply.params.get("playercount1"));
        assertEquals("高", reply.params.get("gbname2"));
        assertEquals("10", reply.params.get("maxcount2"));
        assertEquals("2", reply.params.get("roomid2"));
    }

    @Test
    public void topScoresComeFourItemsEachWithOrWithoutTheOwnEntry() throws Exception {
        TopScoreReply mine = new TopScoreReply();
        mine.parse(wire("LOBBY TOPSCORERE:2,3,10002,\\\\u0042,50,3,10001,\\\\u0041,90,1;"));
        assertEquals(2, mine.result);
        assertEquals(3, mine.userPosition);
        assertEquals("10002", mine.getTopScore(0).userId);
        assertEquals("A", mine.getTopScore(1).nickname);
        assertEquals(90, mine.getTopScore(1).score);
        assertEquals(1, mine.getTopScore(1).rank);

        TopScoreReply none = new TopScoreReply();
        none.parse(wire("LOBBY TOPSCORERE:0,0;"));
        assertEquals(0, none.result);
        assertEquals(0, none.userPosition);
    }

    @Test
    public void noticeListAndNoticeParse() throws Exception {
        NoticeListMessage list = new NoticeListMessage();
        list.parse(wire("LOBBY NTLISTRE:2,7,\\\\u0041,0,\\\\u0042,1,9,\\\\u0043,0,\\\\u0044,1;"));
        assertEquals(2, list.count);
        assertEquals(7, list.getEntry(0).id);
        assertEquals("A", list.getEntry(0).name);
        assertEquals("D", list.getEntry(1).owner);

        NoticeInfoResponse info = new NoticeInfoResponse();
        info.parse(wire("LOBBY NTINFORE:1,0,7,\\\\u0054,2026-12-01,\\\\u0053,\\\\u0043\\\\u002c,0,0;"));
        assertEquals(1, info.count);
        assertEquals(7, info.notice.id);
        assertEquals("T", info.notice.title);
        assertEquals("2026-12-01", info.notice.time);
        assertEquals("S", info.notice.source);
        assertEquals("C,", info.notice.content);

        NoticeInfoResponse unknown = new NoticeInfoResponse();
        unknown.parse(wire("LOBBY NTINFORE:0,0;"));
        assertEquals(0, unknown.count);
    }
}
