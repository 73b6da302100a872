// 用户更新信息请求
public final class UpdateUserRequest extends ProtocolMessage {

  public UpdateUserRequest() {
    super("LOBBY", "UPDATE");
  }

  public final byte[] encode() throws Exception {

    // Encoding fails before clearData when userid or authtype is absent from params; a null params
    // map would throw NullPointerException on this line instead.
    if ((params.get("userid") == null) || (params.get("authtype") == null)) {
      throw new IllegalStateException("authtype");
    }

    clearData();
    addData(params.get("userid") == null ? String.valueOf(-1).getBytes() : ((String)params.get("userid")).getBytes());
    addData(params.get("authtype") == null ? null : ((String)params.get("authtype")).getBytes());
    addData(params.get("mdn") == null ? null : ((String)params.get("mdn")).getBytes());
    addData(params.get("username") == null ? null : ((String)params.get("username")).getBytes());
    // Only nickname is escaped with toUnicodeEscape; username, name and both passwords are sent as
    // default-charset bytes.
    addData(params.get("nickname") == null ? null : toUnicodeEscape((String)params.get("nickname")).getBytes());
    addData(params.get("name") == null ? null : ((String)params.get("name")).getBytes());
    addData(params.get("password") == null ? null : ((String)params.get("password")).getBytes());
    addData(params.get("newpassword") == null ? null : ((String)params.get("newpassword")).getBytes());
    // An absent sex or icon is sent as the text -1 rather than a null item, while the other absent
    // optional fields (mdn, username, nickname, name and the passwords) become null items.
    addData(params.get("sex") == null ? String.valueOf(-1).getBytes() : ((String)params.get("sex")).getBytes());
    addData(params.get("icon") == null ? String.valueOf(-1).getBytes() : ((String)params.get("icon")).getBytes());

    return super.encode();
  }
}
