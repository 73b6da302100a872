/**
 * Builds a LOBBY REFRESH request that carries the user id and the room id as its two data items.
 */
public final class RefreshRequest extends ProtocolMessage {
    public String userId;
    public String roomId;

    public RefreshRequest() {
        super("LOBBY", "REFRESH");
        this.userId = null;
        this.roomId = null;
    }

    @Override
    public final byte[] encode() throws Exception {
        // Both fields must be set before encoding, and a null or empty one throws before any data
        // is built.
        if(!isNotEmpty(this.userId) || !isNotEmpty(this.roomId))
            throw new IllegalStateException("INVALID VALUE(userID,roomID)");

        // Data is cleared first so that item 1 is the user id and item 2 is the room id.
        super.clearData();
        super.addData(this.userId == null ? null : this.userId.getBytes());
        super.addData(this.roomId == null ? null : this.roomId.getBytes());
        return super.encode();
    }
}
