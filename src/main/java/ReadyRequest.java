/**
 * Builds a LOBBY READY request whose items are the user id and the game id. encode rejects an
 * empty user id and rebuilds the item list on every call.
 */
public final class ReadyRequest
  extends ProtocolMessage
{
  public String userId = null;
  public int gameId = 0;
  
  public ReadyRequest()
  {
    super("LOBBY", "READY");
  }
  
  public final byte[] encode()
    throws Exception
  {
    if (!super.isNotEmpty(this.userId)) {
      throw new IllegalStateException("INVALID VALUE(userID)");
    }
    super.clearData();
    
    super.addData(this.userId == null ? null : this.userId.getBytes());
    // gameId is sent as decimal text, for example 1 becomes "1".
    super.addData(Integer.toString(this.gameId).getBytes());
    return super.encode();
  }
}
