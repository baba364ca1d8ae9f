package com.zalnoren.util.ini;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static object pool keyed by each object's exact runtime class, so a subclass gets its own pool
 * and getRecycled needs that exact class. A capacity of -1 means unlimited.
 */
class Recycler {
    /** recycle and reusage counters */
    protected static int recycleHit = 0;
    protected static int reusageHit = 0;
    // initial pool sizes
    private static final int initialPoolSize = 20;
    private static final int initialPoolSizesSize = 500;

    private static Hashtable pool;
    private static Hashtable poolSizes;
    private static int maxCapacity = -1;

    /**
     * True only when the system property is set to "true", ignoring case.
     */
    static boolean DEBUG = Boolean.getBoolean ("mgui.recycler.debug");

    static {
			pool = new Hashtable (initialPoolSize);
			poolSizes = new Hashtable (initialPoolSize);
    }

    /**
     * Returns the maximum capacity of the recycling pool. Any further recycling calls when there are
     * already <code>maxCapacity</code> objects in the pool will have no effect. To allow for indefinate pool
     * capacity set the value to <code>-1</code>
     *
     * @return     Returns maximum capacity of the pool or <code>-1</code> to indicate an indefinite capacity.
     */
    public static synchronized int getMaxCapacity () {
			return maxCapacity;
    }

    /**
     * Sets the maximum capacity of the recycling pool. Any further recycling calls when there are
     * already <code>maxCapacity</code> objects in the pool will have no effect. To allow for indefinite pool
     * capacity set the value to <code>-1</code>
     *
     * @param max capacity of the pool or <code>-1</code> to indicate an indefinite capacity.
     */
    public static synchronized void setMaxCapacity (int max) {
			if (maxCapacity == max) {
			    // max capacity hasn't changed, nothing to do
			    return;
			}
			maxCapacity = max;
			if (max >= 0) {
			    // set pool sizes for the classes already stored in the
			    // pool to reflect the max capacity alteration
			    Enumeration keys = pool.keys();
			    while (keys.hasMoreElements()) {
								Class c = (Class)keys.nextElement();
								Vector v = (Vector)pool.get(c);
								Integer classCapacity = (Integer)poolSizes.get(c);
								// A class's own capacity decides whether it is trimmed; without
								// one, its current count does. With a class capacity of 50 and 40
								// pooled, a new max of 30 trims the pool to 30 but leaves the
								// class capacity at 50.
								int size = (classCapacity == null ? v.size() : classCapacity.intValue());
								if (size > max) {
								    // trim the vector size to not to take too much memory
								    v.setSize(Math.min(max, v.size()));
								    v.trimToSize();
								}
			    }
			}
    }

    /**
     * Clears all the classes currently stored in the recycling pool
     */
    public static synchronized void clearStoredClasses () {
			pool.clear();
    }

    /**
     * Clears all the recycling pool capacities that have been set with
     * <code>setClassCapacity(Class _class, int capacity)</code>
     */
    public static synchronized void clearStoredCapacities () {
			poolSizes.clear();
    }

    /**
     * Retrieves the recycling pool capacity for a certain object type. This may
     * differ from the overall recycling pool capacity that can be retrieved by
     * calling <code>getMaxCapacity()</code>
     *
     * @param _class the type of objects whose individual recycling pool capacity
     *               you want to retrieve
     * @return the individual capacity set for the object's recycling pool or
     *         <code>-1</code> if none has been set
     */
    public static synchronized int getClassCapacity (Class _class) {
			Integer classCapacity = (Integer)poolSizes.get(_class);
			return classCapacity == null ? -1 : classCapacity.intValue();
    }

