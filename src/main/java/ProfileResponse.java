/**
 * Parses a LOBBY PROFILE reply into named string params, decoding unicode escapes in the nickname
 * and message, and rejects the reply when the user id is empty.
 */
public final class ProfileResponse extends ProtocolMessage {
    public ProfileResponse() {
        super("LOBBY", "PROFILE");
    }

    @Override
    public final void parse(byte[] data) throws Exception {
        super.parse(data);

        addParam("userid", super.bytesToString(super.getDataItem(1)));
        addParam("nickname", fromUnicodeEscape(super.bytesToString(super.getDataItem(2))));
        addParam("sex", super.bytesToString(super.getDataItem(3)));
        addParam("icon", super.bytesToString(super.getDataItem(4)));
        addParam("status", super.bytesToString(super.getDataItem(5)));

        // Data items 6 to 13 are skipped, so only items 1 to 5 and 14 to 16 are stored.
        addParam("versionstatus", super.bytesToString(super.getDataItem(14)));
        addParam("newversionid", super.bytesToString(super.getDataItem(15)));
        // Item 16 may be absent, and a null item is stored as an empty message instead of being
        // decoded.
        addParam("message", super.getDataItem(16) == null ? "" : fromUnicodeEscape(super.bytesToString(super.getDataItem(16))));

        // The check runs only after every param has been added, so a rejected reply still leaves
        // its params filled in.
        String userID = (String) this.params.get("userid");
        if (!isNotEmpty(userID))
            throw new IllegalStateException("INVALID VALUE(userID)");
    }
}
