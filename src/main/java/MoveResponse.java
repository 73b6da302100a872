/**
 * Parses a CHES MOVERE reply and stores its first data item as the result parameter.
 */
public final class MoveResponse
  extends ProtocolMessage
{
  public MoveResponse()
  {
    super("CHES", "MOVERE");
  }
  
  public final void parse(byte[] rawData)
    throws Exception
  {
    super.parse(rawData);
    
    addParam("result", super.bytesToString(super.getDataItem(1)));
  }
}