    /**
     * Sets the recycling pool capacity for a certain object type. This may
     * differ from the overall recycling pool capacity that can be retrieved by
     * calling <code>getMaxCapacity()</code>
     *
     * @param _class the type of objects for which to set an individual recycling pool capacity
     * @param capacity the individual capacity for the object's recycling pool
     */
    public static synchronized void setClassCapacity (Class _class, int capacity) {
			if (_class == null) {
			    return;
			}
			// -1 drops the class's own capacity, so recycle() falls back to maxCapacity.
			if (capacity != -1) {
			    poolSizes.put(_class, new Integer(capacity));
			    Vector vector = (Vector)pool.get(_class);
			    if (vector != null) {
						if (vector.size() > capacity) {
						    // trim the vector size to not to take too much memory
						    vector.setSize(capacity);
						    vector.trimToSize();
						} else {
						    // ensure capacity (we use ensureCaspacity since the
						    // capacity is specified by the user and is not automated by the
						    // pool for the overall poolSizes size)
						    vector.ensureCapacity(capacity);
						}
			    }
			} else {
			    poolSizes.remove(_class);
			    Vector vector = (Vector)pool.get(_class);
			    if (vector != null) {
						vector.ensureCapacity(initialPoolSizesSize);
			    }
			}
    }

    /**
     * Attempts to recycle the object. If the store is full it will forget about this object. The object should not
     * be used after a successful recycling.
     *
     * Triggers the <code>recycle</code> method on the object if it is a <code>Recyclable</code>.
     */
    public static void recycle (Object object) {
		if (null == object) return;

		// The object is Recyclable
		if (object instanceof Recyclable) {
		    // Let the object clean itself if need be.
		    ((Recyclable)object).recycle();
		}

		Class _class = object.getClass();
		int currentCapacity = maxCapacity;

		// Check if there is a specific capacity for objects of that class
		Integer capacity = (Integer) poolSizes.get(_class);
		if (capacity != null) {
			currentCapacity = capacity.intValue();
		}

		// A capacity of 0 stores nothing. Any negative capacity other than -1 also stores nothing,
		// because the size is never below it.
		if (currentCapacity != 0) {
		    // make sure two different threads do not sleep at
		    // each other when trying to access and modify
		    // the pool and at the same time the pools poolSizes
		    // values
		    Vector vector;
		    synchronized (pool) {
				vector = (Vector)pool.get(_class);
				if (vector == null) {
				    // An unlimited capacity (-1) starts the vector at initialPoolSize instead.
				    vector = new Vector(currentCapacity >= 0 ? currentCapacity : initialPoolSize);
				    pool.put(_class, vector);
				}
		    }
		    // make sure two threads do not perform the above pool.get()
		    // and this code synchronously and both modify the pool creating
		    // two of the same vectors but adding one of them to it
		    synchronized (vector) {
				if (currentCapacity == -1 || vector.size() < currentCapacity) {
				    // Only reports an object that is already pooled; it is still added again.
				    if (DEBUG) {
					int size = vector.size();
					for(int i = size-1; i >=0; i--) {
					    if(vector.elementAt(i) == object) {
						System.out.println();
						System.out.println();
						System.out.println("------------- Recycling an already recycled object: " + object);
						new Exception().printStackTrace();
						System.out.println();
						System.out.println();
					    }
					}
				    }
				    // Did not reach capacity
				    vector.addElement(object);
                    recycleHit ++;
				}
		    }
		}
    }

    /**
     * Retrieves a recycled instance of the required class
     */
    public static Object getRecycled (Class objectClass) {
			// Take care of recycled objects
		Object object = null;
		Vector vector = (Vector) pool.get(objectClass);
		if (vector == null) {
		    return null;
		}
		synchronized (vector) {
		    int size = vector.size();
		    if (size > 0) {
					// Taking from the end returns the most recently recycled object and avoids
					// shifting the vector.
					object = vector.elementAt(size - 1);
					vector.removeElementAt(size - 1);
                    reusageHit ++;
		    }
		}
		// call initCycle
		if(object instanceof Recyclable) {
		    ((Recyclable)object).initCycle();
		}
		return object;
    }

    public static int getRecycleCount() {
			return recycleHit;
    }

    public static int getReusageCount() {
			return reusageHit;
    }

    /**
     * Returns a string representing the statistics
     */
    public static String getStats() {
			StringBuffer result = new StringBuffer();
			result.append("Recycled objects: ").append(Recycler.getRecycleCount()).
			    append("\nReused   objects: ").append(Recycler.getReusageCount());
			return result.toString();
    }

    public static synchronized void resetStats() {
			recycleHit = 0;
			reusageHit = 0;
    }
}
