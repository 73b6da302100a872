public final class NoticeListRequest extends TextMessage {
    public int gameId;
    public String userId;
    public String vendor;
    public String model;
    public int start;
    public String version;
    private String extraData;
    public int count;
    public int sortType;
    private int statusCode;
    private String checksum;
    private String signature;

    public NoticeListRequest() {
        super("NTLIST");
        this.gameId = 0;
        this.userId = null;
        this.vendor = null;
        this.model = null;
        this.start = 0;
        this.version = null;
        this.extraData = null;
        this.count = 1;
        this.sortType = 0;
        this.statusCode = 0;
        this.checksum = null;
        this.signature = null;
    }

    @Override
    public final byte[] encode() throws Exception {
        // gameId is the only value checked; the other numbers are sent as given, including
        // negatives.
        if(this.gameId < 0)
	        throw new IllegalStateException("msgtype");

	    // Items are positional: gameId, userId, start, count, sortType, statusCode, then the
	    // six text fields. Reordering changes the encoded layout.
	    super.clearData();
	    // Numbers go out as decimal text, so count 1 becomes the single character "1".
	    super.addData(Integer.toString(this.gameId).getBytes());
	    // A null string is handed to addData as null rather than skipped. getBytes uses the
	    // platform default charset.
	    super.addData(this.userId == null ? null : this.userId.getBytes());
        super.addData(Integer.toString(this.start).getBytes());
	    super.addData(Integer.toString(this.count).getBytes());
	    super.addData(Integer.toString(this.sortType).getBytes());
	    super.addData(Integer.toString(this.statusCode).getBytes());
	    super.addData(this.vendor == null ? null : this.vendor.getBytes());
        super.addData(this.model == null ? null : this.model.getBytes());
	    super.addData(this.version == null ? null : this.version.getBytes());
	    super.addData(this.extraData == null ? null : this.extraData.getBytes());
	    super.addData(this.checksum == null ? null : this.checksum.getBytes());
	    super.addData(this.signature == null ? null : this.signature.getBytes());

        return super.encode();
    }
}
