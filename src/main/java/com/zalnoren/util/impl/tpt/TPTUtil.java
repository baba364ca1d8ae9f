/*
 * Static helper that keeps a log and a ResourceManager set by init and switches the calling thread
 * into a named resource context. Call init first, since the context methods do nothing while rm is
 * null. switchToContext calls rm directly without a security manager. With one, it writes the
 * target into the shared priv_action instance under lock and runs it through
 * AccessController.doPrivileged, whose run method performs the switch.
 */
package com.zalnoren.util.impl.tpt;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.ref.Log;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.Bundle;

/**
 * 
 * Internal util class
 */
public class TPTUtil implements PrivilegedAction {

	static ResourceManager rm;
	public static String myContext;
	public static Log log;
	static Bundle systemBundle = null;
	/**
	 * True when the property is present, whatever its value.
	 */
	static boolean emptyStorage = UtilActivator.sysprops.getProperty("mbs.storage.empty")!= null;
	static boolean security = UtilActivator.security;
	public static boolean useNames = true;
	static String suseNames;
	static boolean initDone = false;
	public static void init(Log log, ResourceManager rm) {
		// Identity comparison: a repeat call with the same log and rm objects keeps the earlier
		// state.
		if(initDone && TPTUtil.log == log && TPTUtil.rm == rm) {
			return;
		}
		TPTUtil.log = log;
		try{
			systemBundle = UtilActivator.bc.getBundle(0);
		}catch(Exception e){}
		TPTUtil.rm = rm;
	    myContext = getCurrentContextName();
	    
	    
        String tmp = UtilActivator.sysprops.getProperty("mbs.util.threadpool.useNames");
		if (suseNames != tmp) {
			// Any value but "false" enables names, so "yes" gives true and "false" gives false.
			useNames = (tmp == null || !tmp.equals("false")); 
		}
		initDone = true;
	}
	
	public static String getName(Bundle caller){ 
		// Bundle id 7 yields " (Bundle 7)"; 13 is only the starting capacity.
		StringBuffer bf = new StringBuffer(13); 
		bf.append(" (Bundle "); 
		bf.append(caller.getBundleId()); 
		bf.append(')'); 
		return bf.toString(); 
	}	
	
	public static boolean privileged(){
		// Needs security on, plus either a system bundle that is not STARTING or the empty-storage
		// flag.
		return ((systemBundle.getState() != Bundle.STARTING)|| emptyStorage) && security;
	}
	
	public static String getCurrentContextName(){
		if ( rm != null ) {
			return rm.getCurrentContextName();
		}
		return null;
	}
	
	static final Object lock = new Object(); 
	String context;
	static TPTUtil priv_action = new TPTUtil();
	public static void switchToContext(String context){
	    if ( rm != null ) {
	        if ( context == null ){
	            // A null target resolves to the current context.
	            context = rm.getCurrentContextName();
			}
            try {
            	if (System.getSecurityManager() != null) {
            		// The lock keeps concurrent callers from overwriting the shared context field,
            		// and finally clears it after each run.
            		synchronized(lock) {
            			priv_action.context = context;
                		try{
                			AccessController.doPrivileged(priv_action);
                		}
                		finally {
                			priv_action.context=null;
                		}	
            		}
            	}
            	else {
	                // getting in the context of the task
	                rm.switchToContext( context );
            	}
            } catch ( IllegalArgumentException e ) {
            	// no context switch
            }
	    }
	}

	/**
	 * Runs inside doPrivileged, using the context field set by switchToContext.
	 */
	public Object run() {
		 return rm.switchToContext( context );
	}
}
