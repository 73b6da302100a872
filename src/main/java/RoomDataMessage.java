// RoomDataMessage extends ProtocolMessage and referenced by MessageClient
/**
 * RoomDataMessage
 */
public final class RoomDataMessage extends ProtocolMessage {

	public int index = 0;

	public int count = 2;

	private String token = null;

	/**
	 * RoomDataMessage
	 */
	public RoomDataMessage() {
		super("LOBBY", "RDTL");
	}

	/**
	 * encode LOBBY:RDTL
	 * 
	 * @return byte[]
	 * @exception Exception
	 */
	public final byte[] encode() throws Exception {
		clearData();
		addData(Integer.toString(index).getBytes());
		addData(Integer.toString(count).getBytes());
		addData(this.token == null ? null : this.token.getBytes());
		return super.encode();
	}
}
