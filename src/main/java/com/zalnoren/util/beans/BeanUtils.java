package com.zalnoren.util.beans;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.security.SecurityUtil;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This utility class allows an application screen to obtain detailed
 * information of different kinds of java beans from the specified java classes.
 */
public class BeanUtils
{

   /**
    * Name prefix of get methods.
    */
   static final String GET_STRING = "get";

   /**
    * Name prefix of set methods.
    */
   static final String SET_STRING = "set";

   /**
    * Name prefix of is methods.
    */
   static final String IS_STRING = "is";

   /**
    * Cache table of bean property arrays indexed by the Class of the object.
    */
   private static Hashtable cache = new Hashtable(100);

   /**
    * Retrieves a bean property with the specified name from the specified
    * target bean class.
    * @param name the name of the property.
    * @param beanClass the target class.
    * @return the bean property object if available.
    * @throws BeanException in case of an exception.
    */
   public static final BeanProperty getBeanProperty(String name,
                                                    Class beanClass)
      throws BeanException
   {
      // Properties are built once per class and cached, so repeated lookups only do this linear
      // scan by exact, case-sensitive name.
      BeanProperty[] bps = getBeanProperties(beanClass);
      if (bps != null)
      {
         for (int i = 0; i < bps.length; i++)
         {
            if (bps[i].getName().equals(name))
            {
               return bps[i];
            }
         }
      }
      // Thrown whenever no property matches, including for a class with no properties at all, so a
      // missing property is never returned as null.
      throw new NoSuchPropertyException(beanClass, name);
   }
   
   /**
    * Retrieves an indexed bean property with the specified name from the 
    * specified target bean class.
    * @param name the name of the property.
    * @param beanClass the target class.
    * @return the bean property object if available.
    * @throws BeanException in case of an exception.
    */
   public static final BeanProperty getIndexedBeanProperty(String name,
                                                    Class beanClass)
      throws BeanException
   {
      // getBeanProperty throws rather than returning null, so null is returned only when the
      // property exists but is not indexed.
      BeanProperty bp = getBeanProperty(name, beanClass);
      if(bp != null && bp instanceof IndexedBeanProperty)
      {
         return bp;
      }
      return null; // not indexed: the Introspector takes the element from the container
   }


   /**
    * Cleans up the properties of the specified bean class from the bean utils
    * internal cache.
    * @param c bean class to remove from the cache
    */
   public static void cleanFromCache(Class c)
   {
      // The next lookup for this class introspects it again and caches a fresh array.
      cache.remove(c);
   }


   /**
    * Drops every cached property array; all later lookups introspect their classes again.
    */
   public static void cleanCache()
   {
      cache.clear();
   }


   /**
    * Cached per Class. The check and the put are separate Hashtable calls, so concurrent first
    * calls may each build an array, and the later put replaces the earlier one.
    */
   private static final BeanProperty[] getBeanProperties(Class beanClass)
      throws BeanException
   {
      BeanProperty[] bps = (BeanProperty[]) cache.get(beanClass);
      if (bps == null)
      {
         // With load factor 1.0 the table holds up to 10 entries before it rehashes.
         Hashtable properties = new Hashtable(10, (float) 1.0);
         Hashtable bpStore = new Hashtable(10, (float) 1.0);
         getTargetPropertyInfo(beanClass, properties, bpStore);
         processBeanProperties(properties, bpStore);
         // Array order follows Hashtable enumeration, not method declaration order.
         bps = new BeanProperty[properties.size()];
         int i = 0;
         for (Enumeration e = properties.elements();
            e.hasMoreElements();)
         {
            bps[i++] = (BeanProperty) e.nextElement();
         }

         // The same array instance serves every later lookup until the cache is cleaned.
         cache.put(beanClass, bps);
      }
      return bps;
   }

