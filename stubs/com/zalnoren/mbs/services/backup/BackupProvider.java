// Stand-in: the API of the outside BackupAdmin service; putil only lists these services.
package com.zalnoren.mbs.services.backup;

public interface BackupProvider {
}
