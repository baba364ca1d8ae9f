/*
 * Exposes a metatype definition and a managed-service configuration that switch tracked
 * BenchmarkCollector services on and off by name. start opens a ServiceTracker for collectors and
 * stop closes it; both change the shared tracker field under lock, and the other methods read that
 * field under the same lock. getObjectClassDefinition turns the distinct collector names currently
 * tracked into one attribute each. updated takes a dictionary keyed by those names, converts each
 * value with toBool and passes it to setEnabled, which switches every tracked collector with that
 * name; a null dictionary disables all tracked collectors.
 */
package com.zalnoren.mbs.impl.services.benchmark;

import com.zalnoren.util.benchmark.BenchmarkCollector;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;

public class BenchmarkMetatypeImpl implements ManagedService, MetaTypeProvider {

    /**
     * Used as the id of the object class definition that getObjectClassDefinition returns.
     */
    public static final String PID = BenchmarkMetatypeImpl.class.getName(); 
    
    private ServiceTracker tracker;       
    /**
     * Guards reads and writes of tracker, so start, stop and the configuration callbacks all see
     * the same reference.
     */
    private Object lock = new Object();

    public void start(BundleContext context) throws Exception {
        synchronized (lock) {
            //track the registered benchmark collectors
            tracker = new ServiceTracker(context, BenchmarkCollector.class.getName(), null);
            // Opening the tracker also picks up collectors that were registered before this call.
            tracker.open();
        }
    }
    
    public void stop(BundleContext context) throws Exception {
        synchronized (lock) {
            if (tracker != null) {
                tracker.close();
                // With the field cleared, later calls to updated, getObjectClassDefinition and
                // setEnabled act as if no collectors exist.
                tracker = null;
            }
        }
    }
 
    /**
     * @inheritDoc
     */
    public void updated(Dictionary properties) throws ConfigurationException {
        // A null dictionary means there is no configuration, so every tracked collector is
        // disabled rather than left in its last state.
        if (properties == null) {
            synchronized (lock) {
                if (tracker != null) {
                    Object[] services = tracker.getServices();
                    for (int i = 0; services != null && i < services.length; i++) {
                        BenchmarkCollector c = (BenchmarkCollector) services[i];
                        c.setEnabled(false);
                    }
                    return;
                }
            }
            //shutdown scenario;
            return;
        }
        // Holds the dictionary's monitor while its keys are enumerated, so writers that
        // synchronize on the same object wait until all entries are applied.
        synchronized (properties) {
            Enumeration e = properties.keys();
            while (e.hasMoreElements()) {
                // Each key is taken as a collector name, and a key that matches no collector name
                // changes nothing; a key that is not a String fails the cast with a
                // ClassCastException.
                String bsn = (String) e.nextElement();
                boolean enabled = toBool(properties.get(bsn));
                setEnabled(bsn, enabled);
            
            }
        }
    }

    /**
     * @inheritDoc
     */
    public final ObjectClassDefinition getObjectClassDefinition
        (final String id, final String locale) {
        
        OCD ocd = new OCD(PID, "Benchmark Collectors Configuration", 
                "This configuration allows to enable/disable individually the collectors registered from various bundles.");
        //get down all collectors from all bundles and form an attribute for each one.
        Set bundles = new HashSet();  
        //first obtain all services
        Object[] servs = null;
        // Only the snapshot of services is taken under the lock; the attribute definitions are
        // built outside it.
        synchronized (lock) {
            if (tracker != null) {
                servs = tracker.getServices();
            }
        }
        //then do some processing
        for (int i = 0; servs != null && i < servs.length; i++) {
            BenchmarkCollector collector = (BenchmarkCollector) servs[i];
            String name = collector.getName();
            // The set keeps one attribute per name: collectors named a, a and b yield two
            // attributes, and a collector with a null name yields none.
            if (null != name && !bundles.contains(name)) {
                ocd.addAttributeDefinition(AD.newEntry(name, name, "Enable/disable benchmark collector for this bundle"));
                bundles.add(name);
            }
        }
        
        return ocd;
    }
   
    /**
     * @inheritDoc
     */
    public final String[] getLocales() {
        return null;
    }
    
    /**
     * Sets the enable/disable flag to non empty collectors registered by the corresponding bundle
     * @param bsn the symbolic name of the collector-register driver-role  
     * @param enabled true - enable false - disable     
     */
    private final void setEnabled(String bsn, boolean enabled) {
        ServiceTracker tracker;
        synchronized (lock) {
            // Copies the reference under lock and then works on the local copy, so a concurrent
            // stop that nulls the field does not disturb this loop partway through.
            tracker = this.tracker;
        }
        if (tracker == null) {
            return;
        }
        ServiceReference[] refs = tracker.getServiceReferences();            
        for (int i = 0; refs != null && i < refs.length; i++) {
            ServiceReference ref = refs[i];
            BenchmarkCollector collector = (BenchmarkCollector) tracker.getService(ref);
            // A service can be unregistered between getServiceReferences and getService;
            // getService then gives null and that reference is skipped.
            if (null == collector) {
                continue;
            }
            String name = collector.getName();
            // Every collector with this name is switched, not only the first one found.
            if (bsn.equals(name)) {
                collector.setEnabled(enabled);
            }
        }
    }
    
    /**
     * Makes boolean out of the supplied objects
     * @param obj [Boolean, String] the object to be converted to 
     * @return true - if Boolean.toString(true) or "true"
     * false everywhere else            
     */
    private static final boolean toBool(Object obj) {
        if (null == obj) {
            return false;
        }
        //either Boolean or String is obtained
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        // Boolean.valueOf ignores case, so "TRUE" gives true, while "yes" or "1" give false.
        return Boolean.valueOf(obj.toString()).booleanValue();
    }
}
