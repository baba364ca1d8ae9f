package com.zalnoren.util;

import com.zalnoren.mbs.launcher.Launcher;
import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The framework of the launcher, with its console, for the tests.
 */
public class Console {
  public final Framework fw;
  public final BundleContext bc;
  public final ParserService parser;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public Console() throws Exception {
    this(true);
  }

  /**
   * @param clean whether the framework's cache is emptied first
   */
  public Console(boolean clean) throws Exception {
    fw = Launcher.start("target/felix-test-cache", clean);
    bc = fw.getBundleContext();
    parser = Launcher.getParser(fw);
    // Autoflush makes printed text reach the buffer at once, for await.
    parser.setOutputStream(new PrintStream(out, true));
  }

  /** Types the line and gives what the console printed. */
  public String type(String line) {
    // Reset first, so only this command's output is returned.
    out.reset();
    parser.parseCommand(line);
    return out.toString();
  }

  /** Asserts that the text holds each of the parts. */
  public static void contains(String text, String... parts) {
    for (String p : parts) {
      org.junit.Assert.assertTrue(p + " not in:\n" + text, text.contains(p));
    }
  }

  /** Waits until the console has printed the text, and gives its output. */
  public String await(String text) throws InterruptedException {
    // Polls up to 100 × 50 ms = 5 s. If the text never appears, this returns without failing, so
    // callers must assert on the result.
    for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
      Thread.sleep(50);
    }
    return out.toString();
  }

  /** Waits up to five seconds until the vector holds the number of elements. */
  public static void awaitSize(Vector v, int size) throws InterruptedException {
    // Up to 250 × 20 ms = 5 s. A shorter vector is left for the caller's assertion.
    for (int i = 0; i < 250 && v.size() < size; i++) {
      Thread.sleep(20);
    }
  }

  public Object service(String name) {
    return bc.getService(bc.getServiceReference(name));
  }

  /**
   * Writes a bundle jar: its manifest, and the class of its Bundle-Activator.
   *
   * @param headers more manifest headers, as name, value, name, value...
   */
  public static File jar(File dir, String bsn, String... headers) throws Exception {
    Manifest mf = new Manifest();
    Attributes a = mf.getMainAttributes();
    a.putValue("Manifest-Version", "1.0");
    a.putValue("Bundle-ManifestVersion", "2");
    a.putValue("Bundle-SymbolicName", bsn);
    // Headers come in pairs, and an odd count throws ArrayIndexOutOfBoundsException. A repeated
    // name keeps its last value.
    for (int i = 0; i < headers.length; i += 2) {
      a.putValue(headers[i], headers[i + 1]);
    }
    File f = new File(dir, bsn + ".jar");
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(f), mf);
    String activator = a.getValue("Bundle-Activator");
    if (activator != null) {
      // For example, com.zalnoren.testbundle.Activator becomes
      // com/zalnoren/testbundle/Activator.class, read from the test classpath. Only that one class
      // is copied.
      String entry = activator.replace('.', '/') + ".class";
      jar.putNextEntry(new java.util.zip.ZipEntry(entry));
      jar.write(Console.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
    }
    jar.close();
    return f;
  }

  /** Installs and starts a bundle with a manifest only, as another bundle that uses putil. */
  public Bundle bundle(File dir, String bsn) throws Exception {
    // No extra headers, so the bundle has no activator and registers nothing itself.
    Bundle b = bc.installBundle(jar(dir, bsn).toURI().toString());
    b.start();
    return b;
  }

  public void stop() throws Exception {
    fw.stop();
    // Waits up to ten seconds for the framework to stop.
    fw.waitForStop(10000);
  }
}
