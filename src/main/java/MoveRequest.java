// 走棋消息
// params: userid,chessman,fromx,fromy,tox,toy,isjiangjun,sparetime

public final class MoveRequest extends ProtocolMessage {

  public MoveRequest() {
    super("CHES", "MOVE");
  }

  public final byte[] encode() throws Exception {
    // Encoding is refused without a non-empty userid, checked before clearData runs.
    if (!isNotEmpty((String)params.get("userid"))) {
      throw new IllegalStateException("INVALID VALUE(reqUser)");
    }
    clearData();
    // Items 1 to 8 follow the param order listed above, and any absent value becomes a null item
    // except isjiangjun.
    addData(params.get("userid") == null ? null : ((String)params.get("userid")).getBytes());
    addData(params.get("chessman") == null ? null : ((String)params.get("chessman")).getBytes());
    addData(params.get("fromx") == null ? null : ((String)params.get("fromx")).getBytes());
    addData(params.get("fromy") == null ? null : ((String)params.get("fromy")).getBytes());
    addData(params.get("tox") == null ? null : ((String)params.get("tox")).getBytes());
    addData(params.get("toy") == null ? null : ((String)params.get("toy")).getBytes());
    // isjiangjun defaults to the text 0, so item 7 is never null on encode and parse reads back 0
    // for a move sent without it.
    addData(params.get("isjiangjun") == null ? "0".getBytes() : ((String)params.get("isjiangjun")).getBytes());
    addData(params.get("sparetime") == null ? null : ((String)params.get("sparetime")).getBytes());
    // A ninth item, always null, follows sparetime; parse reads only items 1 to 8.
    addData( (byte[]) null);
    return super.encode();
  }

  public final void parse(byte[] b) throws Exception {
    super.parse(b);
    // Parsing restores the same eight keys but, unlike encode, does not check that userid is
    // non-empty.
    addParam("userid", bytesToString(getDataItem(1)));
    addParam("chessman", bytesToString(getDataItem(2)));
    addParam("fromx", bytesToString(getDataItem(3)));
    addParam("fromy", bytesToString(getDataItem(4)));
    addParam("tox", bytesToString(getDataItem(5)));
    addParam("toy", bytesToString(getDataItem(6)));
    addParam("isjiangjun", bytesToString(getDataItem(7)));
    addParam("sparetime", bytesToString(getDataItem(8)));
  }
}
