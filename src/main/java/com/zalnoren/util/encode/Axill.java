package com.zalnoren.util.encode;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.InputStream;
import java.io.OutputStream;

public class Axill {
  
  public static boolean debug = true;
  
  /**
   * Appends an array(toAdd) inside another byte array(array)
   * 
   * @param array
   *            The array where toAdd should be inserted.
   * @param toAdd
   *            The array that should be inserted.
   * @param flag
   *            The position in array, where toAdd should be insterted
   * @param type
   *            The number of bytes used to prefix the length of toAdd (0-2).
   */
  public static byte[] add(byte[] array, byte[] toAdd, int flag, int type) {
    if (flag > array.length) {
      throw new IllegalArgumentException(
          "ERROR: WrongFlagInAxill.add"); // NOI18N
    }
    
    byte[] local = new byte[array.length + toAdd.length + type];
    System.arraycopy(array, 0, local, 0, flag);
    // Inserting the length:
    switch (type) {
    case 0:
      break;
    case 1:
      local[flag++] = (byte) (toAdd.length & 0xff);
      break;
    case 2:
      local[flag++] = (byte) (toAdd.length >>> 8 & 0xff);
      local[flag++] = (byte) (toAdd.length & 0xff);
      break;
    default:
      throw new IllegalArgumentException(
          "ERROR: WrongTypeInAxill.add"); // NOI18N
    }
    // Inserting the array:
    System.arraycopy(toAdd, 0, local, flag, toAdd.length);
    flag += toAdd.length;
    // The initial array has to be shifted
    if (flag < local.length) {
      int i = flag - type - toAdd.length;
      System.arraycopy(array, i, local, flag, local.length - flag);
    }
    return local;
  }
  
  public static byte[] extract(byte[] array, int flag, int type) {
    // The first number shows the
    // number of elements in advance
    byte[] local;
    if (flag + type > array.length) {
      throw new IllegalArgumentException(
          "ERROR: WrongFlagOrTypeInAxill.extract"); // NOI18N
    }
    int length = 0;
    // Getting the number of elemets in advance:
    switch (type) {
    case 1:
      length = array[flag++] & 0xff;
      break;
    case 2:
      length = (array[flag++] & 0xff) << 8;
      length |= array[flag++] & 0xff;
      break;
    default:
      throw new IllegalArgumentException(
          "ERROR: WrongTypeInAxill.extract"); // NOI18N
    }
    local = new byte[length];
    if (flag + length > array.length) {
      throw new IllegalArgumentException(
          "ERROR: WrongFormatInAxill.extract"); // NOI18N
    }
    System.arraycopy(array, flag, local, 0, length);
    return local;
  }
  
  
  public static byte[] getN(byte[] array, int n, int type) {
    // getting the n-th div from the array of array ^_^
    int index = 0;
    // getting the length of n-th div
    int tempLength = 0;
    for (int i = 1; i <= n; i++) {
      // Remember: i start from 1 - not from 0 ^_^
      switch (type) {
      case 1:
        tempLength = 0;
        break;
      case 2:
        tempLength = (array[index++] & 0xff) << 8;
        break;
      default:
        throw new IllegalArgumentException(
            "ERROR: WrongRecievedDatas"); // NOI18N
      }
      tempLength |= array[index++] & 0xff;
      if (i != n) {
        // We do need to jump more div...
        index += tempLength;
      }
    }
    byte[] rezult = new byte[tempLength];
    System.arraycopy(array, index, rezult, 0, tempLength);
    return rezult;
  }
  
  public static void add(OutputStream baos, byte[] toAdd, int type) {
    try {
      switch (type) {
      case 3:
        baos.write( (byte) ( toAdd.length >>> 16 ));
      case 2:
        baos.write((byte) (toAdd.length >>> 8));
      case 1:
        baos.write((byte) toAdd.length);
      }
      baos.write(toAdd);
    } catch (Exception e) {
      throw new IllegalArgumentException(NLS.fmt(
              "This is in fact IOException : {0}", e.getMessage())); // NOI18N
    }
  }
  
  public static byte[] get(InputStream bais, int type) {
    int length = 0;
    byte[] result = null;
    try {
      switch (type) {
      case 3:
        length = (bais.read() & 0xff) << 16;
      case 2:
        length |= (bais.read() & 0xff) << 8;
      case 1:
        length |= (bais.read() & 0xff);
      }
      if (length == -1) {
        throw new IllegalArgumentException();
      }
      result = new byte[length];
      if (length == 0) {
        return result;
      }
      if (bais.read(result) < result.length) {
        throw new Exception();
      }
      return result;
    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }
  
  public static boolean equals(byte[] temp1, byte[] temp2) {
    if (temp1.length != temp2.length) {
      return false;
    }
    for (int i = 0; i < temp1.length; i++) {
      if (temp1[i] != temp2[i]) {
        return false;
      }
    }
    return true;
  }
  
  public static boolean equals(int[] temp1, int[] temp2) {
    if (temp1.length != temp2.length) {
      return false;
    }
    for (int i = 0; i < temp1.length; i++) {
      if (temp1[i] != temp2[i]) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Parse a string by adding spaces and endl's
   * 
   * @param str
   *            The string that should be parsed.
   * @param blocks
   *            The number of div on one line.
   */
  public static String parseString(String str, int blocks) {
    int length = str.length();
    if (length <= 4) {
      return str + '\n';
    }
    StringBuffer strBuff = new StringBuffer();
    int start = 0;
    // Don't need to have a space in the start...
    strBuff.append(str.substring(start, start + 4));
    start += 4;
    int i = 1;
    while (start + 3 < length) {
      if (i % blocks == 0) {
        strBuff.append('\n');
      } else {
        strBuff.append(' ');
      }
      strBuff.append(str.substring(start, start + 4));
      i += 1;
      start += 4;
    }
    // The rest isn't div of 4
    if (start < length) {
      if (i % blocks == 0) {
        strBuff.append('\n');
      } else {
        strBuff.append(' ');
      }
      strBuff.append(str.substring(start, length));
    }
    // At the very end, don't forget to add a "\n"
    strBuff.append('\n');
    return strBuff.toString();
  }
  
  
  public static void print(String comment, byte[] ba) {
    if (debug) {
      synchronized(System.out) {
        System.out.println(comment);
        for (int i = 0; i < ba.length; i++) {
          System.out.print((ba[i] & 0xff) + " "); // NOI18N
        }
        System.out.println();
      }
    }
  }
  public static void print(String comment, int[] ia) {
    if (debug) {
      synchronized(System.out) {
        System.out.println(comment);
        for (int i = 0; i < ia.length; i++) {
          System.out.print(ia[i] + " "); // NOI18N
        }
        System.out.println();
      }
    }
  }
}
