/*
 * Defers building a PluggableCommands group until it is first used, then forwards every call to
 * it. The number passed to the constructor picks one of six implementations in init. Each public
 * method calls init first, and the built instance is cached in commands so later calls reuse it.
 * Groups that need a framework service (3, 4 and 6) stay unbuilt while that service is missing, so
 * init tries again on the next call, and in the meantime the delegating methods print a notice or
 * return null.
 */
package com.zalnoren.util;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.util.impl.parser.BackupAdminPluggable;
import com.zalnoren.util.impl.parser.DefaultFrameworkPlugable;
import com.zalnoren.util.impl.parser.DriverEventsPluggable;
import com.zalnoren.util.impl.parser.ResmanPluggable;
import com.zalnoren.util.impl.parser.TransactionsPluggable;
import com.zalnoren.util.impl.system.SystemPlugable;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

import org.osgi.framework.ServiceReference;

/**
 * Proxy that loads PluggableCommands classes on demand.
 * 
 */
public class PluggableCommandsProxy implements PluggableCommands {

    /**
     * Stays null until init builds a group, and stays null whenever the selected group could not
     * be built.
     */
    private PluggableCommands commands;
    
    /**
     * Selects the group in init, from 1 to 6; any other value, including the 0 left by the
     * no-argument constructor, builds nothing.
     */
    private int which;
    
    /**
     * Constructor that creates a new instance of PluggableCommandsProxy.
     */
    public PluggableCommandsProxy() {
        
    }
    
    /**
     * @param which the number of the command
     */
    public PluggableCommandsProxy(int which) {
        this.which = which;
    }
    
    /**
     * Loads the desired commands implementation.
     * @return the commands after initialization.
     */
    protected PluggableCommands init() {
        // Once commands is set, this check skips the switch, so the service lookup runs only until
        // a build succeeds.
        if (commands == null) {
            switch (which) {
                case 1:  
                    commands = new SystemPlugable(UtilActivator.systemService, UtilActivator.bc, 
                            UtilActivator.resourceManager); 
                    break;
                case 2: 
                    commands = new DefaultFrameworkPlugable(); 
                    break;
                case 3: 
                    ServiceReference tmRef = UtilActivator.bc.getServiceReference(
                            "com.zalnoren.mbs.services.transaction.TransactionManager");
                    // The reference is checked before getService; if no transaction manager is
                    // registered, commands stays null.
                    Object tmSvc = tmRef != null ? UtilActivator.bc.getService(tmRef) : null;
                    if (tmSvc != null) {
                        commands = new TransactionsPluggable(tmSvc);
                    }
                    break;
                case 4: 
                    // Any exception raised by the lookup is logged and leaves commands null, so a
                    // later call retries.
                    try {
                        ServiceReference rmRef = UtilActivator.bc.getServiceReference(
                                "com.zalnoren.mbs.framework.resman.ResourceManager");
                        Object rmSvc = UtilActivator.bc.getService(rmRef);
                        if (rmSvc != null) {
                            commands =  new ResmanPluggable(rmSvc);
                        }
                    } catch (Exception ex) {
                        UtilActivator.log.error("[Putil] Could not get the Resource Manager service.", ex);
                    }
                    break;
                case 5: 
                    commands = new DriverEventsPluggable(UtilActivator.bc); 
                    break;
                case 6:                     
                    try {
                        ServiceReference bkRef = UtilActivator.bc.getServiceReference(
                                "com.zalnoren.mbs.services.backup.BackupAdmin");
                        // A service that is not a BackupAdmin fails this cast and is handled by
                        // the catch below in the same way as a failed lookup.
                        BackupAdmin backupAdmin = (BackupAdmin) UtilActivator.bc.getService(bkRef);
                        if (backupAdmin != null) {                    
                            commands = new BackupAdminPluggable(UtilActivator.bc, backupAdmin);                
                        }
                    } catch (Exception ex) {
                        UtilActivator.log.error("[Putil] Could not get the Backup Admin service.", ex);
                    }
            }
        }
        return commands;
    }
    
    /**
     * @inheritDoc
     */
    public final void executeCommand
            (String command, String[] params, PrintStream writer) {
        // init is called for its side effect; when it returns non-null, the field holds the same
        // instance that is used below.
        if (init() == null) {
            writer.println("The service of this group is not available!");
            return;
        }
        commands.executeCommand(command, params, writer);
    }
    
    /**
     * @inheritDoc
     */
    public final CommandInfo[] getCommandsInfo() {
        // A null result means the group's backing service is absent or which selects no group.
        return init() != null ? commands.getCommandsInfo() : null;
    }
    
    /**
     * @inheritDoc
     */
    public final String getGroupHelpMessage() {
        return init() != null ? commands.getGroupHelpMessage() : null;
    }
    
    /**
     * @inheritDoc
     */
    public final String getGroupName() {
        return init() != null ? commands.getGroupName() : null;
    }

}
