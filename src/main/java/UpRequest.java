/**
 * Builds a LOBBY UP request with four items: user, room and desk ids, which must all be non-empty,
 * then extra. A null extra encodes as an empty fourth item, as in "LOBBY UP:u,r,d,;".
 */
public final class UpRequest
  extends ProtocolMessage
{
  public String userId = null;
  public String roomId = null;
  public String deskId = null;
  private String extra = null;
  
  public UpRequest()
  {
    super("LOBBY", "UP");
  }
  
  public final byte[] encode()
    throws Exception
  {
    if ((!super.isNotEmpty(this.userId)) || (!super.isNotEmpty(this.roomId)) || (!super.isNotEmpty(this.deskId))) {
      throw new IllegalStateException("INVALID VALUE(userID,roomID,deskID)");
    }
    super.clearData();
    
    super.addData(this.userId == null ? null : this.userId.getBytes());
    super.addData(this.roomId == null ? null : this.roomId.getBytes());
    super.addData(this.deskId == null ? null : this.deskId.getBytes());
    super.addData(this.extra == null ? null : this.extra.getBytes());
    return super.encode();
  }
}
