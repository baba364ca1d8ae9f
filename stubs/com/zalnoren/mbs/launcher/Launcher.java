// Stand-in for the mBS framework's launcher and console: embeds Apache Felix with the
// Felix EventAdmin, ConfigAdmin and Log, the stand-ins of stubs/ and putil's UtilActivator,
// and hands each line of standard input to the ParserService.
package com.zalnoren.mbs.launcher;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.parser.ParserService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Launcher {

  /** The packages of the class path that installed bundles may import. */
  static final String EXTRA_PACKAGES =
      "org.osgi.service.event;version=1.4,org.osgi.service.cm;version=1.6,"
      + "org.osgi.service.log;version=1.5,org.osgi.service.metatype;version=1.4,"
      + "com.zalnoren.util.pcommands,com.zalnoren.util.parser,com.zalnoren.util.threadpool,"
      + "com.zalnoren.util.timer,com.zalnoren.util.system,com.zalnoren.util.acc,"
      + "com.zalnoren.util.measurements,com.zalnoren.util.benchmark,com.zalnoren.util.ref";

  /**
   * Starts Felix with the services and putil.
   *
   * @param storage the folder of the framework's cache
   * @param clean whether the cache is emptied first
   */
  public static Framework start(String storage, boolean clean) throws Exception {
    List activators = new ArrayList();
    activators.add(new org.apache.felix.eventadmin.impl.Activator());
    activators.add(new org.apache.felix.cm.impl.Activator());
    activators.add(new org.apache.felix.log.Activator());
    activators.add(new HostActivator());
    activators.add(new UtilActivator());
    Map config = new HashMap();
    config.put(Constants.FRAMEWORK_STORAGE, storage);
    if (clean) {
      config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    }
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXTRA_PACKAGES);
    config.put("felix.systembundle.activators", activators);
    // the Log service keeps what putil's Log sends, which filters by its own levels
    config.put("org.osgi.service.log.admin.loglevel", "DEBUG");
    config.put("org.apache.felix.log.storeDebug", "true");
    Framework fw = new Felix(config);
    fw.start();
    return fw;
  }

  public static ParserService getParser(Framework fw) {
    BundleContext bc = fw.getBundleContext();
    return (ParserService) bc.getService(bc.getServiceReference(ParserService.class.getName()));
  }

  public static void main(String[] args) throws Exception {
    final Framework fw = start("target/felix-cache", Boolean.getBoolean("mbs.storage.empty"));
    final ParserService parser = getParser(fw);
    Thread input = new Thread("Console Input") {
      public void run() {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
          parser.parseCommand("");
          String line;
          while ((line = in.readLine()) != null) {
            parser.parseCommand(line);
          }
          fw.stop();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    input.setDaemon(true);
    input.start();
    fw.waitForStop(0);
    System.exit(0);
  }
}
