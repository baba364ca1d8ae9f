package com.zalnoren.util.impl.parser;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Backup admin pluggable commands
 * 
 */
public class BackupAdminPluggable implements PluggableCommands {
  /**
   * The name of the backup group
   */
  private static final String GROUP_NAME = "backup";
  /**
   * The names of the list backup services command
   */
  final private static String[] LIST_BACKUP_SERVICES = 
      {"list", "ls"};
  /**
   * The names of the backup command
   */
  final private static String[] FORCE_BACKUP = 
      {"backup", "bk"};
  /**
   * The names of the restore command
   */
  final private static String[] FORCE_RESTORE = 
      {"restore", "rs"};
  /**
   * The names of the last backup status command
   */
  final private static String[] LAST_BACKUP = 
      {"lastb", "lb"};
  /**
   * The names of the last restore status command
   */
  final private static String[] LAST_RESTORE = 
      {"lastr", "lr"};
  /**
   * The list of the commands parameters and their descriptions of the 'backup' command
   */
  final private static String[] EXPORT_DESCR = {
    "[-f location]", "Location on local file system for exporting bundle configurations",
    "[-b bundleid[, bundleid....]]", 
    "List of bundle ids to export their configurations or nothing for all bundles"
  };
  /**
   * The list of the commands parameters and their descriptions of the 'restore' command
   */
  final private static String[] IMPORT_DESCR = {
    "[-f location]", "Location on local file system for restoring bundle configurations",
    "[-b bundleid[, bundleid....]]", 
    "List of bundle ids to restore their configurations or nothing for all bundles"
  };
  /**
   * The list of the supported commands
   */
  final private static CommandInfo[] COMMANDS = {
    new CommandInfo(
        LIST_BACKUP_SERVICES,
        "Lists all registered backup services",
        null),
    new CommandInfo(
        FORCE_BACKUP,
        "Calls backup admin to force a backup on specified bundles(s)",
        EXPORT_DESCR),
    new CommandInfo(
        FORCE_RESTORE,
        "Calls backup admin to force a restore on specified bundles(s)",
        IMPORT_DESCR),
    new CommandInfo(
        LAST_BACKUP,
        "Gets the last backup operation status from backup admin",
        null),
    new CommandInfo(
        LAST_RESTORE,
        "Gets the last restore operation status from backup admin",
        null),
  };
  
  private BundleContext bc;  
  private BackupAdmin backupAdmin;
  
  /**
   * Creates new instance of this class
   * @param bc context of the bundle
   * @param ba the backup admin to call
   */
  public BackupAdminPluggable(BundleContext bc, BackupAdmin ba) {
    this.bc = bc;
    this.backupAdmin = ba;
  }

  /**
   * Returns the group name of the commands
   * @return String
   */
  public String getGroupName() {
    return GROUP_NAME;
  }

  /**
   * Returns the description of the commands
   * @return String
   */
  public String getGroupHelpMessage() {
    return "Holds the commands for dealing with backup admin";
  }
  
  private void listBackup(PrintStream writer) {
    ServiceReference[] regged = null;
    try {
      regged = bc.getAllServiceReferences(BackupProvider.class.getName(), null);
    } catch(InvalidSyntaxException exc) {
    }
    if(regged == null || regged.length == 0) {
      writer.println("No backup services found!");
      return;
    }
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
    PrintStream out = new PrintStream(byteArray, false);
    out.println("Registered backup services:\n");
    BackupProvider service;
    int count = 0;
    for(int i = 0; i < regged.length; i++) {
      service = (BackupProvider) bc.getService(regged[i]);
      if(service != null) {
        count++;
        out.println(count + ". "
            + service.getClass().getName()
            + " by bundle "
            + regged[i].getBundle().getSymbolicName()
            + ' ' + regged[i].getBundle().getVersion()
            + ", ID " + regged[i].getBundle().getBundleId());
        bc.ungetService(regged[i]);
      }
    }
    try {
      out.println();
      if (count == 0) {
        writer.println("No backup services found!");
        return;
      }
      byteArray.writeTo(writer);
    } catch (IOException exc) {}
    
  }
  
