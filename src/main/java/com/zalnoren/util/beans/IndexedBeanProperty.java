package com.zalnoren.util.beans;

import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Method;

/**
 * This class represents the description of an indexed bean property. It
 * provides the same basic properties as the non-indexed class 
 * {@link BeanProperty}. It also has a type, and read and write methods for the 
 * indexed property as a whole. It can also have indexed read and write methods 
 * for the initialization of the indexed property values. If any of those
 * methods is omitted during the object creation, the merge method can be used
 * in order to supply the omitted methods.
 * With the instance of this class, it is also possible to
 * index properties maintained by Collection and Map interfaces.<br>
 * For example, the following indexed property
 * <table cols=2>
 * 	<tr valign=top>
 * 		<td VALIGN=baseline><tt>Object[] foo;
 * 		<br>public Object getfoo(int index)
 * 		{
 * 		&nbsp;return foo[index];
 * 		}
 * 		<br>public void setfoo</tt>(int index,Object foo) {
 * 		<br>&nbsp;this.foo[index]=foo;
 * 		<br>}</td>
 * 		<td VALIGN=baseline><tt>Hashtable  foo;
 * 		<br>public Object getfoo(int index) {
 * 		<br>&nbsp;return foo.get(new Integer(index));
 * 		<br>}
 * 		<br>public void setfoo(int index,Object foo)
 * 		{
 * 		<br>&nbsp;this.foo.put(new Integer(index), foo);
 * 		<br>}</tt></td>
 * 	</tr>
 * </table>
 *
 */
public class IndexedBeanProperty extends BeanProperty {
    /**
     * The property type of the indexed property.
     */
    private Class indexedPropertyType;
    /**
     * The reader method for the indexed property.
     */
    private Method indexedReadMethod;
    /**
     * The write method for the indexed property.
     */
    private Method indexedWriteMethod;

        /**
         * Constructs a new IndexedBeanProperty with the specified values.
         * @param  propertyName   the name of the indexed property.
         * @param  getter   the property's <b>get</b> method.
         * @param  setter	 the property's <b>set</b> method.
         * @param  indexedGetter   the indexed <b>get</b> method.
         *			 If the indexed property cannot be read, this
         *			 parameter is <A>null</A>.
         * @param  indexedSetter   the indexed <b>set</b> method.
         *			 If the indexed property cannot be written,
         *			 this parameter is <A>null</A>.
         * @exception  BeanException   if the types of the indexed read
         *			 and write methods, or the parameters of
         *			 those methods, do not match.
         */
    IndexedBeanProperty(String propertyName,
                        Method getter,
                        Method setter,
                        Method indexedGetter,
                        Method indexedSetter)
            throws BeanException {
        // The non-indexed getter and setter are set first, because findIndexedPropertyType checks
        // the indexed type against getPropertyType.
        super(propertyName, getter, setter);
        indexedReadMethod = indexedGetter;
        indexedWriteMethod = indexedSetter;
        // Validation happens here, so inconsistent accessor combinations fail before the object is
        // used.
        findIndexedPropertyType();
    }    //end constructor

    /**
         * Returns the method that should be used to read the indexed property
         * value.
         * @return 	The method that should be used to read the indexed property value.
         * 		<A>null</A> if the indexed property value cannot be read.
         */
    public Method getIndexedReadMethod() {
        return indexedReadMethod;
    }    //end getIndexedReadMethod

    /**
         * Returns the method that should be used to write the indexed property value.
         * @return The method that should be used to write the indexed property value.
         *		  If the indexed property cannot be written, <A>null</A> is returned.
         */
    public Method getIndexedWriteMethod() {
        return indexedWriteMethod;
    }    //end getIndexedWriteMethod

    /**
         * Gets the Java Language type for this indexed property.
         * @return The Class object that represents the Java Language type of this indexed property.
         */
    public Class getIndexedPropertyType() {
        return indexedPropertyType;
    }    //end getIndexedPropertyType

