/*
 * Checks ManifestParser on single header values and on whole manifest streams. Clauses split at
 * commas, attributes are written with = and directives with :=, and quoted text is kept whole.
 * Continuation lines are joined, and strict mode refuses malformed input.
 */
package com.zalnoren.util.manparser;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleException;

public class ManifestParserTest {

  @Test
  public void parsesAHeaderValue() throws Exception {
    // The comma inside the quoted version range does not split the clause, and the blanks around
    // c.d and its parameters are dropped.
    ManifestHeader h = ManifestParser.parseValue(
        "a.b;version=\"[1.0,2.0)\";resolution:=optional, c.d ;x=1", "Import-Package", true);
    assertEquals("Import-Package", h.getName());
    assertEquals(2, h.getClauses().size());
    ManifestClause a = h.getClause("a.b");
    assertEquals("[1.0,2.0)", a.getAttribute("version"));
    assertEquals("optional", a.getDirective("resolution"));
    // A name given with := is a directive only, not also an attribute.
    assertFalse(a.hasAttribute("resolution"));
    assertEquals("1", h.getClause("c.d").getAttribute("x"));
    assertEquals("(&(osgi.ee=JavaSE)(version>=1.8))", ManifestParser.parseValue(
        "osgi.ee;filter:=\"(&(osgi.ee=JavaSE)(version>=1.8))\"", "Require-Capability", true).getClause("osgi.ee").getDirective("filter"));
    // A semicolon inside quotes stays in the value, so the clause has exactly the note and version
    // attributes.
    ManifestClause noted = ManifestParser.parseValue("a.b;note=\"first; second\";version=1.0", "Export-Package", true).getClause("a.b");
    assertEquals("first; second", noted.getAttribute("note"));
    assertEquals(2, noted.attributeCount());
  }

  @Test
  public void clauseWithoutNameDependsOnMode() throws Exception {
    // With the last argument false, a clause that starts with a parameter gets an empty name; with
    // true, the same kind of input throws.
    ManifestHeader h = ManifestParser.parseValue("x=1;y=2", "H", false);
    ManifestClause c = (ManifestClause) h.getClauses().get(0);
    assertEquals("", c.getClause());
    assertEquals("2", c.getAttribute("y"));
    try {
      ManifestParser.parseValue("x=1", "H", true);
      fail();
    } catch (BundleException e) {
    }
  }

  @Test
  public void parsesAManifestFile() throws Exception {
    // The line starting with a space continues the one above with the space removed, giving
    // my.bundle. The header after the blank line is still read, for three headers in all.
    String mf = "Manifest-Version: 1.0\nBundle-SymbolicName: my.b\n undle;singleton:=true\n\nExport-Package: p;version=1\n";
    Map headers = ManifestParser.parseManifestFile(new ByteArrayInputStream(mf.getBytes()));
    assertEquals(3, headers.size());
    ManifestClause bsn = ((ManifestHeader) headers.get("Bundle-SymbolicName")).getClause("my.bundle");
    assertEquals("true", bsn.getDirective("singleton"));
    assertEquals("1", ((ManifestHeader) headers.get("Export-Package")).getClause("p").getAttribute("version"));
  }

  @Test
  public void strictModeRefusesBadManifests() throws Exception {
    // Each of these breaks the manifest format: a repeated header, a continuation with nothing to
    // continue, no space after the colon, a bad character in a name, and an 86-byte line past the
    // 72-byte limit of the JAR manifest format.
    String[] bad = {
      "A: 1\nA: 2\n",
      " continued\n",
      "A:1\n",
      "B@d: 1\n",
      "Long: " + new String(new char[80]).replace('\0', 'x') + "\n",
    };
    for (int i = 0; i < bad.length; i++) {
      try {
        ManifestParser.parseManifestFile(new ByteArrayInputStream(bad[i].getBytes()));
        fail(bad[i]);
      } catch (BundleException e) {
      }
    }
    String longLine = "Long: " + new String(new char[80]).replace('\0', 'x') + "\n";
    // The two-argument form with false accepts the long line.
    assertEquals(1, ManifestParser.parseManifestFile(new ByteArrayInputStream(longLine.getBytes()), false).size());
  }
}
