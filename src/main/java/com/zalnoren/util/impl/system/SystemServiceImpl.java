package com.zalnoren.util.impl.system;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.system.RuntimeInfo;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.system.ThreadGroupInfo;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * provides methods to get information for the system resources used by the framework
 *
 */
public class SystemServiceImpl implements SystemService {

	// system-info methods, to be called by reflection
	private Method freeSpaceMethod = null;
	private Method usedSpaceMethod = null;
	private Method allSpaceMethod  = null;

	protected Runtime runtime;
	private static final String NOT_DEFINED = "Not Defined";
	protected BundleContext bc;


	/**
	 * constructor of this class. initializes bc, runtime,
	 * gets system-info implementation and stores the methods for
	 * obtaining allSpace, freeSpace and usedSpace locally to call them
	 * via reflection
	 *
	 * @param bc - the bundle context used to read framework properties
	 */
	public SystemServiceImpl(BundleContext bc) {
		this.bc = bc;
		runtime = Runtime.getRuntime();
		// The class named by the "mbs.platform.informer" property supplies the space figures. When
		// the property is absent, all three methods stay null and setPlatform reports 0 for each.
		String className = UtilActivator.sysprops.getProperty("mbs.platform.informer");
		if (className != null) {
			try {
				Class cl = Class.forName(className);
				// A null parameter list looks up public no-argument methods. setPlatform invokes
				// them with a null target and casts the result to Long, so they must be static and
				// return a long or Long. The lookups run in order, so if getUsedSpace is missing,
				// freeSpaceMethod is kept and the other two stay null.
				freeSpaceMethod = cl.getMethod("getFreeSpace", (Class[]) null);
				usedSpaceMethod = cl.getMethod("getUsedSpace", (Class[]) null);
				allSpaceMethod  = cl.getMethod("getAllSpace" , (Class[]) null);
			} catch ( Exception e ) {
				// do nothing
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.system.SystemService#getProperties(byte)
	 */
	public Dictionary getProperties( byte type ){
		ExternalizableDictionary properties;
		// Type 0 gives framework, 1 JVM and 2 OS entries, and 3 puts all three into one
		// dictionary. Any other type returns null, not an empty dictionary.
		switch( type ){
			case 0:
				getFrameworkProperties( properties = new ExternalizableDictionary( 14, 1.0F ) );
				break;
			case 1:
				getJVMProperties( properties = new ExternalizableDictionary( 4, 1.0F ) );
				break;
			case 2:
				getOSProperties( properties = new ExternalizableDictionary( 4, 1.0F ) );
				break;
			case 3:
				getFrameworkProperties( properties = new ExternalizableDictionary( 14 + 4 + 2, 1.0F ) );
				getJVMProperties( properties );
				getOSProperties( properties );
				break;
			default:
				return null;
		}
		return properties;
	}

	/**
	 * queries system properties related to the OSGi framework and fills the dictionary fwProperties
	 *
	 * @param fwProperties - a dictionary to be filled with the OSGi framework system properties
	 */
	private void getFrameworkProperties( Dictionary fwProperties ){
		String value;
		// A missing property becomes NOT_DEFINED, so every key is always present. Dictionary.put
		// rejects null values.
		value = bc.getProperty( Constants.FRAMEWORK_VERSION );
		fwProperties.put( "Framework Specification Version", value == null ? NOT_DEFINED : value );

		value = bc.getProperty( Constants.FRAMEWORK_VENDOR );
		fwProperties.put( "Framework Vendor", value == null ? NOT_DEFINED : value );

		value = bc.getProperty( "mbs.product.version" );
		fwProperties.put( "Product Version", value == null ? NOT_DEFINED : value );

		value = bc.getProperty( "mbs.framework.build.version" );
		fwProperties.put( "Framework Build Version", value == null ? NOT_DEFINED : value );

		fwProperties.put( "Framework Console", PropertyUtils.getProperty(
				UtilActivator.bc, "mbs.output", NOT_DEFINED ) );
		fwProperties.put( "Framework Boot File", PropertyUtils.getProperty(
				UtilActivator.bc, "mbs.boot.bootfile", NOT_DEFINED ) );
		fwProperties.put( "Framework Security State", PropertyUtils.getProperty(
				UtilActivator.bc, "mbs.security", NOT_DEFINED ) );
		fwProperties.put( "Framework Storage Implementation", PropertyUtils.getProperty(
				UtilActivator.bc, "mbs.storage.impl", NOT_DEFINED ) );
		fwProperties.put( "Framework Storage Directory Name", PropertyUtils.getProperty(
				UtilActivator.bc, "mbs.storage.root", NOT_DEFINED ) );
		fwProperties.put( "Framework Storage Native Type", PropertyUtils.getProperty(
				UtilActivator.bc, "mbs.storage.native", NOT_DEFINED ) );

		value = bc.getProperty( Constants.FRAMEWORK_LANGUAGE );
		fwProperties.put( "Language", value == null ? NOT_DEFINED : value );

		value = bc.getProperty( "mbs.serialNumber" );
		fwProperties.put( "Serial Number", value == null ? NOT_DEFINED : value );

		value = bc.getProperty( "mbs.expirationTime" );
		fwProperties.put( "Expiration Time", value == null ? NOT_DEFINED : value );
	}

	/**
	 * queries system properties related to the OS and fills the dictionary osProperties
	 *
	 * @param osProperties - a dictionary to be filled with the OS system properties
	 */
	private void getOSProperties( Dictionary osProperties ){
		String value;
		value = bc.getProperty( Constants.FRAMEWORK_OS_NAME );
		osProperties.put( "OS Name", value == null ? NOT_DEFINED : value );

		value = bc.getProperty( Constants.FRAMEWORK_PROCESSOR );
		osProperties.put( "OS Processor", value == null ? NOT_DEFINED : value );

		value = bc.getProperty( Constants.FRAMEWORK_OS_VERSION );
		osProperties.put( "OS Version", value == null ? NOT_DEFINED : value );
	}

	/**
	 * queries system properties related to the JVM and fills the dictionary jvmProperties
	 *
	 * @param jvmProperties - a dictionary to be filled with the JVM system properties
	 */
	private void getJVMProperties( Dictionary jvmProperties ){
		jvmProperties.put( "JVM Vendor", PropertyUtils.getProperty(
				UtilActivator.bc, "java.vendor", NOT_DEFINED ) );
		jvmProperties.put( "JVM Version", PropertyUtils.getProperty(
				UtilActivator.bc, "java.version", NOT_DEFINED ) );
		jvmProperties.put( "JVM Vendor URL", PropertyUtils.getProperty(
				UtilActivator.bc, "java.vendor.url", NOT_DEFINED ) );
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.system.SystemService#getRuntimeInfo(byte)
	 */
	public RuntimeInfo getRuntimeInfo( byte type ){
		final RuntimeInfo runtimeInfo = new RuntimeInfo();
		// An unknown type returns an empty RuntimeInfo, unlike getProperties, which returns null.
		switch( type ){
			case 0:
				setThreads( runtimeInfo );
				break;
			case 1:
				setClasspath( runtimeInfo );
				break;
			case 2:
				setMemory( runtimeInfo );
				break;
			case 3:
				setPlatform( runtimeInfo );
				setClasspath( runtimeInfo );
				setMemory( runtimeInfo );
				setThreads( runtimeInfo );
				break;
			case 4:
				setPlatform( runtimeInfo );
				break;
			default:
				break;
		}
		return runtimeInfo;
	}

	/**
	 * sets all, used and freespace
	 *
	 * @param runtimeInfo - a RuntimeInfo instance to be filled with all, used and freespace
	 */
	private void setPlatform( RuntimeInfo runtimeInfo ){
		// All three calls share one try. If one throws, the fields before it keep their new values
		// and the later ones are not set.
		try {
			runtimeInfo.freeSpace =
				freeSpaceMethod != null ? ((Long) freeSpaceMethod.invoke(null, (Object[])null)).longValue() : 0;
			runtimeInfo.usedSpace =
				usedSpaceMethod != null ? ((Long) usedSpaceMethod.invoke(null, (Object[])null)).longValue() : 0;
			runtimeInfo.allSpace  =
				allSpaceMethod  != null ? ((Long)  allSpaceMethod.invoke(null, (Object[])null)).longValue() : 0;
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * queries and fills the classpath entries
	 *
	 * @param runtimeInfo - a RuntimeInfo instance to be filled with classpath entries
	 */
	private void setClasspath( RuntimeInfo runtimeInfo ){
		String classpath = UtilActivator.sysprops.getProperty( "java.class.path" );
		String[] classpaths = null;
		if ( classpath != null ) {
			// StringTokenizer skips empty entries, so "a.jar::b.jar" with ":" yields two entries,
			// not three.
			StringTokenizer classpathTokens = new StringTokenizer(classpath, UtilActivator.sysprops.getProperty("path.separator"));
			Vector tokens = new Vector();
			while (classpathTokens.hasMoreTokens()) {
				tokens.addElement(classpathTokens.nextToken());
			}
			classpaths = new String[tokens.size()];
			tokens.copyInto(classpaths);
			runtimeInfo.classpath = classpaths;
		} else {
			runtimeInfo.classpath = new String[0];
		}
	}

	/**
	 * queries and fills memory info
	 *
	 * @param runtimeInfo - a RuntimeInfo instance to be filled with memory info
	 */
	private void setMemory( RuntimeInfo runtimeInfo ){
		// Each Runtime call is made separately and the heap can change in between. memoryUsage
		// need not equal totalMemory minus freeMemory as stored below.
		runtimeInfo.memoryUsage = runtime.totalMemory() - runtime.freeMemory();
		runtimeInfo.totalMemory = runtime.totalMemory();
		runtimeInfo.freeMemory = runtime.freeMemory();
	}


static final com.zalnoren.util.impl.system.PrivilegedActionImpl privilegedActionImpl = new PrivilegedActionImpl();
	/**
	 * queries and fills threads info
	 *
	 * @param runtimeInfo - a RuntimeInfo instance to be filled with threads info
	 */
	private void setThreads( RuntimeInfo runtimeInfo ){
	   // Any Throwable is swallowed, which leaves threadsInfo unset.
	   try {
		  privilegedActionImpl.set(this, runtimeInfo);
		  AccessController.doPrivileged(privilegedActionImpl);
		} catch (Throwable exc) {
		  //ignore
		}
	}

	void setThreads0( RuntimeInfo runtimeInfo ){
		// Only the root group has a null parent, so the loop ends holding the root and the
		// snapshot covers every reachable group.
		ThreadGroup tempgroup = Thread.currentThread().getThreadGroup();
		ThreadGroup threadgroup = tempgroup;
		// walk up to the root thread group
		while( ( tempgroup = tempgroup.getParent() ) != null ){
			threadgroup = tempgroup;
		}
		runtimeInfo.threadsInfo = getSnapshot( threadgroup );
	}


	/**
	 * gets thread group snapshot by going recursively down the hierarchy
	 * and enumerating all active threads and thread groups
	 *
	 * @param thGr - the thread group for which a snapshot is taken
	 * @return the snapshot of the given thread group
	 */
	private ThreadGroupInfo getSnapshot( ThreadGroup thGr ) {
		ThreadGroupInfo info = new ThreadGroupInfo();
		info.name = thGr.getName();
		// activeCount is only an estimate. enumerate returns how many it actually stored, which
		// may be fewer, and threads started after the count do not fit in the array. The false
		// flag stops recursion, because getSnapshot visits each subgroup itself.
		int threadCount = thGr.activeCount();
		Thread threads[] = new Thread[threadCount];
		try {
			threadCount = thGr.enumerate( threads, false );
		} catch ( Throwable e ){
			threadCount = 0;
		}
		// With no threads this is null rather than an empty array. The same holds for
		// subGroupsInfo below.
		info.activeThreads = ( threadCount == 0 ) ? null : new String[threadCount];
		for ( int i = 0; i < threadCount;  i++ ){
			int priority = threads[i].getPriority();
			String prioStr;
			if ( priority == Thread.NORM_PRIORITY ){
				prioStr = "Normal Priority";
			} else if  ( priority == Thread.MAX_PRIORITY ){
				prioStr = "Maximum Priority";
			} else if ( priority == Thread.MIN_PRIORITY ){
				prioStr = "Minimum Priority";
			} else {
				// Priorities other than the three named constants are shown with their numeric
				// value.
				prioStr = NLS.fmt( "Priority {0}", String.valueOf( priority ) );
			}
			// Entries are sorted as whole strings, so the thread name decides the order first.
			info.activeThreads[i] = threads[i].getName() + ", " + prioStr;
		}
		int groupCount = thGr.activeGroupCount();
		ThreadGroup groupArray[] = new ThreadGroup[groupCount];
		try {
			groupCount = thGr.enumerate( groupArray, false );
		} catch ( Throwable e ){
			groupCount = 0;
		}
		info.subGroupsInfo = ( groupCount == 0 ) ? null : new ThreadGroupInfo[groupCount];
		for ( int i = 0; i < groupCount; i++ ){
			info.subGroupsInfo[i] = getSnapshot( groupArray[i] );
		}
		if ( info.activeThreads != null ){
			sort( info.activeThreads );
		}
		if ( info.subGroupsInfo != null ){
			sort( info.subGroupsInfo );
		}
		return info;
	}

	/**
	 * performs an insertion sort on the given object array
	 *
	 * @param dest - the array to be sorted
	 */
	private static void sort( Object[] dest ){
		// Insertion sort that swaps only on a strictly positive compare, so equal elements keep
		// their order.
		for ( int i = 0; i < dest.length; i++ ) {
			for ( int j = i; j > 0  && compare( dest[ j - 1 ], dest[ j ] ) > 0; j-- ) {
				swap( dest, j, j - 1 ) ;
			}
		}
	}

	/**
	 * compares two objects
	 *
	 * @param source - the first object
	 * @param target - the second one
	 * @return a positive value if source should go after target, a negative value if before
	 */
	protected static int compare( Object source, Object target ){
		if ( source instanceof ThreadGroupInfo && target instanceof ThreadGroupInfo ) {
			String  sName = ((ThreadGroupInfo)source).name;
			String  tName = ((ThreadGroupInfo)target).name;
			// A group with a null name sorts before the other group.
			if (sName == null) return -1;
			else if (tName == null) return 1;
			// When both names contain "Bundle", they are ordered by the number after the first
			// space. For example, "Bundle 10" goes after "Bundle 9", where string order would put
			// it first. With no space, indexOf gives -1 and the whole name is parsed, which fails
			// and falls back to string order.
			if ((sName.indexOf("Bundle") > -1) && (tName.indexOf("Bundle") > -1)) {
				try {
					int sId = Integer.parseInt(sName.substring(sName.indexOf(' ') + 1));
					int tId = Integer.parseInt(tName.substring(tName.indexOf(' ') + 1));
					return sId > tId ? 1 : -1;
				} catch (NumberFormatException e) {
					return sName.compareTo(tName);
				}
			} else {
				return sName.compareTo(tName);
			}
		}
		// Thread entries are Strings, so toString compares the text itself.
		return source.toString().compareTo( target.toString() );
	}

	/**
	 * swaps two elements by putting the i-th element of array x into
	 * the j-th
	 *
	 * @param x - the array, in which elements will be swaped
	 * @param i - index of the first element
	 * @param j - index of the second element
	 */
	private static void swap( Object x[], int i, int j ){
		Object t = x[i];
		x[i] = x[j];
		x[j] = t;
	}
}
