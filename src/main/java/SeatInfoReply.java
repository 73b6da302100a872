/**
 * 座位信息
 *
 */
public final class SeatInfoReply extends ProtocolMessage {

  public SeatInfoReply() {
    super("LOBBY", "SEATINFO");
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    // Every parse prints the raw message bytes to standard output, decoded with the default
    // charset.
    System.out.println(new String(b));
    addParam("roomid", bytesToString(getDataItem(1)));
    addParam("deskid", bytesToString(getDataItem(2)));
    // Item 3 is the seat count; a zero or negative count returns with only roomid and deskid
    // stored.
    int seatcount = Integer.parseInt(bytesToString(getDataItem(3)));
    if (seatcount <= 0) {
      return;
    }

    // Each seat takes twelve items after the first three, so seat i (0-based) spans items 4 + 12i
    // to 15 + 12i; for example the second seat reads items 16 to 27.
    for (int i = 0; i < seatcount; i++) {
      String s = String.valueOf(i + 1);
      // seatid is the seat's 1-based position, the same number used as the key suffix s.
      addParam("seatid" + s, Integer.toString(i + 1));
      addParam("state" + s, bytesToString(getDataItem(3 + 12 * i + 1)));
      addParam("userid" + s, bytesToString(getDataItem(3 + 12 * i + 2)));
      // nickname is the only item checked for null: a missing one adds no nickname key for that
      // seat, while the other items go through bytesToString whatever they hold.
      if (getDataItem(3 + 12 * i + 3) != null) {
        addParam("nickname" + s, fromUnicodeEscape(bytesToString(getDataItem(3 + 12 * i + 3))));
      }
      addParam("icon" + s, bytesToString(getDataItem(3 + 12 * i + 4)));
      addParam("sex" + s, bytesToString(getDataItem(3 + 12 * i + 5)));
      addParam("score" + s, bytesToString(getDataItem(3 + 12 * i + 6)));
      addParam("level" + s, bytesToString(getDataItem(3 + 12 * i + 7)));
      addParam("numberplay" + s, bytesToString(getDataItem(3 + 12 * i + 8)));
      addParam("numberwin" + s, bytesToString(getDataItem(3 + 12 * i + 9)));
      addParam("numberrunaway" + s, bytesToString(getDataItem(3 + 12 * i + 10)));
      addParam("numbertie" + s, bytesToString(getDataItem(3 + 12 * i + 11)));
      addParam("money" + s, bytesToString(getDataItem(3 + 12 * i + 12)));
    }
  }
}
