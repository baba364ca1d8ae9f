// Stand-in for the services of the mBS framework and the outside services: registers the
// stand-ins and replacements of stubs/ before putil's UtilActivator starts.
package com.zalnoren.mbs.launcher;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.access.FrameworkAccessStandIn;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.framework.fm.FaultManagerStandIn;
import com.zalnoren.mbs.framework.packages.PackageAdminStandIn;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.resman.ResourceManagerStandIn;
import com.zalnoren.mbs.framework.resman.j9.MemoryCommands;
import com.zalnoren.mbs.framework.resman.j9.MemoryCommandsStandIn;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminStandIn;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.mbs.services.transaction.TransactionManagerStandIn;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.service.packageadmin.PackageAdmin;

class HostActivator implements BundleActivator {

  public void start(BundleContext bc) {
    FrameworkAccessStandIn access = new FrameworkAccessStandIn(bc);
    bc.registerService(new String[] {FrameworkAccess.class.getName(), ResolverHookFactory.class.getName()}, access, null);
    bc.registerService(FaultManager.class.getName(), new FaultManagerStandIn(), null);
    Hashtable props = new Hashtable();
    props.put(Constants.SERVICE_RANKING, Integer.valueOf(10));
    PackageAdmin felix = (PackageAdmin) bc.getService(bc.getServiceReference(PackageAdmin.class.getName()));
    bc.registerService(PackageAdmin.class.getName(), new PackageAdminStandIn(felix), props);
    bc.registerService(ResourceManager.class.getName(), new ResourceManagerStandIn(bc), null);
    bc.registerService(MemoryCommands.class.getName(), new MemoryCommandsStandIn(), null);
    bc.registerService(TransactionManager.class.getName(), new TransactionManagerStandIn(), null);
    bc.registerService(BackupAdmin.class.getName(), new BackupAdminStandIn(bc), null);
  }

  public void stop(BundleContext bc) {
  }
}