   /**
    * Populates the <code>Hashtable</code> from argument
    * with <code>BeanProperty</code> objects for the specified
    * <code>targetClass</code>'s property information.
    * @param targetClass the target class
    * @param properties Hastable with the filled-in information.
    * @param generalBps a Hashtable used only as a storage of
    * possible bean property candidates.
    */
   private static final void getTargetPropertyInfo(Class targetClass,
                                                    Hashtable properties,
                                                    Hashtable generalBps)
   {
      // getSuperclass is null for Object, interfaces and primitives, which ends the recursion.
      // Superclass candidates are therefore added to each list before the subclass's own.
      Class superClass = targetClass.getSuperclass();
      if (superClass != null)
      {
         /* recursion if this leads
          * to the Object then
          * this it ends at first return */
         getTargetPropertyInfo(superClass, properties, generalBps);
      }

      // Entries are null for static methods and for methods with no public counterpart; these are
      // skipped below.
      Method[] methodList = getPublicNonStaticMethods(targetClass);

      for (int i = 0; i < methodList.length; i++)
      {
         final Method method = methodList[i];
         if (method != null)
         {
            String name = method.getName();
            Class[] argTypes = method.getParameterTypes();
            Class resultType = method.getReturnType();
            int argCount = argTypes.length;
            BeanProperty bp = null;
            try
            {
               // The kind of accessor is decided by argument count first, then by name prefix and
               // types.
               if (argCount == 0)
               {
                  // 1. simple getx or isx method
                  if (name.startsWith(GET_STRING))
                  {
                     // substring(3) strips "get", so getFoo passes "Foo" to decapitalize.
                     bp = new BeanProperty(StringTools.decapitalize(name.substring(3)), method, null);
                  }
                  else if (resultType == Boolean.TYPE
                           && name.startsWith(IS_STRING))
                  {
                     // Only a primitive boolean return qualifies; a method returning the Boolean
                     // wrapper is not treated as an is-getter.
                     bp = new BeanProperty(StringTools.decapitalize(name.substring(2)), method, null);
                  }
               }
               else if (argCount == 1)
               {
                  // 2. indexed getX or void setX
                  if (argTypes[0] == Integer.TYPE
                      && name.startsWith(GET_STRING))
                  {
                     // get(int) becomes an indexed read method. If it returns void, the
                     // constructor throws, and the catch below skips the method.
                     bp = new IndexedBeanProperty(StringTools.decapitalize(name.substring(3)), null, null, method, null);
                  }
                  else if (resultType == Void.TYPE
                           && name.startsWith(SET_STRING))
                  {
                     // A one-argument setter must return void, so setters that return a value are
                     // not collected.
                     bp = new BeanProperty(StringTools.decapitalize(name.substring(3)), null, method);
                  }
               }
               else if (argCount == 2)
               {
                  // 3. indexed setX
                  if (argTypes[0] == Integer.TYPE
                      && name.startsWith(SET_STRING))
                  {
                     // set(int, value) becomes an indexed write method; its value type is checked
                     // in the constructor.
                     bp = new IndexedBeanProperty(StringTools.decapitalize(name.substring(3)), null, null, null, method);
                  }
               }
            }
            catch (Exception ex)
            {
               // A bad accessor is logged and dropped, so one malformed method does not stop
               // introspection of the whole class.
               UtilActivator.log.warning("Exception occurred while getting target property information!", ex);
               bp = null;
            }
            if (bp != null)
            {
               String propName = bp.getName();
               // Candidates are grouped by derived name; a getter, a setter, indexed variants and
               // superclass versions of one name share a list.
               Vector list = (Vector) generalBps.get(propName);
               if (list == null)
               {
                  list = new Vector(10);
                  generalBps.put(propName, list);
               }
               list.addElement(bp);
            }
         }
      }
   }

   /**
    * Processes the <code>bpStore</code> hashtable of lists
    * with possible candidates and merges them together. Merged
    * bean properties are registered to <code>properties</code>
    * @param properties Hastable with the filled-in information.
    * @param bpStore a Hashtable used only as a storage of
    * possible bean property candidates.
    */
   private static void processBeanProperties(Hashtable properties,
                                             Hashtable bpStore)
      throws BeanException
   {
      // Unlike construction errors, a BeanException thrown by merge propagates out to the caller
      // of getBeanProperty.
      for (Enumeration it = bpStore.keys();
           it.hasMoreElements();)
      {
         Vector list = (Vector) bpStore.get(it.nextElement());
         boolean foundIndexedProperty = false;
         BeanProperty bp = null;
         for (int i = 0, size = list.size(); i < size; i++)
         {
            BeanProperty tmp = (BeanProperty) list.elementAt(i);
            // On the first element bp and tmp are the same object, so it is merged with itself.
            if (bp == null)
            {
               bp = tmp;
            }
            // Once an indexed candidate appears, it absorbs everything merged so far and becomes
            // the accumulator, so the result keeps the indexed methods that only
            // IndexedBeanProperty holds.
            if (!foundIndexedProperty && (tmp instanceof IndexedBeanProperty))
            {
               //indexed properties
               foundIndexedProperty = true;

               // Copy the name from the non-indexed property
               // but continue with merging into the indexed one
               tmp.merge(bp);
               bp = tmp;
            }
            else
            {
               bp.merge(tmp);
            }

         }
         // Lists are created only when a candidate is added, so each holds at least one element.
         if (bp != null)
         {
            properties.put(bp.getName(), bp);
         }
      }
   }

