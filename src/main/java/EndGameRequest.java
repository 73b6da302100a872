// 结束游戏消息
//params: requestplayer,endtype,state

public final class EndGameRequest extends ProtocolMessage {

  public EndGameRequest() {
    super("CHES", "ENDGAM");
  }

  public final byte[] encode() throws Exception {
    // Three items come from params, then an explicit null fourth item is always appended, although
    // parse reads only items 1 to 3.
    clearData();
    addData(params.get("requestplayer") == null ? null : ((String)params.get("requestplayer")).getBytes());
    addData(params.get("endtype") == null ? null : ((String)params.get("endtype")).getBytes());
    addData(params.get("state") == null ? null : ((String)params.get("state")).getBytes());
    addData( (byte[]) null);
    // Unlike the other requests, the requestplayer check comes after clearData and addData, so a
    // rejected call leaves the new items in the data list.
    if (!isNotEmpty((String)params.get("requestplayer"))) {
      throw new IllegalStateException("INVALID VALUE(reqUser)");
    }
    return super.encode();
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    // Parsing restores the same three keys that encode reads, with no check on requestplayer.
    addParam("requestplayer", bytesToString(getDataItem(1)));
    addParam("endtype", bytesToString(getDataItem(2)));
    addParam("state", bytesToString(getDataItem(3)));
  }

}
