// 游戏开始消息
public final class GameStartReply extends ProtocolMessage {

  public GameStartReply() {
    super("CHES", "GAMESTART");
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    // Items 1 to 8 are copied into params in order as plain strings, with no numeric conversion or
    // validation; turning values such as roomid or steptime into numbers is left to whoever reads
    // params.
    addParam("roomid", bytesToString(getDataItem(1)));
    addParam("deskid", bytesToString(getDataItem(2)));
    addParam("gameid", bytesToString(getDataItem(3)));
    addParam("gametype", bytesToString(getDataItem(4)));
    addParam("chesstype", bytesToString(getDataItem(5)));
    addParam("chesstime", bytesToString(getDataItem(6)));
    addParam("redplayerid", bytesToString(getDataItem(7)));
    addParam("steptime", bytesToString(getDataItem(8)));
  }

}
