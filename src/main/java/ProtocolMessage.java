/*
 * Encodes and parses a line protocol shaped TYPE COMMAND[:item,item,...]; whose items are held as
 * byte arrays in order. Subclasses either fill items with addData and then call encode, or call
 * parse and copy items from getDataItem into params. encode escapes each item, and parse splits on
 * unescaped commas and then unescapes each piece, so escapeBytes and unescapeBytes must stay exact
 * inverses. An empty item travels as nothing between separators and comes back as null.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wire format: TYPE COMMAND[:item,item,...];
 * Items escape ',', '\\' and ';' with a preceding backslash.
 */
public abstract class ProtocolMessage
{
  /**
   * Holds named string results from subclass parsers; a key is absent when its item was missing or
   * empty.
   */
  public Hashtable params = new Hashtable();
  public String type = null;
  public String command = null;
  /**
   * Items in wire order. Null entries stand for empty items and keep later items at their
   * positions.
   */
  public Vector data = null;
  
  public final void addParam(String key, String value)
  {
    // Hashtable rejects null values, so null results are skipped instead of stored.
    if (value != null) 
    {
      this.params.put(key, value);
    }
  }
  
  public ProtocolMessage(String type, String command)
  {
    this.type = type;
    this.command = command;
    this.data = new Vector();
  }
  
  public final int getDataCount()
  {
    return this.data.size();
  }
  
  /** Index is 1-based. */
  public final byte[] getDataItem(int index)
  {
    // An out-of-range index gives null instead of throwing, so optional trailing items read as
    // null.
    if ((index <= 0) || (index > this.data.size())) {
      return null;
    }
    return (byte[])this.data.elementAt(index - 1);
  }
  
  public final void addData(byte[] data)
  {
    this.data.addElement(data);
  }
  
  public final void clearData()
  {
    this.data.removeAllElements();
  }
  
  public byte[] encode()
    throws Exception
  {
    if ((this.type == null) || (this.type.length() <= 0)) {
      throw new IllegalArgumentException("type");
    }
    if ((this.command == null) || (this.command.length() <= 0)) {
      throw new IllegalArgumentException("command");
    }
    ByteArrayBuilder encodeBuffer = new ByteArrayBuilder();
    
    encodeBuffer.append(this.type.getBytes());
    encodeBuffer.append((byte)' ');
    encodeBuffer.append(this.command.getBytes());
    // With no items the line ends straight after the command, as in "LOBBY READY;".
    if (this.data.size() <= 0)
    {
      encodeBuffer.append((byte)';');
    }
    else
    {
      encodeBuffer.append((byte)':');
      for (int i = 0; i < this.data.size(); i++)
      {
        byte[] objData = (byte[])this.data.elementAt(i);
        // Null or empty items add no bytes but still get their separator, so items A, empty, B
        // encode as "A,,B;".
        if ((objData != null) && (objData.length > 0)) {
          encodeBuffer.append(escapeBytes(objData));
        }
        if (i < this.data.size() - 1) {
          encodeBuffer.append((byte)',');
        } else {
          encodeBuffer.append((byte)';');
        }
      }
    }
    System.out.println(new String(encodeBuffer.toByteArray()));
    return encodeBuffer.toByteArray();
  }
  
