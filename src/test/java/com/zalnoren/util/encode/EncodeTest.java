/*
 * Checks the Hex codec and Axill, which frames byte blocks with a length prefix inside byte arrays
 * and streams, including the errors each one raises.
 */
package com.zalnoren.util.encode;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EncodeTest {

  @Test
  public void hexRoundTrip() throws Exception {
    byte[] data = {0, 15, 16, (byte) 0xff, 0x7f};
    String hex = Hex.encode(data);
    // Each byte is written in lower-case hex without zero padding, and the bytes are joined by
    // dashes.
    assertEquals("0-f-10-ff-7f", hex);
    assertArrayEquals(data, Hex.decode(hex));
    // Decoding accepts upper case and a line break next to a separator.
    assertArrayEquals(new byte[] {(byte) 0xab, 1}, Hex.decode("aB-\n01"));
  }

  @Test
  public void hexRejectsBadInput() {
    try {
      Hex.decode("12-3g");
      fail();
    } catch (Exception e) {
      // The bad character is reported upper-cased.
      assertEquals("Illegal character in hex encoded string: G", e.getMessage());
    }
    try {
      Hex.decode("123");
      fail();
    } catch (Exception e) {
      // A three-digit block cannot encode one byte.
      assertEquals("Illegal hex block detected", e.getMessage());
    }
  }

  @Test
  public void axillBlocksInArrays() {
    byte[] a = Axill.add(new byte[0], new byte[] {1, 2, 3}, 0, 1);
    a = Axill.add(a, new byte[] {9, 8}, a.length, 1);
    // Each block is its length followed by its data: {3,1,2,3}, then {2,9,8} appended at the end.
    // With type 1 the length takes one byte.
    assertArrayEquals(new byte[] {3, 1, 2, 3, 2, 9, 8}, a);
    // Skips the first block and returns the second.
    assertArrayEquals(new byte[] {9, 8}, Axill.getN(a, 2, 1));
    assertArrayEquals(new byte[] {1, 2, 3}, Axill.extract(a, 0, 1));

    byte[] b = Axill.add(new byte[] {7, 7}, new byte[] {5}, 1, 2);
    // With type 2 the length takes two bytes, high byte first, so inserting {5} at position 1
    // gives 7, 0, 1, 5, 7.
    assertArrayEquals(new byte[] {7, 0, 1, 5, 7}, b);
    assertArrayEquals(new byte[] {5}, Axill.extract(b, 1, 2));
  }

  @Test
  public void axillRejectsWrongPositionsAndTypes() {
    byte[] a = {2, 1};
    // Position 5 lies past the end of the two-byte array, and type 3 is refused.
    for (int[] args : new int[][] {{5, 1}, {0, 3}}) {
      try {
        Axill.add(a, a, args[0], args[1]);
        fail();
      } catch (IllegalArgumentException e) {
      }
    }
    try {
      // The block at 0 declares length 2, but only one byte follows it.
      Axill.extract(a, 0, 1);
      fail("a block longer than the array");
    } catch (IllegalArgumentException e) {
      assertEquals("ERROR: WrongFormatInAxill.extract", e.getMessage());
    }
  }

  @Test
  public void axillBlocksInStreams() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] big = new byte[300];
    big[299] = 42;
    Axill.add(out, new byte[] {1, 2}, 1);
    // 300 bytes do not fit a one-byte length, so the two-byte length of type 2 is used.
    Axill.add(out, big, 2);
    Axill.add(out, new byte[0], 3);
    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
    assertArrayEquals(new byte[] {1, 2}, Axill.get(in, 1));
    assertArrayEquals(big, Axill.get(in, 2));
    assertEquals(0, Axill.get(in, 3).length);
    try {
      // The block declares length 5, but only one byte is left in the stream.
      Axill.get(new ByteArrayInputStream(new byte[] {5, 1}), 1);
      fail("a truncated block");
    } catch (IllegalArgumentException e) {
    }
  }
}
