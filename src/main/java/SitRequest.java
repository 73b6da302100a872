/**
 * Holds a lobby sit request of user, room and desk identifiers plus optional extra data; encode
 * checks them, adds them to the parent in a fixed order and returns the parent's encoding.
 */
public final class SitRequest extends ProtocolMessage {

    public String userId = null;

    public String roomId = null;

    public String deskId = null;

    public String extraData = null;

    public SitRequest() {
        super("LOBBY", "SIT");
    }

    @Override
    public final byte[] encode() throws Exception {
        // Only extraData may be left unset; the other three must each pass isNotEmpty or encoding
        // stops.
        if (!super.isNotEmpty(this.userId) || !super.isNotEmpty(this.roomId) || !super.isNotEmpty(this.deskId)) {
            throw new IllegalStateException("INVALID VALUE(userID,roomID,deskID)");
        }

        super.clearData();

        super.addData(this.userId == null ? null : this.userId.getBytes());
        super.addData(this.roomId == null ? null : this.roomId.getBytes());
        super.addData(this.deskId == null ? null : this.deskId.getBytes());
        // A null extraData is still passed to addData as null rather than skipped.
        super.addData(this.extraData == null ? null : this.extraData.getBytes());

        return (super.encode());
    }
}