  public void parse(byte[] rawData)
    throws Exception
  {
    System.out.println(new String(rawData));
    // Input must be non-empty and end with ';'. That final byte is excluded from the command or
    // the last item below.
    if ((rawData == null) || (rawData.length <= 0) || (rawData[(rawData.length - 1)] != ';')) {
      throw new Exception("rawData");
    }
    // The first ':' splits the header from the items; without one the message is header-only.
    int commandDataIndex = indexOfByte(rawData, 0, (byte)':');
    if (commandDataIndex < 0)
    {
      int typeStartIndex = 0;
      int typeEndIndex = 0;
      // The type runs up to the first space and the command starts after it. For "CHES MOVERE;"
      // the space is at 4, so the type is bytes 0 to 3 and the command is bytes 5 to 10.
      int commandStartIndex = indexOfByte(rawData, 0, (byte)' ');
      if (commandStartIndex < 0) {
        throw new Exception("rawData");
      }
      typeEndIndex = commandStartIndex - 1;
      commandStartIndex++;
      int commandEndIndex = rawData.length - 1 - 1;
      byte[] typeBytes = new byte[typeEndIndex - typeStartIndex + 1];
      System.arraycopy(rawData, typeStartIndex, typeBytes, 0, typeBytes.length);
      // Upper-casing means the case of the header on the wire does not matter after parsing.
      this.type = new String(typeBytes).toUpperCase();
      
      byte[] commandBytes = new byte[commandEndIndex - commandStartIndex + 1];
      System.arraycopy(rawData, commandStartIndex, commandBytes, 0, commandBytes.length);
      this.command = new String(commandBytes).toUpperCase();
    }
    else
    {
      int typeStartIndex = 0;
      int typeEndIndex = 0;
      int commandStartIndex = indexOfByte(rawData, 0, (byte)' ');
      if (commandStartIndex < 0) {
        throw new Exception("rawData");
      }
      typeEndIndex = commandStartIndex - 1;
      commandStartIndex++;
      int commandEndIndex = commandDataIndex - 1;
      byte[] typeBytes = new byte[typeEndIndex - typeStartIndex + 1];
      System.arraycopy(rawData, typeStartIndex, typeBytes, 0, typeBytes.length);
      this.type = new String(typeBytes).toUpperCase();
      byte[] commandBytes = new byte[commandEndIndex - commandStartIndex + 1];
      System.arraycopy(rawData, commandStartIndex, commandBytes, 0, commandBytes.length);
      this.command = new String(commandBytes).toUpperCase();
      Vector dataBytes = new Vector();
      int splitStartIndex = commandDataIndex + 1;
      int splitEndIndex = splitStartIndex;
      // Each comma found is a possible split. The search always resumes one byte past it, whether
      // or not it split.
      while ((splitEndIndex = indexOfByte(rawData, splitEndIndex, (byte)',')) >= 0)
      {
        // an escaped comma belongs to the current item: an odd run of backslashes escapes it
        int backslashes = 0;
        // Counts the backslashes just before the comma without going behind the item start. Two
        // backslashes give an even count, so the comma splits; one backslash gives an odd count,
        // so the comma stays in the item.
        while ((splitEndIndex - 1 - backslashes >= splitStartIndex)
            && (rawData[(splitEndIndex - 1 - backslashes)] == '\\')) {
          backslashes++;
        }
        if (backslashes % 2 == 0)
        {
          byte[] tmpBytes = new byte[splitEndIndex - 1 - splitStartIndex + 1];
          System.arraycopy(rawData, splitStartIndex, tmpBytes, 0, tmpBytes.length);
          dataBytes.addElement(tmpBytes);
          splitStartIndex = splitEndIndex + 1;
        }
        splitEndIndex++;
      }
      // The last item runs to just before the closing ';', so "X Y:a,;" gives item a and then an
      // empty item.
      splitEndIndex = rawData.length - 1 - 1;
      byte[] tmpBytes = new byte[splitEndIndex - splitStartIndex + 1];
      System.arraycopy(rawData, splitStartIndex, tmpBytes, 0, tmpBytes.length);
      dataBytes.addElement(tmpBytes);
      
      // Old items are dropped first so that an object can be parsed again. Empty pieces become
      // null entries.
      this.data.removeAllElements();
      if (dataBytes.size() > 0)
      {
        for (int i = 0; i < dataBytes.size(); i++)
        {
          byte[] objBytes = (byte[])dataBytes.elementAt(i);
          if ((objBytes != null) && (objBytes.length > 0)) {
            this.data.addElement(unescapeBytes(objBytes));
          } else {
            this.data.addElement(null);
          }
        }
      }
    }
  }
  
  public final boolean isNotEmpty(String value)
  {
    if ((value == null) || (value.length() <= 0)) {
      return false;
    }
    return true;
  }
  
  public final String bytesToString(byte[] value)
  {
    // Missing and empty items both map to null, never to an empty string.
    if ((value == null) || (value.length <= 0)) {
      return null;
    }
    return new String(value);
  }
  
