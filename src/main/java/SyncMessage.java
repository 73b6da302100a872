/**
 * SyncMessage extends ProtocolMessage
 */
public final class SyncMessage extends ProtocolMessage {

	/**
	 * the new userID
	 */
	public String userId = null;

	/**
	 * the new roomID
	 */
	public String roomId = null;

	public String state = null;

	/**
	 * SyncMessage
	 */
	public SyncMessage() {
		super("LOBBY", "SYNC");
	}

	/**
	 * encode LOBBY:SYNC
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
		addData(this.state == null ? null : this.state.getBytes());
		return super.encode();
	}
}
