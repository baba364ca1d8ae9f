// Stand-in: the API of the outside BackupAdmin service, with just the members putil calls.
package com.zalnoren.mbs.services.backup;

public interface MultiBackupStatus {

  public BackupStatus[] getList();

  /** @return 0 when all went well */
  public int getStatus();
}
