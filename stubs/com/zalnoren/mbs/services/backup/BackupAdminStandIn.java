// Working replacement for the outside BackupAdmin service, with just what putil's backup group
// calls: a backup writes a line for each bundle (symbolic name, version, state, location); a
// restore installs the bundles that are missing from their locations and starts those that were
// active.
package com.zalnoren.mbs.services.backup;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BackupAdminStandIn implements BackupAdmin {
  private final BundleContext bc;
  private MultiBackupStatus lastBackup;
  private MultiBackupStatus lastRestore;

  public BackupAdminStandIn(BundleContext bc) {
    this.bc = bc;
  }

  public MultiBackupStatus backup(OutputStream os, boolean flag) throws Exception {
    return backup(Arrays.asList(bc.getBundles()), os, flag);
  }

  public MultiBackupStatus backup(List bundles, OutputStream os, boolean flag) throws Exception {
    PrintStream out = new PrintStream(os, false, "UTF-8");
    Status status = new Status();
    for (int i = 0; i < bundles.size(); i++) {
      Bundle b = (Bundle) bundles.get(i);
      out.println(b.getSymbolicName() + "\t" + b.getVersion() + "\t" + b.getState() + "\t" + b.getLocation());
      status.add(b.getSymbolicName(), b.getVersion().toString(), null);
    }
    out.flush();
    return lastBackup = status;
  }

  public MultiBackupStatus restore(InputStream is, boolean flag) throws Exception {
    return restore(null, is, flag);
  }

  /** @param bundles the bundles to restore, or null for all in the stream */
  public MultiBackupStatus restore(List bundles, InputStream is, boolean flag) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    Status status = new Status();
    String line;
    while ((line = in.readLine()) != null) {
      String[] f = line.split("\t", 4);
      if (f.length < 4) {
        continue;
      }
      Bundle b = bc.getBundle(f[3]);
      if (bundles != null && !bundles.contains(b)) {
        continue;
      }
      Throwable cause = null;
      try {
        if (b == null) {
          b = bc.installBundle(f[3]);
        }
        if (Integer.parseInt(f[2]) == Bundle.ACTIVE) {
          b.start();
        }
      } catch (Exception e) {
        cause = e;
      }
      status.add(f[0], f[1], cause);
    }
    return lastRestore = status;
  }

  public MultiBackupStatus lastBackupStatus() {
    return lastBackup;
  }

  public MultiBackupStatus lastRestoreStatus() {
    return lastRestore;
  }

  static class Status implements MultiBackupStatus {
    final Vector list = new Vector();
    int status;

    void add(final String name, final String version, final Throwable cause) {
      if (cause != null) {
        status = 1;
      }
      list.addElement(new BackupStatus() {
        public String getName() {
          return name;
        }

        public String getVersion() {
          return version;
        }

        public int getStatus() {
          return cause == null ? 0 : 1;
        }

        public Throwable getCause() {
          return cause;
        }
      });
    }

    public BackupStatus[] getList() {
      return (BackupStatus[]) list.toArray(new BackupStatus[list.size()]);
    }

    public int getStatus() {
      return status;
    }
  }
}