  public static final String toUnicodeEscape(String text)
  {
    char[] chars = text.toCharArray();
    String result = "";
    for (int i = 0; i < chars.length; i++)
    {
      // Each char becomes backslash-u plus lowercase hex, and hex of at most two digits gets "00"
      // in front, so 'A' (hex 41) becomes backslash-u0041.
      String hexStr = Integer.toHexString(chars[i]);
      if (hexStr.length() <= 2) {
        hexStr = "00" + hexStr;
      }
      result = result + "\\u" + hexStr;
    }
    return result;
  }
  
  public static final String fromUnicodeEscape(String uline)
  {
    if ((uline == null) || (uline.length() <= 0)) {
      return null;
    }
    StringBuffer unicodeStr = new StringBuffer();
    int startIndex = 0;
    while (startIndex > -1)
    {
      // The input must start with a backslash-u marker. Each hex run between markers becomes one
      // char, so backslash-u0041 followed by backslash-u0042 decodes to "AB". Non-hex text makes
      // Integer.parseInt throw NumberFormatException.
      int tmpIndex = uline.indexOf("\\u", startIndex + 2);
      String tmpHex = null;
      if (tmpIndex == -1) {
        tmpHex = uline.substring(startIndex + 2, uline.length());
      } else {
        tmpHex = uline.substring(startIndex + 2, tmpIndex);
      }
      startIndex = tmpIndex;
      
      char hexStrToChar = (char)Integer.parseInt(tmpHex, 16);
      
      unicodeStr.append(new Character(hexStrToChar).toString());
    }
    return unicodeStr.toString();
  }
  
  public static final String encodeUnicode(String uline)
  {
    return toUnicodeEscape(uline);
  }
  
  public static final String decodeUnicode(String uline)
  {
    return fromUnicodeEscape(uline);
  }
  
  public static final byte[] escapeBytes(byte[] srcData)
  {
    if ((srcData == null) || (srcData.length <= 0)) {
      throw new IllegalArgumentException("srcData");
    }
    byte[] returnData = new byte[srcData.length * 2];
    int destIndex = 0;
    boolean isEscape = false;
    for (int i = 0; i < srcData.length; i++)
    {
      byte tmpByte = srcData[i];
      // Comma, backslash and semicolon each get a backslash in front, so "a,b" becomes a,
      // backslash, comma, b. The buffer of twice the input length fits the case where every byte
      // is escaped.
      if ((tmpByte == ',') || (tmpByte == '\\') || (tmpByte == ';'))
      {
        returnData[(destIndex++)] = '\\';
        returnData[(destIndex++)] = tmpByte;
        isEscape = true;
      }
      else
      {
        returnData[(destIndex++)] = tmpByte;
      }
    }
    // If nothing needed escaping, the same input array is returned.
    if (!isEscape) {
      return srcData;
    }
    byte[] resultData = new byte[destIndex];
    System.arraycopy(returnData, 0, resultData, 0, resultData.length);
    return resultData;
  }
  
  public static final byte[] unescapeBytes(byte[] srcData)
  {
    if ((srcData == null) || (srcData.length <= 0)) {
      throw new IllegalArgumentException("srcData");
    }
    byte[] returnData = new byte[srcData.length];
    int destIndex = 0;
    boolean isUnescape = false;
    
    int i = 0;
    while (i < srcData.length) {
      // A backslash is dropped and the byte after it is copied as it is. A lone backslash at the
      // end throws IllegalStateException.
      if (srcData[i] == '\\')
      {
        i++;
        if (i >= srcData.length) {
          throw new IllegalStateException("srcData");
        }
        returnData[(destIndex++)] = srcData[i];
        
        isUnescape = true;
        
        i++;
      }
      else
      {
        returnData[(destIndex++)] = srcData[(i++)];
      }
    }
    if (!isUnescape) {
      return srcData;
    }
    byte[] resultData = new byte[destIndex];
    System.arraycopy(returnData, 0, resultData, 0, resultData.length);
    
    return resultData;
  }
  
  public static final int indexOfByte(byte[] srcData, int startIndex, byte targetData)
  {
    // Scans forward from startIndex and returns -1 if the byte is not found, including when
    // startIndex is at or past the end.
    for (int i = startIndex; i < srcData.length; i++) {
      if (srcData[i] == targetData) {
        return i;
      }
    }
    return -1;
  }
}
