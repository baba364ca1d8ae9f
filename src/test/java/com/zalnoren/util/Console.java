package com.zalnoren.util;

import com.zalnoren.mbs.launcher.Launcher;
import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
    fw = Launcher.start("target/felix-test-cache");
    bc = fw.getBundleContext();
    parser = Launcher.getParser(fw);
    parser.setOutputStream(new PrintStream(out, true));
  }

  /** Types the line and gives what the console printed. */
  public String type(String line) {
    out.reset();
    parser.parseCommand(line);
    return out.toString();
  }

  public Object service(String name) {
    return bc.getService(bc.getServiceReference(name));
  }

  public void stop() throws Exception {
    fw.stop();
    fw.waitForStop(10000);
  }
}
