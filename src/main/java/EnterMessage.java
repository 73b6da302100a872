// EnterMessage extends ProtocolMessage and referenced by MessageClient
/**
 * EnterMessage
 */
public final class EnterMessage extends ProtocolMessage {

	/**
	 * the new userID
	 */
	public String userId = null;

	/**
	 * the new roomID
	 */
	public String roomId = null;

	/**
	 * EnterMessage
	 */
	public EnterMessage() {
		super("LOBBY", "ENTER");
	}

	/**
	 * encode LOBBY:ENTER
	 * 
	 * @return byte[]
	 * @exception Exception
	 */
	public final byte[] encode() throws Exception {
		if (!isNotEmpty(this.userId) || !isNotEmpty(this.roomId)) {
			throw new IllegalStateException("INVALID VALUE(userID,roomID)");
		}
		clearData();
		addData(this.userId == null ? null : this.userId.getBytes());
		addData(this.roomId == null ? null : this.roomId.getBytes());
		return super.encode();
	}
}