   static SecurityUtil securityUtil = new com.zalnoren.util.security.SecurityUtil(false);

   /**
    * Gets all public methods of targetClass. For each public non-static
    * method an element of the result array is a public version of argument
    * method (maybe the same) of the same
    * signature (name, argument type(s), return value); elements for static
    * methods are <code>null</code>.
    *
    */
   private static final Method[] getPublicNonStaticMethods(Class clazz) {
       final Class tClass = clazz;
       Method[] result = securityUtil.getMethods(tClass);
       int mods = 0;
       for (int i = 0; i < result.length; i++)
       {
           mods=result[i].getModifiers();
           result[i]=java.lang.reflect.Modifier.isStatic(mods) ? null : getMethodFromPublicClass(result[i]);
       }
       return result;
   }

   /**
    * Reflection cannot invoke a public method through a non-public declaring class from outside
    * its package, so the same signature is looked up on a public type: direct interfaces first,
    * then superclasses up to Object.
    */
   private static final Method getMethodFromPublicClass(Method m) {
      Method replace;
      Class c = m.getDeclaringClass();
      if (!java.lang.reflect.Modifier.isPublic(c.getModifiers())) {
          Class[] ca = c.getInterfaces();
         for(int i=0;ca!=null && i<ca.length; i++)
            if (null != (replace = getMethodFrom(ca[i],m)))
               return replace;
         // Object is searched too, because the end test comes after the lookup.
         do {
            c = c.getSuperclass();
            if (null != (replace = getMethodFrom(c,m)))
               return replace;
         } while (! Object.class.equals(c));

         // No public match: the caller gets null and the method is ignored.
         return null;
      } else {
          return m;
      }
   }

   /**
    * A match needs the same name, the exact same return type and identical parameter types.
    */
   private static final Method getMethodFrom(Class clazz, Method m) {
      String name = m.getName();
      Class ret = m.getReturnType();
      Class[] params = m.getParameterTypes();

      Method[] methods = securityUtil.getMethods(clazz);
      for (int i=0; methods!=null && i<methods.length; i++) {
         Method x = methods[i];
         if (java.lang.reflect.Modifier.isPublic(x.getModifiers()))
            if (name.equals(x.getName()))
               if (ret.equals(x.getReturnType()))
                  if (same (params, x.getParameterTypes()))
                     return x;
      }
      return null;
   }

   /**
    * Class objects are compared by identity and in order; two empty arrays count as the same.
    */
   private static final boolean same (Class[] params1,Class[] params2) {
      if (params1.length == params2.length) {
         for (int j = 0; j < params1.length; j++)
            if (params1[j] != params2[j])
               return false;
         return true;
      }
      return false;
   }
   
   /**
    * Instantiates a bean of the specified class.
    * @param cls the class loader or <code>null</code> as the default 
    *                            classloader.
    * @param beanName the name of the bean class.
    * @throws ClassNotFoundException if the class with the specified
    * <code>beanName</code> is not found.
    * @throws InstantiationException if the bean object cannot 
    * be instantiated.
    * @throws IllegalAccessException if the bean class or its no-args
    * constructor is not accessible.
    * @return the instantated object of the requested class
    */
   public static Object instantiate(ClassLoader cls, String beanName)
           throws ClassNotFoundException, InstantiationException,
           IllegalAccessException
   {
	   Class cl;
       if (cls == null)
       {
    	   // Without a loader, Class.forName uses the loader that defined BeanUtils.
    	   cl = Class.forName(beanName);
       } else
       {
    	   cl = cls.loadClass(beanName);
       }
      // Needs an accessible no-argument constructor; any exception the constructor throws, checked
      // ones included, propagates without being wrapped.
      return cl.newInstance();
   }
}
