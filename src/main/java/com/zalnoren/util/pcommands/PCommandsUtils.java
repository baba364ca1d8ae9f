package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Column printing of the console: text is laid out in lines of
 * <code>WIDTH</code> characters, continued lines start at the column.
 */
public class PCommandsUtils {
  public static final int WIDTH = 80;

  public static void printChars(PrintStream out, char c, int count, boolean newline) {
    for (int i = 0; i < count; i++) {
      out.print(c);
    }
    if (newline) {
      out.println();
    }
  }

  /**
   * Pads a line that holds <code>used</code> characters up to the column.
   *
   * @return how far the line already runs past the column (one space is
   *         printed then), 0 if it does not
   */
  public static int printSpaces(PrintStream out, int column, int used) {
    if (used < column) {
      printChars(out, ' ', column - used, false);
      return 0;
    }
    out.print(' ');
    return used - column + 1;
  }

  public static void fillColumn(PrintStream out, int column, String text) {
    fillColumn(out, column, text, 0);
  }

  /**
   * Prints the text from the column to the end of the line, cutting it into
   * as many lines as it takes.
   *
   * @param offset how far the first line already runs past the column
   */
  public static void fillColumn(PrintStream out, int column, String text, int offset) {
    fill(out, column, WIDTH - column, text, offset, false);
  }

  /**
   * Like fillColumn, for property values: line breaks and tabs in the text
   * are shown as \n, \r and \t.
   */
  public static void fillColumnSpecial(PrintStream out, int column, String text, int offset) {
    fillColumn(out, column, escape(text), offset);
  }

  private static String escape(String text) {
    return text.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
  }

  /**
   * Like fillColumn, breaking the lines between words.
   */
  public static void fillColumnTokenized(PrintStream out, int column, String text) {
    fill(out, column, WIDTH - column, text, 0, true);
  }

  private static void fill(PrintStream out, int column, int width, String text, int offset, boolean words) {
    if (text == null) {
      text = "null";
    }
    width = Math.max(width, 10);
    int room = Math.max(width - offset, 1);
    while (text.length() > room) {
      int cut = words ? text.lastIndexOf(' ', room) : -1;
      if (cut <= 0) {
        cut = room;
      }
      out.println(text.substring(0, cut));
      text = text.substring(cut).trim();
      printChars(out, ' ', column, false);
      room = width;
    }
    out.println(text);
  }

  /**
   * Prints the entries of the dictionary, one a line.
   *
   * @param header prints a Key/Value header first
   * @param keyWidth the width of the key column; 0 prints "key = value"
   * @param sorted prints the keys in order
   * @param valueWidth the width of the value column; 0 does not cut values
   * @param special shows line breaks in values as fillColumnSpecial does
   */
  public static void printDictionary(Dictionary d, PrintStream out, boolean header, int keyWidth,
                                     boolean sorted, int valueWidth, boolean special) {
    if (d == null) {
      return;
    }
    if (header) {
      out.print("Key");
      printSpaces(out, keyWidth, 3);
      out.println("Value");
      printChars(out, '-', keyWidth + Math.max(valueWidth, 5), true);
    }
    String[] keys = new String[d.size()];
    int count = 0;
    for (Enumeration e = d.keys(); e.hasMoreElements() && count < keys.length;) {
      keys[count++] = String.valueOf(e.nextElement());
    }
    if (sorted) {
      quickSort(keys, 0, count, true, false);
    }
    for (int i = 0; i < count; i++) {
      Object value = d.get(keys[i]);
      String text = value instanceof Object[] ? arrayToString((Object[]) value) : String.valueOf(value);
      if (special) {
        text = escape(text);
      }
      if (keyWidth == 0) {
        out.print("   ");
        out.print(keys[i]);
        out.print(" = ");
        out.println(text);
      } else {
        out.print(keys[i]);
        int off = printSpaces(out, keyWidth, keys[i].length());
        fill(out, keyWidth, valueWidth > 0 ? valueWidth : WIDTH - keyWidth, text, off, true);
      }
    }
  }

  private static String arrayToString(Object[] a) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; i++) {
      sb.append(i == 0 ? "" : ", ").append(a[i]);
    }
    return sb.toString();
  }

  /**
   * Sorts the strings from index <code>from</code> up to, not including,
   * <code>to</code>.
   *
   * @param ascending the order
   */
  public static void quickSort(String[] a, int from, int to, boolean ascending) {
    quickSort(a, from, to, ascending, false);
  }

  private static void quickSort(String[] a, int from, int to, boolean ascending, boolean ignoreCase) {
    if (to - from < 2) {
      return;
    }
    String pivot = a[(from + to) >>> 1];
    int i = from;
    int j = to - 1;
    while (i <= j) {
      while (compare(a[i], pivot, ascending, ignoreCase) < 0) {
        i++;
      }
      while (compare(a[j], pivot, ascending, ignoreCase) > 0) {
        j--;
      }
      if (i <= j) {
        String tmp = a[i];
        a[i++] = a[j];
        a[j--] = tmp;
      }
    }
    quickSort(a, from, j + 1, ascending, ignoreCase);
    quickSort(a, i, to, ascending, ignoreCase);
  }

  private static int compare(String a, String b, boolean ascending, boolean ignoreCase) {
    int result = ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
    return ascending ? result : -result;
  }

  /**
   * @return the first <code>count</code> elements of the enumeration as
   *         strings, sorted
   */
  public static String[] sort(Enumeration keys, int count, boolean ascending, boolean ignoreCase) {
    String[] result = new String[count];
    int n = 0;
    while (keys.hasMoreElements() && n < count) {
      result[n++] = String.valueOf(keys.nextElement());
    }
    quickSort(result, 0, n, ascending, ignoreCase);
    return result;
  }
}
