public final class RoomListRequest extends TextMessage {
    public int msgType;
    public String userId;
    public String roomName;
    public String ownerName;
    public int pageIndex;
    public String roomDescription;
    private String extraData;
    public int pageSize;
    public int flags;
    private int statusCode;
    private String checksum;
    private String signature;

    public RoomListRequest() {
        super("NTLIST");
        this.msgType = 0;
        this.userId = null;
        this.roomName = null;
        this.ownerName = null;
        this.pageIndex = 0;
        this.roomDescription = null;
        this.extraData = null;
        this.pageSize = 1;
        this.flags = 0;
        this.statusCode = 0;
        this.checksum = null;
        this.signature = null;
    }

    @Override
    public final byte[] encode() throws Exception {
        // msgType is the only value checked; the other numbers are sent as given, including
        // negatives.
        if(this.msgType < 0)
	        throw new IllegalStateException("msgtype");

	    // Items are positional: msgType, userId, pageIndex, pageSize, flags, statusCode, then the
	    // six text fields. Reordering changes the encoded layout.
	    super.clearData();
	    // Numbers go out as decimal text, so pageSize 1 becomes the single character "1".
	    super.addData(Integer.toString(this.msgType).getBytes());
	    // A null string is handed to addData as null rather than skipped. getBytes uses the
	    // platform default charset.
	    super.addData(this.userId == null ? null : this.userId.getBytes());
        super.addData(Integer.toString(this.pageIndex).getBytes());
	    super.addData(Integer.toString(this.pageSize).getBytes());
	    super.addData(Integer.toString(this.flags).getBytes());
	    super.addData(Integer.toString(this.statusCode).getBytes());
	    super.addData(this.roomName == null ? null : this.roomName.getBytes());
        super.addData(this.ownerName == null ? null : this.ownerName.getBytes());
	    super.addData(this.roomDescription == null ? null : this.roomDescription.getBytes());
	    super.addData(this.extraData == null ? null : this.extraData.getBytes());
	    super.addData(this.checksum == null ? null : this.checksum.getBytes());
	    super.addData(this.signature == null ? null : this.signature.getBytes());

        return super.encode();
    }
}
