/*
 * Checks StringParser's two splitters. getParamsArray cuts a line at runs of blanks and keeps
 * double-quoted text as one item without its quotes. getParsedCommand trims the line and splits it
 * into the first word and the remaining text.
 */
package com.zalnoren.util.impl.parser;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringParserTest {

  @Test
  public void splitsParametersWithQuotes() {
    assertArrayEquals(new String[] {"a", "b"}, StringParser.getParamsArray("a  b"));
    assertArrayEquals(new String[] {"a b.jar", "c.jar"}, StringParser.getParamsArray("\"a b.jar\"  c.jar"));
    assertArrayEquals(new String[] {"x", "a b", "c d"}, StringParser.getParamsArray("x \"a b\" \"c d\""));
    assertArrayEquals(new String[0], StringParser.getParamsArray(""));
  }

  @Test
  public void splitsTheCommandFromItsParameters() {
    // The remaining text keeps its inner double space; only the blanks around the whole line are
    // dropped.
    assertArrayEquals(new String[] {"fw.ls", "-s  x"}, StringParser.getParsedCommand("  fw.ls   -s  x "));
    assertArrayEquals(new String[] {"ls", "x y"}, StringParser.getParsedCommand("ls\tx y"));
    assertArrayEquals(new String[] {"gc", ""}, StringParser.getParsedCommand("gc"));
  }
}
