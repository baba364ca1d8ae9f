// Stand-in: the API of the outside BackupAdmin service, with just the members putil calls.
package com.zalnoren.mbs.services.backup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface BackupAdmin {

  public MultiBackupStatus backup(OutputStream os, boolean flag) throws Exception;

  public MultiBackupStatus restore(InputStream is, boolean flag) throws Exception;

  /**
   * @param bundles the Bundle objects to back up
   */
  public MultiBackupStatus backup(List bundles, OutputStream os, boolean flag) throws Exception;

  public MultiBackupStatus restore(List bundles, InputStream is, boolean flag) throws Exception;

  public MultiBackupStatus lastBackupStatus();

  public MultiBackupStatus lastRestoreStatus();
}
