/*
 * Checks that IniFile loads, edits through IniSection and saves, and that SourceMap looks up
 * module names and messages from an ini stream.
 */
package com.zalnoren.util.ini;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void loadEditSaveAndLoadAgain() throws Exception {
    File f = tmp.newFile("a.ini");
    FileWriter w = new FileWriter(f);
    // The key above the first section is dropped, so only two sections count, and the ## line is
    // kept as entry 1 of first.
    w.write("ignored = before any section\n[first]\nname = one\n## a comment\nsize=2\n[Second]\nkey = x\n");
    w.close();

    IniFile ini = new IniFile();
    ini.load(f);
    assertEquals(2, ini.getSectionCount());
    IniSection first = ini.getSection("first", false);
    assertEquals("one", first.getValue("name"));
    assertEquals("2", first.getValue("size"));
    assertTrue(first.isComment(1));
    // The boolean selects case-insensitive lookup, since the file names the section Second.
    assertNull(ini.getSection("second", false));
    assertNotNull(ini.getSection("second", true));

    first.setValue("size", "3");
    first.deleteKey("name");
    ini.getSection("second", true).addKey("added", "yes");
    ini.save(f);

    IniFile again = new IniFile();
    again.load(f);
    assertEquals("3", again.getSection("first", false).getValue("size"));
    assertNull(again.getSection("first", false).getValue("name"));
    // The section keeps its original spelling Second through save and reload.
    assertEquals("yes", again.getSection("Second", false).getValue("added"));
  }

  @Test
  public void containsKeyComparesTheKeyText() {
    IniSection section = new IniSection("s");
    section.addKey("k", "v");
    // A new String instance proves that keys are matched by their text, not by reference.
    assertTrue(section.containsKey(new String("k")));
    assertFalse(section.containsKey("other"));
  }

  @Test
  public void sourceMapNamesModulesAndMessages() throws Exception {
    // A module section gives a hex id and message texts; the operations section maps a number to
    // the message it ends.
    String ini = "[module Parser]\nid = 1A\n100 = Parse\n101 = Run\n[operations]\n200 = 100\n201 = 100\n";
    SourceMap map = new SourceMap("src");
    map.load(new ByteArrayInputStream(ini.getBytes()));
    assertEquals("Parser", map.getModuleName(0x1A));
    assertEquals("Run", map.getMsgValue(101));
    // Both 200 and 201 point at 100, so each reads as END OF followed by the text of message 100.
    assertEquals("END OF Parse", map.getMsgValue(200));
    assertEquals("END OF Parse", map.getMsgValue(201));
    assertEquals(">[Parser] Parse: text", map.buildDebugString(0x1A, 100, "text", ">"));
    // With an unknown module and message, the numbers are printed and a null text adds nothing.
    assertEquals(">[7] 999", map.buildDebugString(7, 999, null, ">"));
  }
}
