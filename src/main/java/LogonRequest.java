// 登录请求
public final class LogonRequest extends ProtocolMessage {

  public LogonRequest() {
    super("LOBBY", "LOGON");
  }

  public final byte[] encode() throws Exception {
    // Requires a params map with an authtype entry and a non-empty username; password, vender,
    // model, gameid and version are optional and go out as null items when absent.
    if ((params == null) || (params.get("authtype") == null) || !isNotEmpty((String)params.get("username"))) {
      throw new IllegalStateException("authtype,username");
    }
    clearData();
    addData(params.get("authtype") == null ? null : ((String)params.get("authtype")).getBytes());
    // Only username is transformed, through encodeUnicode; every other value is sent as the bytes
    // of the platform default charset.
    addData(params.get("username") == null ? null : encodeUnicode((String)params.get("username")).getBytes());
    addData(params.get("password") == null ? null : ((String)params.get("password")).getBytes());
    addData(params.get("vender") == null ? null : ((String)params.get("vender")).getBytes());
    addData(params.get("model") == null ? null : ((String)params.get("model")).getBytes());
    addData(params.get("gameid") == null ? null : ((String)params.get("gameid")).getBytes());
    addData(params.get("version") == null ? null : ((String)params.get("version")).getBytes());

    return super.encode();
  }

}
