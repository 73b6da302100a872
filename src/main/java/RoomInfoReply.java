// 房间信息回应
public final class RoomInfoReply extends ProtocolMessage {
  public RoomInfoReply() {
    super("LOBBY", "ROOMINFO");
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);

    // Item 1 is the room count, stored as a param even when zero or negative, in which case no
    // room params follow.
    int roomcount = Integer.parseInt(bytesToString(getDataItem(1)));
    addParam("roomcount", String.valueOf(roomcount));
    if (roomcount <= 0) {
      return;
    }
    // Each room takes five items after the count, so room i (0-based) spans items 2 + 5i to 6 +
    // 5i; for example the second room (i = 1) reads items 7 to 11.
    for (int i = 0; i < roomcount; i++) {
      // roomid is the room's 1-based position in the reply, not a value read from the data.
      addParam("roomid" + String.valueOf(i + 1), String.valueOf(i + 1));
      addParam("enname" + String.valueOf(i + 1),
               fromUnicodeEscape(bytesToString(getDataItem(1 + 5 * i + 1))));
      addParam("gbname" + String.valueOf(i + 1),
               fromUnicodeEscape(bytesToString(getDataItem(1 + 5 * i + 2))));
      addParam("bigname" + String.valueOf(i + 1),
               fromUnicodeEscape(bytesToString(getDataItem(1 + 5 * i + 3))));
      addParam("playercount" + String.valueOf(i + 1),
               bytesToString(getDataItem(1 + 5 * i + 4)));
      addParam("maxcount" + String.valueOf(i + 1),
               bytesToString(getDataItem(1 + 5 * i + 5)));
    }
  }
}