  /**
   * Parse the command arguments. They must be in order:
   * optional [-f location], [-b bundleid[, bundleid]]
   * 
   * @param params
   * @return the location followed by the bundle ids or null for incorrect input
   */
  private List parseCommandArgs(String[] params) {
    List args = new ArrayList(2);
  
    if("-f".equals(params[0])) {
      args.add(params[1]);
      if(params.length == 2) {
        return args;
      }
      
      if("-b".equals(params[2])) {
        for(int i = 3; i < params.length; i++) {
          args.add(params[i]);
        }
      } else {
        return null;
      }
      
      return args;
    }
    
    if("-b".equals(params[0])) {
      int i;
      for(i = 1; i < params.length; i++) {
        if("-f".equals(params[i])) break;
        args.add(params[i]);
      }
      if(params.length != i + 2) {
        return null; // params[i + 1] is not present!
      }
      
      args.add(0, params[i + 1]); // restore the order
      return args;
    }
    
    return null;
  }
  
  private String[] parseAll(String[] params) {
    List ls = parseCommandArgs(params);
    if(ls == null) return null;
    String[] args = new String[ls.size()];
    for(int i = 0; i < ls.size(); i++) {
      args[i] = ls.get(i).toString();
    }
    return args;
  }
  

  /**
   * Calls the backup admin to back up to the output stream, or to restore
   * from the input stream when no output stream is given, and prints the result.
   *
   * @param is the stream to restore from
   * @param os the stream to back up to
   * @param params the location followed by the bundle ids
   * @param writer the output stream for the result
   */
  private void callBackupAdmin(InputStream is, OutputStream os, String[] params, PrintStream writer) {
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
    PrintStream out = new PrintStream(byteArray, false);
    MultiBackupStatus status = null;
    
    if(params.length == 1) {
      try {
        if(os != null) {
          status = backupAdmin.backup(os, false);
        } else {
          status = backupAdmin.restore(is, false);
        }
      } catch (Exception e) {
        if(os != null) {
          out.println(NLS.fmt("Cannot backup data to {0}", params[0]));
        } else {
          out.println(NLS.fmt("Cannot restore data from {0}", params[0]));
        }
        e.printStackTrace(out);
      }
    } else {
      // remove duplicates and unknown bundle ids
      List bundles = new ArrayList(params.length - 1);
      HashSet bids = new HashSet();
      for(int i = 1; i < params.length; i++) {
        Bundle b;
        try {
          Long bid = new Long(params[i]);
          if(!bids.contains(bid)) {
            b = bc.getBundle(bid.longValue());
            if(b != null) {
              bids.add(bid);
              bundles.add(b);
            } else {
              out.println(NLS.fmt("Incorrect bundle id - {0}!", params[i]));
            }
          }
        } catch(NumberFormatException nfe) {
          out.println(NLS.fmt("Incorrect bundle id - {0}!", params[i]));
        }
      }
      try {
        if(os != null) {
          status = backupAdmin.backup(bundles, os, false);
        } else {
          status = backupAdmin.restore(bundles, is, false);
        }
      } catch (Exception e) {
        if(os != null) {
          out.println(NLS.fmt("Cannot backup data to {0}", params[0]));
        } else {
          out.println(NLS.fmt("Cannot restore data from {0}", params[0]));
        }
        e.printStackTrace(out);
      }
    }

    if(status != null) {
      BackupStatus bs;
      for(int i = 0; i < status.getList().length; i++) {
        bs = status.getList()[i];
        out.println(
            "Status for " + bs.getName() + ' ' + bs.getVersion()
            + ": " + (bs.getStatus() == 0 ? "OK" : "FAILED"));
      }
    }
    
    try {
      byteArray.writeTo(writer);
    } catch (IOException exc) {}
  }
  
