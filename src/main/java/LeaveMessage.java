// LeaveMessage extends ProtocolMessage and referenced by MessageClient
/**
 * LeaveMessage
 */
public final class LeaveMessage extends ProtocolMessage {

	/**
	 * left userID
	 */
	public String userId = null;

	/**
	 * left roomID
	 */
	public String roomId = null;

	/**
	 * LeaveMessage
	 */
	public LeaveMessage() {
		super("LOBBY", "LEAVE");
	}

	/**
	 * encode LOBBY:LEAVE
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