    /**
     * Finds out the type of the indexed property. If the indexed read and
     * write methods are both supplied, check if the parameters are the
     * same.
     * @exception BeanException if there is a mismatch indexed methods.
     */
    private void findIndexedPropertyType() throws BeanException {
        // beanClass serves only the exception messages; when both indexed methods exist, it ends
        // up as the write method's declaring class.
        Class beanClass = null;
        if (indexedReadMethod != null) {
            beanClass = indexedReadMethod.getDeclaringClass();
            Class[] params = indexedReadMethod.getParameterTypes();
            // For example, get(int, int) is rejected with argument count 2.
            if (params.length != 1) {
                throw new BeanException
                        (beanClass, getName(),
                         NLS.fmt("Indexed read method has incorrect argument count:{0}",
                         Integer.toString(params.length)));
            }
            if (params[0] != Integer.TYPE) {
                throw new BeanException
                        (beanClass, getName(),
                         "Indexed read method has non-int index type");
            }
            indexedPropertyType = indexedReadMethod.getReturnType();
            if (indexedPropertyType == Void.TYPE) {
                throw new BeanException
                        (beanClass,
                         getName(), "Indexed read method returns void");
            }
        }
        if (indexedWriteMethod != null) {
            beanClass = indexedWriteMethod.getDeclaringClass();
            Class[] params = indexedWriteMethod.getParameterTypes();
            if (params.length != 2) {
                throw new BeanException
                        (beanClass, getName(),
                         NLS.fmt("Indexed write method has incorrect argument count:{0}",
                         Integer.toString(params.length)));
            }
            if (params[0] != Integer.TYPE) {
                throw new BeanException
                        (beanClass, getName(),
                         "Indexed write method has non-int index type");
            }
            // Read and write types must be identical, not merely assignable: Object get(int) with
            // set(int, String) is a conflict.
            if (indexedPropertyType != null &&
                    (indexedPropertyType != params[1])) {
                throw new BeanException
                        (beanClass, getName(),
                         "Type conflict between indexed read and indexed write methods");
            }
            // When both methods are present this equals the read method's return type, as checked
            // above.
            indexedPropertyType = params[1];
        }
        Class propertyType = getPropertyType();
        // A non-indexed type must be an array of exactly the indexed type. String[] getFoo() fits
        // String getFoo(int), int[] does not fit Integer get(int). With no indexed methods, any
        // non-null property type fails here.
        if (propertyType != null &&
                (!propertyType.isArray() ||
                 (propertyType.getComponentType() != indexedPropertyType))) {
            throw new BeanException
                    (beanClass, getName(), "Conflict between non-indexed and indexed types");
        }
    }    //end findIndexedPropertyType

    /**
     * Merges together two bean properties including indexed properties.
     * If there is any write or read method that is set to <code>null</code>, 
     * its value remains unchanged.
     *
     * @param y the new BeanProperty to merge with the current.
     * @exception BeanException if there is a type mismatch between the read 
     *                          and write methods.
     */
    void merge(BeanProperty y) throws BeanException {
        // Call base method
        super.merge(y);

        // The base merge runs first, so the type check below sees the merged non-indexed getter
        // and setter.
        if (y instanceof IndexedBeanProperty) {
            // if indexed
            IndexedBeanProperty iy = (IndexedBeanProperty) y;
            // 1. indexedReadMethod
            if (iy.indexedReadMethod != null) {
                // A non-null method from y replaces the current one, so the later candidate wins.
                indexedReadMethod = iy.indexedReadMethod;
            }
            // 2. indexedWriteMethod
            if (iy.indexedWriteMethod != null) {
                indexedWriteMethod = iy.indexedWriteMethod;
            }
            // The combined methods are checked again, because each one may come from a different
            // candidate.
            findIndexedPropertyType();
        }

    } //end merge
    
    /**
     * Returns a string representation of the BeanProperty.
     * @return a string representation of this BeanProperty.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Indexed");
        sb.append(super.toString());

        sb.append(", indexedPropertyType=");
        // The indexed type stays null when neither indexed method is set.
        sb.append(indexedPropertyType == null ? null : indexedPropertyType.getName());
        sb.append(", indexedReadMethod=");
        sb.append(indexedReadMethod);
        sb.append(", indexedWriteMethod=");
        sb.append(indexedWriteMethod);
        return sb.toString();
    }

}    //end class IndexedBeanProperty
