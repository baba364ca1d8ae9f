// Stand-in: the API of the mBS framework's extended PackageAdmin, with just the member putil calls.
package com.zalnoren.mbs.framework.packages;

import java.io.IOException;
import java.io.PrintStream;

public interface PackageAdmin extends org.osgi.service.packageadmin.PackageAdmin {

  /**
   * Prints what the framework knows of a package, or of all packages when
   * the name is null.
   */
  public void getPackage(String packageName, PrintStream out) throws IOException;
}
