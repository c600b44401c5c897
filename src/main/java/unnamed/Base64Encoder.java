/*
 * Turns a byte array into standard Base64 text with = padding. Each full three-byte group becomes
 * four characters, and a trailing one or two bytes are handled after the loop.
 */
package unnamed;

/**
 * Encodes byte arrays as Base64 text, inserting a line break after every 60 characters
 *
 */
public final class Base64Encoder {

  private static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  public static String encodeBase64(byte bytes[]) {
    int inIndex, outIndex, inDataEnd;
    int stopAt2Chars, stopAt0Chars;
    int dataInLen = bytes.length;

    int numberOfDividedBy3 = dataInLen / 3;

    // stopAt2Chars is the last index where a full group can start. For 7 bytes, inDataEnd is 6 and
    // stopAt2Chars is 4, so the loop runs at 0 and 3 and leaves index 6 for the one-byte tail.
    stopAt2Chars = (inDataEnd = numberOfDividedBy3 * 3) - 2;
    stopAt0Chars = dataInLen + 0;

    int outStringLength = dataInLen * 3 / 2;
    StringBuffer outString = new StringBuffer(outStringLength);

    int bits24;
    int sixBits0, sixBits1, sixBits2, sixBits3;

    int count = 0;

    for(outIndex = 0, inIndex = 0; inIndex <= stopAt2Chars; ) {
      bits24 = ((bytes[inIndex] & 0xff) << 16) | ((bytes[inIndex + 1] & 0xff) << 8) | ((bytes[inIndex + 2] & 0xff) << 0);

      sixBits0 = bits24 >> 18 & 0x3f;
      sixBits1 = bits24 >> 12 & 0x3f;
      sixBits2 = bits24 >> 6 & 0x3f;
      sixBits3 = bits24 & 0x3f;

      inIndex += 3;

      outString.append(alphabet[sixBits0]);
      outString.append(alphabet[sixBits1]);
      outString.append(alphabet[sixBits2]);
      outString.append(alphabet[sixBits3]);

      // A CRLF follows every 15th group (60 characters). Input that is an exact multiple of 45
      // bytes therefore ends with a line break.
      if(count++ >= 14) {
        count = 0;
        outString.append("\r\n");
      }
    }

    // Two leftover bytes give three characters plus one '=', and one leftover byte gives two
    // characters plus '=='.
    if(inIndex == stopAt0Chars - 2) {
      bits24 = ((bytes[inIndex] & 0xff) << 16) | ((bytes[inIndex + 1] & 0xff) << 8);

      sixBits0 = bits24 >> 18 & 0x3f;
      sixBits1 = bits24 >> 12 & 0x3f;
      sixBits2 = bits24 >> 6 & 0x3f;

      outString.append(alphabet[sixBits0]);
      outString.append(alphabet[sixBits1]);
      outString.append(alphabet[sixBits2]);
      outString.append("=");
    } else if(inIndex == stopAt0Chars - 1) {
      bits24 = ((bytes[inIndex] & 0xff) << 16);

      sixBits0 = bits24 >> 18 & 0x3f;
      sixBits1 = bits24 >> 12 & 0x3f;

      outString.append(alphabet[sixBits0]);
      outString.append(alphabet[sixBits1]);
      outString.append("==");
    }
    return outString.toString();
  }
}
