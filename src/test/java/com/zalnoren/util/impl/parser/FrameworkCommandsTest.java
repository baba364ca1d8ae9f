/*
 * Tests the fw command group against real bundles built in a temporary folder before each console
 * starts. In the set, exp exports p.api, imp imports it and has an activator, frag attaches to
 * exp, req requires exp, and bad imports a package nobody exports. Relative jar names resolve
 * against mbs.bundles.base, so it must be set before the console is created. Bundle IDs follow
 * install order, with 0 taken by the system bundle, so the expected IDs depend on the order of
 * names in each install command.
 */
package com.zalnoren.util.impl.parser;

import static com.zalnoren.util.Console.contains;
import static org.junit.Assert.*;

import com.zalnoren.util.Console;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class FrameworkCommandsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  Console c;
  File dir;

  @Before
  public void bundles() throws Exception {
    dir = tmp.getRoot();
    String activator = "com.zalnoren.testbundle.Activator";
    Console.jar(dir, "exp", "Bundle-Version", "1.0", "Export-Package", "p.api;version=1.2");
    Console.jar(dir, "imp", "Bundle-Version", "2.0", "Bundle-Activator", activator, "Import-Package", "org.osgi.framework,p.api");
    Console.jar(dir, "frag", "Fragment-Host", "exp");
    Console.jar(dir, "req", "Require-Bundle", "exp");
    Console.jar(dir, "bad", "Import-Package", "no.such");
    // Must be set before new Console() so that the fw commands resolve bare jar names against this
    // folder.
    System.setProperty("mbs.bundles.base", dir.toURI().toString());
    c = new Console();
  }

  @After
  public void stop() throws Exception {
    c.stop();
    // Cleared so that later tests do not resolve names against a deleted folder.
    System.clearProperty("mbs.bundles.base");
  }

  @Test
  public void bundlesAreInstalledStartedListedAndRemoved() throws Exception {
    // "exp.jar" is expanded to the folder URI plus the name, and IDs 1 and 2 follow the order of
    // the names.
    contains(c.type("fw.install exp.jar frag.jar"), dir.toURI() + "exp.jar was installed. Bundle ID is 1",
        "frag.jar was installed. Bundle ID is 2");
    // -s starts the bundle after installing it; imp can resolve because exp exports p.api.
    contains(c.type("fw.install -s imp.jar"), "Bundle ID is 3", "Bundle with ID #3 imp, 2.0 was started.");
    // fw.i is a short form of the command, and a full URI is used as given.
    contains(c.type("fw.i " + dir.toURI() + "req.jar"), "Bundle ID is 4");
    assertEquals(Bundle.ACTIVE, c.bc.getBundle(3).getState());
    // exp is RESOLVED because starting imp needed its package, while req was never resolved.
    contains(c.type("fw.ls"), "1     RESOLVED        exp", "3     ACTIVE          imp", "4     INSTALLED       req");
    contains(c.type("fw.ls -sn"), "3     ACTIVE          imp, 2.0");
    contains(c.type("fw.ls -p"), "Autostart setting", "3     ACTIVE          STARTED");
    String byId = c.type("fw.ls -s -i -b");
    // With these flags the list comes out in descending ID order, so bundle 4 precedes the system
    // bundle.
    assertTrue(byId, byId.indexOf("4     INSTALLED") < byId.indexOf("0     ACTIVE"));
    // A name argument limits the listing to one row under the header.
    assertEquals("ID     State           Jar Name\n-------------------------------------\n3     ACTIVE          imp\nsystem>$",
        c.type("fw.ls imp"));
    contains(c.type("fw.bundle 2"), "Bundle Symbolic Name   frag", "Host Bundles           1 exp 1.0.0 [attached]");
    contains(c.type("fw.manifest 1"), "Export-Package      p.api;version=1.2");
    contains(c.type("fw.services 3"), "Services registered by bundle with ID 3", "java.lang.Runnable");
    contains(c.type("fw.stop 3"), "Bundle with ID #3 imp, 2.0 was stopped.");
    // A range such as 3-4 includes both ends.
    contains(c.type("fw.start 3-4"), "Bundle with ID #3 imp, 2.0 was started.", "Bundle with ID #4 req was started.");
    contains(c.type("fw.restart imp"), "was stopped.", "was started.");
    contains(c.type("fw.update 1"), "Bundle #1 exp, 1.0 updated.");
    contains(c.type("fw.uninstall 3-4"), "Bundle with ID #3 imp, 2.0 was uninstalled.", "Bundle with ID #4 req was uninstalled.");
    // After the uninstall the context no longer knows ID 3.
    assertNull(c.bc.getBundle(3));
  }

  @Test
  public void bundlePatternsAndErrors() throws Exception {
    // IDs follow the install order: exp 1, frag 2, imp 3, bad 4.
    c.type("fw.install exp.jar frag.jar imp.jar bad.jar");
    assertEquals(3, Utils.getBundles(new String[] {"1-3"}, c.bc).length);
    // A range whose start is above its end matches nothing and gives null, not an empty array.
    assertNull(Utils.getBundles("3-1", c.bc));
    assertEquals(3, Utils.getBundles("imp", c.bc)[0].getBundleId());
    // * in a pattern matches any run of characters in the name.
    assertEquals(2, Utils.getBundles("fr*g", c.bc)[0].getBundleId());
    // A parenthesised argument is an LDAP filter matched against manifest headers.
    assertEquals(1, Utils.getBundles("(Export-Package=p.api*)", c.bc)[0].getBundleId());
    assertNull(Utils.getBundles("99", c.bc));
    contains(c.type("fw.start 99"), "No matching bundles found.");
    contains(c.type("fw.start"), "No bundle ID, ID range, LDAP Filter, Bundle Location, Service ID or Pattern specified!");
    // bad cannot resolve, so starting it reports the framework's missing requirement.
    contains(c.type("fw.start bad"), "Error! Operation on bundle #4 bad failed:", "missing requirement");
    contains(c.type("fw.install nothere.jar"), "Framework exception: Cannot install " + dir.toURI() + "nothere.jar bundle!");
    contains(c.type("fw.install"), "Missing URL parameter for bundle install!");
    contains(c.type("fw.nocommand"), "No such command: nocommand!");
  }

  @Test
  public void packagesAndLevels() throws Exception {
    // IDs here are exp 1, frag 2, req 3, imp 4, bad 5.
    c.type("fw.install exp.jar frag.jar req.jar imp.jar bad.jar");
    // Resolving exp also attaches frag, so the next call reports both as already resolved.
    contains(c.type("fw.resolve 1"), "The following bundles have been successfully resolved: [#1 exp]");
    contains(c.type("fw.resolve 1-4"), "already resolved before calling resolveBundles(): [#1 exp, #2 frag]",
        "The following bundles have been successfully resolved: [#3 req, #4 imp]");
    // bad's import of no.such cannot be satisfied.
    contains(c.type("fw.resolve 5"), "Failed to resolve bundles [#5 bad]");
    contains(c.type("fw.required exp"), "Required bundles:", "exp : 1.0.0", "Required By: Bundle 3");
    contains(c.type("fw.extinfo 1"), "Fragment bundles:", "Bundle #2 (frag)");
    contains(c.type("fw.extinfo 2"), "Host bundle:   Bundle #1 (exp)");
    contains(c.type("fw.pkginfo p.api"), "p.api 1.2.0, exported by #1", "imported by #4 imp");
    contains(c.type("fw.pkginfo"), "org.osgi.framework ", "p.api 1.2.0, exported by #1");
    contains(c.type("fw.pkginfo no.such"), "Package no.such is not exported.");
    contains(c.type("fw.refreshpackages 1"), "A \"refreshPackages\" command is sent");
    contains(c.type("fw.startlevel -fwsl"), "Start level of framework is 1");
    contains(c.type("fw.startlevel -ibsl 3"), "Initial bundle start level was set to 3");
    contains(c.type("fw.startlevel -ibsl"), "Initial bundle start level is 3");
    contains(c.type("fw.startlevel 4 5"), "Start Level of bundle 4 was set to 5");
    // The bundle is shown by location: bundle 4 is imp.jar, whose level was set to 5 above.
    contains(c.type("fw.startlevel 4"), "Start Level of bundle " + dir.toURI() + "imp.jar is 5");
    contains(c.type("fw.startlevel"), "Missing BID or location parameter!");
    contains(c.type("fw.updatemode"), "The update/uninstall mode is eager.");
    contains(c.type("fw.updatemode lazy"), "The update/uninstall mode is set to lazy.");
    contains(c.type("fw.updatemode"), "The update/uninstall mode is lazy.");
    // Clears mbs.update so that the lazy mode chosen above does not carry over to later tests.
    System.clearProperty("mbs.update");
  }

  @Test
  public void frameworkAccess() throws Exception {
    // -f takes a file path and installs by reference, as the reference: prefix on the folder URI
    // below shows.
    contains(c.type("fw.install -f " + dir.getPath() + "/exp.jar"), "exp.jar was installed. Bundle ID is 1");
    assertEquals("reference:" + dir.toURI() + "exp.jar", c.bc.getBundle(1).getLocation());
    // -d likewise gives a reference: location, here for a bare name.
    c.type("fw.install -d imp.jar");
    assertEquals("reference:" + dir.toURI() + "imp.jar", c.bc.getBundle(2).getLocation());
    // -k updates from the same location and keeps the bundle's data files.
    contains(c.type("fw.update -k 1"), "Bundle #1 is updated from reference:" + dir.toURI() + "exp.jar, its data files kept.");
    // -l: names another location to update from, so bundle 2 then carries req's symbolic name.
    contains(c.type("fw.update 2 -l:" + dir.toURI() + "req.jar"), "Bundle #2 is updated from " + dir.toURI() + "req.jar.");
    assertEquals("req", c.bc.getBundle(2).getSymbolicName());
    c.type("fw.disable 1");
    // A disabled bundle is blocked by a resolver hook, so it cannot start until fw.enable.
    contains(c.type("fw.start 1"), "Resolver hook prevented resolution");
    c.type("fw.enable 1");
    contains(c.type("fw.start 1"), "Bundle with ID #1 exp, 1.0 was started.");
    contains(c.type("fw.debug 1 2"), "Framework debug levels on: [1, 2]");
    // A new list of levels replaces the old one instead of adding to it.
    contains(c.type("fw.debug 3"), "Framework debug levels on: [3]");
    contains(c.type("fw.debug"), "Framework debug levels on: [3]");
    // An unknown option is reported and leaves the levels as they were.
    contains(c.type("fw.debug -x"), "Unsupported option: -x", "Framework debug levels on: [3]");
    // Level 0 clears all levels.
    contains(c.type("fw.debug 0"), "Framework debug levels on: []", "No debug");
    contains(c.type("fw.csg"), "The storage garbage is cleared.");
    contains(c.type("fw.flushdumps"), "system>$");
  }
}
