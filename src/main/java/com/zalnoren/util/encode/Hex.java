/*
 * Converts bytes to text of hex blocks joined by '-' and back. encode writes each byte in
 * lowercase hex with no padding, so 0x05 and 0xAB give "5-ab". decode uppercases each character,
 * gathers one or two digits per block into a byte, stores it at each '-', skips line breaks and
 * trims its buffer to the bytes written.
 */
package com.zalnoren.util.encode;

import com.zalnoren.util.propertiesfile.NLS;

/** Hex encoding/decoding */
public final class Hex {

  /** Encodes the given byte[] array to HEX string. */
  public static final String encode(byte data[]) {
    return encode(data, 0, data.length);
  }

  /** Encodes the given byte[] array to HEX string. */
  public static final String encode(byte data[], int off, int len) {
    StringBuffer res = new StringBuffer(len * 3);

    for (int i = off, len2 = off + len; i < len2; ++i) {
      int value = (data[i]) & 0xFF;
      // No leading zero is added, so a block holds one or two digits.
      String hex = Integer.toHexString(value);
      res.append(hex);
      if (i != len2 - 1) {
        res.append('-');
      }
    }

    return res.toString();
  }

  /** Decodes the given string to byte[]. */
  public static final byte[] decode(String str) throws Exception {
    char[] chars = str.toCharArray();

    byte[] res = new byte[1 + chars.length / 2];
    int i = 0;

    int d = 0;
    int v = 0;
    for (int j = 0; j < chars.length; ++j) {
      char ch = Character.toUpperCase(chars[j]);
      switch (ch) {
      case '-':
        res[i++] = (byte) (v);
        d = 0;
        break;

      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
      case 'A':
      case 'B':
      case 'C':
      case 'D':
      case 'E':
      case 'F':
        // A third digit before a separator is rejected, so each block fits in one byte.
        if (++d > 2) { throw new Exception("Illegal hex block detected"); }
        if (d == 1) {
          v = toHex(ch);
        } else {
          v = (v << 4) | toHex(ch);
        }
        break;

      // Simply skip
      case '\r':
      case '\n':
        break;

      default:
        throw new Exception(NLS.fmt("Illegal character in hex encoded string: {0}", String.valueOf(ch)));
      }

      // Overwrite last
      if (d > 0) {
        // Stores the partial value at once, so a final block with no trailing separator is kept;
        // for "ab" the slot holds 0xA, then 0xAB.
        res[i] = (byte) v;
      }
    }
    int n = d > 0 ? i + 1 : i; // no byte after a last separator or in an empty string
    byte[] result = new byte[n];
    System.arraycopy(res, 0, result, 0, n);
    return result;
  }

  private static final int toHex(char c) {
    if (c >= '0' && c <= '9') { return c - '0'; }

    if (c >= 'A' && c <= 'F') { return c - 'A' + 10; }

    throw new IllegalArgumentException(NLS.fmt("Illegal hex character: {0}", String.valueOf(c)));
  }
}
