/**
 * Base of the LOBBY messages whose text items travel in the unicode escape form of
 * ProtocolMessage.toUnicodeEscape.
 */
public abstract class TextMessage extends ProtocolMessage {

  public TextMessage(String command) {
    super("LOBBY", command);
  }

  public static final String decodeText(String text) {
    return fromUnicodeEscape(text);
  }
}
