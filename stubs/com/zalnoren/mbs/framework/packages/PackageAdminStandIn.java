// Stand-in for the mBS framework's extended PackageAdmin: hands each OSGi PackageAdmin call on to
// Felix's own, and prints the exported packages for getPackage.
package com.zalnoren.mbs.framework.packages;

import java.io.PrintStream;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.RequiredBundle;

public class PackageAdminStandIn implements PackageAdmin {
  private final org.osgi.service.packageadmin.PackageAdmin felix;

  public PackageAdminStandIn(org.osgi.service.packageadmin.PackageAdmin felix) {
    this.felix = felix;
  }

  public void getPackage(String packageName, PrintStream out) {
    ExportedPackage[] packages = packageName == null ? felix.getExportedPackages((Bundle) null)
        : felix.getExportedPackages(packageName);
    if (packages == null) {
      out.println(packageName == null ? "No packages are exported." : "Package " + packageName + " is not exported.");
      return;
    }
    for (int i = 0; i < packages.length; i++) {
      ExportedPackage p = packages[i];
      out.print(p.getName() + " " + p.getVersion() + ", exported by #" + p.getExportingBundle().getBundleId());
      out.println(p.isRemovalPending() ? " (removal pending)" : "");
      Bundle[] importers = p.getImportingBundles();
      for (int j = 0; importers != null && j < importers.length; j++) {
        out.println("  imported by #" + importers[j].getBundleId() + " " + importers[j].getSymbolicName());
      }
    }
  }

  public ExportedPackage[] getExportedPackages(Bundle bundle) {
    return felix.getExportedPackages(bundle);
  }

  public ExportedPackage[] getExportedPackages(String name) {
    return felix.getExportedPackages(name);
  }

  public ExportedPackage getExportedPackage(String name) {
    return felix.getExportedPackage(name);
  }

  public void refreshPackages(Bundle[] bundles) {
    felix.refreshPackages(bundles);
  }

  /** Resolves the bundles that are there: putil leaves null where a bundle was already resolved. */
  public boolean resolveBundles(Bundle[] bundles) {
    Vector given = new Vector();
    for (int i = 0; bundles != null && i < bundles.length; i++) {
      if (bundles[i] != null) {
        given.addElement(bundles[i]);
      }
    }
    return felix.resolveBundles(bundles == null ? null : (Bundle[]) given.toArray(new Bundle[given.size()]));
  }

  public RequiredBundle[] getRequiredBundles(String symbolicName) {
    return felix.getRequiredBundles(symbolicName);
  }

  public Bundle[] getBundles(String symbolicName, String versionRange) {
    return felix.getBundles(symbolicName, versionRange);
  }

  public Bundle[] getFragments(Bundle bundle) {
    return felix.getFragments(bundle);
  }

  public Bundle[] getHosts(Bundle bundle) {
    return felix.getHosts(bundle);
  }

  public Bundle getBundle(Class clazz) {
    return felix.getBundle(clazz);
  }

  public int getBundleType(Bundle bundle) {
    return felix.getBundleType(bundle);
  }
}