  private void forceBackup(final String[] params, PrintStream writer) {
    if(params == null) {
      writer.println("Incorrect parameters format");
      return;
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(params[0]);
      callBackupAdmin(null, fos, params, writer);
    } catch(FileNotFoundException e) {
      writer.println(NLS.fmt("Cannot create {0} stream to file {1}", "output", params[0]));
    }
    try {
      if(fos != null) fos.close();
    } catch(IOException exc) {}
  }
  
  private void forceRestore(final String[] params, PrintStream writer) {
    if(params == null) {
      writer.println("Incorrect parameters format");
      return;
    }
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(params[0]);
      callBackupAdmin(fis, null, params, writer);
    } catch(FileNotFoundException e) {
      writer.println(NLS.fmt("Cannot create {0} stream to file {1}", "input", params[0]));
    }
    try {
      if(fis != null) fis.close();
    } catch(IOException exc) {}
  }
  
  private void dumpStatus(String messageOp, MultiBackupStatus mbs, PrintStream writer) {
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
    PrintStream out = new PrintStream(byteArray, false);
    out.print(messageOp);
    if(mbs == null) {
      out.println(" NULL");
    } else {
      out.println(mbs.getStatus() == 0 ? " OK" : " FAILED");
      BackupStatus[] bs = mbs.getList();
      for(int i = 0; i < bs.length; i++) {
        out.println(
            "Status for " + bs[i].getName() + ' ' + bs[i].getVersion()
            + ": " + (bs[i].getStatus() == 0 ? "OK" : "FAILED"));
        if(bs[i].getCause() != null) {
          out.println("    cause: " + bs[i].getCause().getMessage());
        }
      }
    }
    
    try {
      byteArray.writeTo(writer);
    } catch (IOException exc) {}
  }

  /**
   * Executes the specified command.
   *
   * @param command the command to be executed
   * @param params the parameters for the command
   * @param writer the output stream, if the command needs to print data
   *
   * @see com.zalnoren.util.pcommands.CommandInfo
   */
  public void executeCommand(String command, String[] params, PrintStream writer) {
    if(LIST_BACKUP_SERVICES[0].equalsIgnoreCase(command) 
       || LIST_BACKUP_SERVICES[1].equalsIgnoreCase(command)) {
      if(params.length > 0) {
        writer.println("Incorrect parameters count!");
      } else {
        listBackup(writer);
      }
    } else if(FORCE_BACKUP[0].equalsIgnoreCase(command) || FORCE_BACKUP[1].equalsIgnoreCase(command)) {
      if(params.length < 2) {
        writer.println("Incorrect parameters count!");
      } else {
        forceBackup(parseAll(params), writer);
      }
    } else if(FORCE_RESTORE[0].equalsIgnoreCase(command) || FORCE_RESTORE[1].equalsIgnoreCase(command)) {
      if(params.length < 2) {
        writer.println("Incorrect parameters count!");
      } else {
        forceRestore(parseAll(params), writer);
      }
    } else if(LAST_BACKUP[0].equalsIgnoreCase(command) || LAST_BACKUP[1].equalsIgnoreCase(command)) {
      dumpStatus("LAST BACKUP STATUS:", backupAdmin.lastBackupStatus(), writer);
    } else if(LAST_RESTORE[0].equalsIgnoreCase(command) || LAST_RESTORE[1].equalsIgnoreCase(command)) {
      dumpStatus("LAST RESTORE STATUS:", backupAdmin.lastRestoreStatus(), writer);
    } else {
      writer.println(NLS.fmt("No such command: {0}!", command));
    }
  }

  /**
   * Returns the commands and their descriptions
   * @return the list with the commands
   */
  public CommandInfo[] getCommandsInfo() {
    return COMMANDS;
  }

}
