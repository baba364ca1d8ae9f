// Stand-in: the API of the outside BackupAdmin service, with just the members putil calls.
package com.zalnoren.mbs.services.backup;

public interface BackupStatus {

  public String getName();

  public String getVersion();

  /** @return 0 when all went well */
  public int getStatus();

  public Throwable getCause();
}
